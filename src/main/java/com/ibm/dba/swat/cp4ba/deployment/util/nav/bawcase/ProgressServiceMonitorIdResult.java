package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONObject;

/**
 * helper class for the result of the Progress Service
 * 
 *
 */
public class ProgressServiceMonitorIdResult extends AbstractBaseResult {
	public String monitorId; 
	
	public ProgressServiceMonitorIdResult() { super(); }
	public ProgressServiceMonitorIdResult(final String errorMessage) {
		this.setError(errorMessage);
	}

	/**
	 * parses the JSON response of the service
	 * @param json the JSON structure as return object
	 */
	public void setJSON(final JSONObject json) {
		this.success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONObject payload = json.has("payload") ? json.getJSONObject("payload") : null;
		if (payload != null) this.monitorId = payload.has("monitorId") ? payload.getString("monitorId") : null;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("ProgressService: sucess '").append(this.success).append("', monitorId '").append(this.monitorId).append("'").toString();
	}
}
