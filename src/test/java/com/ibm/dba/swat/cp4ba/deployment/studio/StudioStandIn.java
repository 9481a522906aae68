package com.ibm.dba.swat.cp4ba.deployment.studio;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.AbstractLocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;

/**
 * The stand-in started in-process once for the studio, decisions, document processing and
 * insights tests, a local config pointing every service at it, and a plain HTTPS client to look at
 * what the sub actions left there.
 */
final class StudioStandIn {

	static final ILog LOG = SimpleLoggingImpl.getDebugInstanceOnly("*=NONE");
	private static StandInServer server;
	private static String url;
	private static String gitToken;

	static synchronized String url() throws Exception {
		if (server == null) {
			server = StandInServer.start(0);
			url = server.frontDoorUrl();
			// the UMS client the token requests of 21.0.2 use, registered by the platform admin
			com.ibm.dba.swat.cp4ba.tools.ums.UMSManagerUtil.registerUMSClientId(LOG, true, url, "cpadmin", "cpadminpwd", "client", "client", "secret", "{}");
			// the access token of the platform's Git admin, as the platform's config holds it
			gitToken = new JSONObject(send("POST", "/api/v1/users/cpadmin/tokens", new JSONObject().put("name", "deployment").toString())).getString("sha1");
		}
		return url;
	}

	/** A local config whose endpoints are the stand-in and whose resources are under baseDir. */
	static Config config(Path baseDir) throws Exception {
		return new Config(url(), baseDir.toString() + "/");
	}

	static final class Config extends AbstractLocalConfig {
		final String url;
		final String basePath;
		final RetrievalConfig rConfig;
		/** The platform's Git admin password and token (null: the platform's config holds none). */
		String gitPwd = "cpadminpwd";
		String gitAPIKey = gitToken;

		Config(String url, String basePath) {
			this.url = url;
			this.basePath = basePath;
			// 21.0.2: studio and insights calls authenticate with a token from the UMS token service
			rConfig = new RetrievalConfig(GEO.parse("EMEA"), CP4BAVERSION.CP4BA21_0_2, "21.0.2");
			rConfig.umsSSOUrl = url;
			rConfig.umsClientId = "client";
			rConfig.umsClientSecret = "secret";
			rConfig.cp4baAdminUserName = "cpadmin";
			rConfig.cp4baAdminPassword = "cpadminpwd";
			rConfig.adsRuntimeUserName = "drsManager";
			rConfig.adsRuntimePassword = "password";
			rConfig.disableSSLCheck = true;
		}

		@Override public RetrievalConfig getRetrievalConfig() { return rConfig; }
		@Override public GEO getGEO() { return rConfig.geo; }
		@Override public String getGEOAsString() { return "EMEA"; }
		@Override public CP4BAVERSION getCP4BAVersion() { return rConfig.cp4baVersion; }
		@Override public boolean isOnlyValidation() { return false; }
		@Override public boolean isOnlyValidationWithInfo() { return false; }
		@Override public boolean isOnlyFileDownload() { return false; }
		@Override public boolean isOnlyTestConnection() { return false; }
		@Override public boolean isDownloadFromGitHubDisabled() { return true; }
		@Override public String getResourcesBasePath() { return basePath; }
		@Override public String getBASRESTEndpointUrl() { return url; }
		@Override public String getADSDesignerRESTEndpointUrl() { return url; }
		@Override public String getADPDesignerRESTEndpointUrl() { return url; }
		@Override public String getESRESTEndpointUrl() { return url; }
		@Override public String getBAIBPCRESTEndpointUrl() { return url + "/bai-bpc"; }
		@Override public String getOPSRESTEndpointUrl() { return url + "/ops"; }
		@Override public boolean isLocalGiteaAvailable() { return true; }
		@Override public String getGiteaRESTEndpointUrl() { return url; }
		@Override public String getLocalGiteaRepoUser() { return "cpadmin"; }
		@Override public String getLocalGiteaRepoPwd() { return gitPwd; }
		@Override public String getLocalGiteaRepoAPIKey() { return gitAPIKey; }
		@Override public String getGlobalParam(String name) { return null; }
		@Override public Object getGlobalParamObj(String name) { return null; }
		@Override public String getActionParam(String name) { return null; }
	}

	/** Runs all sub actions of the action, as the container does. */
	static AutomationActionResult run(IAction action, Config config) {
		return run(action, config, new HashMap<>());
	}

	static AutomationActionResult run(IAction action, Config config, Map<String, Object> globalContext) {
		return action.run(LOG, 0, config, globalContext);
	}

	/** A project export (.twx): a zip with META-INF/package.xml naming the project, its snapshot and the toolkits it depends on. */
	static byte[] twx(String name, String acronym, String id, boolean isToolkit, String snapshot, String... toolkitAcronyms) throws Exception {
		return twx(name, acronym, id, isToolkit, snapshot, toolkitAcronyms, new java.util.LinkedHashMap<>());
	}

	/** ... with further objects: their package.xml entries (id to "name|type") and files under objects/ (id to content). */
	static byte[] twx(String name, String acronym, String id, boolean isToolkit, String snapshot, String[] toolkitAcronyms, Map<String, String[]> objects) throws Exception {
		StringBuilder xml = new StringBuilder("<package><target><project name=\"").append(name).append("\" shortName=\"").append(acronym).append("\" id=\"").append(id)
				.append("\" type=\"app\" isToolkit=\"").append(isToolkit).append("\" isTemplate=\"false\"/><branch name=\"Main\" acronym=\"Main\" id=\"2063.").append(id)
				.append("\"/><snapshot name=\"").append(snapshot).append("\" acronym=\"").append(snapshot).append("\" id=\"2064.").append(id).append("\"/></target><dependencies>");
		for (String tk : toolkitAcronyms) {
			xml.append("<dependency><project name=\"").append(tk).append("\" shortName=\"").append(tk).append("\" id=\"2066.").append(tk).append("\" type=\"app\" isToolkit=\"true\"/></dependency>");
		}
		xml.append("</dependencies><objects>");
		objects.forEach((objectId, nameTypeContent) -> xml.append("<object id=\"").append(objectId).append("\" name=\"").append(nameTypeContent[0]).append("\" type=\"")
				.append(nameTypeContent[1]).append("\"/>"));
		xml.append("</objects></package>");
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("META-INF/package.xml"));
			zip.write(xml.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			zip.closeEntry();
			for (Map.Entry<String, String[]> object : objects.entrySet()) {
				zip.putNextEntry(new java.util.zip.ZipEntry("objects/" + object.getKey() + ".xml"));
				zip.write(object.getValue()[2].getBytes(java.nio.charset.StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** The action config {"subActions": [{type: subAction}, ...]} with the sub actions given as type, config pairs. */
	static JSONObject action(Object... typesAndConfigs) {
		JSONArray subActions = new JSONArray();
		for (int i = 0; i < typesAndConfigs.length; i += 2) {
			subActions.put(new JSONObject().put((String) typesAndConfigs[i], ((JSONObject) typesAndConfigs[i + 1]).put("description", typesAndConfigs[i]).put("enabled", "true")));
		}
		return new JSONObject().put("enabled", "true").put("relativeBasePath", "res").put("subActions", subActions);
	}

	static Path resource(Path baseDir, String name, byte[] content) throws Exception {
		Path file = baseDir.resolve("res").resolve(name);
		Files.createDirectories(file.getParent());
		return Files.write(file, content);
	}

	/** GET on the stand-in, answered as JSON text, or null when not found. */
	static String get(String path) throws Exception {
		return send("GET", path, null);
	}

	private static String send(String method, String path, String json) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url() + path)).header("Content-Type", "application/json")
				.header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("cpadmin:cpadminpwd".getBytes()))
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
		HttpResponse<String> rsp = client().send(request, HttpResponse.BodyHandlers.ofString());
		return rsp.statusCode() / 100 == 2 ? rsp.body() : null;
	}

	private static HttpClient client() throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		return HttpClient.newBuilder().sslContext(ssl).build();
	}

	private StudioStandIn() {
	}
}
