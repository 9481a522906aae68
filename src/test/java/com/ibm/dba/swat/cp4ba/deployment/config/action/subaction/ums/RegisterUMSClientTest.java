package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.UMSAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.OCPStandInAccess;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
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

/**
 * REGISTERUMSCLIENT, parsed by UMSAction and run against the stand-in's UMS registration endpoint on a
 * 21.0.2 platform (the only release that needs it); newer releases skip it.
 */
class RegisterUMSClientTest {

	private static OCPStandInAccess ocp;

	@BeforeAll
	static void start() throws Exception {
		ocp = new OCPStandInAccess();
	}

	@AfterAll
	static void stop() {
		ocp.stop();
	}

	private static AutomationActionStatus run(CP4BAVERSION version) throws Exception {
		Path dir = Path.of(ocp.resourcesBasePath(), "UMS");
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("client.json"), "{\"redirect_uris\": [\"https://app.example/callback\"], \"scope\": \"openid\"}");
		String port = ocp.frontDoorUrl().substring(ocp.frontDoorUrl().lastIndexOf(':') + 1);
		ocp.setRetrievalConfig(RetrievalConfig.getConfigForDeploymentAutomation(ocp.log(), GEO.NA, version, version.toString(), true, false, null,
				"0.0.1:" + port, "127", "127", "127", "127", "127", "umsclient", "umssecret", "cpadmin", "cpadminpwd", "uid=cpadmin,dc=example,dc=org", "cpadminpwd", null, "ads", "adspwd"));
		JSONObject register = new JSONObject().put("enabled", "true").put("umsSSOPrefix", "127").put("umsAdminUser", "cpadmin").put("umsAdminPassword", "cpadminpwd")
				.put("clientId", "app-client").put("clientName", "App").put("clientSecret", "s3cret").put("file", "client.json");
		JSONObject action = new JSONObject().put("enabled", "true").put("subActions", new JSONArray().put(new JSONObject().put("REGISTERUMSCLIENT", register)));
		UMSAction ums = new UMSAction(ocp.log(), 0, null, ocp.localConfig(), new AutomationScriptValidationStats(), action);
		return ums.run(ocp.log(), 0, ocp.localConfig(), new HashMap<>()).overallConfigActionStatus;
	}

	@Test
	void registerClientOn2102Only() throws Exception {
		assertEquals(AutomationActionStatus.SKIP, run(CP4BAVERSION.CP4BA24_0_0));
		assertEquals(AutomationActionStatus.SUCCESS, run(CP4BAVERSION.CP4BA21_0_2));
		String ums = ocp.frontDoorUrl().replace("localhost", "127.0.0.1");
		assertEquals(true, UMSManagerUtil.registerUMSClientId(ocp.log(), true, ums, "cpadmin", "cpadminpwd", "app-client", "App", "x", "{}").clientIdAlreadyExists);
		// registered already: skipped
		assertEquals(AutomationActionStatus.SKIP, run(CP4BAVERSION.CP4BA21_0_2));
	}
}
