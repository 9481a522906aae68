/*
 * Turns a JSON array of applications or automation services into Application objects. Each one
 * receives the same server, connection and isApplication flag, and they are indexed by name and by
 * id. Lookups go through those maps, and hasApplication also requires the stored version name to
 * match. Within this class the flag only changes the heading printed by toString.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.applications;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.Server;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Applications {
	
	private boolean isApplication;
	private Server server;
	private Connection appConfig;
	private List<Application> applications = new ArrayList<Application>();
	private Map<String, Application> applicationsByName = new HashMap<String, Application>();	
	private Map<String, Application> applicationsById = new HashMap<String, Application>();	

	
	public Applications(Server server, Connection appConfig, boolean isApplication, JSONArray apps) {
		this.server = server;
		this.appConfig = appConfig;
		this.isApplication = isApplication;
		
		// apps must be non-null, because there is no guard for a missing array here.
		int len = apps.length();
		for (int i=0; i< len; i++) {
			Application application = new Application(server, appConfig, isApplication, apps.getJSONObject(i));
			applications.add(application);
			applicationsByName.put(application.getName(), application);
			// For duplicate names or ids, the last element wins in the respective map, while the
			// list keeps every element.
			applicationsById.put(application.getId(), application);
		}
	}
	
	public Application getApplication(String name) {
		return applicationsByName.get(name);
	}

	public Application getApplicationById(String id) {
		return applicationsById.get(id);
	}

	public boolean has(String name) {
		return applicationsByName.containsKey(name);
	}
	
	public boolean hasApplication(String name, String version) {
		Application app = applicationsByName.get(name);
		// A null version always gives false, e.g. hasApplication("x", null) is false even when "x"
		// exists; has(name) checks the name alone.
		if (app != null && version != null && version.equals(app.getVersionName())) {
			return true;
		} else {
			return false;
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
		StringBuilder builder = new StringBuilder();
		if (isApplication) {
			builder.append("Applications:\n");
		} else {
			builder.append("Automation Services:\n");			
		}
		
		if (applications.isEmpty()) {
			// An empty list prints the none marker without a trailing newline.
			builder.append("    - none - ");
		}
		
		for (Application application : applications) {
			builder.append("    ").append(application.toString()).append("\n");
		}
		return builder.toString();
	}
}
