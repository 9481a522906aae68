/*
 * Builds one application or automation service entry from its JSON definition, copying each
 * optional key into a field in the constructor so that later getters only return stored values.
 * The isApplication flag fixed at construction picks which keys are read and which getters throw
 * instead of answering. The server and configuration connection are stored as given so callers can
 * trace an entry back to where it was listed. Applications creates one of these per array element
 * and indexes them by name and id.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.applications;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.Server;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One application or automation service entry built from its JSON definition, tied to the server
 * and configuration it was listed under.
 */
public class Application {

	private Server server;
	private Connection appConfig;
	/**
	 * Only the constructor reads the definition.
	 */
	private JSONObject definition;
	private boolean isApplication;
	private String name;
	private String id;
	private String description;
	private String exposedAs;
	private String uniqueName;
	private String versionName;
	private String url;
	private String openAPISpecUrl;
	private Boolean display;
	private Boolean isPublicApp;
	/**
	 * The list starts empty so the constructor can only append to it, and toString is the sole
	 * reader in this class.
	 */
	private List<String> teams = new ArrayList<String>();
	
	public Application(Server server, Connection appConfig, boolean isApplication, JSONObject definition) {
		this.server = server;
		this.appConfig = appConfig;
		this.isApplication = isApplication;
		this.definition = definition;
		
		// has() checks only that the key exists, so a present key whose value is not a string or
		// boolean makes the matching getString or getBoolean throw a JSONException.
		this.name = definition.has("name") ? definition.getString("name"): null;
		this.id = definition.has("id") ? definition.getString("id"): null;
		this.description = definition.has("description") ? definition.getString("description"): null;
		this.display = definition.has("display") ? definition.getBoolean("display") : null;
		this.versionName = definition.has("versionName") ? definition.getString("versionName"): null;
	
		// A missing teams array gives an empty list, never null.
		JSONArray teamsArr = definition.has("teams") ? definition.getJSONArray("teams") : null;
		int len = teamsArr != null ? teamsArr.length() : 0;
		for (int i=0; i<len; i++) {
			// Each team element must be a string, otherwise getString(i) throws and construction
			// fails.
			this.teams.add(teamsArr.getString(i));
		}
		
		// This branch decides which getters work: getUniqueName is usable only when it is true,
		// getOpenAPISpecUrl only when it is false.
		if (isApplication) {
			this.exposedAs = definition.has("exposedAs") ? definition.getString("exposedAs"): null;
			this.uniqueName = definition.has("uniqueName") ? definition.getString("uniqueName"): null;
			this.url = definition.has("url") ? definition.getString("url"): null;
			this.isPublicApp = definition.has("isPublicApp") ? definition.getBoolean("isPublicApp") : null;
		} else {
			// For automation services url holds the explorerUrl value, and exposedAs, uniqueName
			// and isPublicApp stay null.
			this.url = definition.has("explorerUrl") ? definition.getString("explorerUrl"): null;
			this.openAPISpecUrl = definition.has("openAPISpecUrl") ? definition.getString("openAPISpecUrl"): null;
		}
	}
	
	public boolean isApplication() {
		return isApplication;
	}
	
	public boolean isAutomationService() {
		return !isApplication;
	}

	/**
	 * A missing display flag counts as disabled.
	 */
	public boolean isEnabled() {
		return display != null ? display : false;
	}

	
	public String getName() {
		return name;
	}

	/**
	 * uniqueName is only read for applications, so asking an automation service throws instead of
	 * returning null.
	 */
	public String getUniqueName() {
		if (isApplication) {
			return uniqueName;
		} else {
			throw new IllegalArgumentException("Method not allowed for an automation service");
		}
	}
	
	public String getId() {
		return id;
	}

	/**
	 * A missing isPublicApp flag counts as not public.
	 */
	public boolean isPublic() {
		return isPublicApp != null ? isPublicApp : false;
	}
	
	public String getVersionName() {
		return versionName;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Mirrors getUniqueName: the value is read only for automation services, so an application
	 * throws instead of returning null.
	 */
	public String getOpenAPISpecUrl() {
		if (isApplication) {
			throw new IllegalArgumentException("Method not allowed for an application");
		} else {
			return openAPISpecUrl;
		}
	}
	
	public Server getServer() {
		return this.server;
	}

	public Connection getAppConfig() {
		return this.appConfig;
	}

	@Override
	public String toString() {
		// The application form adds uniqueName, exposedAs and the public flag, and neither form
		// prints url or openAPISpecUrl. Teams print in List form, for example [sales, hr].
		if (isApplication) {
			return new StringBuilder().append("Application: '").append(this.name).append("' (id '").append(this.id).append("'), uniqueName '")
					.append(this.uniqueName).append("', exposedAs '").append(this.exposedAs).append("', versioName '").append(this.versionName)
					.append("', display '").append(this.display).append("', public '").append(this.isPublicApp).append("', teams ").append(this.teams)
					.toString();
		} else {
			return new StringBuilder().append("Automation Service: '").append(this.name).append("' (id '").append(this.id).append("'), versioName '")
					.append(this.versionName).append("', display '").append(this.display).append("', teams ").append(this.teams).toString();
		}
	}
}
