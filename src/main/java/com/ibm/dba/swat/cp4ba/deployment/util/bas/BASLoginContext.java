package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import org.apache.hc.client5.http.cookie.CookieStore;

/**
 * A studio session as BASManageUtilStatefull.loginToBAS returns it: the logger and retrieval
 * settings, the studio's base URL, the session cookies and the CSRF token. A failed login gives a
 * context without cookies and token, with isLoggedIn false.
 */
public class BASLoginContext {
	private final ILog debug;
	private final RetrievalConfig rConfig;
	private final String basBaseUrl;
	private final CookieStore cookieStore;
	private final String csrfToken;
	private final boolean loggedIn;

	public BASLoginContext(ILog debug, RetrievalConfig rConfig, String basBaseUrl, CookieStore cookieStore, String csrfToken, boolean loggedIn) {
		this.debug = debug;
		this.rConfig = rConfig;
		this.basBaseUrl = basBaseUrl;
		this.cookieStore = cookieStore;
		this.csrfToken = csrfToken;
		this.loggedIn = loggedIn;
	}

	public ILog getDebug() {
		return debug;
	}

	public RetrievalConfig getRetrievalConfig() {
		return rConfig;
	}

	public String getBASBaseUrl() {
		return basBaseUrl;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
}
