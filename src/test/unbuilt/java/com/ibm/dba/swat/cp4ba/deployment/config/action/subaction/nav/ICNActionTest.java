package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ICNAction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.FileNetStore;

/**
 * Runs an ICN action parsed from its script JSON: the sub-action types of the core and content
 * parts are dispatched by ICNAction as well, and an unknown type is refused. MANAGEREDACTION
 * creates reasons, roles and a policy.
 * (Uses the stand-in and config of ICNSubActionsTest.)
 */
class ICNActionTest {

	@BeforeAll
	static void start() throws Exception {
		ICNSubActionsTest.start();
	}

	@AfterAll
	static void stop() {
		ICNSubActionsTest.stop();
	}

	private static ICNAction action(JSONArray subActions) {
		return new ICNAction(ICNSubActionsTest.log, 0, null, ICNSubActionsTest.localConfig, new AutomationScriptValidationStats(),
				new JSONObject().put("name", "test").put("relativeBasePath", "nav").put("enabled", "true").put("subActions", subActions));
	}

	private static JSONObject sub(String type, String json) {
		return new JSONObject().put(type, new JSONObject(json).put("enabled", "true"));
	}

	@Test
	void subActionsOfAllPartsAreDispatched() {
		FileNetStore.reset();
		FileNetStore.objectStore("DISPATCHOS");
		Map<String, Object> globalContext = new HashMap<String, Object>();
		AutomationActionResult result = action(new JSONArray()
				.put(sub("PRINTMESSAGE", "{\"messages\":[\"Navigator\"],\"debugMessages\":[]}"))
				.put(sub("CHECKOBJECTSTOREEXISTS", "{\"osSymbolicName\":\"DISPATCHOS\",\"variableName\":\"osExists\"}"))
				.put(sub("TESTCONNECTION", "{}")))
				.run(ICNSubActionsTest.log, 0, ICNSubActionsTest.localConfig, globalContext);
		assertEquals(3, result.numSubActions);
		assertEquals(AutomationActionStatus.SUCCESS, result.overallConfigActionStatus);
		assertEquals("true", String.valueOf(globalContext.get("osExists")));
	}

	@Test
	void unknownSubActionTypeIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> action(new JSONArray().put(sub("NOSUCHTYPE", "{}"))));
	}

	@Test
	void redactionReasonsRolesAndPolicy() throws Exception {
		assertEquals(AutomationActionStatus.SUCCESS, ICNSubActionsTest.run("UPDATEP8REPOSETTINGS", "{\"repoId\":\"CONTENT\",\"enableRedaction\":true}"));
		JSONObject config = new JSONObject("{\"repository\":\"CONTENT\","
				+ "\"redactionReasons\":[{\"action\":\"add\",\"name\":\"PII\",\"description\":\"Personal data\"}],"
				+ "\"redactionRoles\":[{\"action\":\"add\",\"name\":\"Viewers\",\"type\":\"viewer\",\"entities\":[{\"action\":\"add\",\"name\":\"alex\",\"entityType\":\"user\",\"permission\":\"allow\"}]},"
				+ "{\"action\":\"add\",\"name\":\"Editors\",\"type\":\"editor\",\"entities\":[{\"action\":\"add\",\"name\":\"robin\",\"entityType\":\"user\",\"permission\":\"allow\"}]}],"
				+ "\"redactionPolicies\":[{\"action\":\"add\",\"name\":\"PIIPolicy\",\"description\":\"PII\",\"reasons\":[{\"action\":\"add\",\"name\":\"PII\"}],"
				+ "\"editors\":[{\"action\":\"add\",\"name\":\"Editors\"}],\"viewers\":[{\"action\":\"add\",\"name\":\"Viewers\"}]}]}").put("enabled", "true");
		assertEquals(AutomationActionStatus.SUCCESS, ManageRedactionAction.createFromJSON(ICNSubActionsTest.log, 0, ICNSubActionsTest.localConfig, ICNSubActionsTest.parent,
				new AutomationScriptValidationStats(), config).run(ICNSubActionsTest.log, 0, ICNSubActionsTest.rConfig, ICNSubActionsTest.localConfig, new HashMap<String, Object>(), new HashMap<String, Object>()));
		JSONObject policy = ICNSubActionsTest.find(ICNSubActionsTest.read("p8/getRedactionPolicies?repositoryId=CONTENT").getJSONArray("list"), "name", "PIIPolicy");
		assertEquals("[\"PII\"]", policy.getJSONArray("reasons").toString());
		assertEquals("[\"Viewers\"]", policy.getJSONArray("viewers").toString());
		// the editor role's member became a repository-level redaction editor
		JSONArray editors = ICNSubActionsTest.find(ICNSubActionsTest.read("admin/getRepositoryDetails?id=CONTENT").getJSONArray("redactionPermissions"), "id", "editors").getJSONArray("usersGroups");
		assertEquals("Robin", editors.getJSONObject(0).getString("displayName"));
	}
}
