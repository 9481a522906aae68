package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.OCPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ImportApplicationOrAutomationServiceAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.FileNetStore;

/**
 * One test per workflow sub-action type: parsed from script JSON by WFAction, run against the
 * workflow stand-in, checked by what changed there.
 */
class WorkflowSubActionsTest {

	private static WorkflowStandIn wf;
	private static Path dir;

	@BeforeAll
	static void start() throws Exception {
		wf = new WorkflowStandIn();
		dir = Files.createDirectories(wf.resources.resolve("OpenShift"));
	}

	@AfterAll
	static void stop() {
		wf.stop();
	}

	/**
	 * Parses the sub-actions (a JSON array of {type: config}) with the factories WFAction calls for
	 * them and runs them in order with one context, as an action does; the first failure ends the run.
	 */
	private static AutomationActionStatus run(String subActions) {
		IAction parent = new OCPAction(wf.log, 0, null, wf.localConfig, new AutomationScriptValidationStats(), new JSONObject().put("enabled", "true"));
		Map<String, Object> context = new HashMap<>();
		AutomationActionStatus status = AutomationActionStatus.SKIP;
		JSONArray array = new JSONArray(subActions);
		for (int i = 0; i < array.length(); i++) {
			String type = array.getJSONObject(i).keys().next();
			JSONObject config = array.getJSONObject(i).getJSONObject(type).put("enabled", "true");
			AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
			ISubAction subAction = "DEPLOYCASESOLUTION".equals(type) ? DeployCaseSolutionAction.createFromJSON(wf.log, 1, wf.localConfig, parent, stats, config)
					: "MANAGEGROUPS".equals(type) ? ManageGroupsAction.createFromJSON(wf.log, 1, wf.localConfig, parent, stats, config)
					: "IMPORTSAVEDVIEW".equals(type) ? ImportWorkplaceSavedViewAction.createFromJSON(wf.log, 1, wf.localConfig, parent, stats, config)
					: "IMPORTAPPLICATION".equals(type) ? ImportApplicationOrAutomationServiceAction.createFromJSON(wf.log, 1, wf.localConfig, parent, stats, true, config)
					: "DELETECASE".equals(type) ? DeleteCasesAction.createFromJSON(wf.log, 1, wf.localConfig, parent, stats, config)
					: "CREATECASE".equals(type) ? CreateCaseAction.createFromJSON(wf.log, 1, wf.localConfig, parent, stats, config)
					: CompleteUserTaskAction.createFromJSON(wf.log, 1, wf.localConfig, parent, stats, config);
			status = subAction.run(wf.log, 1, wf.rConfig, wf.localConfig, new HashMap<>(), context);
			if (status != AutomationActionStatus.SUCCESS && status != AutomationActionStatus.SKIP && status != AutomationActionStatus.SUCCESSCONSIDERSKIPPED)
				return status;
		}
		return status;
	}

	@Test
	void deployCaseSolutionCreateAndDeleteCase() throws Exception {
		wf.install(WorkflowStandIn.twx("CSD", "Claims", "solution", "caseType:CSD_Claim"));
		// a case type that is not deployed yet cannot be instantiated
		String createCase = "{\"CREATECASE\":{\"tosName\":\"BAWTOS\",\"caseTypes\":[\"CSD_Claim\"],\"variableName\":\"caseId\",\"caseData\":[[{\"SymbolicName\":\"CSD_Amount\",\"Value\":\"10\"}]]}}";
		assertEquals(AutomationActionStatus.FAILURE, run("[" + createCase + "]"));
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"DEPLOYCASESOLUTION\":{\"solutionName\":\"Claims\",\"solutionAcronym\":\"CSD\",\"upgradeSolution\":true,\"commitSolution\":true,\"maxCompletionPolls\":2,\"delayBetweenCompletionPolls\":0}}," + createCase + "]"));
		assertTrue(wf.get("/CaseManager/CASEREST/v1/solution/Claims/deploymentstatus?TargetObjectStore=BAWTOS").contains("\"DeploymentStatus\":\"Completed\""));
		assertTrue(wf.get("/CaseManager/CASEREST/v1/connectiondefinition/BAWTOS_ProjectArea/solutions?DesignObjectStore=BAWDOS&getWorkflowSol=Claims").contains("\"HasUncommittedChanges\":false"));
		JSONArray cases = new JSONObject(wf.get("/CaseManager/CASEREST/v1/cases?CaseType=CSD_Claim")).getJSONArray("Cases");
		assertEquals(1, cases.length());
		assertEquals("10", cases.getJSONObject(0).getJSONArray("Properties").getJSONObject(0).getString("Value"));

		// the target object store and its workflow connection point, as the content engine knows them
		FileNetStore.addConnectionPoint("BAWTOS_CP", "1", FileNetStore.objectStore("BAWTOS"));
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"DELETECASE\":{\"tosName\":\"BAWTOS\",\"caseId\":\"" + cases.getJSONObject(0).getString("CaseIdentifier") + "\"}}]"));
		assertEquals(0, new JSONObject(wf.get("/CaseManager/CASEREST/v1/cases?CaseType=CSD_Claim")).getJSONArray("Cases").length());
		assertEquals(AutomationActionStatus.FAILURE, run("[{\"DELETECASE\":{\"tosName\":\"BAWTOS\",\"caseId\":\"CSD_Claim_0\"}}]"));
	}

	@Test
	void importSavedView() throws Exception {
		// the Workplace application in the application engine, a process app with a team and a business data field
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("Workplace.zip")))) {
			zip.putNextEntry(new ZipEntry("app.json"));
			zip.write("{\"name\":\"Workplace\"}".getBytes());
		}
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"IMPORTAPPLICATION\":{\"name\":\"Workplace\",\"appEngineAppConfigName\":\"APPENG0\",\"file\":\"Workplace.zip\"}}]"));
		wf.install(WorkflowStandIn.twx("SVW", "Sales", "processapp", "participant:Sales Team", "businessDataAlias:customerName"));
		// exported from another environment, where the team has another id
		Files.writeString(dir.resolve("view.json"), "{\"metadata\":{\"name\":\"Open orders\",\"sharing\":{\"shared\":true,\"teams\":[{\"teamName\":\"Sales Team\",\"teamId\":\"T9\",\"processAppName\":\"Sales\"}]}},"
				+ "\"output\":{\"aliases\":[{\"field\":{\"kind\":\"Instance\",\"name\":\"customerName\"}}]}}");
		String importView = "[{\"IMPORTSAVEDVIEW\":{\"fileName\":\"view.json\",\"appEngineAppConfigName\":\"APPENG0\",\"maxNumPolls\":\"1\",\"sleepInSecBetweenPolls\":\"0\"}}]";
		assertEquals(AutomationActionStatus.SUCCESS, run(importView));
		JSONObject view = new JSONObject(wf.get("/ae-workspace/dba/proxy/1.x/PFS/suffix_/rest/bpm/federated/v2/search/queries")).getJSONArray("results").getJSONObject(0);
		assertEquals("SVW0", view.getJSONObject("metadata").getJSONObject("sharing").getJSONArray("teams").getJSONObject(0).getString("teamId"));
		assertEquals(AutomationActionStatus.SKIP, run(importView));
	}

	@Test
	void manageGroups() throws Exception {
		String add = "[{\"MANAGEGROUPS\":{\"activities\":[{\"action\":\"AddMembers\",\"groupName\":\"tw_authors\",\"users\":[\"alice\"],\"groups\":[\"tw_admins\"]}]}}]";
		assertEquals(AutomationActionStatus.SUCCESS, run(add));
		JSONObject group = new JSONObject(wf.get("/rest/bpm/wle/v1/group/tw_authors")).getJSONObject("data");
		assertEquals("[\"alice\"]", group.getJSONArray("userMembers").toString());
		assertEquals("[\"tw_admins\"]", group.getJSONArray("groupMembers").toString());
		assertEquals(AutomationActionStatus.SKIP, run(add));
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"MANAGEGROUPS\":{\"activities\":[{\"action\":\"RemoveMembers\",\"groupName\":\"tw_authors\",\"users\":[\"alice\"]}]}}]"));
		assertFalse(wf.get("/rest/bpm/wle/v1/group/tw_authors").contains("alice"));
		assertEquals(AutomationActionStatus.FAILURE, run("[{\"MANAGEGROUPS\":{\"activities\":[{\"action\":\"AddMembers\",\"groupName\":\"no_such_group\",\"users\":[\"alice\"]}]}}]"));
	}

	@Test
	void completeTask() throws Exception {
		wf.install(WorkflowStandIn.twx("PRC", "Processes", "processapp", "bpd:Onboard"));
		String piid = new JSONObject(wf.send("POST", "/rest/bpm/wle/v1/process?action=start&bpdId=PRC0&snapshotId=2064.PRC&processAppId=2066.PRC&params=%7B%22FirstName%22%3A%22Max%22%7D", null, null))
				.getJSONObject("data").getString("piid");
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"COMPLETETASK\":{\"piid\":\"" + piid + "\",\"states\":\"ready,claimed\",\"taskData\":[[{\"name\":\"CombinedName\",\"data\":\"Max V\"}]]}}]"));
		JSONArray tasks = new JSONObject(wf.get("/bpm/user-tasks?model=Onboard")).getJSONArray("user_task_instances");
		assertEquals(1, tasks.length());
		assertEquals("completed", tasks.getJSONObject(0).getString("state"));
		assertEquals("Max V", tasks.getJSONObject(0).getJSONArray("output").getJSONObject(0).getString("data"));
		// no open task is left for the process
		assertEquals(AutomationActionStatus.FAILURE, run("[{\"COMPLETETASK\":{\"piid\":\"" + piid + "\",\"states\":\"ready,claimed\",\"maxQueryRetries\":\"1\",\"delayBetweenRetries\":\"0\",\"taskData\":[[]]}}]"));
	}

}
