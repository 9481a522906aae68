package com.ibm.dba.swat.cp4ba.deployment.util.nav.workflow;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of one workflow transfer, filled from the JSON reply by setJSON.
 */
public class TransferedWorkflowResult extends AbstractBaseResult
{
	private boolean workclassNameExists;
	private String workclassName;

	private String text;

	public TransferedWorkflowResult()
	{

	}

	public TransferedWorkflowResult(String errorMessage)
	{
		super.setError(errorMessage);
	}


	/**
	 * Success needs a "messages" array. No message, more than one, or a single message whose
	 * response fields are not all present and null, counts as failure. In that case the whole
	 * reply, indented by one space, becomes the error message.
	 */
	public void setJSON(JSONObject json)
	{
		this.workclassNameExists = (json.has("workclass_name_exists") ? json.getBoolean("workclass_name_exists") : false);
		this.workclassName = (json.has("workclass_name") ? json.getString("workclass_name") : null);

		if (json.has("messages"))
		{
			JSONArray messages = json.getJSONArray("messages");
			int len = messages.length();
			if (len != 1)
			{
				super.success = false;
				super.errorMessage = json.toString(1);
			}
			else
			{
				JSONObject msg = messages.getJSONObject(0);

				// Success only if admin response, explanation and user response are all present and null
				if (   msg.has("adminResponse")
						&& msg.isNull("adminResponse")
						&& msg.has("explanation")
						&& msg.isNull("explanation")
						&& msg.has("userResponse")
						&& msg.isNull("userResponse") )
				{
					// The message text is kept only on success.
					this.text = (msg.has("text") ? msg.getString("text") : null);
					super.success = true;
				}
				else
				{
					// Do not know what to do, if this is not an error
					super.success = false;
					super.errorMessage = json.toString(1);
				}

			}
		}
		else
		{
			// Do not know what to do, if this is not an error
			super.success = false;
			super.errorMessage = json.toString(1);
		}

	}

	@Override
	public String toString()
	{
		// On failure only the error message is shown, not the workclass fields.
		return "TransferedWorkflowResult: isSuccess '" + isSucess() + "', " + (isSucess() 
				? "workclassNameExists '" + this.workclassNameExists 
						+ "', workclassName '" + this.workclassName 
						+ "', text '" + this.text + "'"
				: this.errorMessage);
	}

}
