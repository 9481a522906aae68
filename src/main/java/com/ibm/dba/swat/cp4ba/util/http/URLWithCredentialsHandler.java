package com.ibm.dba.swat.cp4ba.util.http;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Splits a URL that carries credentials, "https://user:password@host/path", into the URL without
 * them and the user name and password.
 */
public class URLWithCredentialsHandler {
	public final String baseUrl;
	public final String username;
	public final String password;

	public URLWithCredentialsHandler(String url) {
		this(url, false);
	}

	/**
	 * With failSilent a URL that cannot be read is kept as it is, without credentials, instead of
	 * throwing IllegalArgumentException.
	 */
	public URLWithCredentialsHandler(String url, boolean failSilent) {
		String base = url, user = null, pwd = null;
		try {
			URI uri = new URI(url);
			String userInfo = uri.getRawUserInfo();
			if (userInfo != null) {
				int colon = userInfo.indexOf(':');
				user = URLDecoder.decode(colon >= 0 ? userInfo.substring(0, colon) : userInfo, StandardCharsets.UTF_8);
				pwd = colon >= 0 ? URLDecoder.decode(userInfo.substring(colon + 1), StandardCharsets.UTF_8) : null;
				base = url.replace(userInfo + "@", "");
			}
		} catch (Exception e) {
			if (!failSilent) {
				throw new IllegalArgumentException("Invalid URL '" + getObfuscated(url) + "'", e);
			}
		}
		this.baseUrl = base;
		this.username = user;
		this.password = pwd;
	}

	/**
	 * The URL with the password replaced by "***", for output.
	 */
	public String getObfuscatedURL() {
		if (username == null) return baseUrl;
		int schemeEnd = baseUrl.indexOf("://");
		return baseUrl.substring(0, schemeEnd + 3) + username + ":***@" + baseUrl.substring(schemeEnd + 3);
	}

	private static String getObfuscated(String url) {
		return url == null ? null : url.replaceAll("://([^:/@]*):[^@/]*@", "://$1:***@");
	}
}
