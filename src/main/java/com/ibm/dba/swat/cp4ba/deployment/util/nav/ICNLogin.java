/*
 * Holds the outcome of an ICNLogin: the logger, retrieval config, base URL, cookie store and
 * password are stored as passed in, and the desktop details come from the JSON response. There are
 * no setters, so every value is fixed at construction. The two desktop checks compare the desktop
 * name taken from that JSON with fixed constants.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import org.apache.hc.client5.http.cookie.CookieStore;
import org.json.JSONObject;

public class ICNLogin {

	public static final String ADMINDESKTOPNAME="admin";
	public static final String BAWADMINDESKTOPNAME="bawadmin";


	private JSONObject desktop;

	private String loggedInUserName;
	private String userPassword;
	private boolean success;

	private String securityToken;
	private String desktopId;
	private String desktopDisplayName;

	private RetrievalConfig rConfig;
	private ILog log;
	private String icnBaseUrl;
	private CookieStore cookieStore;


	/**
	 * json must not be null. Each key it lacks leaves the matching field null instead of failing.
	 * The desktop display name comes from "name" and the user name from "user_displayname".
	 */
	public ICNLogin(ILog log, RetrievalConfig rConfig, String userPassword, String icnBaseUrl, CookieStore cookieStore, boolean success, String desktopName, JSONObject json) {
		this.log = log;
		this.rConfig = rConfig;
		this.icnBaseUrl = icnBaseUrl;
		this.cookieStore = cookieStore;

		this.desktopDisplayName = json.has("name")? json.getString("name"):null;

		this.desktop = json;
		// success is taken from the argument, not derived from the JSON, so a response that has a
		// token can still be marked as a failure.
		this.success = success;
		this.securityToken = json.has("security_token")? json.getString("security_token"):null;
		this.desktopId = json.has("id")?json.getString("id"):null;
		this.loggedInUserName = json.has("user_displayname")?json.getString("user_displayname"):null;
		this.userPassword = userPassword;


	}

	public boolean isFailure() {
		return !success;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public String getLoggedInUser() {
		return loggedInUserName;
	}

	public String getUserPassword() {
		return this.userPassword;
	}

	public ILog getDebug() {
		return log;
	}

	public RetrievalConfig getRetrievalConfig() {
		return this.rConfig;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public String getICNBaseUrl() {
		return icnBaseUrl;
	}

	public String getDesktopId() {
		return desktopId;
	}

	public String getDesktopDisplayName() {
		return desktopDisplayName;
	}

	/**
	 * Exact, case-sensitive match on the "name" value; a missing name gives false, because equals
	 * is called on the constant.
	 */
	public boolean isAdminDesktop() {
		return ADMINDESKTOPNAME.equals(this.desktopDisplayName);
	}

	public boolean isBAWAdminDesktop() {
		return BAWADMINDESKTOPNAME.equals(this.desktopDisplayName);
	}

	@Override
	public String toString() {
		// The text has the desktop name and id, the user and the security token, but not the
		// password; missing values print as "null".
		return new StringBuilder()
				.append( "Desktop: '" ).append( this.desktopDisplayName ).append( "' (" ).append( this.desktopId ).append( "), " )
				.append( "loggedInUser '").append( this.loggedInUserName ).append( "', ")
				.append( "securityToken '").append( this.securityToken ).append( "'" )
				.toString();
	}

}
