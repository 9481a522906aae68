/*
 * Builds sample ICNAction objects and checks that they survive a round trip through JSON.
 * getSample creates one parent ICNAction and runs one guarded block per boolean flag, in the same
 * order as the parameters. Each enabled block builds one or more sub-actions, each wired to the
 * parent through an AbstractActionSubActionBase.CommonData, and appends them with addSubAction, so
 * the list order follows the block order. main turns on a single flag, prints the action as
 * indented JSON, rebuilds a new ICNAction from that JSON with a logger, a local config and a
 * validation stats object, and prints the rebuilt action.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ICNAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_COPY_DELETE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CheckObjectStoreExistsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.CleanupUserDataAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.DetermineAppEngineServerId;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.DetermineRepoNameFromObjectStoreAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ImportApplicationOrAutomationServiceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ImportDesktopAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManageDesktopAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManageEntryTemplateAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManagePluginsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManageRedactionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManageViewerMapsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.PatchApplicationAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.SetAppPermissionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.TransferWorkflows;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.UpdateAdminSettingsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.UpdateDefinedEndpointForAutomationServiceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.UpdateP8RepositorySettingsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.shared.Entity;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CLEANUPRESOURCESTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Permission;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Permissions;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.SERVERTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8EntryTemplate;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.PRINCIPLETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionAssignee;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionRole;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state, so separate calls to getSample share nothing and
 * each returns a new tree.
 */
public class ICNActionSampleConfig { 

	/**
	 * Returns a new parent action with sub-actions appended in block order, not in the order the
	 * flags happen to be true. With all flags false it returns the parent without any sub-actions
	 * added here. For example, importAppAction and manageDesktopAction both true give 2 + 4 = 6
	 * sub-actions: two imports, then the import, delete, copy and update desktop steps.
	 */
	public static ICNAction getSample(boolean patchAppAction,
									  boolean importAppAction,
									  boolean setAppPermissionsAction, 
									  boolean updateAutomationServiceDetails,
									  boolean importDesktopAction,
									  boolean updateAdminSettings,
									  boolean updateP8RepositorySettings,
									  boolean manageViewerUtilAction,
									  boolean manageDesktopAction,
									  boolean transferWorkflowsAction,
									  boolean manageRedactionAction,
									  boolean manageEntryTemplate,
									  boolean determineRepoNameFromObjectStoreAction,
									  boolean checkObjectStoreExistsAction,
									  boolean managePlugins,
									  boolean cleanupUserData,
									  boolean determineAppEngineServerId) {


		// Passed to the parent and to every CommonData below, so the parent and all generated
		// sub-actions are enabled together.
		boolean isEnabled = true;
		// Given only to the parent constructor; each sub-action's CommonData passes its own
		// literal false in the same relative position.
		boolean isSkipSubactionsOnFailure = false;
		String description = "An ICN Action doing something";
		String relativeBasePath = "Business Automation Navigator";

		// Shared by the patch block and both import sub-actions, so one change here affects all
		// three file lookups.
		boolean useCurrentOrEarlierFileVersion = false;
		String name = "Prepare Apps and Desktops";
		// Parent-level credentials stay null; only the endpoint block passes explicit credentials
		// of its own.
		String globalUsername = null;
		String globalPassword = null;
		
		// Null credentials handed to the object-store check and the user-data cleanup sub-actions.
		String subActionUsername = null;
		String subActionPassword = null;

		// The parent must exist before any sub-action, because every CommonData takes it as its
		// first argument. Every CommonData also repeats the literal "id" and changes only its
		// display name.
		ICNAction icnAction = new ICNAction(null,
				isEnabled,
				isSkipSubactionsOnFailure,
				description,
				relativeBasePath,
				name,
				globalUsername,
				globalPassword); 
		
		// 1. Patch application:
		if (patchAppAction) {
			
			// Same archive name as the import block, so enabling both patches and imports one
			// file.
			String appFile = "ClientOnboardingRequest.zip"; //FocusCorp
			// Starts with three null arguments and the REPLACETEXT patch type; the replacement
			// pair is registered by the next call.
			ZIPFileHandler.FilePatchInfo filePatchInfo = new ZIPFileHandler.FilePatchInfo(null, null, null, ZIPFileHandler.FilePatchInfo.PATCHTYPE.REPLACETEXT);
			// Registers one instruction built from the two literal strings; further calls would
			// add more pairs to the same FilePatchInfo.
			filePatchInfo.addInstructions("BAWTOS", "TARGET");
			// Holds a single entry and is passed to the patch sub-action along with the archive
			// and the patch info.
			Map<String, String> envVars = new HashMap<String, String>();
			envVars.put("var1", "value1");

			PatchApplicationAction patchAppSubAction = new PatchApplicationAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Patch Application", 0, 0, null, null, false), 
					useCurrentOrEarlierFileVersion, 
					appFile,
					filePatchInfo,
					envVars);
			// When its flag is set, this is always the first sub-action in the list.
			icnAction.addSubAction(patchAppSubAction);
		}
		
		// 2. Import application:
		if (importAppAction) {
			// The display name of the application; the engine config name and archive come next.
			String appName = "Client Onboarding Request";
			// Also used by the automation-service import and the permissions and endpoint blocks,
			// which all point at the same engine configuration.
			String appEngineAppConfigName = "APPENG0";
			String appFile = "ClientOnboardingRequest.zip"; //FocusCorp
			
			// The leading false differs from the CommonData arguments and is the same in both
			// imports of this block.
			ImportApplicationOrAutomationServiceAction importAppSubAction = new ImportApplicationOrAutomationServiceAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Import Application", 0, 0, null, null, false), 
					false, 
					appName,
					appEngineAppConfigName,
					useCurrentOrEarlierFileVersion, 
					appFile); 
			icnAction.addSubAction(importAppSubAction);
			
			// A second import through the same class, this time for an automation service rather
			// than an application.
			String serviceName = "Client_Onboarding_Workflows_External";
			String serviceFile = "Client_Onboarding_Workflows_External.zip";
			
			// Reuses the display name "Import Application", so the two sub-actions differ only by
			// service name and file.
			ImportApplicationOrAutomationServiceAction importAutomationServiceSubAction = new ImportApplicationOrAutomationServiceAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Import Application", 0, 0, null, null, false), 
					false, 
					serviceName,
					appEngineAppConfigName,
					useCurrentOrEarlierFileVersion, 
					serviceFile);
			// This block always adds two sub-actions: the application first, then the service.
			icnAction.addSubAction(importAutomationServiceSubAction);
		}
		
		// 3. Set Application Permissions:
		if (setAppPermissionsAction) {
			String appName = "Client Onboarding Request";
			String appEngineAppConfigName = "APPENG0";
			// The same "update" string goes into the Permissions wrapper and directly into the
			// sub-action.
			String action = "update";
			// Holds one permission, serialized with toJSON before being stored, so the array
			// contains JSON objects rather than Permission instances.
			JSONArray permissionsArr = new JSONArray();
			permissionsArr.put(new Permission("add", "#AUTHENTICATED-USERS").toJSON());
			Permissions permissions = new Permissions(action, permissionsArr);
			
			// Names the same application and engine config as the import block, so it targets the
			// app imported there.
			SetAppPermissionsAction setAppPermissionsSubAction = new SetAppPermissionsAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Set App Permission", 0, 0, null, null, false), 
					appName,
					appEngineAppConfigName,
					action,
					permissions);
			icnAction.addSubAction(setAppPermissionsSubAction);
		}
		
		// 4. Update Automation Service details
		if (updateAutomationServiceDetails) {

			// Equals the service name imported in block 2, tying this endpoint update to that
			// service.
			String automationServiceName = "Client_Onboarding_Workflows_External";
			String version = "v1.0";
			String appEngineAppConfigName = "APPENG0";
			String fullUrl = "https://bawaut.example"; 
			String username = "cp4badmin";
			// The credentials are passed straight to this sub-action instead of through the null
			// parent-level fields.
			String password = "<password>";
			
			UpdateDefinedEndpointForAutomationServiceAction updateASDetailsAction = new UpdateDefinedEndpointForAutomationServiceAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Update Endpoint", 0, 0, null, null, false), 
					automationServiceName,
					version,
					appEngineAppConfigName,
					fullUrl,
					username,
					password);  
			icnAction.addSubAction(updateASDetailsAction);
		}
		
		// 5. Import desktop:
		if (importDesktopAction) {
			
			// Passed through unchanged as the import's enforcement option.
			boolean enforceImport = false;
			// The same desktop name and properties file appear again in the import step of block
			// 9, through ManageDesktopAction instead.
			String desktopName = "Client Onboarding Document Upload";
			String file = "CODocumentUploadDesktop.properties";
			ImportDesktopAction importDesktopSubAction = new ImportDesktopAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Import Desktop", 0, 0, null, null, false), 
					enforceImport,
					desktopName,
					file); 
			icnAction.addSubAction(importDesktopSubAction);
		}
		
		// 6. Update Administration Settings
		if (updateAdminSettings) {
			
			// The list holds one ADD entry; each User pairs an add or delete choice with a user
			// name.
			List<UpdateAdminSettingsAction.User> users = new ArrayList<UpdateAdminSettingsAction.User>();
			users.add(new UpdateAdminSettingsAction.User(ACTION_ADD_DELETE.ADD, "alex"));
			
			UpdateAdminSettingsAction updateAdminSettingsAction = new UpdateAdminSettingsAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Update Admin Settings", 0, 0, null, null, false), 
					users);
			
			icnAction.addSubAction(updateAdminSettingsAction);
		}

		// 7. Update P8 Repository Settings
		if (updateP8RepositorySettings) {
			
			// Declared final and boxed as Boolean, with every option set to Boolean.TRUE, so all
			// ten constructor arguments after the repository name and connection are non-null.
			final String repoName = "content";
			final String peConnection = "pe_conn_content:1";
			final Boolean enableDocumentHistory = Boolean.TRUE;
			final Boolean displayWorkflowDefinitionClass = Boolean.TRUE;
			final Boolean displayFormTemplateClass = Boolean.TRUE;
			final Boolean allowAllowEntryTemplateManagement = Boolean.TRUE;
			final Boolean enableRedactions = Boolean.TRUE;
			final Boolean deliverRedactedPDFAsPDF = Boolean.TRUE;
			final Boolean allowMergeSplitForRoleBasedRedaction = Boolean.TRUE;
			final Boolean enableEditService = Boolean.TRUE;
			// Arguments are positional, so reordering these locals would silently swap settings of
			// the same Boolean type.
			UpdateP8RepositorySettingsAction updateP8RepositorySettingsAction = new UpdateP8RepositorySettingsAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Update P8 Repo Settings", 0, 0, null, null, false),
					repoName,
					peConnection,
					enableDocumentHistory,
					displayWorkflowDefinitionClass,
					displayFormTemplateClass,
					allowAllowEntryTemplateManagement,
					enableRedactions,
					deliverRedactedPDFAsPDF,
					allowMergeSplitForRoleBasedRedaction,
					enableEditService);	
			icnAction.addSubAction(updateP8RepositorySettingsAction);
		}
		
		// 8. Manage Viewer Maps
		if (manageViewerUtilAction) {
			// The copy starts from this existing map; the new map's id below is set equal to its
			// name.
			final String copySourceViewerMapName = "Default viewer map";
			final String newViewerMapName = "FCViewerMap";
			final String newViewerMapId = newViewerMapName;
			final String newViewerMapDescription = "A viewer map that contains a list of viewers and their associated file types.";
			// Two instructions for the P8 server type, giving the two viewers positions 1 and 2.
			List<ManageViewerMapsAction.OrderInstruction> orderInstructions = new ArrayList<ManageViewerMapsAction.OrderInstruction>();
			orderInstructions.add(new ManageViewerMapsAction.OrderInstruction("Video Viewer", SERVERTYPE.P8, 1));
			orderInstructions.add(new ManageViewerMapsAction.OrderInstruction("Daeja ViewONE Virtual", SERVERTYPE.P8, 2));
			
			// COPY makes the sub-action create the new map from the source name given after the
			// description.
			ManageViewerMapsAction manageViewerMapsAction = new ManageViewerMapsAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Manage Viewer Maps", 0, 0, null, null, false), 
					ACTION_COPY_DELETE.COPY, 
					newViewerMapName, 
					newViewerMapId, 
					newViewerMapDescription, 
					copySourceViewerMapName, 
					orderInstructions);
			icnAction.addSubAction(manageViewerMapsAction);
		}
		
		// 9. Manage Desktop
		if (manageDesktopAction) {
			
			// Name and id are the same string; the transfer and entry-template blocks use this
			// value as their desktop name.
			final String copiedDesktopName = "FocusCorp";
			final String copiedDesktopId = "FocusCorp";
			final String copiedDesktopDescription = "FocusCorp sample desktop";
			final Boolean makeDefault = Boolean.TRUE;
			final Boolean onlySpecifiedPluginNames = Boolean.TRUE;
			// Fixed-size list from Arrays.asList, used together with onlySpecifiedPluginNames by
			// both the copy and the update step.
			final List<String> pluginNames = Arrays.asList("External Application Service plug-in",
					  									   "Application Discovery plug-in",
					  									   "Platform Plug-in");
			final Boolean enableDesktopForWorkflowNotification = Boolean.TRUE;
			final Boolean enabledDesktopEmailClient = Boolean.TRUE;
			final Boolean allowUsersToChangeEntryTemplateDuringCheckIn = Boolean.TRUE;
			final Boolean showDocumentHistory = Boolean.TRUE;
			// Same string as the viewer map created in block 8, so both steps refer to the copied
			// map.
			final String viewerMapName = "FCViewerMap";
			// Existing desktop that the copy step uses as its source.
			final String sourceDesktopName = "contentdesktop";
			
			//import
			boolean enforceImport = false; 
			String importDesktopName = "Client Onboarding Document Upload";
			String importFileName = "CODocumentUploadDesktop.properties"; 
			
			// This import overload takes a name, the enforce option and a properties file,
			// mirroring block 5.
			ManageDesktopAction importDesktop = new ManageDesktopAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Import Desktop", 0, 0, null, null, false), 
					ACTION.IMPORT, 
					importDesktopName,
					enforceImport,
					importFileName);
			icnAction.addSubAction(importDesktop);
			
			//delete
			ManageDesktopAction deleteDesktop = new ManageDesktopAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Delete Desktop", 0, 0, null, null, false), 
					ACTION.DELETE, 
					copiedDesktopName);
			icnAction.addSubAction(deleteDesktop);
			
			//copy
			ManageDesktopAction copyDesktop = new ManageDesktopAction(
						new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Copy Desktop", 0, 0, null, null, false), 
						ACTION.COPY, 
						copiedDesktopName,
						null,
						copiedDesktopId,
						copiedDesktopDescription, 
						sourceDesktopName,
				 		makeDefault, 
					    viewerMapName, 
					    onlySpecifiedPluginNames, 
					    pluginNames, 
					    enableDesktopForWorkflowNotification, 
					    enabledDesktopEmailClient, 
					    allowUsersToChangeEntryTemplateDuringCheckIn, 
					    showDocumentHistory);
			icnAction.addSubAction(copyDesktop);
			
			//update
			ManageDesktopAction updateDesktop = new ManageDesktopAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Update Desktop", 0, 0, null, null, false), 
					ACTION.UPDATE, 
					copiedDesktopName,
					null,
					copiedDesktopDescription,
					makeDefault, 
					viewerMapName, 
					onlySpecifiedPluginNames,
					pluginNames, 
					enableDesktopForWorkflowNotification, 
					enabledDesktopEmailClient, 
					allowUsersToChangeEntryTemplateDuringCheckIn, 
					showDocumentHistory);
			// This block always appends four sub-actions: import, delete, copy, update.
			icnAction.addSubAction(updateDesktop);
		}
		
		//10. Transfer worklows
		if (transferWorkflowsAction) {
			final String desktopName = "FocusCorp";
			
			// Two workflow documents, each a path plus a false flag, kept in list order for the
			// transfer.
			List<TransferWorkflows.WorkflowDoc> wfDocs = new ArrayList<TransferWorkflows.WorkflowDoc>();
			TransferWorkflows.WorkflowDoc sequentialWorkflow = new TransferWorkflows.WorkflowDoc("/Workflows/ICNSequentialDocumentApproval.pep", false);
			TransferWorkflows.WorkflowDoc parallelWorkflow = new TransferWorkflows.WorkflowDoc("/Workflows/ICNParallelDocumentApproval.pep", false);
			wfDocs.add(sequentialWorkflow);
			wfDocs.add(parallelWorkflow);
			
			TransferWorkflows transferWorkflows = new TransferWorkflows(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Transfer Workflows", 0, 0, null, null, false), 
					desktopName, 
					wfDocs);
			icnAction.addSubAction(transferWorkflows);
		}
		
		//11. Manage Redactions
		if (manageRedactionAction) {
			// Same repository name as block 7, so redaction settings apply where block 7 enables
			// redactions.
			final String repository = "content";
			final boolean inReverseOrder = false;
			final String warning = "Warning Message";
			
			// Permission changes are listed in order: one REMOVE for the REDACTION kind, then two
			// ADD entries, one for REDACTION and one for POLICY.
			List<ManageRedactionAction.RedactionPermission> permissions = new ArrayList<ManageRedactionAction.RedactionPermission>();
			ManageRedactionAction.RedactionPermission removeRedactionUserPermission = new ManageRedactionAction.RedactionPermission(ACTION.REMOVE, RoleBasedRedactionAssignee.REDACTION.REDACTION, PRINCIPLETYPE.USER, "alex");
			ManageRedactionAction.RedactionPermission addRedactionUserPermission = new ManageRedactionAction.RedactionPermission(ACTION.ADD, RoleBasedRedactionAssignee.REDACTION.REDACTION, PRINCIPLETYPE.USER, "robin");
			ManageRedactionAction.RedactionPermission addPolicyUserPermission = new ManageRedactionAction.RedactionPermission(ACTION.ADD, RoleBasedRedactionAssignee.REDACTION.POLICY, PRINCIPLETYPE.USER, "robin");
			permissions.add(removeRedactionUserPermission);
			permissions.add(addRedactionUserPermission);
			permissions.add(addPolicyUserPermission);
			
			// The second reason has a null description, so the reason type accepts a missing
			// description here.
			List<ManageRedactionAction.RedactionReason> reasons = new ArrayList<ManageRedactionAction.RedactionReason>();
			reasons.add(new ManageRedactionAction.RedactionReason(ACTION.ADD, "SampleReason", "Sample Reason Description"));
			reasons.add(new ManageRedactionAction.RedactionReason(ACTION.ADD, "SampleReason2", null));
			
			List<ManageRedactionAction.RedactionRole> roles = new ArrayList<ManageRedactionAction.RedactionRole>();
			
			// Each role gets its own one-entry principal list with ALLOW access.
			List<Entity> viewerEntities = new ArrayList<Entity>();
			viewerEntities.add(new Entity(ACTION.ADD, "alex", PRINCIPLETYPE.USER, ACCESSTYPE.ALLOW));
			List<Entity> editorEntities = new ArrayList<Entity>();
			editorEntities.add(new Entity(ACTION.ADD, "robin", PRINCIPLETYPE.USER, ACCESSTYPE.ALLOW));
			ManageRedactionAction.RedactionRole viewerRole = new ManageRedactionAction.RedactionRole(ACTION.ADD,
														 "NewViewerRole",
														 null,
														 "New Viewer Role Description",
														 RoleBasedRedactionRole.TYPE.VIEWER,
														 viewerEntities);
			ManageRedactionAction.RedactionRole editorRole = new ManageRedactionAction.RedactionRole(ACTION.ADD,
					  									 "NewEditorRole",
					  									 null,
					  									 "New Editor Role Description",
					  									 RoleBasedRedactionRole.TYPE.EDITOR,
					  									 editorEntities);
			roles.add(viewerRole);
			roles.add(editorRole);
			// editorRole and viewerRole are the same instances held in roles, so the policy and
			// the role list share objects.
			List<ManageRedactionAction.RedactionRole> editorRoles = new ArrayList<ManageRedactionAction.RedactionRole>();
			editorRoles.add(editorRole);
			List<ManageRedactionAction.RedactionRole> viewerRoles = new ArrayList<ManageRedactionAction.RedactionRole>();
			viewerRoles.add(viewerRole);
			
			// The policy gets the same reasons list that is also passed to the action, along with
			// one editor and one viewer role.
			List<ManageRedactionAction.RedactionPolicy> policies = new ArrayList<ManageRedactionAction.RedactionPolicy>();
			policies.add(new ManageRedactionAction.RedactionPolicy(ACTION.ADD,
											 "SamplePolicy",
											 null,
											 "SamplePolicyDescription",
											 reasons,
											 editorRoles,
											 viewerRoles));
			
			// The action receives the permissions, reasons, roles and policies lists in that
			// order, after repository, order flag and warning.
			ManageRedactionAction manageRedaction = new ManageRedactionAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Manage Redactions", 0, 0, null, null, false), 
					repository, 
					inReverseOrder, 
					warning, 
					permissions, 
					reasons, 
					roles, 
					policies);
			icnAction.addSubAction(manageRedaction);
		}
		
		//12. Manage Entry Templates
		if (manageEntryTemplate) {
			final String desktopName = "FocusCorp";
			final String entryTemplateName = "HR Application Document Entry Template";
			final String defaultSaveLocation = "/ECM Platinum Demo";
			// Class used for documents added through the entry template defined below.
			final String classDefinitionName = "ApplicationDocument";
			/*
					customLayoutFile
					showSaveIn
					hideClass
					itemPermissions
					showSecuritySection			 
			 */
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("customLayoutFile", "entryTemplateMarkup.txt");
			params.put("showSaveIn", Boolean.FALSE);
			params.put("hideClass", Boolean.TRUE);
		
			// Both lists receive the same three Entity instances, all ADD with OWNER access; one
			// goes into params and the other is passed separately.
			List<Entity> itemPermissions = new ArrayList<Entity>();
			List<Entity> globalSecurityPermissions = new ArrayList<Entity>();
			
			Entity alex = new Entity(ACTION.ADD, "alex", PRINCIPLETYPE.USER, ACCESSTYPE.OWNER);
			Entity robin = new Entity(ACTION.ADD, "robin", PRINCIPLETYPE.USER, ACCESSTYPE.OWNER);
			Entity kim = new Entity(ACTION.ADD, "kim", PRINCIPLETYPE.USER, ACCESSTYPE.OWNER);
			
			itemPermissions.add(alex);
			globalSecurityPermissions.add(alex);
			
			itemPermissions.add(robin);
			globalSecurityPermissions.add(robin);
			
			itemPermissions.add(kim);
			globalSecurityPermissions.add(kim);
			
			// The list is stored as a map value, so later changes to itemPermissions are visible
			// through params.
			params.put("itemPermissions", itemPermissions);
			params.put("showSecuritySection", Boolean.FALSE);
			
			List<ManageEntryTemplateAction.EntryTemplate> entryTemplates = new ArrayList<ManageEntryTemplateAction.EntryTemplate>();
			// The template is a DOCUMENT type and carries the save location, class, params and
			// global security list.
			ManageEntryTemplateAction.EntryTemplate entryTemplate = new ManageEntryTemplateAction.EntryTemplate(
					ACTION.ADD, 
					P8EntryTemplate.TYPE.DOCUMENT, 
					entryTemplateName, 
					defaultSaveLocation, 
					classDefinitionName, 
					params,
					globalSecurityPermissions);
			entryTemplates.add(entryTemplate);
			
			ManageEntryTemplateAction manageEntryTemplateAction = new ManageEntryTemplateAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Manage Entry Templates", 0, 0, null, null, false),
					desktopName,
					entryTemplates);
			icnAction.addSubAction(manageEntryTemplateAction);

		}
		
		//13. Determine repository name from object store
		if (determineRepoNameFromObjectStoreAction) {
			// Passes null first, then literal id and name strings and false; no credentials are
			// taken here.
			DetermineRepoNameFromObjectStoreAction determineRepoNameAction = new DetermineRepoNameFromObjectStoreAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Determine Repo Name", 0, 0, null, null, false), 
					null,
					"objctStoreId",
					"objectStoreName",
					false);

			icnAction.addSubAction(determineRepoNameAction);
		}

		//14. Determine if object store exists
		if (checkObjectStoreExistsAction) {
			// The last argument names a variable, and the null sub-action credentials sit between
			// the store name and that name.
			CheckObjectStoreExistsAction checkObjectStoreExistsActionObj = new CheckObjectStoreExistsAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Check Object Store Exists", 0, 0, null, null, false), 
					"objectStoreName",
					subActionUsername,
					subActionPassword, 
					"variableName");
			icnAction.addSubAction(checkObjectStoreExistsActionObj);
		}
		
		//15. Manage plugins
		if (managePlugins) {
			String pluginName = "External Data Services Support";
			String jarFilePath = "/opt/ibm/intPlugins/eDS/edsPlugin.jar";
			// Passed empty; no configuration parameters are set for the plugin.
			Map<String, Object> configParameters = new HashMap<String, Object>();
			Boolean edsIsRequired = false;
			String dataSourcePluginName = "EDS Data Source";
					
			ManagePluginsAction managePluginsActionObj = new ManagePluginsAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Manage plugins", 0, 0, null, null, false),
					ACTION_ADD_DELETE.ADD,
					pluginName,
					jarFilePath,
					configParameters,
					edsIsRequired,
					dataSourcePluginName);
			
			icnAction.addSubAction(managePluginsActionObj);
		}
		
		//16. Clean up user data (favs, entryTemplates, savedSearches, documents and folders)
		if (cleanupUserData) {
			String desktopName = "content";
			String objectStoreName = "CONTENT";
			// Parses a comma-separated string into five resource types, in the same order as the
			// block header.
			List<CLEANUPRESOURCESTYPE> resourceTypes = CLEANUPRESOURCESTYPE.parseStringList("favorites,entrytemplates,savedsearches,documents,folders");
			String symbolicClassName = null;
			String userBase = "usr";
			// A JSONArray with one user name, unlike the typed lists used by the other blocks.
			JSONArray users = new JSONArray();
			users.put("cp4badmin");
			Boolean deleteNonAdminArtifactsInCPE = true;
			Boolean useCutOffDate = false;
			Boolean listOnly = false;
			Boolean debug = false;
			// Up to 5 retries with 5 seconds between them, so retrying alone can add up to 5 × 5 =
			// 25 seconds.
			Integer maxNumRetries = 5;
			Integer sleepInSecBetweenRetries = 5;

			CleanupUserDataAction cleanupUserDataAction = new CleanupUserDataAction(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Cleanup user data", 0, 0, null, null, false),
					false,
					objectStoreName,
					subActionUsername, 
					subActionPassword,
					desktopName,
					resourceTypes, 
					symbolicClassName,
					userBase,
					users,
					deleteNonAdminArtifactsInCPE,
					useCutOffDate,
					listOnly,
					debug, 
					maxNumRetries, 
					sleepInSecBetweenRetries);
			
			icnAction.addSubAction(cleanupUserDataAction);
		}
		
		// A seventeenth block without a number in its header; it passes only true besides
		// CommonData.
		if (determineAppEngineServerId) {
			
			DetermineAppEngineServerId appEngineServerIdAction = new DetermineAppEngineServerId(
					new AbstractActionSubActionBase.CommonData(icnAction, null, isEnabled, false, "id", "Determine App Engine Server Id", 0, 0, null, null, false),
					true);
			icnAction.addSubAction(appEngineServerIdAction);
		}
		
		// The caller gets the parent only; sub-actions are reachable through it.
		return icnAction;
	}
	
	/**
	 * Builds a sample with only determineAppEngineServerId set, so the JSON shows one sub-action,
	 * then rebuilds and prints the result.
	 */
	public static void main(String[] args) {

		GEO geo = GEO.parse("EMEA");
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		// Uses version CP4BA21_0_3, the parsed region, three empty strings, nulls and false flags;
		// only the rebuild below uses it.
		ILocalConfig localConfig = new DeploymentAutomationParamReader(
				CP4BAVERSION.CP4BA21_0_3,
				geo,
				"",
				"",
				"",
				null,
				false,
				false,
				null);
		
			
		boolean patchAppAction = false;
		boolean importAppAction = false;
		boolean setAppPermissionsAction = false;
		boolean updateAutomationServiceDetails = false;
		boolean importDesktopAction = false;
		boolean updateAdminSettings = false;
		boolean updateP8RepositorySettings = false;
		boolean manageViewerUtilAction = false;
		boolean manageDesktopAction = false;
		boolean transferWorkflowsAction = false;
		boolean manageRedactionAction = false;
		boolean manageEntryTemplate = false;
		boolean determineRepoNameFromObjectStoreAction = false;
		boolean checkObjectStoreExistsAction = false;
		boolean managePlugins = false;
		boolean cleanupUserData = false;
		boolean determineAppEngineServerId = true;
		
		// Passed to the rebuilding constructor together with the logger and the config.
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
		ICNAction icnAction = getSample(patchAppAction,
										importAppAction,
										setAppPermissionsAction,
										updateAutomationServiceDetails,
										importDesktopAction,
										updateAdminSettings,
										updateP8RepositorySettings,
										manageViewerUtilAction,
										manageDesktopAction,
										transferWorkflowsAction,
										manageRedactionAction,
										manageEntryTemplate,
										determineRepoNameFromObjectStoreAction,
										checkObjectStoreExistsAction,
										managePlugins,
										cleanupUserData,
										determineAppEngineServerId
										);
		
		// Serializes the parent and its sub-actions; this JSON object is also the input for the
		// rebuild.
		JSONObject jsonObj = icnAction.toJSONObject();
		// toString(1) from org.json indents each nesting level by one space.
		SysOut.println(jsonObj.toString(1));
		
		// Rebuilds the action from the JSON object just printed; comparing both printouts shows
		// what the round trip keeps.
		ICNAction restoredIcnAction = new ICNAction(debug, 0, null, localConfig, stats, jsonObj);

		// Prints the rebuilt object through its string form, not as JSON.
		SysOut.println(restoredIcnAction);
	}

	
}
