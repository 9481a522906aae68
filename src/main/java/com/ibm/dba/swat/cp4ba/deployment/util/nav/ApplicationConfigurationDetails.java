/*
 * Reads a full configuration response whose fields sit under a nested "configuration" object. If
 * that key is missing, every field stays null, isValid and hasWarning return false, and the
 * generic getters return null. getStringValue and getBooleanValue read from the stored JSON on
 * each call, so they can reach properties that have no field here.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import org.json.JSONObject;

// ApplicationConfiguration includes only basic information
// this class details all information of the application configuration
public class ApplicationConfigurationDetails {
	
	private JSONObject appConfigDetails;
	private String name;
	private String id;
	private String type;
	private String serverName;
	private Boolean isWarn;
	private Boolean isValid;
	
	public ApplicationConfigurationDetails(JSONObject appConfigDetails) {
		this.appConfigDetails = appConfigDetails;
		if (appConfigDetails.has("configuration")) {
			JSONObject appConfig = appConfigDetails.getJSONObject("configuration");
			this.name = appConfig.has("name") ? appConfig.getString("name"): null;
			this.id = appConfig.has("id") ? appConfig.getString("id"): null;
			this.type = appConfig.has("type") ? appConfig.getString("type"): null;
			// Unlike the other keys there is no has check here; org.json's isNull also returns
			// true for a missing key, so an absent serverName becomes null too.
			this.serverName = !appConfig.isNull("serverName") ? appConfig.getString("serverName"): null;
			this.isWarn = appConfig.has("isWarn") ? appConfig.getBoolean("isWarn"): null;
			this.isValid = appConfig.has("isValid") ? appConfig.getBoolean("isValid") : null;
		}
	}	

	public boolean isSolution() {
		return "Solution".equals(this.type);
	}
	
	public boolean isValid() {
		// Unboxes with a default, so null (from a missing key or a missing configuration object)
		// maps to false.
		return isValid != null ? isValid : false;
	}
	
	public boolean hasWarning() {
		return isWarn != null ? isWarn : false;
	}
	
	public String getId() {
		return this.id;
	}

	public String getStringValue(String propName) {
		// The property must hold a string, because org.json's getString throws JSONException for
		// other value types.
		return (appConfigDetails.has("configuration") && appConfigDetails.getJSONObject("configuration").has(propName))  ? appConfigDetails.getJSONObject("configuration").getString(propName) : null;
	}

	public Boolean getBooleanValue(String propName) {
		// Returns a boxed Boolean so a missing property comes back as null, unlike isValid and
		// hasWarning, which default to false.
		return (appConfigDetails.has("configuration") && appConfigDetails.getJSONObject("configuration").has(propName) )  ? appConfigDetails.getJSONObject("configuration").getBoolean(propName) : null;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("Application configuration details: '")
				.append(this.name)
				.append("'(id ')")
				.append(this.id)
				.append("'), type '")
				.append(this.type)
				.append("', serverName '")
				.append(this.serverName)
				.append("', isWarn '")
				.append(this.isWarn)
				.append("', isValid '")
				.append(this.isValid)
				.append("'")
			.toString();	
	}
}
