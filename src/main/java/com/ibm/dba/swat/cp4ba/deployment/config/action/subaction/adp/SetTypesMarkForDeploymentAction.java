/*
 * Sets the markForDeployment flag of an ADP project's document types so that exactly the
 * configured names are marked. With setUndeployForOthers, other types are unmarked too.
 * runOnProject reads all types once, sends an update only for types whose flag must change, and
 * afterwards fails if any configured name was not among the project's types. Changes set the
 * project-modified flag in the internal context.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.ADPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Marks the named document types of an ADP project for deployment; with setUndeployForOthers the
 * mark is taken from all other types. Types already in the wanted state are left alone.
 */
public class SetTypesMarkForDeploymentAction extends AbstractADPProjectAction {
	public static final String CLASSNAME = SetTypesMarkForDeploymentAction.class.getName();
	public static final String IDENTIFIER = "SETTYPESMARKFORDEPLOYMENT";
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(AbstractADPBaseAction.CONFIG_TYPES);

	/**
	 * When false, types not in the list are left untouched whatever their current mark. When true,
	 * their mark is set to false.
	 */
	private boolean setUndeployForOthers;
	/**
	 * Names of the types that must end up marked. Each is passed through resolve in
	 * createFromJSON.
	 */
	private List<String> types;

	public static SetTypesMarkForDeploymentAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "SetTypesMarkForDeploymentAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig,
					config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled && !config.has(AbstractADPBaseAction.CONFIG_TYPES)) {
				throw new IllegalArgumentException("Parameter '" + AbstractADPBaseAction.CONFIG_TYPES + "' is missing");
			}
		}
		List<String> types = new ArrayList<>();
		JSONArray arr = config.optJSONArray(AbstractADPBaseAction.CONFIG_TYPES);
		// Without a types array in the config, the list stays empty.
		for (int i = 0; arr != null && i < arr.length(); i++) types.add(resolve(debug, localConfig, arr.getString(i)));
		return new SetTypesMarkForDeploymentAction(commonData, value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTACRONYM),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTDISPLAYNAME), config.optBoolean(AbstractADPBaseAction.CONFIG_SETUNDEPLOYFOROTHERS, false), types,
				maxBASQueryRetries(parent, config));
	}

	public SetTypesMarkForDeploymentAction(CommonData commonData, String projectAcronym, String projectDisplayName, boolean setUndeployForOthers, List<String> types, int maxBASQueryRetries) {
		super(commonData, projectAcronym, projectDisplayName, maxBASQueryRetries);
		this.setUndeployForOthers = setUndeployForOthers;
		this.types = types;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONProject();
		result.put(AbstractADPBaseAction.CONFIG_SETUNDEPLOYFOROTHERS, setUndeployForOthers);
		result.put(AbstractADPBaseAction.CONFIG_TYPES, types);
		return result;
	}

	@Override
	protected AutomationActionStatus runOnProject(ILog debug, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, String adpRESTEndpointUrl, String caProjectId,
			Map<String, Object> internalContext) {
		JSONArray documentTypes = ADPManagerUtil.getDocumentTypes(debug, rConfig, adpRESTEndpointUrl, caProjectId);
		if (documentTypes == null) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure reading the document types of ADP project '" + projectDisplayName + "'");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		// Working copy of the wanted names. Each name seen in the project is struck from it, so
		// whatever remains was not found.
		List<String> missing = new ArrayList<>(types);
		int changed = 0;
		for (int i = 0; i < documentTypes.length(); i++) {
			JSONObject documentType = documentTypes.getJSONObject(i);
			boolean wanted = types.contains(documentType.getString("name"));
			missing.remove(documentType.getString("name"));
			// A type is skipped when it is not wanted and others are not to be unmarked, or when
			// its mark already equals the wanted value; an absent mark counts as false. For
			// example, with types [A], setUndeployForOthers true, A unmarked and B marked, both
			// are updated and changed becomes 2.
			if ((!wanted && !setUndeployForOthers) || documentType.optBoolean("markForDeployment", false) == wanted) continue;
			documentType.put("markForDeployment", wanted);
			// A failed update returns at once. Marks changed earlier in the loop stay changed.
			if (!ADPManagerUtil.updateDocumentType(debug, rConfig, adpRESTEndpointUrl, caProjectId, documentType)) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure changing the deployment mark of document type '" + documentType.getString("name") + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			changed++;
		}
		// The check for unknown names runs only after the loop, so updates to the types that were
		// found have already been sent when this failure is returned.
		if (!missing.isEmpty()) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Document types " + missing + " not found in ADP project '" + projectDisplayName + "'");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		// Nothing needed changing, so the project-modified flag is not set.
		if (changed == 0) {
			printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping marking document types for deployment - No changes required");
			return AutomationActionStatus.SKIP;
		}
		internalContext.put(AbstractADPBaseAction.CONTEXT_PROJECTMODIFIED, Boolean.TRUE);
		printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully changed the deployment mark of " + changed + " document types");
		return AutomationActionStatus.SUCCESS;
	}
}
