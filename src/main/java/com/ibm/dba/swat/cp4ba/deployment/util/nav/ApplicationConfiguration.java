/*
 * Wraps one application configuration JSON object and copies its name, id, type, serverName and
 * isWarn into fields at construction. Each missing key becomes null, and serverName is also null
 * when the JSON holds an explicit null.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import org.json.JSONObject;

public class ApplicationConfiguration {

	private JSONObject appConfig;
	private String name;
	private String id;
	private String type;
	private String serverName;
	private Boolean isWarn;
	
	public ApplicationConfiguration(JSONObject appConfig) {
		this.appConfig = appConfig;
		this.name = appConfig.has("name") ? appConfig.getString("name"): null;
		this.id = appConfig.has("id") ? appConfig.getString("id"): null;
		this.type = appConfig.has("type") ? appConfig.getString("type"): null;
		this.serverName = (appConfig.has("serverName") && !appConfig.isNull("serverName")) ? appConfig.getString("serverName"): null;
		// isWarn is a Boolean, so a missing key gives null rather than false, and toString then
		// prints "null".
		this.isWarn = appConfig.has("isWarn") ? appConfig.getBoolean("isWarn"): null;
	}
	
	public boolean isSolution() {
		// The comparison is case-sensitive and a null type gives false, e.g. a type of "solution"
		// does not count.
		return "Solution".equals(this.type);
	}
	
	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Application configuration: '")
				.append(this.name)
				.append("' (id '")
				.append(this.id)
				.append("'), type '")
				.append(this.type)
				.append("', serverName '")
				.append(this.serverName)
				.append("', isWarn '")
				.append(this.isWarn)
				.append("'")
				.toString();
	}
}
