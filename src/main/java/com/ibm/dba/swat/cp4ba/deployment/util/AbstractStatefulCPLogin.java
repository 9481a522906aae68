package com.ibm.dba.swat.cp4ba.deployment.util;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.BaseCP4BAHttpRetriever;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.message.BasicHeader;

/**
 * Base of the utilities that talk to a web application holding a session: every request after the
 * login carries the session's cookies and, for the navigator, its security token.
 */
public abstract class AbstractStatefulCPLogin extends BaseCP4BAHttpRetriever {

	protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, CookieStore cookieStore, String url, List<Header> headers, List<String> headerNames, AUTHTARGET authTarget, String label) {
		return executeRESTGetRequest(log, rConfig, cookieStore, null, url, headers, authTarget, label, headerNames);
	}

	protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, CookieStore cookieStore, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity) {
		return executeRESTPostRequest(log, rConfig, cookieStore, null, url, headers, authTarget, label, entity, null);
	}

	/**
	 * The navigator accepts a request of a logged-in session only with the session's security
	 * token in the "security_token" header.
	 */
	protected static List<Header> getSecurityTokenHeader(ICNLogin icnLogin) {
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("security_token", icnLogin.getSecurityToken()));
		return headers;
	}
}
