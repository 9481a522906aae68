/*
 * Builds a BAI automation action from a JSON configuration. The constructor picks the base path.
 * It then turns each "subActions" entry, an object keyed by a type name such as IMPORTDASHBOARD or
 * CREATEGOAL, into a sub-action through that type's createFromJSON factory, with this action as
 * parent. Load counts collect in a local stats object that is printed and merged into the caller's
 * stats from a finally block, so they are merged whether loading succeeds or throws. The second
 * constructor plus addSubAction assemble the same action from plain values. The only setting
 * exposed through hasKey and getValueBool is the boolean skipRemainingSubactionOnFailure.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.ApplyGoalsToVisualizationsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.CreateGoalAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.DeleteBAIArtifactAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.ExportFinalDashboardLayoutAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.ImportDashboardAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.ImportDataAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.SetDashboardVisibilityAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.TestBAIConnectionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.DownloadResourcesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.PrintMessageAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BAIAction extends AbstractActionBase {
	public static final String CLASSNAME = BAIAction.class.getName();
	public static final ACTIONS ACTION = ACTIONS.BAI;
	/**
	 * Base path used when the configuration gives no "relativeBasePath".
	 */
	public static final String DEFAULTBASEPATH = "Business Automation Insights";

	public BAIAction(ILog debug, int indent, IAction parent, ILocalConfig localConfig, AutomationScriptValidationStats stats, JSONObject config) {
		// The configured base path is taken verbatim, without resolve, and must be computed inside
		// the super call.
		super(getCommonData(debug, parent, localConfig, config), (config.has("relativeBasePath") ? config.getString("relativeBasePath") : BAIAction.DEFAULTBASEPATH));
		
		// Counts only this action's sub-actions, so the finish message reports them before they
		// join the caller's totals.
		AutomationScriptValidationStats localStats = new AutomationScriptValidationStats();

		if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "BAIAction-Constructor", "Starting to load configuration for 'BAIAction'");
		// Validation-only runs also print progress, with a leading blank line that separates this
		// action from the previous one.
		if(localConfig.isOnlyValidation()) {
			SysOut.println("\n"+getIndent(indent) + "Starting to load configuration for 'BAIAction'");
		}
		
		try {
			// No "subActions" key, or an empty array, yields an action with no sub-actions.
			JSONArray subActions = (config.has("subActions") ? config.getJSONArray("subActions") : null);
			
			if(subActions != null) {
				for(int i=0; i<subActions.length(); i++) {
					JSONObject subActionJSON = subActions.getJSONObject(i);
					
					// The entry's key is the type and its value the configuration, e.g.
					// {"TESTCONNECTION": {...}} goes to TestBAIConnectionAction. Only one key is
					// read, and an empty entry makes next() fail.
					String subActionType = subActionJSON.keys().next().toString();
					ISubAction subAction = null;
					
					if("DOWNLOADRESOURCES".equals(subActionType)) {
						// Factories receive indent+1 for nested output, this action as parent, and
						// localStats so their counts roll up here.
						subAction = DownloadResourcesAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("PRINTMESSAGE".equals(subActionType)) {						
						subAction = PrintMessageAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("TESTCONNECTION".equals(subActionType)) {
						subAction = TestBAIConnectionAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("IMPORTDATA".equals(subActionType)) {
						subAction = ImportDataAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("IMPORTDASHBOARD".equals(subActionType)) {
						subAction = ImportDashboardAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("CREATEGOAL".equals(subActionType)) {
						subAction = CreateGoalAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("SETDASHBOARDVISIBILITY".equals(subActionType)) {
						subAction = SetDashboardVisibilityAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("EXPORTFINALDASHBOARDLAYOUT".equals(subActionType)) {
						subAction = ExportFinalDashboardLayoutAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("APPLYGOALSTOVISUALIZATIONS".equals(subActionType)) {
						subAction = ApplyGoalsToVisualizationsAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("DELETEARTIFACT".equals(subActionType)) {
						subAction = DeleteBAIArtifactAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					 } else {
						// An unknown type is reported and thrown as IllegalArgumentException,
						// which skips the JSONException handler. Loading stops, but the finally
						// block still runs.
						SysOut.println(getIndent(indent) + "Failure - Unknown BAI sub action of type '"+subActionType+"'");
						throw new IllegalArgumentException("Failure - Unknown BAI sub action of type '"+subActionType+"'");
					}

					// Null results from a factory are not stored.
					if(subAction != null) {
						this.subActions.add(subAction);
					}
				}
			}
		} catch(JSONException e) {
			// Parse errors are logged at SEVERE with the pretty-printed configuration and stack
			// trace, then rethrown unchanged.
			debug.log(LogLevel.SEVERE, CLASSNAME, "BAIAction-Constructor", "Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			SysOut.println("BAIAction-Constructor - Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			throw e;
		} finally {
			if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "BAIAction-Constructor", "Finished loading configuration for 'BAIAction' - "+localStats.toString());
			if(localConfig.isOnlyValidation()) {
				SysOut.println(getIndent(indent) + "Finished loading configuration for 'BAIAction' - "+localStats.toString());
			}

			// Runs in finally, so the caller's stats receive partial counts even when loading
			// fails.
			stats.add(localStats);
		}
	}
	
	/**
	 * Builds the action with no parent, storing relativeBasePath as given and using no default;
	 * sub-actions come from addSubAction.
	 */
	public BAIAction(JSONObject config, boolean isEnabled, boolean isSkipSubactionsOnFailure, String description, String relativeBasePath) {
		super(new AbstractActionSubActionBase.CommonData(null, config, isEnabled, isSkipSubactionsOnFailure, null, description, 0, 0, null, null, false), relativeBasePath);
	}
	
	/**
	 * Adds to the same list the JSON constructor fills, keeping insertion order.
	 */
	public void addSubAction(ISubAction subAction) {
		this.subActions.add(subAction);
	}

	@Override
	public String getIdentifier() {
		return ACTION.id;
	}


	/**
	 * The key is matched ignoring case; every other key returns false instead of throwing.
	 */
	@Override
	public boolean hasKey(String key) {
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return true;
		return false;
	}

	/**
	 * Only the key accepted by hasKey has a value; any other key throws IllegalArgumentException.
	 */
	@Override
	public Boolean getValueBool(String key) {
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return isSkipSubactionsOnFailure;
		throw new IllegalArgumentException();
	}
	
}
