/*
 * Builds a BAA automation action from a JSON configuration and can write it back to JSON. The
 * constructor first reads the optional base path and name. It then walks the "subActions" array,
 * where each entry is an object whose key names the sub-action type and whose value is that
 * sub-action's own configuration, and hands it to the matching createFromJSON factory. Load counts
 * collect in a local stats object that is merged into the caller's stats even if loading throws. A
 * second constructor plus addSubAction build the same action without JSON, and toJSONObject emits
 * sub-actions in the shape the constructor parses.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.baa.BAADeleteProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AddCollaboratorsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.DetermineDeployedInfoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.ExtractProjectTWXInfoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.ImportProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.PatchSolutionTWXAction;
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

public class BAAAction extends AbstractActionBase {
	public static final String CLASSNAME = BAAAction.class.getName();
	public static final ACTIONS ACTION = ACTIONS.BAA;
	/**
	 * Base path used when the configuration has no "relativeBasePath" key.
	 */
	public static final String DEFAULTBASEPATH = "Business Automation Application";

	/**
	 * Optional name. It stays null when the configuration has no "name" key, and toJSONObject
	 * writes it back.
	 */
	private String name;

	public BAAAction(ILog debug, int indent, IAction parent, ILocalConfig localConfig, AutomationScriptValidationStats stats, JSONObject config) {
		// The base path must be known inside the super call, so it is computed inline: a
		// configured value goes through resolve, otherwise DEFAULTBASEPATH is used.
		super(getCommonData(debug, parent, localConfig, config), (config.has("relativeBasePath") ? resolve(debug, localConfig, config.getString("relativeBasePath")) : BAAAction.DEFAULTBASEPATH));
		
		// Holds counts for this action's sub-actions only, so the finished message can report them
		// before they are added to the caller's totals.
		AutomationScriptValidationStats localStats = new AutomationScriptValidationStats();

		if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "BAAAction-Constructor", "Starting to load configuration for 'BAAAction'");
		// In validation-only mode, progress also goes to the console so nested actions show as an
		// indented outline.
		if(localConfig.isOnlyValidation()) {
			SysOut.println("\n"+getIndent(indent) + "Starting to load configuration for 'BAAAction'");
		}
		
		try {
			name = (config.has("name") ? resolve(debug, localConfig, config.getString("name")) : null);

			// A missing "subActions" key and an empty array both leave the action with no
			// sub-actions.
			JSONArray subActions = (config.has("subActions") ? config.getJSONArray("subActions") : null);
			
			if(subActions != null) {
				for(int i=0; i<subActions.length(); i++) {
					JSONObject subActionJSON = subActions.getJSONObject(i);
					
					// Only one key is read per entry, so {"PRINTMESSAGE": {...}} selects
					// PrintMessageAction and its value becomes that factory's configuration. An
					// entry with no keys makes next() fail.
					String subActionType = subActionJSON.keys().next().toString();
					ISubAction subAction = null;
					
					// Every factory gets indent+1, so its output nests under this action, and this
					// action as its parent and stats sink.
					if("DOWNLOADRESOURCES".equals(subActionType)) {
						subAction = DownloadResourcesAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("PRINTMESSAGE".equals(subActionType)) {						
						subAction = PrintMessageAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("EXTRACTTWXPROJECTINFO".equals(subActionType)) {
						subAction = ExtractProjectTWXInfoAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("PATCHSOLUTION".equals(subActionType)) {
						subAction = PatchSolutionTWXAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("IMPORTPROJECT".equals(subActionType)) {
						subAction = ImportProjectAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("ADDCOLLABORATORS".equals(subActionType)) {
						subAction = AddCollaboratorsAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("DELETEPROJECT".equals(subActionType)) {
						subAction = BAADeleteProjectAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if("DETERMINEDEPLOYEDINFO".equals(subActionType)) {
						subAction = DetermineDeployedInfoAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else {
						// An unknown type is printed and then thrown as IllegalArgumentException.
						// The JSONException handler does not catch it, so the whole load stops,
						// but the finally block still merges the counts gathered so far.
						SysOut.println(getIndent(indent) + "Failure - Unknown BAA sub action of type '"+subActionType+"'");
						throw new IllegalArgumentException("Failure - Unknown BAA sub action of type '"+subActionType+"'");
					}

					// A factory may return null; such entries are dropped rather than stored.
					if(subAction != null) {
						this.subActions.add(subAction);
					}
				}
			}
		} catch(JSONException e) {
			// Logs the whole configuration, pretty-printed with indent 1, plus the stack trace at
			// SEVERE, then rethrows so the caller still sees the parse failure.
			debug.log(LogLevel.SEVERE, CLASSNAME, "BAAAction-Constructor", "Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			SysOut.println("BAAAction-Constructor - Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			throw e;
		} finally {
			if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "BAAAction-Constructor", "Finished loading configuration for 'BAAAction' - "+localStats.toString());
			if(localConfig.isOnlyValidation()) {
				SysOut.println(getIndent(indent) + "Finished loading configuration for 'BAAAction' - "+localStats.toString());
			}

			// Because this sits in finally, partial counts from a failed load still reach the
			// caller's stats.
			stats.add(localStats);
		}
	}
	
	/**
	 * Builds the action from plain values with no parent. relativeBasePath and name are stored as
	 * given, with no resolve and no default, and sub-actions must be added afterwards with
	 * addSubAction.
	 */
	public BAAAction(JSONObject config, boolean isEnabled, boolean isSkipSubactionsOnFailure, String description, String relativeBasePath, String name) {
		super(new AbstractActionSubActionBase.CommonData(null, config, isEnabled, isSkipSubactionsOnFailure, null, description, 0, 0, null, null, false), relativeBasePath);
		this.name = name;
	}
	
	/**
	 * Appends to the list the JSON constructor fills, so toJSONObject writes sub-actions in
	 * insertion order.
	 */
	public void addSubAction(ISubAction subAction) {
		this.subActions.add(subAction);
	}

	@Override
	public String getIdentifier() {
		return ACTION.id;
	}


	/**
	 * The key is matched ignoring case, and it is the only one; every other key gives false.
	 */
	@Override
	public boolean hasKey(String key) {
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return true;
		return false;
	}

	/**
	 * Any key that hasKey rejects throws here, so check hasKey first.
	 */
	@Override
	public Boolean getValueBool(String key) {
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return isSkipSubactionsOnFailure;
		throw new IllegalArgumentException();
	}
	
	@Override
	public JSONObject toJSONObject() {
		// toJSONCommon supplies the shared fields, and this method adds the base path, name and
		// sub-actions. Each sub-action is wrapped as {identifier: json}, the same shape the
		// constructor reads. A null name puts no "name" key, because org.json removes keys set to
		// null.
		JSONObject result = toJSONCommon();
		JSONArray arr = new JSONArray();
		for(ISubAction subAction : subActions) {
			JSONObject tmp = new JSONObject();
			tmp.put(subAction.getIdentifier(), subAction.toJSON());
			arr.put(tmp);
		}
		result.put("relativeBasePath", this.relativeBasePath);
		result.put("name", this.name);
		result.put("subActions", arr);
		return result;
	}
	
}
