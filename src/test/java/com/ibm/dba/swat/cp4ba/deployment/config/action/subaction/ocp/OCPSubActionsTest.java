package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test per OCP sub-action type: parsed from script JSON by OCPAction, run against the stand-in's
 * OpenShift API, checked by what changed there.
 */
class OCPSubActionsTest {

	private static OCPStandIn ocp;

	@BeforeAll
	static void start() throws Exception {
		ocp = new OCPStandIn();
	}

	@AfterAll
	static void stop() {
		ocp.stop();
	}

	private static JSONObject entity(String key, String name, String action) {
		return new JSONObject().put("action", action).put(key, name);
	}

	@Test
	void manageNamespace() throws Exception {
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEOCPNAMESPACE", new JSONObject().put("action", "add").put("namespaceName", "sample-ns")));
		assertNotNull(ocp.get("/api/v1/namespaces/sample-ns"));
	}
}
