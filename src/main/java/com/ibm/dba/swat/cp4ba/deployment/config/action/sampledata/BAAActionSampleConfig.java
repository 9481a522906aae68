/*
 * Builds a sample BAA action, choosing its sub-actions with boolean flags, and round-trips it
 * through JSON. getSample creates the parent BAAAction with a null config. It then appends up to
 * five sub-actions in a fixed order: extract TWX info, patch TWX, import project, add
 * collaborators and determine deployed info. Each sub-action is linked back to the parent through
 * its CommonData. main asks for all five, serializes the result with toJSONObject and prints it,
 * then rebuilds a second BAAAction from that JSON and prints that as well, so the two outputs can
 * be compared.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.BAAAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AddCollaboratorsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.DetermineDeployedInfoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.ExtractProjectTWXInfoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.ImportProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.PatchSolutionTWXAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.CollaboratorPrincipal;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.CollaboratorPrincipalPermissions;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BAAActionSampleConfig {
	
	/**
	 * A sub-action is added only when its flag is true, and in the order the if-blocks appear, so
	 * with all flags false the returned action has no sub-actions. Every sub-action receives a
	 * CommonData whose first argument is baaAction and whose id is the same literal "id".
	 */
	public static BAAAction getSample(boolean extractSnapshotInfo, boolean patchTWX, boolean importProjectAction, boolean addCollaboratorsAction, boolean determineDeployedInfoAction) {
		JSONObject config = null;
		boolean isEnabled = true;
		boolean isSkipSubactionsOnFailure = false;
		String relativeBasePath = "Business Automation Application";
		String name = "Prepare App in Studio";
		String description = "A BAA Action doing something";
		BAAAction baaAction = new BAAAction(config, isEnabled, isSkipSubactionsOnFailure, description, relativeBasePath, name);
		
		
		// The extract, patch and determine-deployed steps share this file name; the import step
		// names file.twx instead.
		String sourceTwxFile = "Sample.twx";
		if (extractSnapshotInfo) {
			// The ID-request map is produced by the static helper from a null first argument. It
			// asks for a bpd named New Client Onboarding Request and is handed to the extract
			// sub-action.
			Map<String, TWXFileHandler.AdditionalIDRequest> additionalIDRequests = TWXFileHandler.AdditionalIDRequest.addIDRequest(null, "serviceFlow", "bpd", "New Client Onboarding Request", true, false);
			ExtractProjectTWXInfoAction extractSnapshotInfoSubAction = new  ExtractProjectTWXInfoAction(new AbstractActionSubActionBase.CommonData(baaAction, null, isEnabled, false, "id", "Extract Project Info", 0, 0, null, null, false), sourceTwxFile, null, additionalIDRequests);
			baaAction.addSubAction(extractSnapshotInfoSubAction);
		}
		
		if (patchTWX) {
			// A single environment entry, evObjectStoreName mapped to TARGET, travels with the
			// patch list into the patch sub-action.
			Map<String, String> envVars = new HashMap<String, String>();
			envVars.put("evObjectStoreName", "TARGET");
			List<ZIPFileHandler.FilePatchInfo> filePatchInfos = new ArrayList<ZIPFileHandler.FilePatchInfo>();
			// A REPLACETEXT patch on the process named Client Onboarding Template; its one
			// instruction pairs BAWTOS with TARGET, the same value given to evObjectStoreName
			// above.
			ZIPFileHandler.FilePatchInfo filePatchInfoAPP = new ZIPFileHandler.FilePatchInfo(null, "Client Onboarding Template", "process", ZIPFileHandler.FilePatchInfo.PATCHTYPE.REPLACETEXT);
			filePatchInfoAPP.addInstructions("BAWTOS", "TARGET");
			filePatchInfos.add(filePatchInfoAPP);
			PatchSolutionTWXAction patchSolutionSubAction = new  PatchSolutionTWXAction(new AbstractActionSubActionBase.CommonData(baaAction, null, isEnabled, false, "id", "Patch Solution", 0, 0, null, null, false), sourceTwxFile, envVars, filePatchInfos);
			baaAction.addSubAction(patchSolutionSubAction);
		}
		
		if (importProjectAction) {
			String solutionName = "Sample";
			String type = "app";
			String acronym = "acronym";
			String snapshot = "v1.0";
			String file = "file.twx";
			ImportProjectAction importProject = new ImportProjectAction(new AbstractActionSubActionBase.CommonData(baaAction, null, isEnabled, false, "id", "Import Project", 0, 0, null, null, false), solutionName, type, acronym, snapshot, file, 2, true);
			baaAction.addSubAction(importProject);
		}
		
		if (addCollaboratorsAction) {
			String solutionName = "Sample";
			String acronym = "SampleAcronym";
			String type = "TK";
			boolean ignoreMissingPrincipals = false;
			Boolean isNonCaseSensitive = true;
			int maxRetries = 5;
			List<CollaboratorPrincipal> principals = new ArrayList<CollaboratorPrincipal>();
			// The list holds exactly one principal, the group cp4bausers, whose permissions object
			// has read set to true.
			CollaboratorPrincipal principal = new CollaboratorPrincipal("cp4bausers", "group");
			CollaboratorPrincipalPermissions permission = new CollaboratorPrincipalPermissions();
			principal.setPermissions(permission);
			permission.setRead(true);
			
			principals.add(principal);
			
			// Arguments follow the constructor order: ignoreMissingPrincipals false,
			// isNonCaseSensitive true, the one-entry principals list, and maxRetries 5.
			AddCollaboratorsAction addCollaborator = new AddCollaboratorsAction(new AbstractActionSubActionBase.CommonData(baaAction, null, isEnabled, false, "id", "Add Collaborators", 0, 0, null, null, false),
					solutionName, acronym, type, ignoreMissingPrincipals, isNonCaseSensitive, principals, maxRetries);
			baaAction.addSubAction(addCollaborator);
		}
		
		if (determineDeployedInfoAction) {
			String relativePath = "relativePath";
			String globalContextVariableName = "varName";
			// Reuses sourceTwxFile, stores its result name as varName, and passes null as the last
			// argument.
			DetermineDeployedInfoAction determineDeployedInfo = new  DetermineDeployedInfoAction(new AbstractActionSubActionBase.CommonData(baaAction, null, isEnabled, false, "id", "Check BAA deployed", 0, 0, null, null, false),
					relativePath, sourceTwxFile, globalContextVariableName, null);
			baaAction.addSubAction(determineDeployedInfo);
		}
		
		return baaAction;
	}
	
	public static void main(String[] args) {
		
		// This setup is needed only to rebuild the action from JSON: an EMEA GEO, a FINEST debug
		// logger, a parameter reader for CP4BA21_0_3 with empty strings and nulls, and a fresh
		// stats object.
		GEO geo = GEO.parse("EMEA");
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		ILocalConfig localConfig = new DeploymentAutomationParamReader(CP4BAVERSION.CP4BA21_0_3, geo, "", "", "", null, false, false, null);
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();

		// All five flags are true, so the printed JSON includes every sub-action type.
		BAAAction baaAction = getSample(true, true, true, true, true);
		
		JSONObject jsonObj = baaAction.toJSONObject();
		
		// In org.json, toString(1) indents each nesting level by one space.
		SysOut.println(jsonObj.toString(1));
		
		// Rebuilds the action from the JSON produced above; comparing this printout with the JSON
		// shows whether toJSONObject and this constructor agree.
		BAAAction restoredBAAAction = new BAAAction(debug, 0, null, localConfig, stats, jsonObj);
		
		SysOut.println(restoredBAAAction);

	}
	

}
