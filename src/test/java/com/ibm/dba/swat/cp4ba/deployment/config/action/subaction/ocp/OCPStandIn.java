/*
 * Starts a StandInServer in-process and reads the platform from its OpenShift API into
 * EnvironmentInformation. It serves the run's configuration through a dynamic ILocalConfig proxy
 * backed by fields of this class. run() wraps one sub-action in action JSON, has OCPAction parse
 * and execute it, and returns its overall status. Because localConfig and globals persist, state
 * carries from run to run. A reload replaces envInfo and the globals entries built from it. get,
 * post and put issue plain HTTP calls to the same API so tests can inspect or seed resources.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.OCPAction;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.CAPABILITY;
import com.ibm.dba.swat.cp4ba.tools.ocp.IValidationSettings;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;

/**
 * Test fixture: the stand-in started in-process, the platform read from it the way a run reads it,
 * sub-actions parsed by OCPAction from script JSON and run, and plain reads of the OpenShift API.
 */
class OCPStandIn {
	static final String NS = "cp4ba";

	/**
	 * Started in the constructor; ocpUrl() and frontDoorUrl() give the addresses every call here
	 * is built from.
	 */
	final StandInServer server;
	final ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=WARNING");
	/**
	 * Reassigned by readEnvironment, so a reload swaps in a freshly read environment.
	 */
	EnvironmentInformation envInfo;
	final ILocalConfig localConfig;
	private final HttpClient http;

	/** The run's configuration as the sub-actions read it. */
	final Map<String, Object> globals = new HashMap<>();
	String resourcesBasePath;
	RetrievalConfig rConfig;

	/**
	 * Each ILocalConfig call made through the proxy lands here and is dispatched by method name
	 * only. Any other boolean method returns false, and any other method throws
	 * UnsupportedOperationException, so an unexpected call fails loudly. hashCode returns the
	 * fixture's identity hash.
	 */
	private Object answer(Method m, Object[] args) {
		switch (m.getName()) {
			case "getGEO": return GEO.NA;
			// Both getters take the parameter name as their first argument and look it up in
			// globals. An absent key yields null.
			case "getGlobalParamObj": case "getGlobalParam": return globals.get((String) args[0]);
			case "getResourcesBasePath": return resourcesBasePath;
			case "getRetrievalConfig": return rConfig;
			case "getCP4BACluster": return envInfo.getCP4BACluster();
			case "isStarterDeployment": return envInfo.getCP4BACluster().isStarterPattern;
			case "isLocalLDAPAvailable": return envInfo.getLocalLDAPInfo() != null;
			// Re-reads the API, which replaces envInfo and the OCPEnv and LDAPInfo globals; this
			// is what RELOADOCPCONFIGURATION triggers.
			case "reloadOCPConfiguration": readEnvironment(); return null;
			case "getLocalMailClientEndpointUrl": return server.frontDoorUrl().replace("localhost", "127.0.0.1");
			case "hashCode": return System.identityHashCode(this);
			case "toString": return "LocalConfig";
			default:
				if (m.getReturnType() == boolean.class) return false;
				throw new UnsupportedOperationException(m.getName());
		}
	}

	/**
	 * Kept in a static final field because java.util.logging holds loggers weakly; the WARNING
	 * level set on it would otherwise be lost once it is collected.
	 */
	private static final java.util.logging.Logger MOCKLOG = java.util.logging.Logger.getLogger("io.fabric8");

	OCPStandIn() throws Exception {
		MOCKLOG.setLevel(java.util.logging.Level.WARNING);
		server = StandInServer.start(0, 0);
		// Must run before the globals are filled below, since those read the mail server settings
		// from envInfo.
		readEnvironment();
		localConfig = (ILocalConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILocalConfig.class}, (proxy, m, args) -> answer(m, args));

		// the mail server settings as the run's configuration serves them
		globals.put("$localSmtpServerConfigMapName$", envInfo.getMailServerConfigMapName());
		globals.put("$localSmtpServerSelectorKey$", envInfo.getMailServerSelectorKey());
		globals.put("$localSmtpServerSelectorValue$", envInfo.getMailServerSelectorLabel());
		resourcesBasePath = java.nio.file.Files.createTempDirectory("ocp-resources").toString() + "/";
		// Service URLs as a run builds them from the routes' host (127.0.0.1:<front door port>): prefix "127", base the rest.
		String base = "0.0.1:" + server.frontDoorUrl().substring(server.frontDoorUrl().lastIndexOf(':') + 1);
		rConfig = RetrievalConfig.getConfigForDeploymentAutomation(log, GEO.NA, envInfo.getCP4BAVersion(), envInfo.getCP4BAVersionWithFixpack(), true, false, null,
				base, "127", "127", "127", "127", "127", "umsclient", "umssecret",
				"cpadmin", "cpadminpwd", "uid=cpadmin,dc=example,dc=org", "cpadminpwd", null, "adsadmin", "adspwd");
		X509TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] {trustAll}, new SecureRandom());
		http = HttpClient.newBuilder().sslContext(ssl).build();
	}

	/** Reads the platform from the OpenShift API, as a run does at start and on reload. */
	private void readEnvironment() {
		envInfo = OCPManagerUtil.getEnvironmentInformationForDeployment(log, true, false, new Properties(), server.ocpUrl(), "token",
				NS, "cpadmin", "cpadminpwd", null, null, null, new IValidationSettings() {
					public List<Namespace.NAMESPACE> getRequiredNamespaces() {return new ArrayList<>();}
					public List<Route.ROUTE> getRequiredRoutes() {return new ArrayList<>();}
					public List<CAPABILITY> getCapabilities() {return new ArrayList<>(List.of(CAPABILITY.NAVIGATOR));}
				});
		globals.put("OCPEnv", envInfo);
		globals.put("LDAPInfo", envInfo.getLocalLDAPInfo());
	}

	/** Parses the sub-action from its script JSON through OCPAction and runs it. */
	AutomationActionStatus run(String type, JSONObject subAction) {
		// The sub-action sits under its type name in a one-element subActions array, and "enabled"
		// is set on it and on the action. This put changes the caller's object as well.
		JSONObject action = new JSONObject().put("enabled", "true").put("subActions", new JSONArray().put(new JSONObject().put(type, subAction.put("enabled", "true"))));
		// A new OCPAction is built for each call. Anything that lasts between runs lives in
		// localConfig, globals and the server.
		OCPAction ocpAction = new OCPAction(log, 0, null, localConfig, new AutomationScriptValidationStats(), action);
		// Only the overall status of the run is returned.
		return ocpAction.run(log, 0, localConfig, new HashMap<>()).overallConfigActionStatus;
	}

	/** GET on the OpenShift API; null for 404. */
	JSONObject get(String path) throws Exception {
		// Sends an unauthenticated GET to the OpenShift API address.
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(server.ocpUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
		// Only 404 maps to null; any other response body is parsed as JSON, whatever the status.
		return r.statusCode() == 404 ? null : new JSONObject(r.body());
	}

	/**
	 * Sends the body as JSON; the response status is not checked, so a rejected create does not
	 * fail here.
	 */
	void post(String path, JSONObject body) throws Exception {
		http.send(HttpRequest.newBuilder(URI.create(server.ocpUrl() + path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Replaces a resource the same way post creates one, again without checking the response
	 * status.
	 */
	void put(String path, JSONObject body) throws Exception {
		http.send(HttpRequest.newBuilder(URI.create(server.ocpUrl() + path)).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	void stop() {
		server.stop();
	}
}
