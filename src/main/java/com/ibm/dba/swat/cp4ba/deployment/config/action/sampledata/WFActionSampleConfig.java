/*
 * Builds a sample WFAction, a workflow deployment action that holds an ordered list of
 * sub-actions, and can turn it into JSON and back. getSample creates the parent action and then,
 * for each boolean flag that is true, builds one sub-action from fixed sample values and appends
 * it with addSubAction. Every sub-action gets a CommonData whose first argument is the parent
 * action, so each child is tied to the action that holds it. main builds a sample with one
 * sub-action, prints its JSON, and rebuilds a WFAction from that JSON so the two printed forms can
 * be compared.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.CommonData;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.WFAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AbstractPublishAutomationServicesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AddCollaboratorsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.CleanupExternalAutomationServiceArtifactsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.CleanupExternalAutomationServiceArtifactsAction.AS_ACTION;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.CleanupExternalAutomationServiceArtifactsAction.AutomationService;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.CreateExternalAutomationServiceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.ExtractProjectTWXInfoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.PatchSolutionTWXAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.WFPublishAutomationServicesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.DownloadResourcesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.DownloadResourcesAction.Resource;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.CompleteUserTaskAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.CreateCaseAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.DeleteCasesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.DeployCaseSolutionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ExecuteBPEDBAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ExecuteBPEDBAction.ACTIONENUM;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ExportSolutionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ImportWorkplaceSavedViewAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.InstallSolutionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ManageGroupsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ManageProjectAreaAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.StartProcessAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.CollaboratorPrincipal;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.CollaboratorPrincipalPermissions;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler.FilePatchInfo;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; callers use getSample for a ready-made action tree and main for a
 * JSON round trip of that tree.
 */
public class WFActionSampleConfig {
	/**
	 * Fully qualified class name, read once when the class loads.
	 */
	public static final String CLASSNAME = WFActionSampleConfig.class.getName();

	/**
	 * Each of the 18 flags adds at most one sub-action, and sub-actions are appended in parameter
	 * order, from download to import saved view, because the if-blocks run in that order. With
	 * every flag false the result is an enabled action with no sub-actions. Calling it again
	 * builds a new, separate tree.
	 */
	public static WFAction getSample(boolean createDownloadAction, boolean extractSnapshotInfo, boolean createPatchAction, boolean createInstallAction, boolean createDeployCaseSolutionAction, boolean createPublishAutomationServiceAction, boolean createAddCollaboratorsAction, boolean createExternalBAWAction, boolean createCleanupExternalBAWAction, boolean manageGroups, boolean manageProjectArea, boolean deleteCases, boolean executeBPEDB, boolean exportSolution, boolean createCase, boolean startProcess, boolean completeTask, boolean importSavedView) {
		boolean isEnabled = true;
		boolean isSkipSubactionsOnFailure = false;
		String description = "A WF Action doing something";
		String relativeBasePath = "Business Automation Workflow";
		// The parent is built first because every CommonData below needs a reference to it.
		// isEnabled also feeds every CommonData, so changing it here turns the parent and every
		// sub-action on or off together.
		WFAction workflowAction = new WFAction(null, isEnabled, isSkipSubactionsOnFailure, description, relativeBasePath);
		// The second download resource, the TWX info extraction and the patch sub-action all use
		// this name, so renaming it here keeps those three in step. The install and export blocks
		// use their own literals with the same text.
		String sourceTwxFile = "Sample.twx";

		if (createDownloadAction) {
			// add a Download WF Resource Sub Action
			List<Resource> files = new ArrayList<Resource>();
			// The two resources show both forms: the first passes null and true, the second passes
			// an explicit file name and false.
			files.add(new Resource("http://git.com/sample.twx", null, true));
			files.add(new Resource("http://git.com/sample2.twx", sourceTwxFile, false));

			// All CommonData calls in this method use the same "id" literal and the same zeros,
			// nulls and false, and differ only in the display name, such as "Download" here.
			DownloadResourcesAction downloadAction = new DownloadResourcesAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Download", 0, 0, null, null, false),
					"Download WF resources", true, files);
			workflowAction.addSubAction(downloadAction);
		}

		// The extraction reads the same source TWX name that the download block stores.
		if (extractSnapshotInfo) {
			// add a Extract TWX Info Sub Action
			ExtractProjectTWXInfoAction extractSnapshotInfoSubAction = new ExtractProjectTWXInfoAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Extract TWX Info", 0, 0, null, null,
							false),
					sourceTwxFile, null, TWXFileHandler.AdditionalIDRequest.addIDRequest(null, "serviceFlow", "bpd", "New Client Onboarding Request", true, false));
			workflowAction.addSubAction(extractSnapshotInfoSubAction);
		}

		if (createPatchAction) {
			Map<String, String> envVars = new HashMap<String, String>();
			envVars.put("Variable1", "Value1");
			envVars.put("Variable2", "Value2");

			Map<String, String> valueMapping = new HashMap<String, String>();
			valueMapping.put("cp4badmin.", "cp4admin.");

			List<ZIPFileHandler.FilePatchInfo> files = new ArrayList<ZIPFileHandler.FilePatchInfo>();

			// A REPLACETEXT patch for one file in the TWX. The from/to text pair is added on the
			// next line, not through the constructor.
			FilePatchInfo filePatchInfoWF = new ZIPFileHandler.FilePatchInfo("COTK", "client_onboarding_decisions", "process",
					ZIPFileHandler.FilePatchInfo.PATCHTYPE.REPLACETEXT);

			filePatchInfoWF.addInstructions("cp4badmin.", "cp4admin.");
			// Only this single FilePatchInfo goes into the list handed to the patch sub-action,
			// together with envVars.
			files.add(filePatchInfoWF);

			PatchSolutionTWXAction patchSolutionAction = new PatchSolutionTWXAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Patch Solution", 0, 0, null, null,
							false),
					sourceTwxFile, envVars, files);
			workflowAction.addSubAction(patchSolutionAction);
		}

		if (createInstallAction) {
			// add a Install Sub Action
			String twxFile = "Sample.twx";
			String displayName = "ACR";
			String acronym = "ACR";
			String snapshot = "V1";
			boolean allowPAAcronymChange = false;
			boolean allowTKAcronymChange = false;
			// The first three undeploy options are null and only the last is set to true.
			InstallSolutionAction.UndeployOptions undeployOptions = new InstallSolutionAction.UndeployOptions(null, null,
					null, true);

			// After snapshot come two plain booleans (true, false), then the two acronym-change
			// flags, the undeploy options and an empty map, all in the constructor's positional
			// order.
			InstallSolutionAction installSolutionAction = new InstallSolutionAction(new CommonData(workflowAction, null,
					isEnabled, false, "id", "Install Solution", 0, 0, null, null, false), twxFile, displayName, acronym,
					snapshot, true, false, allowPAAcronymChange, allowTKAcronymChange, undeployOptions, new HashMap<String, String>());

			workflowAction.addSubAction(installSolutionAction);
		}

		if (createDeployCaseSolutionAction) {
			// add a Deploy Case Solution Sub Action
			int maxRetries = 5;
			int delayBetweenRetries = 2;
			String dosName = "BAWDOS";
			String solutionName = "Sample";
			String solutionAcronym = "Sa";
			DeployCaseSolutionAction deployCaseSolutionAction = new DeployCaseSolutionAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Deploy Case Solution", 0, 0, null,
							null, false),
					maxRetries, delayBetweenRetries, dosName, solutionName, solutionAcronym, false, false);
			workflowAction.addSubAction(deployCaseSolutionAction);
		}

		if (createPublishAutomationServiceAction) {
			// add a Publish Automation Service Sub Action
			int maxBASQueryRetries = 5;
			int maxPublishCompletionPolls = 20;
			int delayBetweenPublishCompletionPolls = 5;
			String solutionName = "Sample";
			String solutionAcronym = "Sa";
			String snapshot = "V1";
			// The variable has the abstract publish type while the object is the WF subclass, so
			// only the shared base API is used here.
			AbstractPublishAutomationServicesAction publishAutomationServiceAction = new WFPublishAutomationServicesAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Publish AS", 0, 0, null, null, false),
					maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, solutionName,
					solutionAcronym, snapshot);
			workflowAction.addSubAction(publishAutomationServiceAction);
		}

		if (createAddCollaboratorsAction) {
			// add a Add Collaborators Sub Action
			String solutionName = "Sample";
			String acronym = "SAM";
			String type = "WF_TK";
			// The flag is boxed as a Boolean. Note that the constructor takes
			// ignoreMissingPrincipals before isNonCaseSensitive, the reverse of the order they are
			// declared in here.
			Boolean isNonCaseSensitive = true;
			boolean ignoreMissingPrincipals = true;
			int maxRetries = 4;
			List<CollaboratorPrincipal> principals = new ArrayList<CollaboratorPrincipal>();
			// One group principal. On its permissions object only the read flag is set, and that
			// happens after the object is attached to the principal.
			CollaboratorPrincipal principal = new CollaboratorPrincipal("cp4bausers", "group");
			CollaboratorPrincipalPermissions permission = new CollaboratorPrincipalPermissions();
			principal.setPermissions(permission);
			permission.setRead(true);
			principals.add(principal);

			AddCollaboratorsAction addCollaborator = new AddCollaboratorsAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Add Collaborator", 0, 0, null, null,
							false),
					solutionName, acronym, type, ignoreMissingPrincipals, isNonCaseSensitive, principals, maxRetries);
			workflowAction.addSubAction(addCollaborator);
		}

		if (createExternalBAWAction) {
			// add a Create External BAW Sub Action
			String connectionName = "";
			String externalServiceName = "";
			String externalServerUrl = "";
			String externalServerUser = "";
			String externalServerPwd = "";
			String prepareAutomationServiceFileName = "";
			String createAutomationServiceVersionFileName = "";
			String publishConnectionAssetTemplate1 = "";
			String publishConnectionAssetTemplate2 = "";
			String setPermissionsTemplate = "";
			int maxBASQueryRetries = 4;

			// The arguments follow the declaration order above: connection and service names,
			// server URL and credentials, four template names, then the retry limit.
			CreateExternalAutomationServiceAction addExternalBAW = new CreateExternalAutomationServiceAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Create External Automation", 0, 0,
							null, null, false),
					connectionName, externalServiceName, externalServerUrl, externalServerUser, externalServerPwd,
					prepareAutomationServiceFileName, createAutomationServiceVersionFileName,
					publishConnectionAssetTemplate1, publishConnectionAssetTemplate2, setPermissionsTemplate,
					maxBASQueryRetries);
			workflowAction.addSubAction(addExternalBAW);
		}

		if (createCleanupExternalBAWAction) {
			// add a Cleanup External BAW Sub Action
			boolean listConnections = true;
			boolean listAutomationServices = true;
			List<AutomationService> automationServiceNames = new ArrayList<AutomationService>();
			// The two services differ only in name and action list: the first asks for ALL
			// actions, the second only for AUTOMATIONSERVICEPROJECT. Both use the same connection
			// asset name.
			AutomationService as1 = new AutomationService("AS1 Name", "v1.0", "ConnectionAssetName", Arrays.asList(AS_ACTION.ALL), true);
			AutomationService as2 = new AutomationService("AS2 Name", "v1.0", "ConnectionAssetName", Arrays.asList(AS_ACTION.AUTOMATIONSERVICEPROJECT), true);
			automationServiceNames.add(as1);
			automationServiceNames.add(as2);
			// The connection asset name listed for cleanup is the same one both services above
			// refer to.
			List<String> connectionAssetNames    = new ArrayList<String>();
			connectionAssetNames.add("ConnectionAssetName");
			int    maxBASQueryRetries    = 4;

			CleanupExternalAutomationServiceArtifactsAction cleanupExternalBAW = new CleanupExternalAutomationServiceArtifactsAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Cleanup External AS", 0, 0,
							null, null, false),
					listConnections, listAutomationServices, automationServiceNames, connectionAssetNames, maxBASQueryRetries);
			workflowAction.addSubAction(cleanupExternalBAW);
		}

		if (manageGroups) {
			// add a Manage BPM Groups Sub Action
			List<ManageGroupsAction.Activity> activities = new ArrayList<ManageGroupsAction.Activity>();
			// One ADDMEMBERS activity with a single group and an empty user list.
			activities.add(
					new ManageGroupsAction.Activity(ManageGroupsAction.TYPE.ADDMEMBERS, "tw_authros", Arrays.asList("group"), new ArrayList<String>()));
			ManageGroupsAction manageGroupsAction = new ManageGroupsAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Manage BPM Groups", 0, 0, null, null,
							false),
					activities);
			workflowAction.addSubAction(manageGroupsAction);
		}

		if (manageProjectArea) {
			// add a Manage Case Project Area Sub Action
			String projectAreaName = "projectAreaName";
			// The boxed FALSE means the named project area is used instead of the default one.
			Boolean useDefaultProjectArea = Boolean.FALSE;
			int maxCompletionPolls = 10;
			int delayBetweenCompletionPolls = 5;
			List<ManageProjectAreaAction.Security> security = new ArrayList<ManageProjectAreaAction.Security>();
			List<String> groupMembers = new ArrayList<String>();
			groupMembers.add("GeneralUsers");
			List<String> userMembers = new ArrayList<String>();
			// One ADDMEMBERS entry that holds the GeneralUsers group and no users.
			security.add(new ManageProjectAreaAction.Security(ManageProjectAreaAction.TYPE.ADDMEMBERS, groupMembers,
					userMembers));
			ManageProjectAreaAction manageProjectAreaAction = new ManageProjectAreaAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Manage Case Project Area", 0, 0, null,
							null, false),
					projectAreaName, useDefaultProjectArea, maxCompletionPolls, delayBetweenCompletionPolls, security);
			workflowAction.addSubAction(manageProjectAreaAction);
		}

		if (deleteCases) {
			// add a Delete Cases Sub Action
			String tosName = "TOS";
			// The case id is null and only the case type is given.
			String caseId = null;
			String caseType = "caseType";
			DeleteCasesAction deleteCasesAction = new DeleteCasesAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Delete Cases", 0, 0, null, null,
							false),
					tosName, caseId, caseType);
			workflowAction.addSubAction(deleteCasesAction);

		}

		if (executeBPEDB) {
			// add a Execute DB Stmts Sub Action
			String configMapName = "client-onboarding-state-wo-lab";
			String removeConfigMapName = "client-onboarding-state-wo-lab";
			Boolean debug = true;
			Integer traceToSystemoutLevel = 0;
			// The list order matters: the table "codata" is created first and the CSV is then
			// imported into it. Both SQL actions share traceToSystemoutLevel with the outer
			// sub-action.
			ExecuteBPEDBAction.SQLAction sqlAction1 = new ExecuteBPEDBAction.SQLAction(true, traceToSystemoutLevel,
					ACTIONENUM.CREATETABLE, "codata", "create table codata (SERVICE_FEE INTEGER)", null);
			ExecuteBPEDBAction.SQLAction sqlAction2 = new ExecuteBPEDBAction.SQLAction(true, traceToSystemoutLevel,
					ACTIONENUM.IMPORTCSV, "codata", "data.csv", null);
			List<ExecuteBPEDBAction.SQLAction> sqlActions = new ArrayList<ExecuteBPEDBAction.SQLAction>();
			sqlActions.add(sqlAction1);
			sqlActions.add(sqlAction2);

			ExecuteBPEDBAction executeBPEDBAction = new ExecuteBPEDBAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Execute DB Stmts", 0, 0, null, null,
							false),
					configMapName, removeConfigMapName, debug, traceToSystemoutLevel, sqlActions);
			workflowAction.addSubAction(executeBPEDBAction);
		}

		if (exportSolution) {
			// add a Export Solution Sub Action
			String twxFile = "Sample.twx";
			String displayName = "ACR";
			String acronym = "ACR";
			String snapshot = "V1";
			ExportSolutionAction exportSolutionAction = new ExportSolutionAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Export Solution", 0, 0, null, null,
							false),
					twxFile, displayName, acronym, snapshot);
			workflowAction.addSubAction(exportSolutionAction);
		}
		
		if (createCase) {
			// add a Create Case Sub Action
			String inputData1  = " [\r\n" + 
					"			      {\r\n" + 
					"			        \"SymbolicName\"  : \"OTA_FirstName\",\r\n" + 
					"			        \"Value\"         : \"Max\",\r\n" + 
					"			      },\r\n" + 
					"			      {\r\n" + 
					"			        \"SymbolicName\"  : \"OTA_LastName\",\r\n" + 
					"			        \"Value\"         : \"Verstappen\",\r\n" + 
					"			      }\r\n" + 
					"			    ]";
			String inputData2 = " [\r\n" + 
					"			      {\r\n" + 
					"			        \"SymbolicName\"  : \"OTA_FirstName\",\r\n" + 
					"			        \"Value\"         : \"Sebastian\",\r\n" + 
					"			      },\r\n" + 
					"			      {\r\n" + 
					"			        \"SymbolicName\"  : \"OTA_LastName\",\r\n" + 
					"			        \"Value\"         : \"Vettel\",\r\n" + 
					"			      }\r\n" + 
					"			    ]";
			String tosName = "BAWTOS";
			String solutionPrefix = "OTA"; 
			String variableName = "caseInfo";
			List<String> caseTypeNames = new ArrayList<String>();
			// The case type name is built from the prefix, giving "OTA_SampleCaseType", the same
			// OTA_ prefix the symbolic names use.
			caseTypeNames.add(solutionPrefix+"_SampleCaseType");
			// caseData ends up as a two-element array whose elements are themselves the parsed
			// arrays, not a flat list of objects.
			JSONArray caseData = new JSONArray();
			// Only one delay value (5) is supplied, while two data entries are added.
			List<Integer> delayAfterCreation = new ArrayList<Integer>();
			delayAfterCreation.add(5);
			// Credentials are left null for this sample.
			String userId = null;
			String password = null;
			caseData.put(new JSONArray(inputData1));
			caseData.put(new JSONArray(inputData2));

			CreateCaseAction createCaseAction = new CreateCaseAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Create Case", 0, 0, null, null,
							false),
					tosName, caseTypeNames, variableName, caseData, delayAfterCreation, userId, password);
			workflowAction.addSubAction(createCaseAction);
		}

		if (startProcess) {
			// add a Start Process Sub Action
			String inputData1Str  = "{\r\n" + 
					"	\"FirstName\": \"Max\",\r\n" + 
					"	\"LastName\": \"Verstappen\",\r\n" + 
					"	\"Age\": 10,\r\n" + 
					"	\"Male\": false,\r\n" + 
					"	\"Income\": 1.1,\r\n" + 
					"	\"Birthday\": \"2025-09-03T09:34:54.442Z\",\r\n" + 
					"	\"WakeupTime\": \"2025-09-03T09:34:54.443Z\",\r\n" + 
					"	\"keys\": [\r\n" + 
					"		\"Key1\",\r\n" + 
					"		\"Key2\"\r\n" + 
					"	],\r\n" + 
					"	\"kvp\": {\r\n" + 
					"		\"name\": \"Max\",\r\n" + 
					"		\"value\": \"Verstappen\"\r\n" + 
					"	}\r\n" + 
					"}";
			// Parsed right away so processData holds JSONObject elements; a bad literal throws
			// here.
			JSONObject inputData1 = new JSONObject(inputData1Str);
			String inputData2Str = "{\r\n" + 
					"	\"FirstName\": \"Sebastian\",\r\n" + 
					"	\"LastName\": \"Vettel\",\r\n" + 
					"	\"Age\": 10,\r\n" + 
					"	\"Male\": false,\r\n" + 
					"	\"Income\": 1.1,\r\n" + 
					"	\"Birthday\": \"2025-09-03T09:34:54.442Z\",\r\n" + 
					"	\"WakeupTime\": \"2025-09-03T09:34:54.443Z\",\r\n" + 
					"	\"keys\": [\r\n" + 
					"		\"Key1\",\r\n" + 
					"		\"Key2\"\r\n" + 
					"	],\r\n" + 
					"	\"kvp\": {\r\n" + 
					"		\"name\": \"Sebastian\",\r\n" + 
					"		\"value\": \"Vetel\"\r\n" + 
					"	}\r\n" + 
					"}";
			JSONObject inputData2 = new JSONObject(inputData2Str);
			String projectName = null;
			String projectAcronym = "OTA"; 
			String processName = "SampleProcess";
			// includeTK is passed as the string "false", not as a boolean.
			String includeTK = "false"; 
			String variableName = "piid";
			// processData holds the two parsed objects in order: inputData1 first, then
			// inputData2.
			JSONArray processData = new JSONArray();
			processData.put(inputData1);
			processData.put(inputData2);
			String userId = null;   
			String password = null; 
			// The retry limit is a boxed Integer and is passed as null.
			Integer maxBASQueryRetries = null;

			StartProcessAction startProcessAction = new StartProcessAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Start Process", 0, 0, null, null,
							false),
					projectName, projectAcronym, processName, includeTK, variableName, processData, userId, password,
					maxBASQueryRetries);
			workflowAction.addSubAction(startProcessAction);
		}

		if (completeTask) {
			// add a Complete Task Sub Action
			String outputDataStr  = "[\r\n" + 
					"    {\r\n" + 
					"      \"name\": \"CombinedName\",\r\n" + 
					"      \"data\": \"Max Verstappen\"\r\n" + 
					"    }\r\n" + 
					"  ]";
			// The output is one array of name/data objects, and it is then wrapped as the single
			// element of taskData.
			JSONArray outputData = new JSONArray(outputDataStr);
			// The process instance id is passed as the string "23".
			String piid = "23";
			String modelName = "ModelName";
			// The task states are given as one comma-separated string.
			String states = "ready,claimed";
			String variableName = "piid";
			JSONArray taskData = new JSONArray();
			taskData.put(outputData);
			String userId = null;   
			String password = null; 
			Integer localMaxRetries = 5;
			Integer localDelay = 1;
			// The constructor takes localDelay before localMaxRetries, the reverse of the order
			// they are declared in here.
			CompleteUserTaskAction completeTaskAction = new CompleteUserTaskAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Complete Task", 0, 0, null, null,
							false),
					piid, modelName, states, variableName, taskData, userId, password, localDelay, localMaxRetries);
			workflowAction.addSubAction(completeTaskAction);
		}

		if (importSavedView) {
			// add a Import Saved Views Sub Action
			String fileName = "savedView.json";
			String appEngineAppConfigName = "APPENG0";
			// The poll count and the sleep between polls are passed as strings ("5" and "30"), not
			// as integers.
			String maxNumPolls = "5";
			String sleepInSecBetweenPools = "30";
			ImportWorkplaceSavedViewAction importSavedViewAction = new ImportWorkplaceSavedViewAction(
					new CommonData(workflowAction, null, isEnabled, false, "id", "Import Saved View", 0, 0, null, null,
							false),
					fileName, appEngineAppConfigName, maxNumPolls, sleepInSecBetweenPools);
			workflowAction.addSubAction(importSavedViewAction);
		}

		// The returned action owns every sub-action that was added, in the order they were added.
		return workflowAction;
	}

	/**
	 * Runs a JSON round trip: build the sample, serialize it, print it, rebuild a WFAction from
	 * the same JSON and print that.
	 */
	public static void main(String[] args) {
		// The region comes from parsing the text "EMEA".
		GEO geo = GEO.parse("EMEA");
		// The "*=FINEST" spec gives every logger the most detailed level; this log is passed only
		// to the rebuilding constructor.
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		// Parameter reader for version CP4BA21_0_3 and the parsed region, with the other arguments
		// empty, null or false.
		ILocalConfig localConfig = new DeploymentAutomationParamReader(CP4BAVERSION.CP4BA21_0_3, 	geo, 	"",
				"", 	"", null, false, false, null);
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
		// Only the last of the 18 flags is true, so the sample holds just the import saved view
		// sub-action.
		WFAction wfAction = WFActionSampleConfig.getSample(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true);
		JSONObject jsonObj = wfAction.toJSONObject();
		// An indent factor of 1 prints the JSON on several lines with one-space indents.
		SysOut.println(jsonObj.toString(1));
		// The action is rebuilt from the JSON just printed, using the debug log, 0, null, the
		// local config and the stats object. Comparing the two printouts shows whether serializing
		// and rebuilding keep the same data.
		WFAction restoredWFAction = new WFAction(debug, 0, null, localConfig, stats, jsonObj);
		SysOut.println(restoredWFAction);
	}
	
}
