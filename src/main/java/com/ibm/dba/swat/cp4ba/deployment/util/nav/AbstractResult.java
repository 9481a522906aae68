package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractResult extends AbstractBaseResult {

	public AbstractResult() {
		super();
	}

	public AbstractResult(String errorMessage) {
		super();
		this.setError(errorMessage);
	}

	/**
	 * Success requires exactly one message whose adminResponse, explanation and userResponse are
	 * all present and JSON null. Any other shape, an empty array included, fails, with the whole
	 * response, indented by one space, as the error.
	 */
	public void setJSON(JSONObject json) {
		if (json.has("messages")) {
			JSONArray messages = json.getJSONArray("messages");
			int len = messages.length();
			if (len != 1) {
				success = false;
				errorMessage = json.toString(1);
			} else {
				JSONObject msg = messages.getJSONObject(0);
				if (msg.has("adminResponse") && msg.isNull("adminResponse") && msg.has("explanation")
						&& msg.isNull("explanation") && msg.has("userResponse") && msg.isNull("userResponse")) {
					success = true;
				} else {
					success = false;
					errorMessage = json.toString(1);
				}
			}
		} else {
			success = false;
			errorMessage = json.toString(1);
		}
	}

}
