/*
 * Gives the workflow tests one in-process server, the configuration needed to run sub-actions
 * against it, and helpers to build TWX archives and call its REST endpoints directly. The
 * constructor starts the server, registers the automation UMS client, builds a 21.0.2
 * RetrievalConfig that logs in with that client, and answers ILocalConfig through a dynamic proxy
 * whose URLs all point at the server. send routes each path either to the front door or to the
 * /bas base, and install, post and get all go through it; navigator logs on and then reads a
 * service. stop only stops the server.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import standin.StandInServer;

/**
 * Test fixture: the stand-in started in-process, a run's configuration pointing at it (workflow
 * authoring below /bas, studio at the front door, login through its UMS token service), TWX
 * exports made up of a META-INF/package.xml, and plain calls of the workflow server's REST API.
 */
class WorkflowStandIn {

	final StandInServer server;
	final ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=WARNING");
	final ILocalConfig localConfig;
	final RetrievalConfig rConfig;
	/**
	 * Temporary directory reported by getResourcesBasePath; tests put the files that sub-actions
	 * read below it.
	 */
	final Path resources;
	/**
	 * Front door URL plus /bas; send uses it for every path outside /ae-workspace.
	 */
	final String bas;
	private final HttpClient http;

	WorkflowStandIn() throws Exception {
		server = StandInServer.start(0, 0);
		bas = server.frontDoorUrl() + "/bas";
		resources = Files.createTempDirectory("wf-resources");
		// Registered before rConfig is built, so the client id and secret in it are known to the
		// server when a sub-action logs in.
		com.ibm.dba.swat.cp4ba.tools.ums.UMSManagerUtil.registerUMSClientId(log, true, server.frontDoorUrl(), "cpadmin", "cpadminpwd", "automation", "automation", "automation-secret", "{}");
		rConfig = RetrievalConfig.readConfigForLocalUsageFromJSON(log, new JSONObject().put("cp4baVersion", "21.0.2").put("umsSSOUrl", server.frontDoorUrl())
				.put("umsClientId", "automation").put("umsClientSecret", "automation-secret").put("cp4baAdminUserName", "uid=cpadmin,dc=example,dc=org").put("cp4baAdminPassword", "cpadminpwd"));
		// Answers only the ILocalConfig methods listed below; any other method returning boolean
		// yields false, and the rest throw UnsupportedOperationException naming the method, so a
		// sub-action needing an unanswered value fails visibly.
		localConfig = (ILocalConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ILocalConfig.class }, (proxy, m, args) -> {
			switch (m.getName()) {
				case "getGEO": return GEO.NA;
				case "getGEOAsString": return GEO.NA.toString();
				// The trailing slash lets callers append a file or folder name directly.
				case "getResourcesBasePath": return resources.toString() + "/";
				case "getRetrievalConfig": return rConfig;
				case "getBAWAuthoringRESTEndpointUrl": return bas;
				// These four getters all return the front door URL without the /bas suffix.
				case "getBASRESTEndpointUrl": case "getAPPEngineRESTEndpointUrl": case "getCPEUrlPrefix": case "getICNRESTEndpointUrl": return server.frontDoorUrl();
				// Only $BAW_DOS$ has a value; DESIGN matches the DesignObjectStore queried in
				// WorkflowSubActionsTest. Every other global parameter is null.
				case "getGlobalParam": return "$BAW_DOS$".equals(args[0]) ? "DESIGN" : null;
				case "getGlobalParamObj": return null;
				// hashCode and toString return int and String, so without these cases the default
				// branch would throw when the proxy is hashed or printed.
				case "hashCode": return System.identityHashCode(proxy);
				case "toString": return "LocalConfig";
				default:
					if (m.getReturnType() == boolean.class) return false;
					throw new UnsupportedOperationException(m.getName());
			}
		});
		X509TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { trustAll }, new SecureRandom());
		// One client with this SSL context serves both send and navigator.
		http = HttpClient.newBuilder().sslContext(ssl).build();
	}

	/** A TWX export: its package.xml names the project, snapshot V1 and the objects ("type:name"). */
	static byte[] twx(String acronym, String name, String type, String... objects) throws Exception {
		// Example: twx("SVW", "Sales", "solution", "participant:Sales Team") gives project id
		// 2066.SVW, snapshot id 2064.SVW and one object with id SVW0, type participant and name
		// Sales Team; tests rely on these ids, such as teamId SVW0 and bpdId PRC0.
		StringBuilder xml = new StringBuilder("<package><target><project shortName=\"" + acronym + "\" name=\"" + name + "\" id=\"2066." + acronym + "\" type=\"" + type
				+ "\"/><snapshot acronym=\"V1\" name=\"V1\" id=\"2064." + acronym + "\"/></target><objects>");
		// Each object id is the acronym followed by its position in objects, counted from 0; the
		// text before the first colon is the type, and the text up to the next colon is the name.
		for (int i = 0; i < objects.length; i++)
			xml.append("<object id=\"" + acronym + i + "\" type=\"" + objects[i].split(":")[0] + "\" name=\"" + objects[i].split(":")[1] + "\"/>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("META-INF/package.xml"));
			// The closing tags are appended here, and the archive holds this single entry.
			zip.write(xml.append("</objects></package>").toString().getBytes(StandardCharsets.UTF_8));
		}
		// Read only after the try block, because closing the ZipOutputStream writes the archive's
		// end records.
		return out.toByteArray();
	}

	/** Installs a TWX on the workflow server as its install service takes it. */
	void install(byte[] twx) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A multipart body with boundary b and one part named install_file; the header and trailer
		// are text written as ISO-8859-1 bytes around the raw archive.
		body.write("--b\r\nContent-Disposition: form-data; name=\"install_file\"; filename=\"x.twx\"\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		body.write(twx);
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		// The response body is not examined; tests check the result with a later get.
		send("POST", "/ops/std/bpm/containers/install", "multipart/form-data; boundary=b", body.toByteArray());
	}

	String send(String method, String path, String contentType, byte[] body) throws Exception {
		// Paths beginning with /ae-workspace go to the front door and all others to bas; for
		// example, /rest/bpm/wle/v1/group/tw_authors becomes bas plus that path. Every request
		// carries the same bearer token.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create((path.startsWith("/ae-workspace") ? server.frontDoorUrl() : bas) + path)).header("Authorization", "Bearer test")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		// Content-Type is set only when given, so get and post send none.
		if (contentType != null) request.header("Content-Type", contentType);
		// Returns the body whatever the status code, so callers can look for error text in it.
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	String post(String path) throws Exception {
		return send("POST", path, null, null);
	}

	String get(String path) throws Exception {
		return send("GET", path, null, null);
	}

	/** A navigator service, read in a session of the workflow administration desktop. */
	JSONObject navigator(String service) throws Exception {
		// Each call logs on anew to the bawadmin desktop and passes the returned security_token as
		// a header on a single GET of the service.
		String base = server.frontDoorUrl() + "/navigator/jaxrs/";
		String token = new JSONObject(http.send(HttpRequest.newBuilder(URI.create(base + "logon")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("desktop=bawadmin&userid=reader&password=x")).build(), HttpResponse.BodyHandlers.ofString()).body()).getString("security_token");
		return new JSONObject(http.send(HttpRequest.newBuilder(URI.create(base + service)).header("security_token", token).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	void stop() {
		server.stop();
	}
}
