/*
 * Runs automation scripts end to end inside the test JVM, against one StandInServer that is
 * started before all tests and stopped after them. reader copies the repository's example config
 * into the temp directory, appends extra lines to it, and builds a DeploymentAutomationParamReader
 * against the server's OpenShift URL. run writes the script as script.json, parses it with
 * AutomationScriptHandler, executes it, and captures System.out in the meantime. Small static
 * builders assemble the action JSON. Tests check the result status, the console text and, through
 * get, the namespaces and ConfigMaps the run left on the server.
 */
package com.ibm.dba.swat.cp4ba.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.Validation;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptHandler;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Scripts parsed by AutomationScriptHandler and run against the stand-in started in-process, with the
 * environment read by DeploymentAutomationParamReader from the stand-in's OpenShift API as a run reads it.
 */
class AutomationScriptTest {

	/**
	 * The server is shared by every test in the class, so objects one test creates stay for the
	 * others. Each test therefore uses its own namespace and ConfigMap names.
	 */
	static StandInServer server;
	/**
	 * This client trusts any certificate. In this class only get uses it.
	 */
	static HttpClient http;
	static final ILog LOG = SimpleLoggingImpl.getDebugInstanceOnly("*=WARNING");
	/**
	 * start lowers the io.fabric8 logger, which belongs to the Kubernetes client library, to
	 * WARNING.
	 */
	static final java.util.logging.Logger MOCKLOG = java.util.logging.Logger.getLogger("io.fabric8");

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		MOCKLOG.setLevel(java.util.logging.Level.WARNING);
		server = StandInServer.start(0, 0);
		X509TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		// With the trust-all manager, get works whatever certificate chain the server presents.
		ssl.init(null, new TrustManager[] {trustAll}, new SecureRandom());
		http = HttpClient.newBuilder().sslContext(ssl).build();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** GET on the stand-in's OpenShift API, null for 404. */
	static JSONObject get(String path) throws Exception {
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(server.ocpUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
		// Only a 404 becomes null. Any other status is parsed as JSON, so an error body that is
		// not JSON throws a JSONException.
		return r.statusCode() == 404 ? null : new JSONObject(r.body());
	}

	/** The example config of the repo, with the given lines added, read for the environment of the stand-in as a run reads it. */
	DeploymentAutomationParamReader reader(boolean validateConfigOnly, String... configLines) throws Exception {
		// REPLACE_EXISTING lets reader be called again in the same directory, as the iterator test
		// does for its second run. Each call starts again from the example config.
		Files.copy(Path.of("examples/deployment/config.properties"), dir.resolve("config.properties"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The added lines go after the example's content. The trailing newline ends the last added
		// line. With no lines given, only a newline is appended.
		Files.writeString(dir.resolve("config.properties"), String.join("\n", configLines) + "\n", java.nio.file.StandardOpenOption.APPEND);
		// The trailing slash is needed because base is joined directly with file names below.
		String base = dir.toString() + "/";
		Map<String, String> params = new HashMap<>();
		Map<String, String> cmdProps = new HashMap<>();
		// params and cmdProps are the same map instances for getValidationSettings and the
		// constructor. validateConfigOnly is the only argument that differs between tests.
		return new DeploymentAutomationParamReader(LOG, Validation.getValidationSettings(LOG, base + "config.properties", "-config", "-c", params, cmdProps),
				false, false, null, server.ocpUrl(), "token", GEO.DEFAULT, "config.properties", "config_DEFAULT.properties", base, "c.zip", base + "c.zip",
				null, "cpadminpwd", "cp4ba", false, params, cmdProps, validateConfigOnly, false, null);
	}

	/**
	 * CONTAINER and ITERATOR keep their children under "actions"; every other type keeps them
	 * under "subActions". For example, action("OCP","x",print("a")) yields
	 * {"OCP":{"description":"x","enabled":"true","subActions":[{"PRINTMESSAGE":...}]}}. With no
	 * children the array is empty, as in the empty-container test.
	 */
	static JSONObject action(String type, String description, Object... subActions) {
		JSONObject a = new JSONObject().put("description", description).put("enabled", "true");
		return new JSONObject().put(type, a.put(type.equals("CONTAINER") || type.equals("ITERATOR") ? "actions" : "subActions", new JSONArray(subActions)));
	}

	static JSONObject print(String message) {
		return new JSONObject().put("PRINTMESSAGE", new JSONObject().put("description", "Print").put("enabled", "true")
				.put("messages", new JSONArray().put(message)).put("debugMessages", new JSONArray()));
	}

	static JSONObject namespace(String name) {
		return new JSONObject().put("MANAGEOCPNAMESPACE", new JSONObject().put("description", "Namespace").put("enabled", "true")
				.put("action", "add").put("namespaceName", name));
	}

	/** Fails: the YAML names no storage class and the default one is not asked for. */
	static JSONObject failing() {
		return new JSONObject().put("APPLYYAMLACTION", new JSONObject().put("description", "Apply").put("enabled", "true")
				.put("namespaceName", "cp4ba").put("yamlFiles", new JSONArray().put(new JSONObject().put("fileName", "missing.yaml"))));
	}

	/** Parses the script through AutomationScriptHandler and runs it; returns the result and the console output. */
	Object[] run(DeploymentAutomationParamReader reader, JSONObject script) throws Exception {
		// The handler reads the script from this file by name, not from the JSONObject. The
		// include tests depend on the file being called script.json.
		Files.writeString(dir.resolve("script.json"), script.toString(1));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The PrintStream flushes automatically and writes UTF-8. The finally block restores the
		// real System.out even when parsing throws, as it does in the recursion and unknown-type
		// cases.
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			// The script file is resolved against the reader's base input path, which is the temp
			// directory.
			AutomationScriptHandler handler = AutomationScriptHandler.parseAutomationScript(LOG, 0, true, true, reader, reader.getBaseInputPath(), "script.json");
			AutomationActionResult result = handler.executeActions(LOG, 0, reader, reader.getGlobalContext());
			return new Object[] { result, buf.toString(StandardCharsets.UTF_8) };
		} finally {
			System.setOut(out);
		}
	}

	/**
	 * The actions become the top-level array in the order given.
	 */
	static JSONObject script(boolean failIfActionFails, Object... actions) {
		return new JSONObject().put("failIfActionFails", failIfActionFails).put("actions", new JSONArray(actions));
	}

	@Test
	void scriptRunsContainerAndIteratorAgainstTheStandIn() throws Exception {
		DeploymentAutomationParamReader reader = reader(false);
		JSONObject iterator = action("ITERATOR", "Users", action("OCP", "Per user", print("User $iterationString$ index $index$")));
		// Per the assertions below, the items are the additional item admin with index -1, then
		// the prefix plus the counter formatted as %03d from 3 to 5: usr003, usr004 and usr005.
		iterator.getJSONObject("ITERATOR").put("additionalItems", new JSONArray().put("admin")).put("startCount", "3").put("endCount", "5")
				.put("prefix", "usr").put("indexFormatter", "%03d").put("statusConfigMapName", "start-test-status");
		// The container runs before the iterator. It prints one line and creates the namespace
		// start-test-ns.
		JSONObject script = script(true, action("CONTAINER", "Prepare", action("OCP", "Namespace", print("Hello from $exampleNamespace$"), namespace("start-test-ns"))), iterator);

		Object[] r = run(reader, script);
		AutomationActionResult result = (AutomationActionResult) r[0];
		String out = (String) r[1];
		assertFalse(result.hasFailed, out);
		assertEquals(AutomationActionStatus.SUCCESS, result.overallConfigActionStatus, out);
		// In the example config, exampleNamespace resolves to example-apps.
		assertTrue(out.contains("Hello from example-apps"), out);
		assertTrue(out.contains("User admin index -1"), out);
		assertTrue(out.contains("User usr004 index 004"), out);
		assertTrue(out.contains("Overall Summary - Result: Successful"), out);
		assertEquals("start-test-ns", get("/api/v1/namespaces/start-test-ns").getJSONObject("metadata").getString("name"));
		String status = "/api/v1/namespaces/cp4ba/configmaps/start-test-status";
		// handledvalues holds a JSON array as a string, with the items in order: admin, usr003,
		// usr004, usr005.
		assertEquals(new JSONArray().put("admin").put("usr003").put("usr004").put("usr005").toString(),
				new JSONArray(get(status).getJSONObject("data").getString("handledvalues")).toString());

		// a second run skips the iterations the status ConfigMap lists as handled, and adds none twice
		r = run(reader(false), script);
		out = (String) r[1];
		// No "User " line is printed, because every item is already listed as handled.
		assertFalse(out.contains("User "), out);
		// The list still has four entries, so nothing was added twice.
		assertEquals(4, new JSONArray(get(status).getJSONObject("data").getString("handledvalues")).length());
	}

	@Test
	void configWithSpacedCapabilitiesAndValuesHoldingADollarOrPlaceholdersRuns() throws Exception {
		// The added lines test a space after the semicolon in the capability list, a value holding
		// a literal $, and a chain of six placeholders. deep1 reaches start-deep through five
		// substitutions.
		DeploymentAutomationParamReader reader = reader(false, "RequiredCP4BA_Capability=CPE; Navigator", "examplePrice=5$ each",
				"deep1=$deep2$", "deep2=$deep3$", "deep3=$deep4$", "deep4=$deep5$", "deep5=$deep6$", "deep6=start-deep");
		Object[] r = run(reader, script(true, action("OCP", "Price", print("Price $examplePrice$ in $exampleNamespace$"), namespace("$deep1$"))));
		String out = (String) r[1];
		// The $ in "5$ each" stays literal, and the placeholder after it is still filled.
		assertTrue(out.contains("Price 5$ each in example-apps"), out);
		// deep1 resolved all the way down the chain, so the namespace is called start-deep.
		assertTrue(get("/api/v1/namespaces/start-deep") != null, out);
	}

	@Test
	void containerStopsAtAFailureOnlyWhenAsked() throws Exception {
		DeploymentAutomationParamReader reader = reader(false);
		// Stopping has no failIfActionFails key, and per the assertions its second action never
		// runs. Going sets the key to false, so its second action runs after the failure.
		JSONObject stopping = action("CONTAINER", "Stopping", action("OCP", "Fails", failing()), action("OCP", "Not reached", namespace("start-not-reached")));
		JSONObject going = action("CONTAINER", "Going on", action("OCP", "Fails", failing()), action("OCP", "Reached", namespace("start-reached")));
		going.getJSONObject("CONTAINER").put("failIfActionFails", false);
		JSONObject disabled = action("CONTAINER", "Disabled", action("OCP", "Never", namespace("start-disabled")));
		// Because this container is disabled, it is skipped and start-deshled never created.
		disabled.getJSONObject("CONTAINER").put("enabled", "false");

		Object[] r = run(reader, script(false, disabled, going, stopping));
		AutomationActionResult result = (AutomationActionResult) r[0];
		String out = (String) r[1];
		// The overall status is FAILURE even though the script-level failIfActionFails is false.
		assertEquals(AutomationActionStatus.FAILURE, result.overallConfigActionStatus, out);
		assertTrue(out.contains("Action is disabled - Skipping execution"), out);
		assertNull(get("/api/v1/namespaces/start-disabled"));
		assertTrue(get("/api/v1/namespaces/start-reached") != null, out);
		assertNull(get("/api/v1/namespaces/start-not-reached"));
		// The action skipped after the failure is reported as not attempted, counted against the
		// container's total.
		assertTrue(out.contains("Not attempted due to failure '1/"), out);
	}

	@Test
	void includesRunInPlaceAndRecursionAndUnknownTypesAreRejected() throws Exception {
		DeploymentAutomationParamReader reader = reader(false);
		// included.json holds a whole script that creates start-included. The INCLUDE below runs
		// it in place.
		Files.writeString(dir.resolve("included.json"), script(true, action("OCP", "Included", namespace("start-included"))).toString());
		JSONObject include = new JSONObject().put("INCLUDE", new JSONObject().put("enabled", "true").put("file", "included.json"));
		Object[] r = run(reader, script(true, include));
		assertEquals(AutomationActionStatus.SUCCESS, ((AutomationActionResult) r[0]).overallConfigActionStatus, (String) r[1]);
		assertTrue(get("/api/v1/namespaces/start-included") != null);

		// This version of included.json includes script.json, the file run writes. The loop is
		// detected and throws while parsing, even though that inner INCLUDE is disabled.
		Files.writeString(dir.resolve("included.json"), script(true, new JSONObject().put("INCLUDE", new JSONObject().put("enabled", "false").put("file", "script.json"))).toString());
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run(reader, script(true, include)));
		assertTrue(e.getMessage().contains("Recursion in include directives detected"), e.getMessage());
		// An unknown top-level type such as RPA throws during parsing, before anything runs.
		e = assertThrows(IllegalArgumentException.class, () -> run(reader, script(true, new JSONObject().put("RPA", new JSONObject()))));
		assertTrue(e.getMessage().contains("Unknown deployment action of type 'RPA'"), e.getMessage());
	}

	@Test
	void anIncludeNamedLikeTheEndOfItsParentAndAnEmptyContainerRun() throws Exception {
		DeploymentAutomationParamReader reader = reader(false);
		// "script.json" ends with "t.json", which is no recursion
		Files.writeString(dir.resolve("t.json"), script(true, action("OCP", "Included", print("Included t.json ran"))).toString());
		JSONObject include = new JSONObject().put("INCLUDE", new JSONObject().put("enabled", "true").put("file", "t.json"));
		// A CONTAINER with no children is reported as Skipped and does not fail the run.
		Object[] r = run(reader, script(true, include, action("CONTAINER", "Empty")));
		String out = (String) r[1];
		assertTrue(out.contains("Included t.json ran"), out);
		assertTrue(out.contains("Container Summary - Result: Skipped"), out);
		assertFalse(((AutomationActionResult) r[0]).hasFailed, out);
	}

	@Test
	void validateConfigOnlyParsesButRunsNothing() throws Exception {
		DeploymentAutomationParamReader reader = reader(true);
		JSONObject iterator = action("ITERATOR", "Users", action("OCP", "Per user", print("User $iterationString$")));
		iterator.getJSONObject("ITERATOR").put("startCount", "1").put("endCount", "2").put("prefix", "usr").put("statusConfigMapName", "start-validate-status");
		Object[] r = run(reader, script(true, action("CONTAINER", "Prepare", action("OCP", "Namespace", namespace("start-validate-ns"))), iterator));
		String out = (String) r[1];
		// The script is parsed, but numActions stays 0 because no action executes.
		assertEquals(0, ((AutomationActionResult) r[0]).numActions, out);
		assertTrue(out.contains("Skipping execution of actions as only configuration is validated"), out);
		assertTrue(out.contains("Finished loading automation script 'script.json'"), out);
		assertNull(get("/api/v1/namespaces/start-validate-ns"));
		// Neither the container's namespace nor the iterator's status ConfigMap exists on the
		// server afterwards.
		assertNull(get("/api/v1/namespaces/cp4ba/configmaps/start-validate-status"));
	}
}
