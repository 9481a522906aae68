/*
 * Checks ICNAction as a whole: sub-actions of several kinds are listed in one script object and
 * run in one call, an unknown type is refused while the action is built, and a full sample
 * configuration survives being written and read back. Server, log and local config all come from
 * ICNSubActionsTest. Its lifecycle methods start and stop them here, so both classes work against
 * the same setup.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ICNAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata.ICNActionSampleConfig;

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
 * parts are dispatched by ICNAction as well, and an unknown type is refused.
 * (Uses the stand-in and config of ICNSubActionsTest.)
 */
class ICNActionTest {

	@BeforeAll
	static void start() throws Exception {
		// Reuses the setup of ICNSubActionsTest, which fills the static fields that action() and
		// the tests read.
		ICNSubActionsTest.start();
	}

	@AfterAll
	static void stop() {
		ICNSubActionsTest.stop();
	}

	/**
	 * Builds the action from a JSON object shaped like a script entry. enabled is the string
	 * "true", and relativeBasePath nav matches the folder ICNSubActionsTest creates for resources.
	 */
	private static ICNAction action(JSONArray subActions) {
		return new ICNAction(ICNSubActionsTest.log, 0, null, ICNSubActionsTest.localConfig, new AutomationScriptValidationStats(),
				new JSONObject().put("name", "test").put("relativeBasePath", "nav").put("enabled", "true").put("subActions", subActions));
	}

	/**
	 * Each element of subActions is an object with a single key, the sub-action type, whose value
	 * is that sub-action's config, marked enabled here.
	 */
	private static JSONObject sub(String type, String json) {
		return new JSONObject().put(type, new JSONObject(json).put("enabled", "true"));
	}

	@Test
	void subActionsOfAllPartsAreDispatched() {
		// reset clears what earlier tests put into FileNetStore, and objectStore then creates
		// DISPATCHOS so the existence check finds it.
		FileNetStore.reset();
		FileNetStore.objectStore("DISPATCHOS");
		Map<String, Object> globalContext = new HashMap<String, Object>();
		AutomationActionResult result = action(new JSONArray()
				.put(sub("PRINTMESSAGE", "{\"messages\":[\"Navigator\"],\"debugMessages\":[]}"))
				.put(sub("CHECKOBJECTSTOREEXISTS", "{\"osSymbolicName\":\"DISPATCHOS\",\"variableName\":\"osExists\"}"))
				.put(sub("TESTCONNECTION", "{}")))
				.run(ICNSubActionsTest.log, 0, ICNSubActionsTest.localConfig, globalContext);
		// One result counts all three sub-actions, and the overall status is SUCCESS only if none
		// of them failed.
		assertEquals(3, result.numSubActions);
		assertEquals(AutomationActionStatus.SUCCESS, result.overallConfigActionStatus);
		// The check stores its answer in the global context under the configured variable name.
		// String.valueOf makes the comparison work whether the value is a Boolean or a String.
		assertEquals("true", String.valueOf(globalContext.get("osExists")));
	}

	@Test
	void unknownSubActionTypeIsRefused() {
		// The type is checked while the constructor reads the JSON, so the exception comes from
		// action() and run is never reached.
		assertThrows(IllegalArgumentException.class, () -> action(new JSONArray().put(sub("NOSUCHTYPE", "{}"))));
	}

	@Test
	void sampleActionIsReadBackFromItsJSON() {
		// The sample is built with every flag set to true and turned into the JSON a script would
		// hold.
		JSONObject sample = ICNActionSampleConfig.getSample(true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true).toJSONObject();
		ICNAction restored = new ICNAction(ICNSubActionsTest.log, 0, null, ICNSubActionsTest.localConfig, new AutomationScriptValidationStats(), sample);
		assertEquals(sample.getJSONArray("subActions").length(), restored.getNumSubActions());
		// Comparing the serialized arrays checks that each sub-action writes back the same JSON it
		// was read from, in the same order.
		assertEquals(sample.getJSONArray("subActions").toString(), restored.toJSONObject().getJSONArray("subActions").toString());
	}
}
