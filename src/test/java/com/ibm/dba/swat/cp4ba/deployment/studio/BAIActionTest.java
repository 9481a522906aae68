/*
 * Tests BAIAction sub actions on the insights endpoints reached through StudioStandIn: a
 * connection test, importing data into an index, importing a dashboard and setting its visibility,
 * creating goals and applying them to visualizations, exporting a layout and deleting artifacts.
 * Each run builds a fresh config, so only the server and the files under the temp dir carry state
 * from one run to the next; resource writes input files there and the export writes under res.
 * named finds an entry by exact name in a JSON array endpoint and returns null when none matches.
 */
package com.ibm.dba.swat.cp4ba.deployment.studio;

import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.action;
import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.get;
import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.BAIAction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The BAI sub actions, parsed by BAIAction and run against the insights stand-in.
 */
class BAIActionTest {

	@TempDir
	Path dir;

	/**
	 * Wraps the given action JSON in a BAIAction and returns only its overall status.
	 */
	private AutomationActionStatus run(JSONObject json) throws Exception {
		StudioStandIn.Config config = StudioStandIn.config(dir);
		return StudioStandIn.run(new BAIAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), json), config).overallConfigActionStatus;
	}

	/**
	 * optString gives an empty string for an entry with no name, so such entries never match
	 * instead of throwing.
	 */
	private static JSONObject named(String path, String name) throws Exception {
		JSONArray all = new JSONArray(get(path));
		for (int i = 0; i < all.length(); i++) {
			if (name.equals(all.getJSONObject(i).optString("name"))) return all.getJSONObject(i);
		}
		return null;
	}

	/**
	 * Imports a hidden dashboard with two visualizations, Orders and Revenue, and asserts that the
	 * import succeeded.
	 */
	private void importDashboard(String name) throws Exception {
		resource(dir, name + ".json", new JSONObject().put("name", name).put("visible", false)
				.put("visualizations", new JSONArray().put(new JSONObject().put("name", "Orders")).put(new JSONObject().put("name", "Revenue"))).toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(AutomationActionStatus.SUCCESS, run(action("IMPORTDASHBOARD", new JSONObject().put("name", name).put("file", name + ".json"))));
	}

	/**
	 * Every goal has the same priority and one-year date range; only the name differs.
	 */
	private static JSONObject goal(String name) {
		return new JSONObject().put("name", name).put("priority", "High").put("startDate", "2025-01-01T00:00:00Z").put("endDate", "2025-12-31T00:00:00Z");
	}

	@Test
	void testConnectionImportDataOnlyIntoEmptyIndexAndDeleteIt() throws Exception {
		// The full index name includes the rollover part, while DELETEARTIFACT below names the
		// index by its base alone.
		String index = "icp4ba-bai-process-summaries-completed-idx-ibm-bai-2025.01.01-000001";
		resource(dir, "data.json", new JSONObject().put("index", index)
				.put("documents", new JSONArray().put(new JSONObject().put("processName", "Onboarding")).put(new JSONObject().put("processName", "Claims"))).toString().getBytes(StandardCharsets.UTF_8));
		JSONObject importData = new JSONObject().put("name", "Process Data").put("file", "data.json");
		assertEquals(AutomationActionStatus.SUCCESS, run(action("TESTCONNECTION", new JSONObject(), "IMPORTDATA", importData)));
		assertEquals(2, new JSONObject(get("/" + index + "/_count")).getInt("count"));
		// The index already holds documents, so importing again without deleteExistingData is
		// skipped.
		assertEquals(AutomationActionStatus.SKIP, run(action("IMPORTDATA", new JSONObject(importData.toString()))));
		// Existing data is removed first, so the count stays 2 rather than growing to 4.
		assertEquals(AutomationActionStatus.SUCCESS, run(action("IMPORTDATA", new JSONObject(importData.toString()).put("deleteExistingData", true))));
		assertEquals(2, new JSONObject(get("/" + index + "/_count")).getInt("count"));
		// an index is named by its base name, without the rollover part
		assertEquals(AutomationActionStatus.SUCCESS, run(action("DELETEARTIFACT", new JSONObject().put("artifactType", "index")
				.put("artifactNames", new JSONArray().put("icp4ba-bai-process-summaries-completed")))));
		assertEquals(0, new JSONObject(get("/" + index + "/_count")).getInt("count"));
	}

	@Test
	void importDashboardOnceAndMakeItVisible() throws Exception {
		importDashboard("Sales");
		// missing.json was never written, yet the result is SKIP, not FAILURE, because a dashboard
		// named Sales already exists.
		assertEquals(AutomationActionStatus.SKIP, run(action("IMPORTDASHBOARD", new JSONObject().put("name", "Sales").put("file", "missing.json"))));
		assertEquals(AutomationActionStatus.SUCCESS, run(action("SETDASHBOARDVISIBILITY", new JSONObject().put("name", "Sales").put("visible", true))));
		assertTrue(named("/bai-bpc/dashboards", "Sales").getBoolean("visible"));
		// The dashboard is already visible, so nothing is changed.
		assertEquals(AutomationActionStatus.SKIP, run(action("SETDASHBOARDVISIBILITY", new JSONObject().put("name", "Sales").put("visible", true))));
	}

	@Test
	void createGoalApplyItAndExportTheLayout() throws Exception {
		importDashboard("Claims");
		assertEquals(AutomationActionStatus.SUCCESS, run(action("CREATEGOAL", goal("Throughput"),
				"APPLYGOALSTOVISUALIZATIONS", new JSONObject().put("name", "Claims").put("goalsToVisualizations", new JSONArray().put(new JSONObject().put("goal", "Throughput").put("visualization", "Orders"))),
				"EXPORTFINALDASHBOARDLAYOUT", new JSONObject().put("name", "Claims").put("file", "layout.json"))));
		// A goal named Throughput exists already, so it is not created twice.
		assertEquals(AutomationActionStatus.SKIP, run(action("CREATEGOAL", goal("Throughput"))));
		JSONObject goal = named("/bai-bpc/goals", "Throughput");
		assertEquals("High", goal.getString("priority"));
		// APPLYGOALSTOVISUALIZATIONS linked the goal to the Claims dashboard, which the goal
		// records as dashboardName.
		assertEquals("Claims", goal.getString("dashboardName"));
		JSONObject layout = new JSONObject(Files.readString(dir.resolve("res/layout.json")));
		assertEquals("Throughput", layout.getJSONArray("visualizations").getJSONObject(0).getJSONArray("goals").getString(0));
		assertEquals(AutomationActionStatus.FAILURE, run(action("APPLYGOALSTOVISUALIZATIONS", new JSONObject().put("name", "Claims")
				.put("goalsToVisualizations", new JSONArray().put(new JSONObject().put("goal", "Throughput").put("visualization", "Nowhere"))))));
		assertEquals(AutomationActionStatus.FAILURE, run(action("EXPORTFINALDASHBOARDLAYOUT", new JSONObject().put("name", "Missing").put("file", "missing.json"))));
		// A failed export leaves no file behind.
		assertFalse(Files.exists(dir.resolve("res/missing.json")));
	}

	@Test
	void disabledSubActionsLoadWithoutTheirParameters() throws Exception {
		JSONObject json = action("DELETEARTIFACT", new JSONObject(), "CREATEGOAL", new JSONObject(), "IMPORTDATA", new JSONObject(), "EXPORTFINALDASHBOARDLAYOUT", new JSONObject());
		for (Object subAction : json.getJSONArray("subActions")) ((JSONObject) subAction).getJSONObject(((JSONObject) subAction).keys().next()).put("enabled", "false");
		assertEquals(AutomationActionStatus.SKIP, run(json));
	}

	@Test
	void deleteGoalsOnlyWithTheirDashboardWhenAsked() throws Exception {
		importDashboard("Ops");
		// Latency goes on Revenue and Backlog on Orders, so both goals are shown on the one
		// dashboard Ops.
		run(action("CREATEGOAL", goal("Latency"), "CREATEGOAL", goal("Backlog"), "APPLYGOALSTOVISUALIZATIONS", new JSONObject().put("name", "Ops").put("goalsToVisualizations", new JSONArray()
				.put(new JSONObject().put("goal", "Latency").put("visualization", "Revenue")).put(new JSONObject().put("goal", "Backlog").put("visualization", "Orders")))));
		JSONObject delete = new JSONObject().put("artifactType", "goal").put("artifactNames", new JSONArray().put("Latency").put("Backlog"));
		// Without deleteReferencingDashboard the goals in use are not deleted, so Latency is still
		// there.
		assertEquals(AutomationActionStatus.FAILURE, run(action("DELETEARTIFACT", delete)));
		assertTrue(named("/bai-bpc/goals", "Latency") != null);
		// both goals are shown on one dashboard, which goes with the first of them
		assertEquals(AutomationActionStatus.SUCCESS, run(action("DELETEARTIFACT", new JSONObject(delete.toString()).put("deleteReferencingDashboard", true))));
		assertEquals(null, named("/bai-bpc/goals", "Latency"));
		assertEquals(null, named("/bai-bpc/goals", "Backlog"));
		assertEquals(null, named("/bai-bpc/dashboards", "Ops"));
		// Checks the raw list as well, so no entry named Ops is left that named might miss.
		assertFalse(get("/bai-bpc/dashboards").contains("\"Ops\""));
	}
}
