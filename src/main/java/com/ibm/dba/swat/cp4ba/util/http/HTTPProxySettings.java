/*
 * Turns the proxy options into fixed settings and tells, for each HttpUtil target, whether calls
 * to that target should go through the proxy. The constructor fills in defaults. When no host is
 * given it sets the scenario to null, which switches the proxy off. appliesTo looks only at that
 * scenario, so settings with a null scenario apply to no target.
 */
package com.ibm.dba.swat.cp4ba.util.http;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

/**
 * The HTTP/S proxy given on the command line, and which calls use it (SCENARIO).
 */
public class HTTPProxySettings {
	private static final String CLASSNAME = HTTPProxySettings.class.getName();

	public static enum SCENARIO {
		/**
		 * GITHUBANDCP is the only value that appliesTo matches for both the CP and the GITHUB
		 * target.
		 */
		GITHUB("GitHub"), CP("CP"), GITHUBANDCP("GitHubAndCP");

		public final String label;

		SCENARIO(String label) {
			this.label = label;
		}

		/**
		 * Matches the label ignoring case; with failSilent an unknown value gives null, otherwise it
		 * throws IllegalArgumentException.
		 */
		public static SCENARIO parse(String s, boolean failSilent) {
			for (SCENARIO v : values()) {
				if (v.label.equalsIgnoreCase(s)) return v;
			}
			if (failSilent) return null;
			throw new IllegalArgumentException("Unknown proxy scenario '" + s + "' - Use 'GitHub', 'CP' or 'GitHubAndCP'");
		}
	}

	public static enum SCHEME {
		HTTP("http"), HTTPS("https");

		public final String label;

		SCHEME(String label) {
			this.label = label;
		}

		/**
		 * Works like SCENARIO.parse: the label is matched ignoring case, so "HTTPS" gives HTTPS. A
		 * null input matches no label, because equalsIgnoreCase(null) is false.
		 */
		public static SCHEME parse(String s, boolean failSilent) {
			for (SCHEME v : values()) {
				if (v.label.equalsIgnoreCase(s)) return v;
			}
			if (failSilent) return null;
			throw new IllegalArgumentException("Unknown proxy scheme '" + s + "' - Use 'http' or 'https'");
		}
	}

	public final SCENARIO scenario;
	public final SCHEME scheme;
	public final String host;
	public final int port;
	public final String user;
	public final String pwd;

	/**
	 * Without scenario or host no proxy is used. A missing port means 80 for http and 443 for
	 * https.
	 */
	public HTTPProxySettings(ILog log, SCENARIO scenario, SCHEME scheme, String host, String port, String user, String pwd) {
		// A host that is empty or only whitespace forces the scenario to null even when one was
		// passed in, so appliesTo returns false for every target.
		this.scenario = (host != null && host.trim().length() > 0) ? scenario : null;
		this.scheme = scheme != null ? scheme : SCHEME.HTTP;
		this.host = host;
		// An explicit port is trimmed and then parsed, and text that is not a number throws
		// NumberFormatException. For example, scheme null with port "" gives HTTP on port 80.
		this.port = (port != null && port.trim().length() > 0) ? Integer.parseInt(port.trim()) : (this.scheme == SCHEME.HTTPS ? 443 : 80);
		// An empty user becomes null, so the log line and callers can test user != null; pwd is
		// stored exactly as given.
		this.user = (user != null && user.length() > 0) ? user : null;
		this.pwd = pwd;
		if (this.scenario != null && log != null && log.isFineLoggable(CLASSNAME)) {
			log.log(LogLevel.FINE, CLASSNAME, "HTTPProxySettings", "Proxy '" + this.scheme.label + "://" + host + ":" + this.port + "' for scenario '" + this.scenario.label + "'" + (this.user != null ? " with user '" + this.user + "'" : ""));
		}
	}

	public boolean appliesTo(HttpUtil.TARGET target) {
		if (scenario == null) return false;
		switch (target) {
			case CP: return scenario == SCENARIO.CP || scenario == SCENARIO.GITHUBANDCP;
			case GITHUB: return scenario == SCENARIO.GITHUB || scenario == SCENARIO.GITHUBANDCP;
			default: return false;
		}
	}
}
