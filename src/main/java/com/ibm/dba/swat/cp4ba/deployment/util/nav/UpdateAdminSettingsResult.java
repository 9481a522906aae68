/*
 * Turns the JSON reply of an admin settings update into the inherited success flag plus either a
 * success message or an error message.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateAdminSettingsResult extends AbstractBaseResult {

	public UpdateAdminSettingsResult() {
		super();
	}

	public UpdateAdminSettingsResult(String errorMessage) {
		super();
		this.setError(errorMessage);
	}

	/**
	 * Success needs exactly one message whose adminResponse, explanation and userResponse are
	 * present and JSON null. Its "text", or "" when absent, becomes the success message. Any other
	 * shape stores the whole reply, indented by one space, as the error.
	 */
	public void setUpdateResult(JSONObject updateResult) {
		if (updateResult.has("messages")) {
			JSONArray messages = updateResult.getJSONArray("messages");
			int len = messages.length();
			if (len != 1) {
				success = false;
				errorMessage = updateResult.toString(1);
			} else {
				JSONObject msg = messages.getJSONObject(0);
				if (msg.has("adminResponse") && msg.isNull("adminResponse") && msg.has("explanation")
						&& msg.isNull("explanation") && msg.has("userResponse") && msg.isNull("userResponse")) {
					successMessage = msg.has("text") ? msg.getString("text") : "";
					success = true;
				} else {
					success = false;
					errorMessage = updateResult.toString(1);
				}
			}
		} else {
			success = false;
			errorMessage = updateResult.toString(1);
		}
	}

}
