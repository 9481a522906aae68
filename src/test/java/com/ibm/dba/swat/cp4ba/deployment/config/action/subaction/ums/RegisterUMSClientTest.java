/*
 * Runs a REGISTERUMSCLIENT sub-action through UMSAction against a server started in-process by
 * OCPStandInAccess, and reads a 21.0.2 platform's settings with DeploymentAutomationParamReader
 * from a second server. The shared ocp instance is created once before all tests and stopped after
 * them, so registrations made by one run stay visible to later runs and to direct UMSManagerUtil
 * calls. run rewrites the client file and the retrieval config on each call, which lets one test
 * call it with different versions in sequence.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.Validation;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.UMSAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.OCPStandInAccess;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.ums.RegistrationResult;
import com.ibm.dba.swat.cp4ba.tools.ums.UMSManagerUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * REGISTERUMSCLIENT, parsed by UMSAction and run against the stand-in's UMS registration endpoint on a
 * 21.0.2 platform (the only release that needs it); newer releases skip it.
 */
class RegisterUMSClientTest {

	/**
	 * Shared by both tests; registrations persist between run calls, and the final skip check in
	 * registerClientOn2102Only depends on that.
	 */
	private static OCPStandInAccess ocp;

	@BeforeAll
	static void start() throws Exception {
		ocp = new OCPStandInAccess();
	}

	@AfterAll
	static void stop() {
		ocp.stop();
	}

	/**
	 * Runs one REGISTERUMSCLIENT sub-action for the given version and returns UMSAction's overall
	 * status; the client it registers is app-client, named App.
	 */
	private static AutomationActionStatus run(CP4BAVERSION version) throws Exception {
		Path dir = Path.of(ocp.resourcesBasePath(), "UMS");
		// createDirectories does nothing if the UMS folder exists already, so repeated calls work.
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("client.json"), "{\"redirect_uris\": [\"https://app.example/callback\"], \"scope\": \"openid\"}");
		// The port is whatever follows the last colon of the front door URL; for a URL ending in
		// :8443 this yields "8443".
		String port = ocp.frontDoorUrl().substring(ocp.frontDoorUrl().lastIndexOf(':') + 1);
		// Replaces the retrieval config with one for the given version on every call, so the
		// version passed last decides whether the sub-action registers or skips.
		ocp.setRetrievalConfig(RetrievalConfig.getConfigForDeploymentAutomation(ocp.log(), GEO.NA, version, version.toString(), true, false, null,
				"0.0.1:" + port, "127", "127", "127", "127", "127", "umsclient", "umssecret", "cpadmin", "cpadminpwd", "uid=cpadmin,dc=example,dc=org", "cpadminpwd", null, "ads", "adspwd"));
		// The file field names client.json, written just above into the UMS folder of the
		// resources base path.
		JSONObject register = new JSONObject().put("enabled", "true").put("umsSSOPrefix", "127").put("umsAdminUser", "cpadmin").put("umsAdminPassword", "cpadminpwd")
				.put("clientId", "app-client").put("clientName", "App").put("clientSecret", "s3cret").put("file", "client.json");
		// An enabled action holding a single sub-action, keyed by its type.
		JSONObject action = new JSONObject().put("enabled", "true").put("subActions", new JSONArray().put(new JSONObject().put("REGISTERUMSCLIENT", register)));
		UMSAction ums = new UMSAction(ocp.log(), 0, null, ocp.localConfig(), new AutomationScriptValidationStats(), action);
		// Only the overall status is returned; the map passed in starts empty on each call.
		return ums.run(ocp.log(), 0, ocp.localConfig(), new HashMap<>()).overallConfigActionStatus;
	}

	@Test
	void registerClientOn2102Only() throws Exception {
		// The 24.0.0 run comes first, so nothing is registered yet when the 21.0.2 run follows and
		// reports SUCCESS.
		assertEquals(AutomationActionStatus.SKIP, run(CP4BAVERSION.CP4BA24_0_0));
		assertEquals(AutomationActionStatus.SUCCESS, run(CP4BAVERSION.CP4BA21_0_2));
		String ums = ocp.frontDoorUrl().replace("localhost", "127.0.0.1");
		// Registering app-client again directly, under the name Other, reports the id as existing
		// and returns the stored client, whose name is still App from the sub-action's run.
		RegistrationResult registered = UMSManagerUtil.registerUMSClientId(ocp.log(), true, ums, "cpadmin", "cpadminpwd", "app-client", "Other", "x", "{}");
		assertEquals(true, registered.clientIdAlreadyExists);
		assertEquals("App", new JSONObject(registered.response).getString("client_name"));
		// registered already: skipped
		assertEquals(AutomationActionStatus.SKIP, run(CP4BAVERSION.CP4BA21_0_2));
	}

	@Test
	void platformOf2102IsReadWithItsUMSRouteAndItsAdminLogsInThroughUMS(@TempDir Path dir) throws Exception {
		// A separate server seeded from ocp-seed-21.0.2.json, stopped in finally so a failed
		// assertion does not leave it running.
		StandInServer server = StandInServer.start(0, 0, "ocp-seed-21.0.2.json");
		try {
			// Registers deploy with deploysecret: the client id named in config.properties and the
			// secret passed to the reader below.
			UMSManagerUtil.registerUMSClientId(ocp.log(), true, server.frontDoorUrl(), "cpadmin", "cpadminpwd", "deploy", "Deployment", "deploysecret", "{}");
			// The properties file names the admin DN and the deploy client id; the reader gets it
			// through Validation settings built from its path.
			Files.writeString(dir.resolve("config.properties"), "disableSSLCheck=true\ncp4baAdminUserName=uid=cpadmin,dc=example,dc=org\numsClientId=deploy\nRequiredCP4BA_Capability=CPE\n");
			String base = dir + "/";
			HashMap<String, String> params = new HashMap<>();
			DeploymentAutomationParamReader reader = new DeploymentAutomationParamReader(ocp.log(), Validation.getValidationSettings(ocp.log(), base + "config.properties", "-config", "-c", params, params),
					false, false, null, server.ocpUrl(), "token", GEO.DEFAULT, "config.properties", "config_DEFAULT.properties", base, "c.zip", base + "c.zip",
					"deploysecret", "cpadminpwd", "cp4ba", false, params, new HashMap<>(), false, false, null);
			// config.properties names no version, so 21.0.2 comes from the seeded platform.
			assertEquals(CP4BAVERSION.CP4BA21_0_2, reader.getCP4BAVersion());
			// The reader exposes the platform's UMS SSO prefix as the global parameter
			// $umsSSOUrlPrefix$.
			assertEquals("127", reader.getGlobalParam("$umsSSOUrlPrefix$"));
		} finally {
			server.stop();
		}
	}
}
