/*
 * Groups child actions under one description and runs them as a unit. The JSON constructor reads
 * the description and failIfActionFails, then lets parseActions fill the child list with this
 * container as parent; the other constructor takes a ready-made list. run decides once whether the
 * container is enabled. When it is disabled, run returns a SKIP result sized by the children's
 * sub-action total; otherwise it hands the children and failIfActionFails to executeActions.
 * toJSONObject writes each child as a one-key object keyed by its identifier.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContainerAction extends AbstractContainerBase implements IAction {
	public static final String CLASSNAME = ContainerAction.class.getName();
	public static final ACTIONS ACTION = ACTIONS.CONTAINER;
	
	/**
	 * Passed to executeActions on each run; defaults to true when the JSON omits it.
	 */
	private boolean failIfActionFails;
	/**
	 * Child actions in configuration order; filled by parseActions or supplied whole by the second
	 * constructor.
	 */
	private List<IAction> actions = new ArrayList<IAction>();

	public ContainerAction(ILog debug, int indent, IAction parent, boolean isLocalFilesOnly, boolean dontLoadNewerVersion, String basePath, String fileBreadCrump, ILocalConfig localConfig, AutomationScriptValidationStats stats, JSONObject config) {
		super(getCommonData(debug, parent, localConfig, config));
		
		// The description is read before anything else so the start message can show it.
		this.description = (config.has("description") ? resolve(debug, localConfig, config.getString("description")) : null);
		
		AutomationScriptValidationStats localStats = new AutomationScriptValidationStats();

		if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "ContainerAction-Constructor", "----- Starting to load configuration for 'ContainerAction="+this.description+"'");
		if(localConfig.isOnlyValidation()) {
			SysOut.println("\n"+getIndent(indent)+" ----- Starting to load configuration for 'ContainerAction="+this.description+"'");
		}
		
		try {
			this.failIfActionFails = (config.has("failIfActionFails") ? config.getBoolean("failIfActionFails") : true);

			// Forwards the file-loading flags, base path and breadcrumb unchanged, and passes
			// localStats so the children's counts are gathered here.
			parseActions(debug, indent, this, actions, isLocalFilesOnly, dontLoadNewerVersion, basePath, fileBreadCrump, localConfig, localStats, config);
		} catch(JSONException e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "ContainerAction-Constructor", "Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			SysOut.println("ContainerAction-Constructor - Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			throw e;
		} finally {
			if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "ContainerAction-Constructor", "----- Finished loading configuration for 'ContainerAction' - "+localStats.toString());
			if(localConfig.isOnlyValidation()) {
				SysOut.println("\n"+getIndent(indent) + "----- Finished loading configuration for 'ContainerAction="+this.description+"' - "+localStats.toString());
			}

			// Because this sits in finally, the caller's stats get the children's counts even when
			// parsing throws.
			stats.add(localStats);
		}
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show up in this container;
	 * the configuration is null here.
	 */
	public ContainerAction(IAction parent, boolean isEnabled, boolean isSkipSubactionsOnFailure, String description, boolean failIfActionFails, List<IAction> actions) {
		super(new AbstractActionSubActionBase.CommonData(parent, null, isEnabled, isSkipSubactionsOnFailure, null, description, 0, 0, null, null, false));
		this.failIfActionFails = failIfActionFails;
		this.actions = actions;
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject result = toJSONCommon();
		result.put("failIfActionFails", failIfActionFails);
		
		// This local array shares the field's name, which is why the loop reads this.actions
		// explicitly.
		JSONArray actions = new JSONArray();
		for(IAction action : this.actions) {
			JSONObject tmp = new JSONObject();
			tmp.put(action.getIdentifier(), action.toJSONObject());
			actions.put(tmp);
		}
		result.put("actions", actions);
		return result;
	}
	
	@Override
	public String getIdentifier() {
		return ACTION.id;
	}

	@Override
	public boolean isContainerAction() {
		return true;
	}
	
	@Override
	public int getNumSubActions() {
		int numOfSubActions = 0;
		for(IAction action : this.actions) {
			numOfSubActions += action.getNumSubActions();
		}
		
		return numOfSubActions;
	}

	@Override
	public int getDelayBeforeInSec() {
		return this.delayBeforeInSec;
	}

	@Override
	public int getDelayAfterInSec() {
		return this.delayAfterInSec;
	}
	
	/**
	 * A container has no base path of its own, and every call throws IllegalArgumentException.
	 */
	@Override
	public String getRelativeBasePath() {
		throw new IllegalArgumentException();
	}

	/**
	 * Both keys match ignoring case. Any other key throws IllegalArgumentException instead of
	 * returning false.
	 */
	@Override
	public boolean hasKey(String key) {
		if("failIfActionFails".equalsIgnoreCase(key)) return true;
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return true;
		throw new IllegalArgumentException();
	}

	/**
	 * No string value exists for any key; every call throws.
	 */
	@Override
	public String getValue(String key) {
		throw new IllegalArgumentException();
	}

	/**
	 * No integer value exists for any key; every call throws.
	 */
	@Override
	public Integer getValueInt(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public Boolean getValueBool(String key) {
		if("failIfActionFails".equalsIgnoreCase(key)) return failIfActionFails;
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return isSkipSubactionsOnFailure;
		throw new IllegalArgumentException();
	}
	
	@Override
	public AutomationActionResult run(ILog debug, int indent, ILocalConfig localConfig, Map<String, Object> globalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		String indentStr = getIndent(indent);
		// This is the total from getNumSubActions, summed over all children. The skip
		// result reports this number.
		int numSubActions = getNumSubActions();

		// Enablement is evaluated only on the first run and cached in the field, so later runs
		// reuse that answer.
		if(this.isEnabled == null) {
			this.isEnabled = isEnabled(debug, localConfig, globalContext, config);
		}

		if(!this.isEnabled.booleanValue()) {
			SysOut.println(indentStr + "Action is disabled - Skipping execution");
			if(isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Action is disabled - Skipping execution");
			// The counts in the skip result are the children's total; with children of 3 and 2
			// sub-actions, both count arguments are 5.
			return new AutomationActionResult(numSubActions, numSubActions, 0, 0, AutomationActionStatus.SKIP);
		}	

		// The children run through the shared executeActions, and failIfActionFails decides how a
		// failing child affects the container.
		return executeActions(debug, indent, CLASSNAME, true, localConfig, globalContext, this.failIfActionFails, this.actions);
	}
}
