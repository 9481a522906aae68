/*
 * Tests ADPAction by turning sub action names and their parameters into one action JSON, running
 * it through StudioStandIn, then reading the server's state back with get to check what each sub
 * action changed. The run helper builds the config on first use and reuses it, so a test that
 * edits config fields sees those edits in every later run. Runs made through run share one
 * globalContext map, where GETPROJECTID leaves the project id it found. A first run is expected to
 * end in SUCCESS, a repeat of work already done in SKIP, and bad input in FAILURE.
 */
package com.ibm.dba.swat.cp4ba.deployment.studio;

import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.action;
import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ADPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.GetProjectIdAction;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ADP sub actions, parsed by ADPAction and run against the studio, document processing and Git
 * stand-ins.
 */
class ADPActionTest {

	/**
	 * JUnit gives each test its own directory, so the config and files written under it do not
	 * carry over between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * GETPROJECTID puts the id it finds here under GetProjectIdAction.CONTEXT_ADPPROJECTID, which
	 * the second test reads back.
	 */
	private final Map<String, Object> globalContext = new HashMap<>();
	/**
	 * Stays null until the first run or until a test sets it, and is then kept, so changes to
	 * gitAPIKey and gitPwd apply to the runs after them.
	 */
	private StudioStandIn.Config config;

	/**
	 * Adds the fixed project display name Invoices and acronym INV to every action and returns
	 * only the overall status.
	 */
	private AutomationActionStatus run(Object... subActions) throws Exception {
		if (config == null) config = StudioStandIn.config(dir);
		JSONObject json = action(subActions).put("projectDisplayName", "Invoices").put("projectAcronym", "INV");
		return StudioStandIn.run(new ADPAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), json), config, globalContext).overallConfigActionStatus;
	}

	@Test
	void testConnectionCreateGitOrgAndConnectToGit() throws Exception {
		// Made before any run so the test can read its Git API key and later change its Git
		// credentials.
		config = StudioStandIn.config(dir);
		JSONObject gitServer = new JSONObject().put("gitServerUrl", StudioStandIn.url() + "/api/v1").put("gitUserName", "cpadmin");
		// Each sub action gets a fresh copy of gitServer, so adding gitApiKey to one never changes
		// the shared object or the next call's parameters.
		assertEquals(AutomationActionStatus.SUCCESS, run("TESTCONNECTION", new JSONObject(gitServer.toString()).put("gitApiKey", config.getLocalGiteaRepoAPIKey()),
				"CREATEGITORG", new JSONObject().put("gitOrgName", "documents").put("gitOrgDescription", "Document processing")));
		assertEquals("Document processing", new JSONObject(get("/api/v1/orgs/documents")).getString("description"));
		assertEquals(AutomationActionStatus.FAILURE, run("TESTCONNECTION", new JSONObject(gitServer.toString()).put("gitApiKey", "unknown")));
		assertEquals(AutomationActionStatus.FAILURE, run("CONECTTOGIT", new JSONObject(gitServer.toString()).put("gitApiKey", config.getLocalGiteaRepoAPIKey()).put("gitOrgName", "unknown")));
		// the platform's Git credentials without a token: one is made from the user and password, not from a wrong one
		config.gitAPIKey = null;
		config.gitPwd = "wrong";
		assertEquals(AutomationActionStatus.FAILURE, run("CONECTTOGIT", new JSONObject().put("gitOrgName", "documents")));
		config.gitPwd = "cpadminpwd";
		// a missing org is created with the configured description
		assertEquals(AutomationActionStatus.SUCCESS, run("CONECTTOGIT", new JSONObject().put("gitOrgName", "invoices").put("gitOrgDescription", "Invoice processing")));
		assertEquals("Invoice processing", new JSONObject(get("/api/v1/orgs/invoices")).getString("description"));
		assertEquals("invoices", new JSONObject(get("/adp/v1/git/connection")).getString("orgName"));
		// A connection to invoices already exists, so a further CONECTTOGIT for another org is
		// skipped rather than switching it.
		assertEquals(AutomationActionStatus.SKIP, run("CONECTTOGIT", new JSONObject().put("gitOrgName", "documents")));
	}

	@Test
	void createProjectDefineTypesVersionDeployAndGetItsId() throws Exception {
		// Keyed by document type name, each type holding an array of property definitions.
		JSONObject properties = new JSONObject().put("Invoice", new JSONArray().put(new JSONObject().put("name", "amount").put("displayName", "Amount")));
		// The sub actions run in the order listed, so the types exist before they are marked and a
		// version exists before it is deployed.
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATEADPPROJECT", new JSONObject().put("projectDescription", "Invoice processing"),
				"DEFINEPROPERTIES", new JSONObject().put("propertyDefinitionsByType", properties),
				"SETTYPESMARKFORDEPLOYMENT", new JSONObject().put("types", new JSONArray().put("Invoice")),
				"CREATEVERSION", new JSONObject().put("versionComment", "first"),
				"DEPLOYVERSION", new JSONObject(),
				"GETPROJECTID", new JSONObject()));
		JSONArray projects = new JSONObject(get("/bas/dba/studio/repo/projects?type=content&filter=not_toolkit")).getJSONArray("projects");
		// The studio's project id is not the id the document processing endpoints use, so the
		// first listed content project, the only one here, is mapped to its caProjectId.
		String caProjectId = new JSONObject(get("/adp/v1/projects/" + projects.getJSONObject(0).getString("id"))).getString("caProjectId");
		assertEquals(caProjectId, globalContext.get(GetProjectIdAction.CONTEXT_ADPPROJECTID));
		JSONObject invoice = new JSONArray(get("/adp/v1/projects/" + caProjectId + "/documentTypes")).getJSONObject(0);
		assertTrue(invoice.getBoolean("markForDeployment"));
		assertEquals("amount", invoice.getJSONArray("properties").getJSONObject(0).getString("name"));
		assertEquals("deployed", new JSONArray(get("/adp/v1/projects/" + caProjectId + "/versions")).getJSONObject(0).getString("deployState"));
		// Every step here was already done by the run above, so the action as a whole ends in
		// SKIP.
		assertEquals(AutomationActionStatus.SKIP, run("CREATEADPPROJECT", new JSONObject().put("projectDescription", "Invoice processing"),
				"DEFINEPROPERTIES", new JSONObject().put("propertyDefinitionsByType", properties), "SETTYPESMARKFORDEPLOYMENT", new JSONObject().put("types", new JSONArray().put("Invoice")),
				"DEPLOYVERSION", new JSONObject()));
		// Receipt was never defined as a type, so it cannot be marked.
		assertEquals(AutomationActionStatus.FAILURE, run("SETTYPESMARKFORDEPLOYMENT", new JSONObject().put("types", new JSONArray().put("Receipt"))));
		// a display name no project has finds none, not the last project listed
		JSONObject unknown = action("GETPROJECTID", new JSONObject()).put("projectDisplayName", "Receipts");
		// Uses the overload without globalContext, so nothing this run finds is kept.
		assertEquals(AutomationActionStatus.FAILURE, StudioStandIn.run(new ADPAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), unknown), config).overallConfigActionStatus);
	}
}
