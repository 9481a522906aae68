package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONObject;

/**
 * helper class for the result of the domain metadata Service
 * 
 *
 */
public class DomainMetadataServiceResult extends AbstractBaseResult {
	public String   domainName; 
	public String   domainID; 
	
	public DomainMetadataServiceResult() { super(); }
	public DomainMetadataServiceResult(final String errorMessage) {
		this.setError(errorMessage);
	}

	/**
	 * parses the JSON response of the service
	 * @param json the JSON structure as return object
	 */
	public void setJSON(final JSONObject json) {
		this.success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONObject payload = json.has("payload") ? json.getJSONObject("payload") : null;
		if (payload != null) {
			// Each field is null when its key is missing from the payload.
			this.domainName = payload.has("domainName") ? payload.getString("domainName") : null;
			this.domainID   = payload.has("domainID") ? payload.getString("domainID") : null;
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("DomainMetadata: success '").append(this.success).append("', domainName '").append(this.domainName).append("' (").append(this.domainID).append(")").toString();
	}
}
