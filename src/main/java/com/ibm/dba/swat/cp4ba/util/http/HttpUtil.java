package com.ibm.dba.swat.cp4ba.util.http;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;

/**
 * HTTP client factory of the program: the helpers of util.HttpUtil, plus clients that know what
 * kind of server they call (TARGET), so calls go through the HTTP proxy set with setProxySettings
 * when its scenario covers that kind of server.
 */
public class HttpUtil extends com.ibm.dba.swat.cp4ba.util.HttpUtil {
	private static final String CLASSNAME = HttpUtil.class.getName();

	public static enum TARGET {
		CP, GITHUB, OTHER
	}

	private static HTTPProxySettings proxySettings;

	public static void setProxySettings(HTTPProxySettings settings) {
		proxySettings = settings;
	}

	public static ContentType getContentType(ClassicHttpResponse response) {
		Header contentType = response.getFirstHeader("Content-Type");
		return contentType != null ? ContentType.parse(contentType.getValue()) : null;
	}

	public static CloseableHttpClient getHttpclient(ILog log, boolean disableSSLCheck, TARGET target) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		return getHttpclient(log, disableSSLCheck, false, target, null, null);
	}

	public static CloseableHttpClient getHttpclient(ILog log, boolean disableSSLCheck, boolean disableRedirects, TARGET target) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		return getHttpclient(log, disableSSLCheck, disableRedirects, target, null, null);
	}

	public static CloseableHttpClient getHttpclient(ILog log, boolean disableSSLCheck, TARGET target, RedirectStrategy redirectStrategy, CookieStore cookieStore) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		return getHttpclient(log, disableSSLCheck, false, target, redirectStrategy, cookieStore);
	}

	private static CloseableHttpClient getHttpclient(ILog log, boolean disableSSLCheck, boolean disableRedirects, TARGET target, RedirectStrategy redirectStrategy, CookieStore cookieStore) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		HttpClientBuilder httpBuilder = HttpClients.custom();
		if (disableSSLCheck) {
			httpBuilder.setConnectionManager(getAlwaysTrustSSLConnectionManager());
		}
		if (cookieStore != null) {
			httpBuilder.setDefaultCookieStore(cookieStore);
		}
		if (disableRedirects) {
			httpBuilder.disableRedirectHandling();
		} else if (redirectStrategy != null) {
			httpBuilder.setRedirectStrategy(redirectStrategy);
		}
		HTTPProxySettings proxy = proxySettings;
		if (proxy != null && proxy.appliesTo(target)) {
			HttpHost proxyHost = new HttpHost(proxy.scheme.label, proxy.host, proxy.port);
			httpBuilder.setProxy(proxyHost);
			if (proxy.user != null) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				credentials.setCredentials(new AuthScope(proxyHost), new UsernamePasswordCredentials(proxy.user, proxy.pwd != null ? proxy.pwd.toCharArray() : new char[0]));
				httpBuilder.setDefaultCredentialsProvider(credentials);
			}
			if (log != null && log.isFineLoggable(CLASSNAME)) {
				log.log(LogLevel.FINE, CLASSNAME, "getHttpclient", "Using proxy '" + proxyHost + "' for call to " + target);
			}
		}
		return httpBuilder.build();
	}
}
