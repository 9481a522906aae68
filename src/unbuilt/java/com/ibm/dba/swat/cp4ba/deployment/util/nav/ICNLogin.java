/*
 * Holds the outcome of a navigator login. The caller supplies the success flag, base URL, cookie
 * store, logger, retrieval config, user password and requested desktop name, and the constructor
 * reads the security token, desktop name and user display name from the desktop JSON. Getters
 * return these values unchanged. isAdminDesktop and isBAWAdminDesktop compare the requested
 * desktop name with the "admin" and "bawadmin" constants.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import org.apache.hc.client5.http.cookie.CookieStore;
import org.json.JSONObject;

public class ICNLogin {
	private boolean success;
	private String icnBaseUrl;
	private String loggedInUserName;
	private String desktopName;
	private String desktopDisplayName;
	private String securityToken;
	private JSONObject desktop;
	private ILog debug;
	private RetrievalConfig rConfig;
	private CookieStore cookieStore;
	private String userPassword;
	public static final String ADMINDESKTOPNAME = "admin";
	public static final String BAWADMINDESKTOPNAME = "bawadmin";
	
	/**
	 * The desktopName parameter is stored as the display name, while the desktop name field comes
	 * from the JSON "name" key. Any missing JSON key leaves its field null, and json itself must
	 * not be null.
	 */
	public ICNLogin(ILog debug, RetrievalConfig rConfig, String userPassword, String icnBaseUrl, CookieStore cookieStore, boolean success, String desktopName, JSONObject json ) {
		this.debug = debug;
		this.rConfig = rConfig;
		this.icnBaseUrl = icnBaseUrl;
		this.cookieStore = cookieStore;
		this.desktopDisplayName = desktopName;
		this.desktop = json;
		this.success = success;
		this.securityToken = json.has("security_token") ? json.getString("security_token") : null;
		this.desktopName = json.has("name") ? json.getString("name") : null;
		this.loggedInUserName = json.has("user_displayname") ? json.getString("user_displayname") : null;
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
		return userPassword;
	}

	public ILog getDebug() {
		return debug;
	}
	
	public RetrievalConfig getRetrievalConfig() {
		return rConfig;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public String getICNBaseUrl() {
		return icnBaseUrl;
	}

	public String getDesktopName() {
		return desktopName;
	}

	public String getDesktopDisplayName() {
		return desktopDisplayName;
	}

	/**
	 * Compares the name passed to the constructor, not the "name" read from the JSON.
	 */
	public boolean isAdminDesktop() {
		return ADMINDESKTOPNAME.equals(this.desktopDisplayName);
	}

	public boolean isBAWAdminDesktop() {
		return BAWADMINDESKTOPNAME.equals(this.desktopDisplayName);
	}

	/**
	 * The output includes the security token but not the password.
	 */
	@Override
	public String toString() {
		return new StringBuilder("Desktop: '").append(desktopDisplayName).append("' (")
				.append(desktopName).append("), loggedInUser '").append(loggedInUserName).append("', securityToken '")
				.append(securityToken).append("'").toString();
	}

}
