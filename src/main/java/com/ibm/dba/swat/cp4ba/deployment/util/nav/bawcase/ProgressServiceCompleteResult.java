package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONObject;

/**
 * helper class for the result of the Progress Service
 * 
 *
 */
public class ProgressServiceCompleteResult extends AbstractBaseResult {
	public String  requestId;
	public boolean removed;
	
	public ProgressServiceCompleteResult() { super(); }
	public ProgressServiceCompleteResult(final String errorMessage) {
		this.setError(errorMessage);
	}

	/**
	 * parses the JSON response of the service
	 * @param json the JSON structure as return object
	 */
	public void setJSON(final JSONObject json) {
		this.success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONObject payload = json.has("payload") ? json.getJSONObject("payload") : null;
		// Without a payload, requestId and removed keep their current values. On a fresh instance
		// those are null and false.
		if (payload != null) this.requestId = payload.has("requestId") ? payload.getString("requestId") : null;
		
		// "removed" is false when the payload lacks that key.
		if (payload != null) this.removed = payload.has("removed") ? payload.getBoolean("removed") : false;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("ProgressServiceComplete: sucess '").append(this.success).append("', requestId '").append(this.requestId).append("', removed '").append(this.removed).append("'").toString();
	}
}
