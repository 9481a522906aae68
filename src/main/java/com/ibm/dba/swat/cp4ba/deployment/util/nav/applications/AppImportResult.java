/*
 * Interprets an import response that comes in two shapes. For an application it reads appId, url
 * and isDataPersistenceEnabled; otherwise, for an automation service, it reads explorerUrl and
 * openAPISpecUrl. The isApplication flag given at construction decides which fields are filled and
 * which getters work. Calling a getter meant for the other kind throws IllegalArgumentException
 * instead of returning null.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.applications;

import org.json.JSONObject;

public class AppImportResult {

	private JSONObject response;
	private boolean isApplication;

	private Integer code;
	private String appId;
	private String url;
	private Boolean isDataPersistenceEnabled;

	private String explorerUrl;
	private String openAPISpecUrl;
	
	public AppImportResult(boolean isApplication, JSONObject response) {
		this.isApplication = isApplication;
		this.response = response;

		// code is an Integer, so a response without "code" leaves it null rather than 0.
		this.code = response.has("code") ? response.getInt("code") : null;
		if (isApplication) {
			this.appId = response.has("appId") ? response.getString("appId") : null;
			this.url = response.has("url") ? response.getString("url") : null;
			this.isDataPersistenceEnabled = response.has("isDataPersistenceEnabled") ? response.getBoolean("isDataPersistenceEnabled") : null;
		} else {
			this.explorerUrl = response.has("explorerUrl") ? response.getString("explorerUrl") : null;
			this.openAPISpecUrl = response.has("openAPISpecUrl") ? response.getString("openAPISpecUrl") : null;			
		}
	}

	public boolean isSuccessful() {
		// Only an exact 200 counts as success; e.g. 201 or a missing code returns false. The null
		// check runs first, so unboxing cannot throw.
		if (code != null && code == 200) {
			return true;
		} else {
			return false;
		}
	}

	public Integer getCode() {
		return code;
	}	
	
	public Boolean isDataPersistenceEnabled() {
		// Throwing here separates "wrong kind of result" from "key absent in the response", which
		// returns null.
		if (isApplication) {
			return isDataPersistenceEnabled;
		} else {
			throw new IllegalArgumentException("Not supported for automation services");
		}
	}

	public String getAppId() {
		if (isApplication) {
			return appId;
		} else {
			throw new IllegalArgumentException("Not supported for automation services");
		}
	}
	
	public String getUrl() {
		if (isApplication) {
			return url;
		} else {
			throw new IllegalArgumentException("Not supported for automation services");
		}
	}
	
	public String getExplorerUrl() {
		if (isApplication) {
			// This mirrors the application-only getters: application results throw, while service
			// results return the stored value, which may be null.
			throw new IllegalArgumentException("Not supported for applications");
		} else { 
			return explorerUrl;
		}
	}
	
	public String getOpenAPISpecUrl() {
		if (isApplication) {
			throw new IllegalArgumentException("Not supported for applications");
		} else { 
			return openAPISpecUrl;
		}
	}
	
	@Override
	public String toString() {
		if (isApplication) {
			return new StringBuilder().append("Imported Application: '").append(this.appId).append("' (code '").append(this.code).append("'), isDataPersistenceEnabled '").append(this.isDataPersistenceEnabled).append("', url '").append(this.url).append("'").toString();
		} else {
			// Prints the code and both service URLs; any field missing from the response appears
			// as "null".
			return new StringBuilder().append("Imported Automation Service: Code '").append(this.code).append("'), explorerUrl '").append(this.explorerUrl).append("', openAPISpecUrl '").append(this.openAPISpecUrl).append("'").toString();
		}
	}

	
}
