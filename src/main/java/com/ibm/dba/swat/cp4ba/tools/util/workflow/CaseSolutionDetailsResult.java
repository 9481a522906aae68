/*
 * Result of reading one case solution's design details, set either by a success and message pair
 * or from a successful response's JSON.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import org.json.JSONObject;

public class CaseSolutionDetailsResult {

	public String solutionName;
	public boolean success = false;
	public String message;
	public JSONObject details;

	public CaseSolutionDetailsResult(String solutionName) {
		this.solutionName = solutionName;
	}

	public void setStatus(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	/** A successful edit response; its "successResponse" holds the solution's design details. */
	public void setStatus(JSONObject json) {
		this.success = true;
		// getJSONObject throws when "successResponse" is missing or not an object.
		this.details = json.getJSONObject("successResponse");
	}

	@Override
	public String toString() {
		// details is not part of the text; message is shown only when non-null.
		return "CaseSolutionDetailsResult '" + solutionName + "' - success '" + success + "'" + (message != null ? ", message '" + message + "'" : "");
	}
}
