package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * helper class for the result of the deleteSolutionLocks Service
 * 
 *
 */
public class DeleteSolutionLocksServiceResult extends AbstractBaseResult {
	public List<String> messages = new ArrayList<String>();
	
	public DeleteSolutionLocksServiceResult() { super(); }
	public DeleteSolutionLocksServiceResult(final String errorMessage) {
		this.setError(errorMessage);
	}

	/**
	 * parses the JSON response of the service
	 * @param json the JSON structure as return object
	 */
	public void setJSON(final JSONObject json) {
		this.success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONArray payload = json.has("payload") ? json.getJSONArray("payload") : null;
		final int itemsLen = payload != null ? payload.length() : 0;
		for (int counter = 0; counter < itemsLen; counter++) {
			this.messages.add(payload.getString(counter));
		}		
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("DeleteSolutionLocksServiceResult: success '").append(this.success).append("', messages ").append(this.messages).toString();
	}
}
