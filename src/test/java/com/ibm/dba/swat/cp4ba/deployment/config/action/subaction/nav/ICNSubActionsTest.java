/*
 * Runs each navigator sub-action on its own against the in-process server from StandInServer, then
 * checks what it changed by reading that server's services in a separate session. One @BeforeAll
 * builds the shared static state: the server, the registered token client, the RetrievalConfig, a
 * temporary resources folder with a nav subfolder, TestConfig and Parent. ICNActionTest reuses the
 * same setup. parse maps a type name to its createFromJSON factory, and run executes the
 * sub-action with a fresh global context and an internal context the caller may share between
 * steps. The server lives for the whole class, so a repeated run sees what the first left and can
 * be checked for SKIP.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.OCPStandInAccess;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.AbstractLocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.UserContext;

import standin.FileNetStore;
import standin.StandInServer;

/**
 * Runs the navigator sub-actions of ICNAction against the navigator stand-in (started in-process):
 * each is parsed from its JSON the way ICNAction does, run, and what it left on the stand-in is
 * read back through the stand-in's services.
 */
class ICNSubActionsTest {

	/**
	 * Started once for the class. Its front-door URL is the base for logon, the navigator endpoint
	 * and read().
	 */
	static StandInServer server;
	/**
	 * Logs at INFO and is passed to every factory and run.
	 */
	static ILog log;
	/**
	 * Connection settings of the admin user, set in start() and handed to every run.
	 */
	static RetrievalConfig rConfig;
	/**
	 * Also read by ICNActionTest, which builds its actions with this config.
	 */
	static TestConfig localConfig;
	/**
	 * Temporary folder for the files the sub-actions read and write; tests place them in its nav
	 * subfolder.
	 */
	private static Path resources;
	/**
	 * Parent handed to the factory of each sub-action.
	 */
	static IAction parent;

	/** Local config of a run: the navigator at the stand-in, resources in a temporary directory. */
	static class TestConfig extends AbstractLocalConfig {
		/**
		 * Returns the static rConfig at call time, so it is the one set in start().
		 */
		@Override public RetrievalConfig getRetrievalConfig() { return rConfig; }
		/**
		 * The four only-modes all return false, so runs are not restricted to one of those modes.
		 */
		@Override public boolean isOnlyValidation() { return false; }
		@Override public boolean isOnlyValidationWithInfo() { return false; }
		@Override public boolean isOnlyFileDownload() { return false; }
		@Override public boolean isOnlyTestConnection() { return false; }
		/**
		 * Downloads from GitHub are off; the tests place every file a sub-action reads in the
		 * resources folder themselves.
		 */
		@Override public boolean isDownloadFromGitHubDisabled() { return true; }
		@Override public GEO getGEO() { return GEO.DEFAULT; }
		@Override public String getGEOAsString() { return GEO.DEFAULT.toString(); }
		/**
		 * The returned path ends with '/'.
		 */
		@Override public String getResourcesBasePath() { return resources.toString() + "/"; }
		/**
		 * The navigator REST endpoint is the /icn path at the server's front door.
		 */
		@Override public String getICNRESTEndpointUrl() { return server.frontDoorUrl() + "/icn"; }
		@Override public String getCPEUrlPrefix() { return "cpe"; }
		/**
		 * No global or action parameters are defined; each lookup returns null.
		 */
		@Override public String getGlobalParam(String elementName) { return null; }
		@Override public String getActionParam(String elementName) { return null; }
		@Override public Object getGlobalParamObj(String elementName) { return null; }
	}

	/** The ICN action the sub-actions belong to: resources under "nav", not skipping on failure. */
	static class Parent implements IAction {
		public String getIdentifier() { return "ICN"; }
		public String getDescription() { return "Navigator"; }
		public boolean isContainerAction() { return false; }
		public boolean isEnabled(ILog debug) { return true; }
		public int getNumSubActions() { return 0; }
		public int getDelayBeforeInSec() { return 0; }
		public int getDelayAfterInSec() { return 0; }
		/**
		 * Matches the nav subfolder created in start(), where the tests write the files their
		 * configs name.
		 */
		public String getRelativeBasePath() { return "nav"; }
		/**
		 * hasKey admits only skipRemainingSubactionOnFailure, and getValueBool answers FALSE for
		 * any key, so that setting reads as false.
		 */
		public boolean hasKey(String key) { return "skipRemainingSubactionOnFailure".equalsIgnoreCase(key); }
		public String getValue(String key) { return null; }
		public Integer getValueInt(String key) { return null; }
		public Boolean getValueBool(String key) { return Boolean.FALSE; }
		/**
		 * The tests run sub-actions directly, never through this parent, so run is not supported.
		 */
		public AutomationActionResult run(ILog debug, int indent, ILocalConfig localConfig, Map<String, Object> globalContext) { throw new UnsupportedOperationException(); }
		public JSONObject toJSONObject() { return new JSONObject(); }
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port; frontDoorUrl carries it from then on.
		server = StandInServer.start(0);
		log = SimpleLoggingImpl.getDebugInstanceOnly("*=INFO");
		// the admin logs on with a token of the token service (UMS) at the front door, for a client registered there
		com.ibm.dba.swat.cp4ba.tools.ums.UMSManagerUtil.registerUMSClientId(log, true, server.frontDoorUrl(), "cpadmin", "cpadminpwd", "deployment", "deployment", "secret", "{}");
		// The client id and secret repeat those registered just above, and the admin password is
		// the one used there, so every run can obtain a token.
		rConfig = RetrievalConfig.readConfigForLocalUsageFromJSON(log, new JSONObject().put("cp4baVersion", "21.0.2")
				.put("umsSSOUrl", server.frontDoorUrl()).put("umsClientId", "deployment").put("umsClientSecret", "secret")
				.put("cp4baAdminUserName", "uid=cpadmin,dc=example,dc=org").put("cp4baAdminPassword", "cpadminpwd").put("disableSSLCheck", true));
		// A new temporary folder per class run. Its nav subfolder mirrors Parent's relative base
		// path.
		resources = Files.createTempDirectory("icn");
		Files.createDirectories(resources.resolve("nav"));
		localConfig = new TestConfig();
		parent = new Parent();
	}

	@AfterAll
	static void stop() {
		// Stops the server for this class and for ICNActionTest, which delegates here.
		server.stop();
	}

	private static ISubAction parse(String type, String json) {
		// Each parse gets fresh validation stats, so counts from one config do not carry into the
		// next.
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
		// enabled is added as the string "true", so the JSON passed in never needs to carry it.
		JSONObject config = new JSONObject(json).put("enabled", "true");
		switch (type) {
			case "TESTCONNECTION": return TestICNConnectionAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "MANAGEDESKTOP": return ManageDesktopAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "IMPORTDESKTOP": return ImportDesktopAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "PATCHDESKTOP": return PatchDesktopAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "UPDATEP8REPOSETTINGS": return UpdateP8RepositorySettingsAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "DETERMINEREPONAMEFROMOBJECTSTORE": return DetermineRepoNameFromObjectStoreAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "DETERMINEAPPENGINESERVERID": return DetermineAppEngineServerId.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "PATCHAPPLICATION": return PatchApplicationAction.createFromJSON(log, 0, localConfig, parent, stats, true, config);
			// IMPORTAPPLICATION and IMPORTAUTOMATIONSERVICE share one class, and the boolean picks
			// the kind: true for applications, false for automation services.
			case "IMPORTAPPLICATION": return ImportApplicationOrAutomationServiceAction.createFromJSON(log, 0, localConfig, parent, stats, true, config);
			case "IMPORTAUTOMATIONSERVICE": return ImportApplicationOrAutomationServiceAction.createFromJSON(log, 0, localConfig, parent, stats, false, config);
			case "SETAPPPERMISSIONS": return SetAppPermissionsAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "UPDATEAUTOMATIONSERVICEDEFINEDENDPOINT": return UpdateDefinedEndpointForAutomationServiceAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "MANAGEVIEWERMAPS": return ManageViewerMapsAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "MANAGEPLUGINS": return ManagePluginsAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "UPDATEADMINSETTINGS": return UpdateAdminSettingsAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "TRANSFERWORKFLOW": return TransferWorkflows.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "MANAGEENTRYTEMPLATES": return ManageEntryTemplateAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "CLEANUPUSERCREATEDDATA": return CleanupUserDataAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "MANAGEREDACTION": return ManageRedactionAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			case "DELETEARTIFACT": return DeleteNavArtifactAction.createFromJSON(log, 0, localConfig, parent, stats, config);
			// An unknown type name fails here, before anything runs.
			default: throw new IllegalArgumentException(type);
		}
	}

	/**
	 * Each call gets a fresh global context. The internal context belongs to the caller, so a
	 * value stored by one sub-action, such as a patched file name, reaches a later one that refers
	 * to it between exclamation marks.
	 */
	static AutomationActionStatus run(String type, String json, Map<String, Object> internalContext) {
		return parse(type, json).run(log, 0, rConfig, localConfig, new HashMap<String, Object>(), internalContext);
	}

	/**
	 * For steps whose results no later step needs.
	 */
	static AutomationActionStatus run(String type, String json) {
		return run(type, json, new HashMap<String, Object>());
	}

	/** Reads a navigator service of the stand-in in an own session. */
	static JSONObject read(String service) throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) { }
			public void checkServerTrusted(X509Certificate[] c, String a) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		HttpClient client = HttpClient.newBuilder().sslContext(ssl).build();
		// Navigator services sit under /navigator/jaxrs/ at the front door.
		String base = server.frontDoorUrl() + "/navigator/jaxrs/";
		// Logs on as a separate reader on the admin desktop, so the checks never share the session
		// of the sub-action under test and see only what the server stored.
		HttpResponse<String> logon = client.send(HttpRequest.newBuilder(URI.create(base + "logon")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("desktop=admin&userid=reader&password=x")).build(), HttpResponse.BodyHandlers.ofString());
		// The logon answer carries the token that the following request sends in the
		// security_token header.
		String token = new JSONObject(logon.body()).getString("security_token");
		// The service answer is parsed as one JSON object; an answer of another shape would throw
		// here.
		return new JSONObject(client.send(HttpRequest.newBuilder(URI.create(base + service)).header("security_token", token).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	/**
	 * Returns the first element whose key holds the given text, or null if none does. optString
	 * yields an empty string for a missing key, so such elements never match a non-empty value.
	 */
	static JSONObject find(JSONArray arr, String key, String value) {
		for (int i = 0; i < arr.length(); i++) {
			if (value.equals(arr.getJSONObject(i).optString(key))) return arr.getJSONObject(i);
		}
		return null;
	}

	/**
	 * Encodes a query value as UTF-8 form text, so a path like /Workflows/Approval.pep has each
	 * '/' sent as %2F.
	 */
	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	void testConnection() {
		// With the admin settings from start(), the connection succeeds.
		assertEquals(AutomationActionStatus.SUCCESS, run("TESTCONNECTION", "{}"));
		// A user that was never registered, with an empty password, cannot log on.
		RetrievalConfig noPassword = RetrievalConfig.readConfigForLocalUsageFromJSON(log, new JSONObject().put("cp4baVersion", "21.0.2")
				.put("umsSSOUrl", server.frontDoorUrl()).put("umsClientId", "deployment").put("umsClientSecret", "secret")
				.put("cp4baAdminUserName", "uid=nobody,dc=example,dc=org").put("cp4baAdminPassword", "").put("disableSSLCheck", true));
		// parse is called directly so this run can take a RetrievalConfig other than rConfig; the
		// same sub-action then reports FAILURE.
		assertEquals(AutomationActionStatus.FAILURE, parse("TESTCONNECTION", "{}").run(log, 0, noPassword, localConfig, new HashMap<String, Object>(), new HashMap<String, Object>()));
	}

	/**
	 * Writes a minimal archive with app.json and models/model.json. Each putNextEntry closes the
	 * entry before it, and closing the stream finishes the archive so ZipFile can read it later.
	 */
	private static void zip(Path file, String appJson, String model) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
			out.putNextEntry(new ZipEntry("app.json"));
			out.write(appJson.getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("models/model.json"));
			out.write(model.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	void manageDesktopCopiesUpdatesAndDeletes() throws Exception {
		// Copies the content desktop under a new id and name, keeping only the named plug-in and
		// setting the viewer map.
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEDESKTOP", "{\"action\":\"copy\",\"desktopName\":\"Focus Corp\",\"desktopNewId\":\"FocusCorp\","
				+ "\"copySourceDesktopName\":\"content\",\"onlySpecifiedPluginNames\":true,\"pluginNames\":[\"Platform Plug-in\"],\"viewerMapName\":\"Default viewer map\"}"));
		// The copy is found in the desktop list under its new id, carrying the new name.
		JSONObject copied = find(read("admin/getDesktops").getJSONArray("list"), "id", "FocusCorp");
		assertEquals("Focus Corp", copied.getString("name"));
		JSONObject config = read("admin/getDesktopAdminData?id=FocusCorp&copy=false").getJSONObject("desktopConfig");
		// The display name Platform Plug-in appears as the id Platform. The all-plug-ins flag is
		// off because only named plug-ins were asked for.
		assertEquals("[\"Platform\"]", config.getJSONArray("pluginIds").toString());
		assertFalse(config.getBoolean("enableAllPlugins"));
		// a copy to an id that exists is skipped
		assertEquals(AutomationActionStatus.SKIP, run("MANAGEDESKTOP", "{\"action\":\"copy\",\"desktopName\":\"x\",\"desktopNewId\":\"FocusCorp\",\"copySourceDesktopName\":\"content\"}"));

		// Update sets a description and makes the desktop the default; the list then shows
		// isDefault as the text Yes.
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEDESKTOP", "{\"action\":\"update\",\"desktopName\":\"Focus Corp\",\"desktopDescription\":\"Sample\",\"makeDefault\":true}"));
		copied = find(read("admin/getDesktops").getJSONArray("list"), "id", "FocusCorp");
		assertEquals("Sample", copied.getString("description"));
		assertEquals("Yes", copied.getString("isDefault"));
		// Asking for a description the desktop already has changes nothing and reports SKIP.
		assertEquals(AutomationActionStatus.SKIP, run("MANAGEDESKTOP", "{\"action\":\"update\",\"desktopName\":\"Focus Corp\",\"desktopDescription\":\"Sample\"}"));
		// "!" excludes a plug-in: the desktop gets all the others
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEDESKTOP", "{\"action\":\"update\",\"desktopName\":\"Focus Corp\",\"onlySpecifiedPluginNames\":true,\"pluginNames\":[\"!Platform Plug-in\"]}"));
		// Excluding Platform leaves the two other plug-ins, in this order.
		assertEquals("[\"ExternalApplicationService\",\"ApplicationDiscovery\"]", read("admin/getDesktopAdminData?id=FocusCorp&copy=false").getJSONObject("desktopConfig").getJSONArray("pluginIds").toString());
		// the default desktop is not deleted
		assertEquals(AutomationActionStatus.FAILURE, run("MANAGEDESKTOP", "{\"action\":\"delete\",\"desktopName\":\"Focus Corp\"}"));
		// Making content the default first is what lets the delete of the copy succeed afterwards.
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEDESKTOP", "{\"action\":\"update\",\"desktopName\":\"content\",\"makeDefault\":true}"));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEDESKTOP", "{\"action\":\"delete\",\"desktopName\":\"Focus Corp\"}"));
		// After the delete, no desktop with that id remains in the list.
		assertEquals(null, find(read("admin/getDesktops").getJSONArray("list"), "id", "FocusCorp"));
	}

	@Test
	void patchedDesktopIsImported() throws Exception {
		// Each property carries the desktop id CODesktop. The repository values SOURCEOS are what
		// the mapping below replaces.
		Files.writeString(resources.resolve("nav/CODesktop.properties"), "desktop.CODesktop.name=Client Onboarding\ndesktop.CODesktop.defaultRepository=SOURCEOS\ndesktop.CODesktop.repositories=SOURCEOS\n");
		Map<String, Object> internalContext = new HashMap<String, Object>();
		// Patching replaces SOURCEOS with CONTENT and stores the patched file's name in
		// internalContext under patchedDesktopPropertiesFileName.
		assertEquals(AutomationActionStatus.SUCCESSCONSIDERSKIPPED, run("PATCHDESKTOP", "{\"file\":\"CODesktop.properties\",\"simpleTextMappings\":{\"SOURCEOS\":\"CONTENT\"}}", internalContext));
		// The same internalContext lets !patchedDesktopPropertiesFileName! resolve to that name.
		assertEquals(AutomationActionStatus.SUCCESS, run("IMPORTDESKTOP", "{\"desktopName\":\"Client Onboarding\",\"file\":\"!patchedDesktopPropertiesFileName!\"}", internalContext));
		// The imported desktop takes its id from the properties keys and shows the mapped
		// repository.
		JSONObject imported = find(read("admin/getDesktops").getJSONArray("list"), "id", "CODesktop");
		assertEquals("CONTENT", imported.getString("defaultRepository"));
		// A second import, even from the unpatched file, is skipped because the desktop now
		// exists.
		assertEquals(AutomationActionStatus.SKIP, run("IMPORTDESKTOP", "{\"desktopName\":\"Client Onboarding\",\"file\":\"CODesktop.properties\"}"));
	}

	@Test
	void repositorySettingsThenWorkflowTransfer() throws Exception {
		// without a workflow connection point the transfer is refused
		assertEquals(AutomationActionStatus.FAILURE, run("TRANSFERWORKFLOW", "{\"desktopName\":\"content\",\"workflows\":[{\"path\":\"/Workflows/Approval.pep\"}]}"));
		// Setting the connection point and the display flag shows up in the repository config as
		// connectionPoint and includeWorkflowDefinition.
		assertEquals(AutomationActionStatus.SUCCESS, run("UPDATEP8REPOSETTINGS", "{\"repoId\":\"CONTENT\",\"workflowConnectionPoint\":\"pe_conn_content:1\",\"displayWorkflowDefinitionClass\":true}"));
		JSONObject repoConfig = read("admin/getRepositoryDetails?id=CONTENT").getJSONObject("repositoryConfig");
		assertEquals("pe_conn_content:1", repoConfig.getString("connectionPoint"));
		assertTrue(repoConfig.getBoolean("includeWorkflowDefinition"));
		// The same connection point without the display flag changes nothing, so the run reports
		// SKIP.
		assertEquals(AutomationActionStatus.SKIP, run("UPDATEP8REPOSETTINGS", "{\"repoId\":\"CONTENT\",\"workflowConnectionPoint\":\"pe_conn_content:1\"}"));

		// With a connection point set, the transfer that failed at the start now succeeds.
		assertEquals(AutomationActionStatus.SUCCESS, run("TRANSFERWORKFLOW", "{\"desktopName\":\"content\",\"workflows\":[{\"path\":\"/Workflows/Approval.pep\"}]}"));
		// The ':' of the connection point is written as %3A, and the workflow path is encoded by
		// enc.
		assertTrue(read("p8/getTransferedWorkflows?repositoryId=CONTENT&connectionPoint=pe_conn_content%3A1&path=" + enc("/Workflows/Approval.pep")).getBoolean("workclass_name_exists"));
		// A workflow already transferred is skipped.
		assertEquals(AutomationActionStatus.SKIP, run("TRANSFERWORKFLOW", "{\"desktopName\":\"content\",\"workflows\":[{\"path\":\"/Workflows/Approval.pep\"}]}"));
	}

	@Test
	void determineRepositoryAndAppEngineServer() {
		Map<String, Object> internalContext = new HashMap<String, Object>();
		// The repository id found for object store CONTENT is stored in internalContext under
		// CONTEXT_REPOSITORY_ID.
		assertEquals(AutomationActionStatus.SUCCESSCONSIDERSKIPPED, run("DETERMINEREPONAMEFROMOBJECTSTORE", "{\"osSymbolicName\":\"CONTENT\"}", internalContext));
		assertEquals("CONTENT", internalContext.get(DetermineRepoNameFromObjectStoreAction.CONTEXT_REPOSITORY_ID));
		// An object store with no matching repository gives FAILURE.
		assertEquals(AutomationActionStatus.FAILURE, run("DETERMINEREPONAMEFROMOBJECTSTORE", "{\"osSymbolicName\":\"OTHER\"}"));
		// through the servers of a desktop
		Map<String, Object> viaDesktop = new HashMap<String, Object>();
		// Going through the desktop's servers yields the lower-case id content, stored under
		// CONTEXT_REPOSITORY_ID_LOWER.
		assertEquals(AutomationActionStatus.SUCCESSCONSIDERSKIPPED, run("DETERMINEREPONAMEFROMOBJECTSTORE", "{\"desktopSymbolicName\":\"content\",\"osSymbolicName\":\"CONTENT\",\"osDisplayName\":\"CONTENT\"}", viaDesktop));
		assertEquals("content", viaDesktop.get(DetermineRepoNameFromObjectStoreAction.CONTEXT_REPOSITORY_ID_LOWER));
		// The app engine server id goes into the same internalContext, under
		// CONTEXT_APPENGINESERVERID.
		assertEquals(AutomationActionStatus.SUCCESSCONSIDERSKIPPED, run("DETERMINEAPPENGINESERVERID", "{}", internalContext));
		assertEquals("APPENG0", internalContext.get(DetermineAppEngineServerId.CONTEXT_APPENGINESERVERID));
	}

	@Test
	void applicationImportPermissionsAndEndpoint() throws Exception {
		// The application's model names object store BAWTOS, which the patch below maps. The
		// service archive carries the version name used for the endpoint further down.
		zip(resources.resolve("nav/ClientOnboarding.zip"), "{\"name\":\"ClientOnboarding\"}", "{\"objectStore\":\"BAWTOS\"}");
		zip(resources.resolve("nav/CO_Service.zip"), "{\"name\":\"CO_Service\",\"versionName\":\"v1.0\"}", "{}");
		Map<String, Object> internalContext = new HashMap<String, Object>();
		// Patching writes a new archive into nav and leaves its file name in internalContext under
		// patchedZIPFileName.
		assertEquals(AutomationActionStatus.SUCCESSCONSIDERSKIPPED, run("PATCHAPPLICATION", "{\"file\":\"ClientOnboarding.zip\",\"simpleTextMappings\":{\"1\":{\"BAWTOS\":\"OS1\"}}}", internalContext));
		try (ZipFile patched = new ZipFile(resources.resolve("nav/" + internalContext.get("patchedZIPFileName")).toFile())) {
			// The model entry of the patched archive now names OS1 in place of BAWTOS.
			assertEquals("{\"objectStore\":\"OS1\"}", new String(patched.getInputStream(patched.getEntry("models/model.json")).readAllBytes(), StandardCharsets.UTF_8));
		}
		// !patchedZIPFileName! resolves through the shared internalContext to the patched archive.
		assertEquals(AutomationActionStatus.SUCCESS, run("IMPORTAPPLICATION", "{\"name\":\"ClientOnboarding\",\"appEngineAppConfigName\":\"APPENG0\",\"file\":\"!patchedZIPFileName!\"}", internalContext));
		// An application already imported is skipped, whatever file is given.
		assertEquals(AutomationActionStatus.SKIP, run("IMPORTAPPLICATION", "{\"name\":\"ClientOnboarding\",\"appEngineAppConfigName\":\"APPENG0\",\"file\":\"ClientOnboarding.zip\"}"));
		assertEquals(AutomationActionStatus.SUCCESS, run("IMPORTAUTOMATIONSERVICE", "{\"name\":\"CO_Service\",\"appEngineAppConfigName\":\"APPENG0\",\"file\":\"CO_Service.zip\"}"));

		// Adds the group of all authenticated users to the application's permissions.
		assertEquals(AutomationActionStatus.SUCCESS, run("SETAPPPERMISSIONS", "{\"name\":\"ClientOnboarding\",\"appEngineAppConfigName\":\"APPENG0\",\"permissions\":[{\"action\":\"add\",\"name\":\"#AUTHENTICATED-USERS\"}]}"));
		JSONObject app = find(read("platform/getApps?server=Solution&config=APPENG0&type=application").getJSONArray("apps"), "name", "ClientOnboarding");
		assertEquals("#AUTHENTICATED-USERS", app.getJSONArray("permissions").getJSONObject(0).getString("name"));
		// Adding an entry that is already present reports SKIP.
		assertEquals(AutomationActionStatus.SKIP, run("SETAPPPERMISSIONS", "{\"name\":\"ClientOnboarding\",\"appEngineAppConfigName\":\"APPENG0\",\"permissions\":[{\"action\":\"add\",\"name\":\"#AUTHENTICATED-USERS\"}]}"));
		// replace: the configured entries become the whole list
		assertEquals(AutomationActionStatus.SUCCESS, run("SETAPPPERMISSIONS", "{\"name\":\"ClientOnboarding\",\"appEngineAppConfigName\":\"APPENG0\",\"action\":\"replace\",\"permissions\":[{\"action\":\"add\",\"name\":\"cp4badmins\"}]}"));
		app = find(read("platform/getApps?server=Solution&config=APPENG0&type=application").getJSONArray("apps"), "name", "ClientOnboarding");
		// The replace left exactly one entry, the configured one.
		assertEquals(1, app.getJSONArray("permissions").length());
		assertEquals("cp4badmins", app.getJSONArray("permissions").getJSONObject(0).getString("name"));
		// an entry already there is kept, one no longer listed is dropped
		assertEquals(AutomationActionStatus.SUCCESS, run("SETAPPPERMISSIONS", "{\"name\":\"ClientOnboarding\",\"appEngineAppConfigName\":\"APPENG0\",\"action\":\"replace\",\"permissions\":[{\"action\":\"add\",\"name\":\"cp4badmins\"},{\"action\":\"add\",\"name\":\"#AUTHENTICATED-USERS\"}]}"));
		app = find(read("platform/getApps?server=Solution&config=APPENG0&type=application").getJSONArray("apps"), "name", "ClientOnboarding");
		// Both listed entries are now present.
		assertEquals(2, app.getJSONArray("permissions").length());
		// Replacing with one entry drops the other, leaving exactly one.
		assertEquals(AutomationActionStatus.SUCCESS, run("SETAPPPERMISSIONS", "{\"name\":\"ClientOnboarding\",\"appEngineAppConfigName\":\"APPENG0\",\"action\":\"replace\",\"permissions\":[{\"action\":\"add\",\"name\":\"#AUTHENTICATED-USERS\"}]}"));
		app = find(read("platform/getApps?server=Solution&config=APPENG0&type=application").getJSONArray("apps"), "name", "ClientOnboarding");
		assertEquals(1, app.getJSONArray("permissions").length());
		assertEquals("#AUTHENTICATED-USERS", app.getJSONArray("permissions").getJSONObject(0).getString("name"));

		// Sets the defined endpoint of version v1.0 of the imported service, the version named in
		// its app.json.
		assertEquals(AutomationActionStatus.SUCCESS, run("UPDATEAUTOMATIONSERVICEDEFINEDENDPOINT", "{\"automationServiceName\":\"CO_Service\",\"version\":\"v1.0\",\"appEngineAppConfigName\":\"APPENG0\","
				+ "\"url\":\"https://workflow.example/rest\",\"username\":\"cp4badmin\",\"password\":\"pw\"}"));
		// The service is listed with type=service and shows the new URL in definedEndpoint.
		JSONObject service = find(read("platform/getApps?server=Solution&config=APPENG0&type=service").getJSONArray("apps"), "name", "CO_Service");
		assertEquals("https://workflow.example/rest", service.getJSONObject("definedEndpoint").getString("url"));
		// Version v2.0 was never imported, so the update fails.
		assertEquals(AutomationActionStatus.FAILURE, run("UPDATEAUTOMATIONSERVICEDEFINEDENDPOINT", "{\"automationServiceName\":\"CO_Service\",\"version\":\"v2.0\",\"appEngineAppConfigName\":\"APPENG0\","
				+ "\"url\":\"https://workflow.example/rest\",\"username\":\"cp4badmin\",\"password\":\"pw\"}"));
	}

	@Test
	void viewerMapCopyKeepsRequestedOrderAndIsDeleted() throws Exception {
		// Copies the default viewer map and moves the video viewer for p8 servers to position 1.
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEVIEWERMAPS", "{\"action\":\"copy\",\"viewerMapName\":\"FCViewerMap\",\"viewerMapId\":\"FCViewerMap\","
				+ "\"copySourceViewerMapName\":\"Default viewer map\",\"orderInstructions\":[{\"viewerName\":\"Video Viewer\",\"serverType\":\"p8\",\"position\":1}]}"));
		JSONObject map = find(read("admin/getViewerMaps").getJSONArray("list"), "id", "FCViewerMap");
		// Position 1 is the first mapping, at index 0.
		assertEquals("Video Viewer", map.getJSONArray("mappings").getJSONObject(0).getString("viewer"));
		// DELETEARTIFACT removes the map by its name.
		assertEquals(AutomationActionStatus.SUCCESS, run("DELETEARTIFACT", "{\"artifactType\":\"viewerMap\",\"names\":[\"FCViewerMap\"]}"));
		assertEquals(null, find(read("admin/getViewerMaps").getJSONArray("list"), "id", "FCViewerMap"));
		// Deleting a map that is already gone reports SKIP.
		assertEquals(AutomationActionStatus.SKIP, run("DELETEARTIFACT", "{\"artifactType\":\"viewerMap\",\"names\":[\"FCViewerMap\"]}"));
	}

	@Test
	void pluginIsAddedWithConfigurationAndDeleted() throws Exception {
		// Adds the plug-in from its jar path, together with one configuration parameter.
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEPLUGINS", "{\"action\":\"add\",\"pluginName\":\"External Data Services Support\","
				+ "\"jarFilePath\":\"/opt/ibm/intPlugins/eDS/edsPlugin.jar\",\"configParameters\":{\"edsUrl\":\"https://eds.example\"},\"edsIsRequired\":true}"));
		// The plug-in is listed under the id EDSSupportPlugin, and its configuration holds the
		// parameter.
		JSONObject plugin = find(read("admin/getPlugins").getJSONArray("list"), "id", "EDSSupportPlugin");
		assertEquals("https://eds.example", plugin.getJSONObject("configuration").getString("edsUrl"));
		// A second add of the same plug-in is skipped.
		assertEquals(AutomationActionStatus.SKIP, run("MANAGEPLUGINS", "{\"action\":\"add\",\"pluginName\":\"External Data Services Support\",\"jarFilePath\":\"/opt/ibm/intPlugins/eDS/edsPlugin.jar\"}"));
		// A jar path the server cannot find makes the add fail.
		assertEquals(AutomationActionStatus.FAILURE, run("MANAGEPLUGINS", "{\"action\":\"add\",\"pluginName\":\"Other\",\"jarFilePath\":\"/opt/missing.jar\"}"));
		// Deleting by display name removes the entry listed under EDSSupportPlugin.
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEPLUGINS", "{\"action\":\"delete\",\"pluginName\":\"External Data Services Support\"}"));
		assertEquals(null, find(read("admin/getPlugins").getJSONArray("list"), "id", "EDSSupportPlugin"));
		// a jar of the user's own: the navigator loads the plug-in class its manifest names
		Path jar = resources.resolve("own.jar");
		// The manifest holds Manifest-Version and a Plugin-Class entry naming OwnPlugin.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Plugin-Class", OwnPlugin.class.getName());
		// Closing at once writes a jar that contains nothing but the manifest.
		new JarOutputStream(Files.newOutputStream(jar), manifest).close();
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEPLUGINS", "{\"action\":\"add\",\"pluginName\":\"Own\",\"jarFilePath\":\"" + jar + "\"}"));
		// The listed version is the one OwnPlugin.getVersion returns.
		assertEquals("2.1", find(read("admin/getPlugins").getJSONArray("list"), "id", "OwnPlugin").getString("version"));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEPLUGINS", "{\"action\":\"delete\",\"pluginName\":\"Own\"}"));
	}

	/**
	 * Class named in the jar's manifest. Its id and version are what the plug-in list reports
	 * after the add.
	 */
	public static class OwnPlugin {
		public String getId() { return "OwnPlugin"; }
		public String getName() { return "Own"; }
		public String getVersion() { return "2.1"; }
	}

	@Test
	void adminSettingsAddAndRemoveAdministrators() throws Exception {
		// Adding a user appends it after the administrator already listed.
		assertEquals(AutomationActionStatus.SUCCESS, run("UPDATEADMINSETTINGS", "{\"users\":[{\"action\":\"add\",\"name\":\"alex\"}]}"));
		assertEquals("[\"cp4badmin\",\"alex\"]", read("admin/getAdminSettings").getJSONArray("administrators").toString());
		// Adding the same user again is skipped.
		assertEquals(AutomationActionStatus.SKIP, run("UPDATEADMINSETTINGS", "{\"users\":[{\"action\":\"add\",\"name\":\"alex\"}]}"));
		// Deleting brings the list back to the single original administrator.
		assertEquals(AutomationActionStatus.SUCCESS, run("UPDATEADMINSETTINGS", "{\"users\":[{\"action\":\"delete\",\"name\":\"alex\"}]}"));
		assertEquals("[\"cp4badmin\"]", read("admin/getAdminSettings").getJSONArray("administrators").toString());
	}

	@Test
	void entryTemplateIsCreatedWithSecurity() throws Exception {
		// One document entry template for the content desktop, with a save location, a class, one
		// display parameter and one owner permission for a user.
		String template = "{\"desktopName\":\"content\",\"entryTemplates\":[{\"action\":\"add\",\"type\":\"document\",\"name\":\"HR Document\",\"defaultSaveLocation\":\"/HR\","
				+ "\"classDefinitionName\":\"ApplicationDocument\",\"params\":{\"hideClass\":true},\"securityPermissions\":[{\"action\":\"add\",\"name\":\"alex\",\"entityType\":\"user\",\"permission\":\"owner\"}]}]}";
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEENTRYTEMPLATES", template));
		// The created template shows the class as targetClass and the permission's user as its
		// first granteeName.
		JSONObject created = find(read("p8/getEntryTemplates?repositoryId=CONTENT").getJSONArray("list"), "name", "HR Document");
		assertEquals("ApplicationDocument", created.getString("targetClass"));
		assertEquals("alex", created.getJSONArray("permissions").getJSONObject(0).getString("granteeName"));
		// Running the same config again is skipped.
		assertEquals(AutomationActionStatus.SKIP, run("MANAGEENTRYTEMPLATES", template));
		// A new template with a class the repository does not know fails.
		assertEquals(AutomationActionStatus.FAILURE, run("MANAGEENTRYTEMPLATES", template.replace("HR Document", "Other").replace("ApplicationDocument", "NoSuchClass")));
		// classes of the object store in the content engine stand-in count as well
		FileNetStore.objectStore("CONTENT");
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEENTRYTEMPLATES", template.replace("HR Document", "Searches").replace("ApplicationDocument", "StoredSearch")));
	}

	@Test
	void configsWrittenBackAreReadTheSame() {
		// One config per type, including nested arrays and objects where the type has them, so
		// writing those back is covered too.
		String[][] configs = {
			{ "IMPORTDESKTOP", "{\"desktopName\":\"d\",\"file\":\"d.properties\",\"enforceImport\":true}" },
			{ "UPDATEADMINSETTINGS", "{\"users\":[{\"action\":\"add\",\"name\":\"alex\"}]}" },
			{ "MANAGEVIEWERMAPS", "{\"action\":\"copy\",\"viewerMapName\":\"m\",\"viewerMapId\":\"m\",\"copySourceViewerMapName\":\"s\",\"orderInstructions\":[{\"viewerName\":\"v\",\"serverType\":\"p8\",\"position\":2}]}" },
			{ "MANAGEPLUGINS", "{\"action\":\"add\",\"pluginName\":\"p\",\"jarFilePath\":\"/p.jar\",\"configParameters\":{\"a\":\"b\"},\"edsIsRequired\":false,\"dataSourcePluginName\":\"ds\"}" },
			{ "TRANSFERWORKFLOW", "{\"desktopName\":\"d\",\"workflows\":[{\"path\":\"/W/a.pep\",\"forceTransfer\":true}]}" },
			{ "UPDATEAUTOMATIONSERVICEDEFINEDENDPOINT", "{\"automationServiceName\":\"s\",\"version\":\"v1\",\"appEngineAppConfigName\":\"A\",\"url\":\"https://x\",\"username\":\"u\",\"password\":\"p\"}" },
			{ "DELETEARTIFACT", "{\"artifactType\":\"plugin\",\"names\":[\"p\"]}" },
			{ "MANAGEENTRYTEMPLATES", "{\"desktopName\":\"d\",\"entryTemplates\":[{\"action\":\"add\",\"type\":\"folder\",\"name\":\"e\",\"defaultSaveLocation\":\"/f\",\"classDefinitionName\":\"C\","
					+ "\"params\":{\"showSaveIn\":false,\"itemPermissions\":[{\"action\":\"add\",\"name\":\"kim\",\"entityType\":\"group\",\"permission\":\"reader\"}]},\"securityPermissions\":[]}]}" } };
		for (String[] config : configs) {
			// toJSON writes the config as the sub-action holds it after parsing.
			JSONObject written = parse(config[0], config[1]).toJSON();
			// getIdentifier returns the same type name that parse dispatched on.
			assertEquals(config[0], parse(config[0], config[1]).getIdentifier());
			// Parsing the written JSON and writing it again must give identical text, so a second
			// round trip changes nothing.
			assertEquals(written.toString(), parse(config[0], written.toString()).toJSON().toString(), config[0]);
			// Each input key must come back with the same value. Keys that appear only in the
			// written form, such as enabled added by parse, are not checked.
			for (String key : new JSONObject(config[1]).keySet()) {
				assertEquals(new JSONObject(config[1]).get(key).toString(), written.get(key).toString(), config[0] + " " + key);
			}
		}
	}

	@Test
	void userCreatedDocumentsAreCleanedUp() {
		// reset empties FileNetStore, so the document counts below start from zero.
		FileNetStore.reset();
		ObjectStore os = FileNetStore.objectStore("USERDATA");
		// A document created while a user's subject is pushed belongs to that user. Popping in
		// finally restores the previous subject even if creation throws.
		UserContext.get().pushSubject(UserContext.createSubject(null, "alex", "pw", null));
		try {
			document(os, "Draft of alex");
		} finally {
			UserContext.get().popSubject();
		}
		// Created with no user subject pushed, so the cleanup does not touch it.
		document(os, "Shared document");
		String cleanup = "{\"objectStoreName\":\"USERDATA\",\"desktopName\":\"content\",\"resourceTypes\":\"documents\",\"users\":[\"alex\"]}";
		assertEquals(AutomationActionStatus.SUCCESS, run("CLEANUPUSERCREATEDDATA", cleanup));
		// Only the user's draft is deleted, leaving one document.
		assertEquals(1, FileNetStore.objects(os, Document.class).size());
		// Nothing is left to delete, which is reported as SUCCESSCONSIDERSKIPPED.
		assertEquals(AutomationActionStatus.SUCCESSCONSIDERSKIPPED, run("CLEANUPUSERCREATEDDATA", cleanup));
		// a name with an apostrophe, and a type excluded after "all" that was also named before it
		assertEquals(AutomationActionStatus.SUCCESSCONSIDERSKIPPED, run("CLEANUPUSERCREATEDDATA", cleanup.replace("alex", "o'neil")));
		UserContext.get().pushSubject(UserContext.createSubject(null, "alex", "pw", null));
		try {
			document(os, "Second draft of alex");
		} finally {
			UserContext.get().popSubject();
		}
		// The later !documents wins over both the earlier documents and all, so nothing is deleted
		// and both documents stay. The run's status is not checked.
		run("CLEANUPUSERCREATEDDATA", cleanup.replace("\"documents\"", "\"documents,all,!documents,!favorites\""));
		assertEquals(2, FileNetStore.objects(os, Document.class).size());
	}

	@Test
	void userFavoritesAreCleanedUpInTheNavigatorPod() throws Exception {
		// OCPStandInAccess supplies its own local config and resources folder; it is stopped in
		// finally.
		OCPStandInAccess ocp = new OCPStandInAccess();
		try {
			// Config for two users. sleepInSecBetweenRetries 0 removes the wait between retries,
			// and enabled is set here because this path bypasses parse.
			String cleanup = "{\"enabled\":\"true\",\"objectStoreName\":\"CONTENT\",\"desktopName\":\"content\",\"resourceTypes\":\"favorites\",\"users\":[\"alex\",\"robin\"],\"sleepInSecBetweenRetries\":\"0\"}";
			// Builds and runs the sub-action with the local config of ocp, but with the same
			// rConfig and parent as the other tests.
			java.util.function.Function<String, AutomationActionStatus> run = json -> CleanupUserDataAction.createFromJSON(log, 0, ocp.localConfig(), parent,
					new AutomationScriptValidationStats(), new JSONObject(json)).run(log, 0, rConfig, ocp.localConfig(), new HashMap<String, Object>(), new HashMap<String, Object>());
			// the helper war is the user's file
			assertEquals(AutomationActionStatus.FAILURE, run.apply(cleanup));
			Files.createDirectories(Path.of(ocp.resourcesBasePath(), "nav"));
			// Once a file of that name exists under nav, the next run succeeds.
			Files.writeString(Path.of(ocp.resourcesBasePath(), "nav", "ICNCleanupHelper.war"), "war");
			assertEquals(AutomationActionStatus.SUCCESS, run.apply(cleanup));
			// nothing is left to delete for them
			assertEquals(AutomationActionStatus.SUCCESSCONSIDERSKIPPED, run.apply(cleanup.replace("}", ",\"listOnly\":true}")));
			// An unknown desktop makes the cleanup fail.
			assertEquals(AutomationActionStatus.FAILURE, run.apply(cleanup.replace("\"content\"", "\"nodesktop\"")));
		} finally {
			ocp.stop();
		}
	}

	/**
	 * Creates a document in the given object store with a title and saves it, under whatever user
	 * subject is current.
	 */
	private static void document(ObjectStore os, String title) {
		Document document = FileNetStore.create(os, Document.class, null);
		document.getProperties().putValue("DocumentTitle", title);
		document.save(RefreshMode.REFRESH);
	}

	@Test
	void redactionReasonsRolesAndPolicy() throws Exception {
		// Redaction is turned on for the repository before its reasons, roles and policies are
		// managed.
		assertEquals(AutomationActionStatus.SUCCESS, run("UPDATEP8REPOSETTINGS", "{\"repoId\":\"CONTENT\",\"enableRedaction\":true}"));
		// One call adds a permission for a user, a reason, a viewer role and an editor role with
		// one member each, and a policy that uses the reason and both roles.
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEREDACTION", "{\"repository\":\"CONTENT\","
				+ "\"redactionPermissions\":[{\"action\":\"add\",\"type\":\"redaction\",\"entityName\":\"alex\",\"entityType\":\"user\"}],"
				+ "\"redactionReasons\":[{\"action\":\"add\",\"name\":\"PII\",\"description\":\"Personal data\"}],"
				+ "\"redactionRoles\":[{\"action\":\"add\",\"name\":\"Viewers\",\"type\":\"viewer\",\"entities\":[{\"action\":\"add\",\"name\":\"alex\",\"entityType\":\"user\",\"permission\":\"allow\"}]},"
				+ "{\"action\":\"add\",\"name\":\"Editors\",\"type\":\"editor\",\"entities\":[{\"action\":\"add\",\"name\":\"robin\",\"entityType\":\"user\",\"permission\":\"allow\"}]}],"
				+ "\"redactionPolicies\":[{\"action\":\"add\",\"name\":\"PIIPolicy\",\"description\":\"PII\",\"reasons\":[{\"action\":\"add\",\"name\":\"PII\"}],"
				+ "\"editors\":[{\"action\":\"add\",\"name\":\"Editors\"}],\"viewers\":[{\"action\":\"add\",\"name\":\"Viewers\"}]}]}"));
		JSONObject policy = find(read("p8/getRedactionPolicies?repositoryId=CONTENT").getJSONArray("list"), "name", "PIIPolicy");
		// The policy holds its reasons and viewers as arrays of names.
		assertEquals("[\"PII\"]", policy.getJSONArray("reasons").toString());
		assertEquals("[\"Viewers\"]", policy.getJSONArray("viewers").toString());
		// the permission's user and the editor role's member are both repository-level redaction editors
		JSONArray editors = find(read("admin/getRepositoryDetails?id=CONTENT").getJSONArray("redactionPermissions"), "id", "editors").getJSONArray("usersGroups");
		// The first entry comes from the permission and the second from the editor role's member;
		// both are listed by display name.
		assertEquals("Alex", editors.getJSONObject(0).getString("displayName"));
		assertEquals("Robin", editors.getJSONObject(1).getString("displayName"));

		// a policy editor, stored by distinguished name, is found again on later runs: not added twice, and removed
		String permission = "{\"repository\":\"CONTENT\",\"redactionPermissions\":[{\"action\":\"%s\",\"type\":\"policy\",\"entityName\":\"robin\",\"entityType\":\"user\"}]}";
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEREDACTION", String.format(permission, "add")));
		editors = find(read("admin/getRepositoryDetails?id=CONTENT").getJSONArray("redactionPolicyPermissions"), "id", "editors").getJSONArray("usersGroups");
		// The entry is stored under the full distinguished name and found through its short name.
		assertEquals("uid=robin,dc=example,dc=org", find(editors, "shortName", "robin").getString("name"));
		assertEquals(AutomationActionStatus.SKIP, run("MANAGEREDACTION", String.format(permission, "add")));
		// Remove finds the entry by its short name as well.
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEREDACTION", String.format(permission, "remove")));
		editors = find(read("admin/getRepositoryDetails?id=CONTENT").getJSONArray("redactionPolicyPermissions"), "id", "editors").getJSONArray("usersGroups");
		// After the removal, no entry with that short name is left.
		assertEquals(null, find(editors, "shortName", "robin"));
	}
}
