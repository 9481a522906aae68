/*
 * Drives each workflow sub-action type through WFAction against the shared WorkflowStandIn, then
 * checks the server's state through its REST endpoints. The fixture is built once before all
 * tests, so installed projects, groups, cases and automation services stay for later tests; tests
 * use distinct acronyms, file names and groups so that their data does not overlap. run turns a
 * JSON array of sub-actions into an enabled WFAction and returns its overall status. Several tests
 * run the same script again to see SKIP once the work is done, and once more with bad input to see
 * FAILURE.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ImportApplicationOrAutomationServiceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.WFAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata.WFActionSampleConfig;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.HashMap;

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

	/**
	 * Shared by all tests; created in start and stopped in stop.
	 */
	private static WorkflowStandIn wf;
	/**
	 * The folder below the fixture's resources path in which WFAction reads and writes files;
	 * tests write their inputs here.
	 */
	private static Path dir;

	@BeforeAll
	static void start() throws Exception {
		wf = new WorkflowStandIn();
		// the expression language level is read once per run; this run has the default one (V1)
		Field isV1 = ReplacementVarResolver.class.getDeclaredField("isV1");
		isV1.setAccessible(true);
		isV1.set(null, null);
		dir = Files.createDirectories(wf.resources.resolve(WFAction.DEFAULTBASEPATH));
	}

	@AfterAll
	static void stop() {
		wf.stop();
	}

	/** Parses the sub-actions (a JSON array of {type: config}) through WFAction and runs them. */
	private static AutomationActionStatus run(String subActions) {
		JSONArray array = new JSONArray(subActions);
		for (int i = 0; i < array.length(); i++)
			array.getJSONObject(i).getJSONObject(array.getJSONObject(i).keys().next()).put("enabled", "true");
		// A new WFAction per call, so no parsed state carries over between runs; only the server's
		// state does.
		WFAction action = new WFAction(wf.log, 0, null, wf.localConfig, new AutomationScriptValidationStats(), new JSONObject().put("enabled", "true").put("subActions", array));
		return action.run(wf.log, 0, wf.localConfig, new HashMap<>()).overallConfigActionStatus;
	}

	@Test
	void deployCaseSolutionCreateAndDeleteCase() throws Exception {
		wf.install(WorkflowStandIn.twx("CSD", "Claims Intake", "solution", "caseType:CSD_Claim"));
		// a case type that is not deployed yet cannot be instantiated
		String createCase = "{\"CREATECASE\":{\"tosName\":\"BAWTOS\",\"caseTypes\":[\"CSD_Claim\"],\"variableName\":\"caseId\",\"caseData\":[[{\"SymbolicName\":\"CSD_Amount\",\"Value\":\"10\"}]]}}";
		// Fails because the solution holding CSD_Claim is installed but not deployed; the next run
		// lists DEPLOYCASESOLUTION before CREATECASE.
		assertEquals(AutomationActionStatus.FAILURE, run("[" + createCase + "]"));
		// Two completion polls with no delay keep the wait short; commitSolution is checked below
		// through HasUncommittedChanges being false.
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"DEPLOYCASESOLUTION\":{\"solutionName\":\"Claims Intake\",\"solutionAcronym\":\"CSD\",\"upgradeSolution\":true,\"commitSolution\":true,\"maxCompletionPolls\":2,\"delayBetweenCompletionPolls\":0}}," + createCase + "]"));
		assertTrue(wf.get("/CaseManager/CASEREST/v1/solution/Claims%20Intake/deploymentstatus?TargetObjectStore=BAWTOS").contains("\"DeploymentStatus\":\"Completed\""));
		assertTrue(wf.get("/CaseManager/CASEREST/v1/connectiondefinition/BAWTOS_ProjectArea/solutions?DesignObjectStore=DESIGN&getWorkflowSol=Claims%20Intake").contains("\"HasUncommittedChanges\":false"));
		// One case, with CSD_Amount 10 from the single entry in caseData.
		JSONArray cases = new JSONObject(wf.get("/CaseManager/CASEREST/v1/cases?CaseType=CSD_Claim")).getJSONArray("Cases");
		assertEquals(1, cases.length());
		assertEquals("10", cases.getJSONObject(0).getJSONArray("Properties").getJSONObject(0).getString("Value"));

		// the target object store and its workflow connection point, as the content engine knows them
		FileNetStore.addConnectionPoint("BAWTOS_CP", "1", FileNetStore.objectStore("BAWTOS"));
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"DELETECASE\":{\"tosName\":\"BAWTOS\",\"caseId\":\"" + cases.getJSONObject(0).getString("CaseIdentifier") + "\"}}]"));
		assertEquals(0, new JSONObject(wf.get("/CaseManager/CASEREST/v1/cases?CaseType=CSD_Claim")).getJSONArray("Cases").length());
		// The check above left no CSD_Claim case, so this id matches none and DELETECASE reports
		// FAILURE.
		assertEquals(AutomationActionStatus.FAILURE, run("[{\"DELETECASE\":{\"tosName\":\"BAWTOS\",\"caseId\":\"CSD_Claim_0\"}}]"));
	}

	@Test
	void importSavedView() throws Exception {
		// the Workplace application in the application engine, a process app with a team and a business data field
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("Workplace.zip")))) {
			zip.putNextEntry(new ZipEntry("app.json"));
			zip.write("{\"name\":\"Workplace\"}".getBytes());
		}
		// An enabled parent with no subActions, needed only as the owner of the import action
		// created next.
		WFAction parent = new WFAction(wf.log, 0, null, wf.localConfig, new AutomationScriptValidationStats(), new JSONObject().put("enabled", "true"));
		// Runs the import directly at level 1 with the fixture's RetrievalConfig, without going
		// through run.
		assertEquals(AutomationActionStatus.SUCCESS, ImportApplicationOrAutomationServiceAction.createFromJSON(wf.log, 1, wf.localConfig, parent, new AutomationScriptValidationStats(), true,
				new JSONObject("{\"enabled\":\"true\",\"name\":\"Workplace\",\"appEngineAppConfigName\":\"APPENG0\",\"file\":\"Workplace.zip\"}")).run(wf.log, 1, wf.rConfig, wf.localConfig, new HashMap<>(), new HashMap<>()));
		wf.install(WorkflowStandIn.twx("SVW", "Sales", "solution", "participant:Sales Team", "businessDataAlias:customerName"));
		// exported from another environment, where the team has another id
		Files.writeString(dir.resolve("view.json"), "{\"metadata\":{\"name\":\"Open orders\",\"sharing\":{\"shared\":true,\"teams\":[{\"teamName\":\"Sales Team\",\"teamId\":\"T9\",\"processAppName\":\"Sales\"}]}},"
				+ "\"output\":{\"aliases\":[{\"field\":{\"kind\":\"Instance\",\"name\":\"customerName\"}}]}}");
		// One poll, with no wait between polls.
		String importView = "[{\"IMPORTSAVEDVIEW\":{\"fileName\":\"view.json\",\"appEngineAppConfigName\":\"APPENG0\",\"maxNumPolls\":\"1\",\"sleepInSecBetweenPolls\":\"0\"}}]";
		assertEquals(AutomationActionStatus.SUCCESS, run(importView));
		JSONObject view = new JSONObject(wf.get("/ae-workspace/dba/proxy/1.x/PFS/suffix_/rest/bpm/federated/v2/search/queries")).getJSONArray("results").getJSONObject(0);
		// T9 from the file has become SVW0, the id twx gave Sales Team as the first object of the
		// SVW export.
		assertEquals("SVW0", view.getJSONObject("metadata").getJSONObject("sharing").getJSONArray("teams").getJSONObject(0).getString("teamId"));
		// Open orders exists now, so the same import skips.
		assertEquals(AutomationActionStatus.SKIP, run(importView));
	}

	@Test
	void manageGroups() throws Exception {
		String add = "[{\"MANAGEGROUPS\":{\"activities\":[{\"action\":\"AddMembers\",\"groupName\":\"tw_authors\",\"users\":[\"alice\"],\"groups\":[\"tw_admins\"]}]}}]";
		// Adds user alice and group tw_admins to tw_authors.
		assertEquals(AutomationActionStatus.SUCCESS, run(add));
		JSONObject group = new JSONObject(wf.get("/rest/bpm/wle/v1/group/tw_authors")).getJSONObject("data");
		assertEquals("[\"alice\"]", group.getJSONArray("userMembers").toString());
		assertEquals("[\"tw_admins\"]", group.getJSONArray("groupMembers").toString());
		// Both are members already, so nothing changes and the run skips.
		assertEquals(AutomationActionStatus.SKIP, run(add));
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"MANAGEGROUPS\":{\"activities\":[{\"action\":\"RemoveMembers\",\"groupName\":\"tw_authors\",\"users\":[\"alice\"]}]}}]"));
		assertFalse(wf.get("/rest/bpm/wle/v1/group/tw_authors").contains("alice"));
		// An unknown group makes the run fail.
		assertEquals(AutomationActionStatus.FAILURE, run("[{\"MANAGEGROUPS\":{\"activities\":[{\"action\":\"AddMembers\",\"groupName\":\"no_such_group\",\"users\":[\"alice\"]}]}}]"));
	}

	@Test
	void manageGroupMembersWithSpacesInTheirNames() throws Exception {
		// Names with spaces must reach the server unchanged, for users as well as groups; the
		// member lists below show them as given.
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"MANAGEGROUPS\":{\"activities\":[{\"action\":\"AddMembers\",\"groupName\":\"tw_admins\",\"users\":[\"John Doe\"],\"groups\":[\"Sales Team\"]}]}}]"));
		JSONObject group = new JSONObject(wf.get("/rest/bpm/wle/v1/group/tw_admins")).getJSONObject("data");
		assertEquals("[\"John Doe\"]", group.getJSONArray("userMembers").toString());
		assertEquals("[\"Sales Team\"]", group.getJSONArray("groupMembers").toString());
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"MANAGEGROUPS\":{\"activities\":[{\"action\":\"RemoveMembers\",\"groupName\":\"tw_admins\",\"users\":[\"John Doe\"]}]}}]"));
		// Removing John Doe leaves userMembers empty.
		assertEquals("[]", new JSONObject(wf.get("/rest/bpm/wle/v1/group/tw_admins")).getJSONObject("data").getJSONArray("userMembers").toString());
	}

	@Test
	void manageProjectArea() throws Exception {
		// No area name is given; the default area is the one read back below as
		// dev_env_connection_definition.
		String add = "[{\"MANAGEPROJECTAREA\":{\"useDefaultProjectArea\":true,\"maxCompletionPolls\":2,\"delayBetweenCompletionPolls\":0,"
				+ "\"security\":[{\"action\":\"AddMembers\",\"users\":[\"alex\"],\"groups\":[\"cp4badmins\"]}]}}]";
		assertEquals(AutomationActionStatus.SUCCESS, run(add));
		JSONObject area = wf.navigator("plugin?plugin=ICMAdminClientPlugin&action=ibmAccmRetrieveProjectAreaService&projectAreaName=dev_env_connection_definition").getJSONObject("payload");
		// Short names from the script are stored as distinguished names: alex becomes
		// uid=alex,dc=example,dc=org and cp4badmins becomes cn=cp4badmins,dc=example,dc=org.
		assertEquals("uid=alex,dc=example,dc=org", area.getJSONArray("assignedUsers").getJSONObject(0).getString("name"));
		assertEquals("cn=cp4badmins,dc=example,dc=org", area.getJSONArray("assignGroups").getJSONObject(0).getString("name"));
		// already a member: nothing to save
		assertEquals(AutomationActionStatus.SKIP, run(add));
		// Names the same area explicitly this time and removes only the user.
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"MANAGEPROJECTAREA\":{\"projectAreaName\":\"dev_env_connection_definition\",\"maxCompletionPolls\":2,\"delayBetweenCompletionPolls\":0,"
				+ "\"security\":[{\"action\":\"RemoveMembers\",\"users\":[\"alex\"]}]}}]"));
		assertEquals(0, wf.navigator("plugin?plugin=ICMAdminClientPlugin&action=ibmAccmRetrieveProjectAreaService&projectAreaName=dev_env_connection_definition").getJSONObject("payload").getJSONArray("assignedUsers").length());
		// An unknown area fails even with an empty security list.
		assertEquals(AutomationActionStatus.FAILURE, run("[{\"MANAGEPROJECTAREA\":{\"projectAreaName\":\"no_such_area\",\"security\":[]}}]"));
	}

	@Test
	void completeTask() throws Exception {
		wf.install(WorkflowStandIn.twx("PRC", "Processes", "solution", "bpd:Onboard"));
		// bpdId PRC0, snapshotId 2064.PRC and processAppId 2066.PRC are the ids twx gave the PRC
		// export; params is the URL-encoded form of {"FirstName":"Max"}.
		String piid = new JSONObject(wf.send("POST", "/rest/bpm/wle/v1/process?action=start&bpdId=PRC0&snapshotId=2064.PRC&processAppId=2066.PRC&params=%7B%22FirstName%22%3A%22Max%22%7D", null, null))
				.getJSONObject("data").getString("piid");
		// Completes the process's ready or claimed task, with CombinedName set to Max V from the
		// single taskData entry.
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"COMPLETETASK\":{\"piid\":\"" + piid + "\",\"states\":\"ready,claimed\",\"taskData\":[[{\"name\":\"CombinedName\",\"data\":\"Max V\"}]]}}]"));
		JSONArray tasks = new JSONObject(wf.get("/bpm/user-tasks?model=Onboard")).getJSONArray("user_task_instances");
		assertEquals(1, tasks.length());
		assertEquals("completed", tasks.getJSONObject(0).getString("state"));
		assertEquals("Max V", tasks.getJSONObject(0).getJSONArray("output").getJSONObject(0).getString("data"));
		// no open task is left for the process
		assertEquals(AutomationActionStatus.FAILURE, run("[{\"COMPLETETASK\":{\"piid\":\"" + piid + "\",\"states\":\"ready,claimed\",\"maxQueryRetries\":\"1\",\"delayBetweenRetries\":\"0\",\"taskData\":[[]]}}]"));
	}

	@Test
	void installAndExportSolution() throws Exception {
		// An export with no objects; its bytes are kept to compare with the export below.
		byte[] twx = WorkflowStandIn.twx("INS", "Installed", "solution");
		Files.write(dir.resolve("in.twx"), twx);
		// EXTRACTTWXPROJECTINFO reads in.twx and fills the !…! placeholders that INSTALLSOLUTION
		// uses in the same run, so it comes first.
		String install = "[{\"EXTRACTTWXPROJECTINFO\":{\"sourceTwxFile\":\"in.twx\"}},"
				+ "{\"INSTALLSOLUTION\":{\"twxFile\":\"!twxFileName!\",\"paDisplayName\":\"!projectDisplayName!\",\"paAcronym\":\"!projectAcronym!\",\"paSnapshot\":\"!snapshotAcronym!\"}}]";
		assertEquals(AutomationActionStatus.SUCCESS, run(install));
		assertTrue(wf.get("/ops/std/bpm/containers/INS?optional_parts=versions").contains("\"version\":\"V1\""));
		// the same snapshot again: nothing to install
		assertEquals(AutomationActionStatus.SKIP, run(install));

		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"EXPORTSOLUTION\":{\"twxFile\":\"out.twx\",\"paDisplayName\":\"Installed\",\"paAcronym\":\"INS\",\"paSnapshot\":\"V1\"}}]"));
		// The exported file matches the installed archive byte for byte.
		assertArrayEquals(twx, Files.readAllBytes(dir.resolve("out.twx")));
		// Snapshot V9 was never installed, so the export fails.
		assertEquals(AutomationActionStatus.FAILURE, run("[{\"EXPORTSOLUTION\":{\"twxFile\":\"out2.twx\",\"paDisplayName\":\"Installed\",\"paAcronym\":\"INS\",\"paSnapshot\":\"V9\"}}]"));
	}

	@Test
	void installSolutionsWithoutProjectInfo() throws Exception {
		Files.write(dir.resolve("np1.twx"), WorkflowStandIn.twx("NP1", "No Info One", "solution"));
		Files.write(dir.resolve("np2.twx"), WorkflowStandIn.twx("NP2", "No Info Two", "solution"));
		// Literal values instead of placeholders, with two installs in one run.
		String install = "[{\"INSTALLSOLUTION\":{\"twxFile\":\"np1.twx\",\"paDisplayName\":\"No Info One\",\"paAcronym\":\"NP1\",\"paSnapshot\":\"V1\"}},"
				+ "{\"INSTALLSOLUTION\":{\"twxFile\":\"np2.twx\",\"paDisplayName\":\"No Info Two\",\"paAcronym\":\"NP2\",\"paSnapshot\":\"V1\"}}]";
		assertEquals(AutomationActionStatus.SUCCESS, run(install));
		assertTrue(wf.get("/ops/std/bpm/containers/NP1?optional_parts=versions").contains("\"version\":\"V1\""));
		assertTrue(wf.get("/ops/std/bpm/containers/NP2?optional_parts=versions").contains("\"version\":\"V1\""));
		assertEquals(AutomationActionStatus.SKIP, run(install));
		// NP2 is installed already, but the NP3 install names a file that does not exist, and that
		// one failure makes the whole run FAILURE.
		assertEquals(AutomationActionStatus.FAILURE, run(install.replace("np1.twx", "none.twx").replace("NP1", "NP3")));
	}

	@Test
	void patchSolutionAutomationServiceUrlWithAQuery() throws Exception {
		// a process calling an automation service whose OpenAPI spec names the service's URL
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("as.twx")))) {
			// A hand-built export: package.xml lists one process object, 25.chk, and one file,
			// 61.spec, stored as spec.json.
			zip.putNextEntry(new ZipEntry("META-INF/package.xml"));
			zip.write("<package><objects><object id=\"25.chk\" name=\"Check\" type=\"process\"/></objects><files><file id=\"61.spec\" path=\"spec.json\"/></files></package>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("objects/25.chk.xml"));
			// The process's external service co_decisions binds to content:61.spec, the file whose
			// OpenAPI servers list holds the URL to patch.
			zip.write(("<teamworks><process><bpmn2Model><definitions><endPoint><extensionElements><externalService name=\"co_decisions\"><automationServiceRestBinding name=\"co_decisions\">"
					+ "<restBinding swaggerRef=\"content:61.spec\"/></automationServiceRestBinding></externalService></extensionElements></endPoint></definitions></bpmn2Model></process></teamworks>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("files/61.spec/spec.json"));
			// The URL includes a query string, which the url mapping below names in full.
			zip.write("{\"servers\":[{\"url\":\"https://ads.example/run?version=1\"}]}".getBytes(StandardCharsets.UTF_8));
		}
		// The run's status is not asserted; only the patched file's content is.
		run("[{\"PATCHSOLUTION\":{\"sourceTwxFile\":\"as.twx\",\"filePatchInfos\":[{\"name\":\"Check\",\"type\":\"process\",\"automationServiceMappings\":{"
				+ "\"name\":{\"co_decisions\":\"co_decisions\"},\"url\":{\"https://ads.example/run?version=1\":\"https://ads.example/run?version=2\"}}}]}}]");
		// The patched copy is read from NA as.twx in the same folder.
		try (java.util.zip.ZipFile patched = new java.util.zip.ZipFile(dir.resolve("NA as.twx").toFile())) {
			// The whole spec is compared, so nothing but the version in the URL may differ from
			// the source.
			assertEquals("{\"servers\":[{\"url\":\"https://ads.example/run?version=2\"}]}", new String(patched.getInputStream(patched.getEntry("files/61.spec/spec.json")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void startProcess() throws Exception {
		wf.install(WorkflowStandIn.twx("SPR", "Starting", "solution", "bpd:Hire"));
		// Two processData entries start two instances of Hire, each with its own FirstName.
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"STARTPROCESS\":{\"projectName\":\"Starting\",\"projectAcronym\":\"SPR\",\"processName\":\"Hire\",\"processData\":[{\"FirstName\":\"Max\"},{\"FirstName\":\"Seb\"}]}}]"));
		JSONArray tasks = new JSONObject(wf.get("/bpm/user-tasks?model=Hire")).getJSONArray("user_task_instances");
		assertEquals(2, tasks.length());
		// The second task's input holds Seb, from the second entry.
		assertEquals("Seb", tasks.getJSONObject(1).getJSONArray("input").getJSONObject(0).getString("data"));
		// The project has no process named Fire, so the start fails.
		assertEquals(AutomationActionStatus.FAILURE, run("[{\"STARTPROCESS\":{\"projectName\":\"Starting\",\"projectAcronym\":\"SPR\",\"processName\":\"Fire\",\"processData\":[{}]}}]"));
	}

	@Test
	void deleteProject() throws Exception {
		wf.install(WorkflowStandIn.twx("DEL", "Deleted", "solution", "caseType:DEL_Case"));
		// Deletes the WF_PA project with acronym DEL; the container lookup afterwards contains
		// CWTBG0624E instead of a version.
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"DELETEPROJECT\":{\"projectName\":\"Deleted\",\"projectAcronym\":\"DEL\",\"projectType\":\"WF_PA\"}}]"));
		assertTrue(wf.get("/ops/std/bpm/containers/DEL?optional_parts=versions").contains("CWTBG0624E"));
		// A second delete finds nothing and skips.
		assertEquals(AutomationActionStatus.SKIP, run("[{\"DELETEPROJECT\":{\"projectName\":\"Deleted\",\"projectAcronym\":\"DEL\",\"projectType\":\"WF_PA\"}}]"));
	}

	@Test
	void executeSQL() throws Exception {
		// Placed as DBExecutionHelper.twx before the run; the same bytes are installed again below
		// to query the table.
		byte[] helper = WorkflowStandIn.twx("DBH", "DB Execution Helper", "solution");
		Files.write(dir.resolve("DBExecutionHelper.twx"), helper);
		Files.writeString(dir.resolve("data.csv"), "NAME,FEE\nalpha,1\nbeta,2\n");
		// The actions run in list order: the table is created, filled with two rows from data.csv,
		// and then beta's FEE is updated to 5.
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"EXECUTESQL\":{\"actions\":[{\"action\":\"CreateTable\",\"tableName\":\"codata\"},"
				+ "{\"action\":\"ImportCSV\",\"tableName\":\"codata\",\"csvFileName\":\"data.csv\"},{\"action\":\"ExecuteUpdate\",\"sqlStatement\":\"UPDATE codata SET FEE='5' WHERE NAME='beta'\"}]}}]"));
		// the helper solution is removed again after the run; the database keeps the data
		assertTrue(wf.get("/ops/std/bpm/containers/DBH?optional_parts=versions").contains("CWTBG0624E"));
		// Reinstalls the helper so its dbMgtService can be called directly to read the table.
		wf.install(helper);
		String query = new JSONObject().put("input", new JSONObject().put("command", "executeSQL").put("subCommand", "executeQuery").put("data1", "SELECT NAME, FEE FROM codata ORDER BY NAME").put("data2", "")).toString();
		// The invoke response holds result as a JSON string, which is parsed again to reach the
		// rows array, also named result.
		JSONArray rows = new JSONObject(new JSONObject(wf.send("POST", "/automationservices/rest/DBH/dbMgtService/invoke", "application/json", query.getBytes(StandardCharsets.UTF_8))).getString("result")).getJSONArray("result");
		assertEquals(2, rows.length());
		assertEquals("alpha", rows.getJSONObject(0).getString("NAME"));
		// ORDER BY NAME puts alpha first, so the second row is beta with its updated fee.
		assertEquals("5", rows.getJSONObject(1).getString("FEE"));
	}

	@Test
	void createAndCleanupExternalAutomationService() throws Exception {
		// Templates with $name$ placeholders; some are filled from the sub-action's own fields,
		// such as connectionName, while others, such as $tempContainerId$ and $connectionAssetId$,
		// are not set in the script.
		Files.writeString(dir.resolve("connection.json"), "{\"name\":\"$connectionName$\",\"url\":\"$externalServerUrl$\",\"user\":\"$externalServerUser$\",\"password\":\"$externalServerPwd$\"}");
		Files.writeString(dir.resolve("prepare.json"), "{\"container_id\":\"$tempContainerId$\",\"project_id\":\"$tempProjectId$\",\"name\":\"$externalServiceName$\",\"connection_asset_id\":\"$connectionAssetId$\"}");
		Files.writeString(dir.resolve("version.json"), "{\"project_id\":\"$automationServiceProjectId$\",\"snapshot_name\":\"$snapshotDisplayName$\"}");
		Files.writeString(dir.resolve("permissions.json"), "{\"principals\":[{\"name\":\"cp4bausers\",\"type\":\"group\"}]}");
		String create = "[{\"CREATEEXTERNALAUTOMATIONSERVICE\":{\"connectionName\":\"ExtBAW\",\"externalServiceName\":\"Loan Check\",\"externalServerUrl\":\"https://baw.example\","
				+ "\"externalServerUser\":\"u\",\"externalServerPwd\":\"p\",\"prepareAutomationServiceFileName\":\"prepare.json\",\"createAutomationServiceVersionFileName\":\"version.json\","
				+ "\"publishConnectionAssetTemplate1\":\"connection.json\",\"setPermissionsTemplate\":\"permissions.json\"}}]";
		// another automation service is there already
		assertEquals(AutomationActionStatus.SUCCESS, run(create.replace("ExtBAW", "ExtOther").replace("Loan Check", "Address Lookup")));
		// Creates Loan Check, with connection ExtBAW, next to Address Lookup.
		assertEquals(AutomationActionStatus.SUCCESS, run(create));
		// The search for Loan returns this project first; its first snapshot is checked.
		JSONObject project = new JSONObject(wf.get("/dba/studio/repo/projects?type=automation_srvc&search=Loan")).getJSONArray("projects").getJSONObject(0);
		JSONObject snapshot = project.getJSONArray("snapshots").getJSONObject(0);
		assertTrue(snapshot.getBoolean("published"));
		// One common asset in the snapshot, and the principal from permissions.json.
		assertEquals(1, snapshot.getJSONArray("common_assets").length());
		assertEquals("cp4bausers", snapshot.getJSONArray("principals").getJSONObject(0).getString("name"));
		// Everything exists already, so a second create skips.
		assertEquals(AutomationActionStatus.SKIP, run(create));

		// All actions for Loan Check V1, including removal of connection asset ExtBAW.
		assertEquals(AutomationActionStatus.SUCCESS, run("[{\"CLEANUPEXTERNALAUTOMATIONSERVICEARTIFACTS\":{\"automationServices\":[{\"name\":\"Loan Check\",\"version\":\"V1\",\"actions\":[\"All\"],"
				+ "\"connectionAssetName\":\"ExtBAW\"}]}}]"));
		assertEquals(0, new JSONObject(wf.get("/dba/studio/repo/projects?type=automation_srvc&search=Loan")).getJSONArray("projects").length());
		// The cleanup above removed ExtBAW, so naming it again finds nothing and skips.
		assertEquals(AutomationActionStatus.SKIP, run("[{\"CLEANUPEXTERNALAUTOMATIONSERVICEARTIFACTS\":{\"connectionAssetNames\":[\"ExtBAW\"]}}]"));
	}

	@Test
	void subActionsOfOtherAreasInAWorkflowAction() throws Exception {
		// A plain HTTP server on the loopback address with a free port, serving a generated export
		// at /pub.twx for DOWNLOADRESOURCES.
		HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		files.createContext("/pub.twx", ex -> {
			byte[] twx;
			try {
				twx = WorkflowStandIn.twx("PUB", "Published", "solution", "serviceFlow:Check Address");
			} catch (Exception e) {
				// The handler may throw only IOException, so the checked exception from twx is
				// wrapped.
				throw new java.io.IOException(e);
			}
			// The content length is the archive's size, sent before the body.
			ex.sendResponseHeaders(200, twx.length);
			ex.getResponseBody().write(twx);
			ex.close();
		});
		files.start();
		try {
			// Ten sub-actions of other areas run in one WFAction in this order: the download
			// stores pub.twx in the sub-action folder, its project info and patched file name feed
			// INSTALLSOLUTION through the !…! placeholders, and the later steps act on the
			// installed PUB project.
			assertEquals(AutomationActionStatus.SUCCESS, run("[{\"PRINTMESSAGE\":{\"messages\":[\"Installing\"],\"debugMessages\":[]}},"
					+ "{\"DOWNLOADRESOURCES\":{\"files\":[{\"url\":\"http://localhost:" + files.getAddress().getPort() + "/pub.twx\"}]}},"
					+ "{\"EXTRACTTWXPROJECTINFO\":{\"sourceTwxFile\":\"pub.twx\"}},"
					+ "{\"PATCHSOLUTION\":{\"sourceTwxFile\":\"pub.twx\",\"environmentVariables\":[],\"filePatchInfos\":[]}},"
					+ "{\"INSTALLSOLUTION\":{\"twxFile\":\"!patchedTWXFileName!\",\"paDisplayName\":\"!projectDisplayName!\",\"paAcronym\":\"!projectAcronym!\",\"paSnapshot\":\"!snapshotAcronym!\"}},"
					+ "{\"DETERMINEDEPLOYEDINFO\":{\"sourceTwxFile\":\"pub.twx\",\"globalContextVariableName\":\"deployed\"}},"
					+ "{\"ADDCOLLABORATORS\":{\"name\":\"Published\",\"acronym\":\"PUB\",\"type\":\"WF_PA\",\"principals\":[{\"name\":\"cp4bausers\",\"type\":\"group\",\"permissions\":{\"read\":true}}]}},"
					+ "{\"PUBLISHAUTOMATIONSERVICES\":{\"solutionName\":\"Published\",\"solutionAcronym\":\"PUB\",\"snapshot\":\"V1\",\"delayBetweenPublishCompletionPolls\":\"0\"}},"
					+ "{\"DETERMINEAPPENGINESERVERID\":{}},{\"DETERMINEREPONAMEFROMOBJECTSTORE\":{\"osSymbolicName\":\"CONTENT\"}}]"));
		} finally {
			// Stopped in finally with no delay, whether or not the run succeeded.
			files.stop(0);
		}
		assertTrue(Files.exists(dir.resolve("pub.twx")));
		assertTrue(wf.get("/ops/std/bpm/containers/PUB?optional_parts=versions").contains("\"version\":\"V1\""));
		// The processapp search for Published finds the project; its first snapshot is published,
		// and cp4bausers is among its principals.
		JSONObject project = new JSONObject(wf.get("/dba/studio/repo/projects?type=processapp&search=Published")).getJSONArray("projects").getJSONObject(0);
		assertTrue(project.getJSONArray("snapshots").getJSONObject(0).getBoolean("published"));
		assertTrue(wf.get("/dba/studio/repo/projects/" + project.getString("id") + "/principals").contains("\"cp4bausers\""));
	}

	@Test
	void sampleConfigReadsBackAsWritten() {
		// Every flag of getSample is set to true.
		JSONObject written = WFActionSampleConfig.getSample(true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true).toJSONObject();
		// WFAction parses the sample and serializes it back.
		JSONObject back = new WFAction(wf.log, 0, null, wf.localConfig, new AutomationScriptValidationStats(), written).toJSONObject();
		// ids are removed from both, so the comparison ignores them and checks everything else.
		written.remove("id");
		back.remove("id");
		// similar compares content regardless of key order; on a mismatch the message shows both
		// objects indented side by side for comparison.
		assertTrue(back.similar(written), "written:\n" + written.toString(1) + "\nread back:\n" + back.toString(1));
	}
}
