package com.ibm.dba.swat.cp4ba.deployment.config.connector;

/**
 * The OpenShift connection details a PakInstaller ocp-console page publishes, with the token they give.
 */
public class OCPConnectionInfo {

	public String webConsoleURL, adminUsername, adminPassword, apiServerURL, token;

	public OCPConnectionInfo(String webConsoleURL, String adminUsername, String adminPassword, String apiServerURL, String token) {
		this.webConsoleURL = webConsoleURL;
		this.adminUsername = adminUsername;
		this.adminPassword = adminPassword;
		this.apiServerURL = apiServerURL;
		this.token = token;
	}

	public String toString() {
		return webConsoleURL + " - " + apiServerURL + " - " + adminUsername;
	}
}
