/*
 * Builds the workflow deployment action from its JSON configuration. The first constructor walks
 * the "subActions" array, picks a sub action factory for each entry by that entry's key, and
 * appends the results in array order to the subActions list inherited from AbstractActionBase.
 * Every factory writes its validation counts into one local summary, and that summary is merged
 * into the caller's stats whether loading succeeds or fails. A second constructor builds the
 * action straight from flags, with sub actions added afterwards through addSubAction. The key
 * lookups answer only for the skip-on-failure setting.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AddCollaboratorsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.CleanupExternalAutomationServiceArtifactsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.CreateExternalAutomationServiceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.DetermineDeployedInfoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.ExtractProjectTWXInfoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.PatchSolutionTWXAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.WFPublishAutomationServicesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.DownloadResourcesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.PrintMessageAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.DetermineAppEngineServerId;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.DetermineRepoNameFromObjectStoreAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.CompleteUserTaskAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.CreateCaseAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.DeleteCasesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.DeployCaseSolutionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ExecuteBPEDBAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ExportSolutionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ImportWorkplaceSavedViewAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.InstallSolutionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ManageGroupsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.ManageProjectAreaAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.StartProcessAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.WFDeleteProjectAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups workflow, automation service, case and navigator sub actions under the WF action type, so
 * one configuration block can run them as a unit.
 */
public class WFAction extends AbstractActionBase {

	public static final String CLASSNAME = WFAction.class.getName();
	public static final ACTIONS ACTION = ACTIONS.WF;
	/**
	 * Base path used when the JSON has no "relativeBasePath"; a configured value is passed through
	 * resolve with the logger and local config before it is used.
	 */
	public static final String DEFAULTBASEPATH = "Business Automation Workflow";

	public WFAction(ILog debug, int parentLevel, IAction validationParent, ILocalConfig localConfig, AutomationScriptValidationStats collectedStats, JSONObject jsonObject) {
		// The base path has to be worked out inside the super call because that call must be the
		// first statement, so the choice between the resolved value and DEFAULTBASEPATH is made
		// inline.
		super(AbstractActionBase.getCommonData(debug, validationParent, localConfig, jsonObject),
				jsonObject.has("relativeBasePath") ? resolve(debug, localConfig, jsonObject.getString("relativeBasePath")) : DEFAULTBASEPATH);
		// Kept separate from collectedStats so this action's own counts can be printed in the
		// finally block before they are merged.
		final AutomationScriptValidationStats mySummary = new AutomationScriptValidationStats();
		if (debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "WFAction-Constructor", "Starting to load configuration for 'WFAction'");
		if (localConfig.isOnlyValidation()) SysOut.println("\n" + getIndent(parentLevel) + "Starting to load configuration for 'WFAction'");
		try {
			// A missing "subActions" array is not an error: the action loads with no sub actions
			// and the loop is skipped.
			JSONArray actionArray = jsonObject.has("subActions") ? jsonObject.getJSONArray("subActions") : null;
			if (actionArray!=null) {
				for (int ii=0; ii<actionArray.length(); ii++) {
					JSONObject actionJSONObject = actionArray.getJSONObject(ii);
					// each entry holds a single key naming the sub action type
					String actionKey = actionJSONObject.keys().next();
					ISubAction action = null;

					// Keys are matched case-sensitively with equals, so "downloadResources" would
					// fall through to the unknown-type branch and fail.
					if ("DOWNLOADRESOURCES".equals(actionKey)) {
						// Every factory gets parentLevel+1 so its console output is indented one
						// level deeper, this action as its parent, and the shared mySummary for
						// its counts.
						action = DownloadResourcesAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("PRINTMESSAGE".equals(actionKey)) {
						action = PrintMessageAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));

						/* --------------------------------------------------------------------- *
						 * TWX Processing
						 * --------------------------------------------------------------------- */
					} else if ("EXTRACTTWXPROJECTINFO".equals(actionKey)) {
						action = ExtractProjectTWXInfoAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("PATCHSOLUTION".equals(actionKey)) {
						action = PatchSolutionTWXAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("EXPORTSOLUTION".equals(actionKey)) {
						action = ExportSolutionAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("INSTALLSOLUTION".equals(actionKey)) {
						action = InstallSolutionAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("DEPLOYCASESOLUTION".equals(actionKey)) {
						action = DeployCaseSolutionAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));

						/* --------------------------------------------------------------------- *
						 * BAS Processing
						 * --------------------------------------------------------------------- */
					} else if ("PUBLISHAUTOMATIONSERVICES".equals(actionKey)) {
						action = WFPublishAutomationServicesAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("ADDCOLLABORATORS".equals(actionKey)) {
						action = AddCollaboratorsAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("CREATEEXTERNALAUTOMATIONSERVICE".equals(actionKey)) {
						action = CreateExternalAutomationServiceAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("CLEANUPEXTERNALAUTOMATIONSERVICEARTIFACTS".equals(actionKey)) {
						action = CleanupExternalAutomationServiceArtifactsAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));

						/* --------------------------------------------------------------------- *
						 * Teardown Processing
						 * --------------------------------------------------------------------- */
					} else if ("DELETEPROJECT".equals(actionKey)) {
						action = WFDeleteProjectAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));

						/* --------------------------------------------------------------------- *
						 * Manage actions
						 * --------------------------------------------------------------------- */
					} else if ("MANAGEGROUPS".equals(actionKey)) {
						action = ManageGroupsAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("MANAGEPROJECTAREA".equals(actionKey)) {
						action = ManageProjectAreaAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("DELETECASE".equals(actionKey)) {
						action = DeleteCasesAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("EXECUTESQL".equals(actionKey)) {
						action = ExecuteBPEDBAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("DETERMINEDEPLOYEDINFO".equals(actionKey)) {
						action = DetermineDeployedInfoAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("CREATECASE".equals(actionKey)) {
						action = CreateCaseAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("STARTPROCESS".equals(actionKey)) {
						action = StartProcessAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("COMPLETETASK".equals(actionKey)) {
						action = CompleteUserTaskAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("IMPORTSAVEDVIEW".equals(actionKey)) {
						action = ImportWorkplaceSavedViewAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("DETERMINEAPPENGINESERVERID".equals(actionKey)) {
						action = DetermineAppEngineServerId.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else if ("DETERMINEREPONAMEFROMOBJECTSTORE".equals(actionKey)) {
						action = DetermineRepoNameFromObjectStoreAction.createFromJSON(debug, parentLevel+1, localConfig, this, mySummary, actionJSONObject.getJSONObject(actionKey));
					} else {
						// The message goes to the console at this action's indent level before the
						// exception, so a validation run shows which key was rejected.
						SysOut.println(getIndent(parentLevel) + "Failure - Unknown WF sub action of type '" + actionKey + "'");
						// One unknown key aborts the load of the whole action, including entries
						// that come after it, but the finally block still merges the counts
						// gathered so far.
						throw new IllegalArgumentException("Failure - Unknown WF sub action of type '" + actionKey + "'");
					}
					// Only non-null factory results are added, so a factory that returns null
					// leaves no entry in subActions.
					if (action!=null) {
						subActions.add(action);
					}
				}
			}
		} catch (JSONException e) {
			// The full configuration is dumped with an indent of 1 along with the stack trace,
			// first to the log and then to the console, so the faulty entry can be found without
			// turning on fine logging.
			debug.log(LogLevel.SEVERE, CLASSNAME, "WFAction-Constructor", "Error parsing JSON\nJSON\n" + jsonObject.toString(1) + "\nError: " + e.getLocalizedMessage() + "\n\nStacktrace:\n" + Util.getStacktrace(e));
			SysOut.println("WFAction-Constructor - Error parsing JSON\nJSON\n" + jsonObject.toString(1) + "\nError: " + e.getLocalizedMessage() + "\n\nStacktrace:\n" + Util.getStacktrace(e));
			// Rethrown after reporting so the caller's load also fails instead of running with a
			// partial list.
			throw e;
		} finally {
			if (debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "WFAction-Constructor", "Finished loading configuration for 'WFAction' - " + mySummary.toString());
			if (localConfig.isOnlyValidation()) SysOut.println(getIndent(parentLevel) + "Finished loading configuration for 'WFAction' - " + mySummary.toString());
			// Runs after success and after any exception, so collectedStats always receives this
			// action's counts, even partial ones.
			collectedStats.add(mySummary);
		}
	}

	@Override
	public String getIdentifier() {
		// Returns the id of ACTIONS.WF, the same value for every instance.
		return ACTION.id;
	}


	/**
	 * Builds the action without parsing any sub actions, so subActions stays empty until
	 * addSubAction is called. Most CommonData fields are given null or zero here, and isEnabled
	 * and relativeBasePath are also assigned directly on this instance after the super call.
	 */
	public WFAction(final JSONObject jsonActionConfig, final boolean isEnabled, final boolean isSkipSubactionsOnFailure, final String name, final String relativeBasePath) {
		super(new CommonData(null, jsonActionConfig, isEnabled, isSkipSubactionsOnFailure, null, name, 0, 0, null, null, false), relativeBasePath);
		this.isEnabled = isEnabled;
		this.relativeBasePath = relativeBasePath;
	}

	/**
	 * Appends to the same inherited list that the JSON constructor fills, in call order.
	 */
	public void addSubAction(final ISubAction action) {
		this.subActions.add(action);
	}

	@Override
	public Boolean getValueBool(final String key) {
		// The key is compared ignoring case, so "SKIPREMAININGSUBACTIONONFAILURE" also returns the
		// inherited isSkipSubactionsOnFailure flag.
		if ("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) {
			return isSkipSubactionsOnFailure;
		}
		// Any other key throws, so callers should check hasKey first; for every key except the one
		// above, hasKey returns false.
		throw new IllegalArgumentException();
	}

	@Override
	public boolean hasKey(final String key) {
		// Matches getValueBool key for key: true only for the skip-on-failure name, ignoring case,
		// and false for everything else.
		if ("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) {
			return true;
		}
		return false;
	}

}
