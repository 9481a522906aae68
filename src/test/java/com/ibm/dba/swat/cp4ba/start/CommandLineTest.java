/*
 * Runs DeploymentAutomation's main class as a child java process, with the test's classpath and a
 * temp working directory, and collects its exit code and combined output. Tests cover the help
 * screen and argument errors (exit code 255), a bootstrap that cannot create its folder and a
 * missing script (exit code 1), and full runs against a StandInServer started and stopped inside
 * each test. One test first seeds a Git repository on that server over HTTP, then bootstraps from
 * it. Checks rely on the exact console messages.
 */
package com.ibm.dba.swat.cp4ba.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.DeploymentAutomation;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.FileNetStore;
import standin.StandInServer;

/**
 * The program's command line as its users meet it: the start runs in its own process, since
 * readCommandLine ends the process on a help request or on errors.
 */
class CommandLineTest {

	/**
	 * This is the working directory of every child process, so relative paths such as
	 * -installBasePath=. resolve here.
	 */
	@TempDir
	Path dir;

	/** Runs the start with the given arguments in dir; returns exit code and output. */
	private Object[] run(String... args) throws Exception {
		// The child uses the same JVM executable and classpath as the test, so it finds the
		// program and its dependencies.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), DeploymentAutomation.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// redirectErrorStream merges stderr into stdout, so one stream carries all of the output.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading all of the output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code is boxed as an Integer, so assertEquals(255, r[0]) compares two Integers.
		return new Object[] { p.waitFor(), out };
	}

	@Test
	void helpPrintsUsageAndEnds() throws Exception {
		Object[] r = run("-Help");
		String out = (String) r[1];
		// A help request ends the process with exit code 255.
		assertEquals(255, r[0]);
		assertTrue(out.contains("Usage instructions (parameters):"), out);
		assertTrue(out.contains("'-automationScript=' / '-as='"), out);
		assertTrue(out.contains("Only help screen requested, terminating"), out);
		// A help request reports no parameter errors.
		assertFalse(out.contains("Parameter '"), out);
	}

	@Test
	void missingAndConflictingParametersAreGatheredAndAbort() throws Exception {
		// The argument "loose" has no "=", so it is reported and ignored. The missing required
		// parameters are collected together with it before the run aborts.
		Object[] r = run("-isLocalMode", "loose");
		String out = (String) r[1];
		assertEquals(255, r[0]);
		assertTrue(out.contains("Errors parsing command line:"), out);
		for (String p : new String[] { "-ocLoginServer", "-ocLoginToken", "-installBasePath", "-automationScript" }) {
			assertTrue(out.contains("Parameter '" + p + "' not specified"), out);
		}
		assertTrue(out.contains("Parameter 'loose' has not the correct format 'key=value' and is ignored"), out);
		assertTrue(out.contains("Deployment aborted"), out);

		// the portal URL excludes the OC login; the config named by -config must exist in the base path;
		// properties after -props need the form key=value
		Files.createDirectories(dir.resolve("cfg"));
		// The portal URL and -ocLoginServer are given together. -config names
		// cfg/missing.properties, which does not exist. After -props, a=1 is well formed but
		// broken is not.
		r = run("-isLocalMode", "-pakInstallerPortalURL=https://localhost:1/", "-ocLoginServer=https://localhost:2", "-installBasePath=cfg",
				"-config=missing", "-automationScript=s.json", "-props", "a=1", "broken");
		out = (String) r[1];
		assertEquals(255, r[0]);
		assertTrue(out.contains("are mutually exclusive"), out);
		assertTrue(out.contains("missing.properties' does not exist"), out);
		// The message has two spaces after "Property", and the check matches it exactly as
		// printed.
		assertTrue(out.contains("Property  'broken' has not the correct format 'key=value' and is ignored"), out);
		// -automationScript was given this time, so it is not among the reported missing
		// parameters.
		assertFalse(out.contains("Parameter '-automationScript' not specified"), out);
	}

	@Test
	void configDefinesRequiredParameters() throws Exception {
		// Each CmdLine_Param entry is a flag and a description separated by ";". Per the
		// assertions, tenant (false) is reported missing and region (true) is not.
		Files.writeString(dir.resolve("config.properties"), "CmdLine_Params=tenant;region\n"
				+ "CmdLine_Param.tenant=false;Tenant to deploy for\nCmdLine_Param.region=true;Optional region\n"
				+ "RequiredCP4BA_Capability=Base\n");
		Object[] r = run("-isLocalMode", "-ocLoginServer=https://localhost:2", "-ocLoginToken=t", "-installBasePath=.", "-automationScript=s.json");
		String out = (String) r[1];
		assertEquals(255, r[0]);
		assertTrue(out.contains("Parameter 'tenant' not specified"), out);
		assertFalse(out.contains("Parameter 'region' not specified"), out);
		// The missing-parameter report includes the description from the config.
		assertTrue(out.contains("Tenant to deploy for"), out);
	}

	@Test
	void startGoesOnPastPartialBatchFileInfoABrokenPropertyAndAnAdminDNWithUidFirst() throws Exception {
		// The admin name is a DN starting with uid=, so the property value itself contains "=" and
		// commas.
		Files.writeString(dir.resolve("config.properties"), "RequiredCP4BA_Capability=Base\ncp4baAdminUserName=uid=cpadmin,cn=users,dc=example,dc=org\n");
		// A download path, name and version are given for deploy.sh. The start logs that the batch
		// file information is incomplete and goes on. The malformed property after -props is only
		// reported.
		Object[] r = run("-ocLoginServer=https://localhost:1", "-ocLoginToken=t", "-installBasePath=.", "-automationScript=s.json",
				"-scriptDownloadPath=https://localhost:1/deploy.sh", "-scriptName=deploy.sh", "-scriptVersion=1.0.0", "-props", "broken");
		String out = (String) r[1];
		assertTrue(out.contains("Information about batch file 'deploy.sh' not specified - Skipping potential update"), out);
		assertTrue(out.contains("Property  'broken' has not the correct format 'key=value' and is ignored"), out);
		// No command-line errors occur, so the run goes on to the OCP connection, which nothing on
		// port 1 answers.
		assertFalse(out.contains("Errors parsing command line"), out);
		// the admin's name is read from the config, then no OpenShift API answers on that port
		assertTrue(out.contains("OCP endpoint 'https://localhost:1' could not be reached"), out);
	}

	@Test
	void bootstrapThatCannotCreateItsFolderAbortsWithExitCode1() throws Exception {
		// the output path is a file, so the bootstrapped folder cannot be created under it
		Files.writeString(dir.resolve("out"), "");
		// The install base path lies under out, which is a regular file, so the folder tree cannot
		// be created.
		Object[] r = run("-ocLoginServer=https://localhost:1", "-ocLoginToken=t", "-bootstrapURL=https://localhost:1/api/v1/repos/o/r/contents/deploy",
				"-outputPath=" + dir.resolve("out"), "-installBasePath=" + dir.resolve("out/deploy"), "-automationScript=s.json");
		// Exit code 1, unlike the 255 of command-line errors.
		assertEquals(1, r[0], (String) r[1]);
		assertTrue(((String) r[1]).contains("Failed to create directory tree"), (String) r[1]);
		assertTrue(((String) r[1]).contains("Deployment aborted"), (String) r[1]);
	}

	@Test
	void exampleScriptRunsToItsEndAgainstTheStandIn() throws Exception {
		StandInServer server = StandInServer.start(0, 0);
		try {
			// The path is absolute, so it resolves from the child's temp working directory.
			String base = "-installBasePath=" + Path.of("examples/deployment").toAbsolutePath();
			// the README's command, first only validating the script
			Object[] r = run("-ocLoginServer=" + server.ocpUrl(), "-ocLoginToken=token", base,
					"-automationScript=example-script.json", "-isLocalMode", "-bootstrapDebugString=*=INFO", "-validateConfigOnly");
			String out = (String) r[1];
			// The validation-only run exits 0 and reports zero errors. No action runs, so no
			// greeting for usr001 is printed.
			assertEquals(0, r[0], out);
			assertTrue(out.contains("Finished loading automation script 'example-script.json' - Overall Errors '0'"), out);
			assertTrue(out.contains("Skipping execution of actions as only configuration is validated"), out);
			assertFalse(out.contains("Hello usr001"), out);

			r = run("-ocLoginServer=" + server.ocpUrl(), "-ocLoginToken=token", base,
					"-automationScript=example-script.json", "-isLocalMode", "-bootstrapDebugString=*=INFO");
			out = (String) r[1];
			assertEquals(0, r[0], out);
			// every action type of the script is created from its entry and runs its sub-actions
			for (String action : new String[] { "OpenShift resources", "User management service", "Operational services", "Content", "Decisions",
					"Document processing", "Applications", "Insights", "Navigator", "Workflow" }) {
				assertTrue(out.contains("Completed '" + action + "'"), action + "\n" + out);
			}
			for (String test : new String[] { "ICN admin desktop", "ADS", "Git server", "ElasticSearch", "BAI/BPC" }) {
				assertTrue(out.contains("Successfuly performed connection test to " + test), test + "\n" + out);
			}
			// The iterator of the example script reached usr003 with index 003.
			assertTrue(out.contains("Hello usr003 (iteration 003)"), out);
			assertTrue(out.contains("Overall Summary - Result: Successful"), out);
			assertTrue(out.contains("--- Execution completed ---"), out);
		} finally {
			server.stop();
		}
	}

	@Test
	void updateClassDefinitionThroughTheContentEngineEndpointSkipsAnUnchangedCBRFlag() throws Exception {
		StandInServer server = StandInServer.start(0, 0);
		try {
			// the program's client API reaches this process's store through the stand-in's /wsi
			FileNetStore.reset();
			FileNetStore.objectStore("OS1");
			Files.copy(Path.of("examples/deployment/config.properties"), dir.resolve("config.properties"));
			// enableCBR is a JSON boolean. %s is filled with the class name.
			String update = "{'UPDATECLASSDEFINITION':{'enabled':'true','classSymbolicName':'%s','enableCBR':true}}";
			// The four sub actions run in order: create Invoice, update Invoice, update Invoice
			// again, and update NoSuchClass.
			Files.writeString(dir.resolve("s.json"), "{'actions':[{'FNCM':{'description':'CBR','enabled':'true','objectStoreName':'OS1','subActions':["
					+ "{'CREATECLASSDEFINITION':{'enabled':'true','baseClassSymbolicName':'Document','className':'Invoice','classSymbolicName':'Invoice','propertyTemplateNames':[]}},"
					+ String.format(update, "Invoice") + "," + String.format(update, "Invoice") + "," + String.format(update, "NoSuchClass") + "]}}]}");
			Object[] r = run("-ocLoginServer=" + server.ocpUrl(), "-ocLoginToken=token", "-installBasePath=.", "-automationScript=s.json", "-isLocalMode",
					"-outputPath=" + dir.resolve("out"), "-printDetailedMessageToConsole");
			String out = (String) r[1];
			assertTrue(out.contains("Successfully modified class 'Invoice'"), out);
			assertTrue(out.contains("Value for CBR already set correctly"), out);
			assertTrue(out.contains("Failed to modify class definition 'NoSuchClass' as it does not exist"), out);
			// Two succeed (the create and the first update) and one is skipped (the second update,
			// since the CBR value is already set). The update of NoSuchClass fails, which makes
			// the fourth.
			assertTrue(out.contains("Sub actions: Successful '2/4', Skipped '1/4'"), out);
		} finally {
			server.stop();
		}
	}

	@Test
	void workflowCapabilityIsReadBeforeThePlatformVersionIsKnown() throws Exception {
		StandInServer server = StandInServer.start(0, 0);
		try {
			// The example's capability line must match this text exactly. If it does not,
			// String.replace changes nothing and the example's own capabilities stay in force.
			Files.writeString(dir.resolve("config.properties"), Files.readString(Path.of("examples/deployment/config.properties"))
					.replace("RequiredCP4BA_Capability=CPE;Navigator;GITEA", "RequiredCP4BA_Capability=CPE;Workflow"));
			// The script has a single print. Reaching it shows the start got past the capability
			// checks.
			Files.writeString(dir.resolve("s.json"), "{'actions':[{'OCP':{'description':'Run','enabled':'true','subActions':[{'PRINTMESSAGE':{'description':'Hi','enabled':'true','messages':['Reached the actions']}}]}}]}");
			Object[] r = run("-ocLoginServer=" + server.ocpUrl(), "-ocLoginToken=token", "-installBasePath=.", "-automationScript=s.json", "-isLocalMode");
			assertEquals(0, r[0], (String) r[1]);
			assertTrue(((String) r[1]).contains("Reached the actions"), (String) r[1]);
		} finally {
			server.stop();
		}
	}

	@Test
	void allCoreCapabilitiesWithANegationAreRequired() throws Exception {
		StandInServer server = StandInServer.start(0, 0);
		try {
			// the stand-in's platform has no decisions (ODM) deployment
			Files.writeString(dir.resolve("config.properties"), Files.readString(Path.of("examples/deployment/config.properties"))
					.replace("RequiredCP4BA_Capability=CPE;Navigator;GITEA", "RequiredCP4BA_Capability=All_Core;!ODM"));
			Files.writeString(dir.resolve("s.json"), "{'actions':[{'OCP':{'description':'Run','enabled':'true','subActions':[{'PRINTMESSAGE':{'description':'Hi','enabled':'true','messages':['Reached the actions']}}]}}]}");
			Object[] r = run("-ocLoginServer=" + server.ocpUrl(), "-ocLoginToken=token", "-installBasePath=.", "-automationScript=s.json", "-isLocalMode");
			assertEquals(0, r[0], (String) r[1]);
			assertTrue(((String) r[1]).contains("Reached the actions"), (String) r[1]);
		} finally {
			server.stop();
		}
	}

	@Test
	void bootstrapFillsTheOutputPathFromGitAndAMissingScriptFails() throws Exception {
		StandInServer server = StandInServer.start(0, 0);
		try {
			// a public repository on the stand-in's Git server holds the config and the script
			SSLContext ssl = SSLContext.getInstance("TLS");
			// This client trusts any certificate and is used only to seed the repository.
			ssl.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {}
				public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {}
				public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
			} }, null);
			HttpClient http = HttpClient.newBuilder().sslContext(ssl).build();
			// The Git API root sits on the server's front-door URL.
			String git = server.frontDoorUrl() + "/api/v1/";
			String script = "{'actions':[{'OCP':{'description':'Boot','enabled':'true','subActions':[{'PRINTMESSAGE':{'description':'Hi','enabled':'true','messages':['Bootstrapped $exampleNamespace$']}}]}}]}";
			// The calls create the organization boot, then the public repository cfg, then two
			// files under env/deploy. Each call must answer 201.
			String[][] calls = { { "orgs", "{'username':'boot'}" }, { "orgs/boot/repos", "{'name':'cfg','private':false}" },
					{ "repos/boot/cfg/contents/env/deploy/config.properties", Files.readString(Path.of("examples/deployment/config.properties")) },
					{ "repos/boot/cfg/contents/env/deploy/s.json", script } };
			for (String[] call : calls) {
				// Contents calls send the file base64-encoded in "content". The other calls send
				// their JSON as parsed by org.json, which turns the single quotes into standard
				// JSON.
				String body = call[0].contains("/contents/") ? new JSONObject().put("content", Base64.getEncoder().encodeToString(call[1].getBytes(StandardCharsets.UTF_8))).toString()
						: new JSONObject(call[1]).toString();
				HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(git + call[0])).header("Content-Type", "application/json")
						.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("cpadmin:cpadminpwd".getBytes(StandardCharsets.UTF_8)))
						.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(201, r.statusCode(), r.body());
			}
			String out = dir.resolve("out").toString();
			// The bootstrap URL points at the env/deploy folder. Its files land in
			// outputPath/deploy, which matches installBasePath. This run has no -isLocalMode.
			Object[] r = run("-ocLoginServer=" + server.ocpUrl(), "-ocLoginToken=token", "-bootstrapURL=" + git + "repos/boot/cfg/contents/env/deploy",
					"-outputPath=" + out, "-installBasePath=" + out + "/deploy", "-automationScript=s.json");
			assertEquals(0, r[0], (String) r[1]);
			assertTrue(((String) r[1]).contains("Bootstrapped example-apps"), (String) r[1]);
			assertTrue(Files.exists(dir.resolve("out/deploy/config.properties")));
			// Nothing is written to a deploy folder relative to the working directory.
			assertFalse(Files.exists(dir.resolve("deploy")));

			// The second run reuses the same output folder. missing.json is not there, so it exits
			// with 1 before any action executes.
			r = run("-ocLoginServer=" + server.ocpUrl(), "-ocLoginToken=token", "-outputPath=" + out, "-installBasePath=" + out + "/deploy",
					"-automationScript=missing.json", "-isLocalMode");
			assertEquals(1, r[0], (String) r[1]);
			assertTrue(((String) r[1]).contains("Unable to find automation script file 'missing.json'"), (String) r[1]);
			assertFalse(((String) r[1]).contains("--- Execution completed ---"), (String) r[1]);
		} finally {
			server.stop();
		}
	}
}
