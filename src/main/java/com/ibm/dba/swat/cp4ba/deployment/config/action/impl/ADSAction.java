/*
 * Reads an ADS action from its JSON config. It takes the decision project display name, passed
 * through resolve, and the retries count, then builds each entry of subActions in list order with
 * the factory its type selects. Sub actions read the two settings back through getValue and
 * getValueInt, and hasKey answers only for these two and for the skip flag. Validation messages
 * are counted locally and added to the caller's stats in the finally block, so they are kept even
 * when loading throws.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ADSCleanupAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.CommitChangesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ConnectDSModelToMLProviderAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ConnectProjectToMLProviderAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ConnectWithGitAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.CreateDecisionsProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.CreateGitRepoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.DeployDecisionsProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ImportDecisionServiceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.TestADSConnectionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.VersionDecisionsProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.ADSPublishAutomationServicesAction;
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

/**
 * Action of type ADS (decisions). It keeps the decision project's display name and the number of
 * studio query retries, which its sub actions take when they do not set their own, and the ordered
 * list of sub actions read from "subActions".
 */
public class ADSAction extends AbstractActionBase {
	public static final String CLASSNAME = ADSAction.class.getName();
	public static final ACTIONS ACTION = ACTIONS.ADS;
	public static final String DEFAULTBASEPATH = "Automation Decision Services";
	/**
	 * Config key, matched regardless of case in hasKey and getValue, and written back under this
	 * exact spelling.
	 */
	private static final String DECISIONSPRJDISPLAYNAME = "decisionsPrjDisplayName";
	/**
	 * Config key of the retries setting, read with getInt.
	 */
	private static final String MAXBASQUERYRETRIES = "maxBASQueryRetries";

	/**
	 * Null when the config, or the code-built constructor, leaves it out.
	 */
	private String decisionsPrjDisplayName;
	/**
	 * Null when absent; the code-built constructor never sets it.
	 */
	private Integer maxBASQueryRetries;

	public ADSAction(ILog debug, int indent, IAction parent, ILocalConfig localConfig, AutomationScriptValidationStats stats, JSONObject config) {
		// relativeBasePath is read outside the try, so a bad value there throws before any stats
		// are collected. Without the key, the default folder name is used.
		super(getCommonData(debug, parent, localConfig, config), (config.has("relativeBasePath") ? resolve(debug, localConfig, config.getString("relativeBasePath")) : ADSAction.DEFAULTBASEPATH));
		// Counts only this action's messages, so they can be printed as its own totals before
		// being added to stats.
		AutomationScriptValidationStats localStats = new AutomationScriptValidationStats();

		if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "ADSAction-Constructor", "Starting to load configuration for 'ADSAction'");
		if(localConfig.isOnlyValidation()) {
			SysOut.println("\n"+getIndent(indent) + "Starting to load configuration for 'ADSAction'");
		}

		try {
			// Resolved once here; sub actions get the resolved text through getValue.
			decisionsPrjDisplayName = (config.has(DECISIONSPRJDISPLAYNAME) ? resolve(debug, localConfig, config.getString(DECISIONSPRJDISPLAYNAME)) : null);
			// A value that is not a number makes getInt throw a JSONException, which the catch
			// below logs and rethrows.
			maxBASQueryRetries = (config.has(MAXBASQUERYRETRIES) ? config.getInt(MAXBASQUERYRETRIES) : null);

			JSONArray subActions = (config.has("subActions") ? config.getJSONArray("subActions") : null);
			if(subActions != null) {
				for(int i=0; i<subActions.length(); i++) {
					JSONObject subActionJSON = subActions.getJSONObject(i);
					// The entry's single key names the sub action type, and its value is that sub
					// action's config. An empty entry makes next() throw NoSuchElementException,
					// which the JSONException catch does not handle.
					String subActionType = subActionJSON.keys().next().toString();
					JSONObject subActionConfig = subActionJSON.getJSONObject(subActionType);
					ISubAction subAction = null;

					if("DOWNLOADRESOURCES".equals(subActionType)) {
						// Every factory gets the same arguments: one more indent level, this
						// action as parent, and localStats to count its messages.
						subAction = DownloadResourcesAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if("PRINTMESSAGE".equals(subActionType)) {
						subAction = PrintMessageAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(TestADSConnectionAction.IDENTIFIER.equals(subActionType)) {
						subAction = TestADSConnectionAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(CreateGitRepoAction.IDENTIFIER.equals(subActionType)) {
						subAction = CreateGitRepoAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(CreateDecisionsProjectAction.IDENTIFIER.equals(subActionType)) {
						subAction = CreateDecisionsProjectAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(ImportDecisionServiceAction.IDENTIFIER.equals(subActionType)) {
						subAction = ImportDecisionServiceAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(ConnectWithGitAction.IDENTIFIER.equals(subActionType)) {
						subAction = ConnectWithGitAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(ConnectProjectToMLProviderAction.IDENTIFIER.equals(subActionType)) {
						subAction = ConnectProjectToMLProviderAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(ConnectDSModelToMLProviderAction.IDENTIFIER.equals(subActionType)) {
						subAction = ConnectDSModelToMLProviderAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(CommitChangesAction.IDENTIFIER.equals(subActionType)) {
						subAction = CommitChangesAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(VersionDecisionsProjectAction.IDENTIFIER.equals(subActionType)) {
						subAction = VersionDecisionsProjectAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(DeployDecisionsProjectAction.IDENTIFIER.equals(subActionType)) {
						subAction = DeployDecisionsProjectAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(ADSPublishAutomationServicesAction.IDENTIFIER.equals(subActionType)) {
						// A publish sub action from the bas package is accepted inside ADS as
						// well.
						subAction = ADSPublishAutomationServicesAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(ADSCleanupAction.IDENTIFIER.equals(subActionType)) {
						subAction = ADSCleanupAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else {
						SysOut.println(getIndent(indent) + "Failure - Unknown ADS sub action of type '"+subActionType+"'");
						// Stops loading at the first unknown type. Sub actions built before it are
						// lost with this object, but their counted messages still reach stats
						// through the finally block.
						throw new IllegalArgumentException("Failure - Unknown ADS sub action of type '"+subActionType+"'");
					}

					// Null results from a factory are dropped, so getNumSubActions counts only the
					// sub actions that were built.
					if(subAction != null) {
						this.subActions.add(subAction);
					}
				}
			}
		} catch(JSONException e) {
			// Dumps the config with one-space indentation to both the log and the console before
			// rethrowing.
			debug.log(LogLevel.SEVERE, CLASSNAME, "ADSAction-Constructor", "Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			SysOut.println("ADSAction-Constructor - Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			throw e;
		} finally {
			if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "ADSAction-Constructor", "Finished loading configuration for 'ADSAction' - "+localStats.toString());
			if(localConfig.isOnlyValidation()) {
				SysOut.println(getIndent(indent) + "Finished loading configuration for 'ADSAction' - "+localStats.toString());
			}
			// Executes on success, on a JSONException and on the IllegalArgumentException above
			// alike.
			stats.add(localStats);
		}
	}

	/**
	 * Builds the action in code with no parsing and no stats. Sub actions are added afterwards
	 * through addSubAction.
	 */
	public ADSAction(JSONObject config, boolean isEnabled, boolean isSkipSubactionsOnFailure, String description, String relativeBasePath, String decisionsPrjDisplayName) {
		// Stores the display name as given, without resolve. maxBASQueryRetries stays null, so
		// hasKey reports it absent.
		super(new AbstractActionSubActionBase.CommonData(null, config, isEnabled, isSkipSubactionsOnFailure, null, description, 0, 0, null, null, false), relativeBasePath);
		this.decisionsPrjDisplayName = decisionsPrjDisplayName;
	}

	/**
	 * Appends to the list that run walks in order, so call order is execution order.
	 */
	public void addSubAction(ISubAction subAction) {
		this.subActions.add(subAction);
	}

	@Override
	public String getIdentifier() {
		return ACTION.id;
	}

	@Override
	public boolean hasKey(String key) {
		// Always present, because its value comes from the inherited isSkipSubactionsOnFailure
		// flag.
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return true;
		if(DECISIONSPRJDISPLAYNAME.equalsIgnoreCase(key)) return decisionsPrjDisplayName != null;
		if(MAXBASQUERYRETRIES.equalsIgnoreCase(key)) return maxBASQueryRetries != null;
		return false;
	}

	@Override
	public String getValue(String key) {
		// The display name is the only string setting; any other key gives null.
		if(DECISIONSPRJDISPLAYNAME.equalsIgnoreCase(key)) return decisionsPrjDisplayName;
		return null;
	}

	@Override
	public Integer getValueInt(String key) {
		// Returns null for any key other than the retries setting, and also when that setting was
		// not configured.
		if(MAXBASQUERYRETRIES.equalsIgnoreCase(key)) return maxBASQueryRetries;
		return null;
	}

	@Override
	public Boolean getValueBool(String key) {
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return isSkipSubactionsOnFailure;
		// Any key other than the skip flag throws.
		throw new IllegalArgumentException();
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject result = toJSONCommon();
		JSONArray arr = new JSONArray();
		for(ISubAction subAction : subActions) {
			JSONObject tmp = new JSONObject();
			// Each sub action is written as {identifier: config}, the same shape the constructor
			// parses.
			tmp.put(subAction.getIdentifier(), subAction.toJSON());
			arr.put(tmp);
		}
		result.put("relativeBasePath", this.relativeBasePath);
		// org.json removes a key put with null, so unset settings are left out of the output
		// instead of being written as null.
		result.put(DECISIONSPRJDISPLAYNAME, this.decisionsPrjDisplayName);
		result.put(MAXBASQUERYRETRIES, this.maxBASQueryRetries);
		result.put("subActions", arr);
		return result;
	}
}
