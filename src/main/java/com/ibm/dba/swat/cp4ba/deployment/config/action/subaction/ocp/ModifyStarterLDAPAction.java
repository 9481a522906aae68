/*
 * Builds and runs a sub-action that changes entries in the Starter deployment's LDAP data.
 * createFromJSON checks the required keys when the action is enabled and not validation-only,
 * reads the restart and polling settings and the passwords with defaults, and turns each element
 * of "entities" into an entity object. toJSON writes the same settings back. run returns early
 * through the disabled check, requires a Starter deployment and an LDIFManager from the local
 * config, then passes every setting to ModifyStarterLDAPBase.run. Any RuntimeException becomes a
 * failure status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.IModifyStarterLDAPEntity;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.IStarterLDAP;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ModifyStarterLDAPEntity;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyStarterLDAPAction extends AbstractActionSubActionBase implements IStarterLDAP, ISubAction {
	public static final String CLASSNAME = ModifyStarterLDAPAction.class.getName();

	public static final String IDENTIFIER = "MODIFYSTARTERLDAP";

	/**
	 * Only validateConfig reads this list; at run time the presence of these keys is checked
	 * separately in createFromJSON, and only when the action is enabled.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { "entities", "restartPod" });

	/**
	 * These defaults are only handed to validateConfig. createFromJSON applies its own: 10, 10 and
	 * 0 for the numbers, and null rather than "-not changed-" for an absent password.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put("maximumNumPollsForRestart", new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put("sleepBetweenPollsInSecondsForRestart", new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put("delayInSecondsAfterRestart", new Optional(true, "0"));
		OPTIONALCONFIGPARAMS.put("adminPwd", new Optional(true, "-not changed-"));
		OPTIONALCONFIGPARAMS.put("userPwd", new Optional(true, "-not changed-"));
	}

	private boolean restartPod;
	/**
	 * maxRepeat, sleepSeconds and delayAfterRestart are passed unchanged to
	 * ModifyStarterLDAPBase.run together with restartPod.
	 */
	private int maxRepeat;
	private int sleepSeconds;
	private int delayAfterRestart;
	/**
	 * Null means the key was absent; toJSON then leaves the key out, so an absent password stays
	 * absent after a round trip.
	 */
	private String adminPwd;
	private String allUsersPwd;

	private List<IModifyStarterLDAPEntity> entities;

	public static ModifyStarterLDAPAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// In validation-only mode, problems are recorded in stats and logging is passed only when
		// info is loggable. The method still goes on to parse and build the action.
		if (localConfig.isOnlyValidation()) {
			validateConfig((debug.isInfoLoggable(CLASSNAME) ? debug : null), indent, false, ModifyStarterLDAPAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result is treated like false, so a disabled action is built even when
			// required keys are missing.
			if (isEnabled != null && isEnabled) {
				if (!config.has("restartPod")) {
					throw new IllegalArgumentException("Parameter 'restartPod' is missing");
				}
				if (!config.has("entities")) {
					throw new IllegalArgumentException("Parameter 'entities' is missing");
				}
			}
		}
		// Runs in every mode, including validation-only and disabled, because the presence checks
		// above are skipped there; an absent restartPod is read as false, and org.json getBoolean
		// throws JSONException if it is present but not a boolean.
		boolean restartPod = config.has("restartPod") ? config.getBoolean("restartPod") : false;
		// org.json getInt throws JSONException when the value cannot be read as a number; absent
		// keys fall back to the same numbers listed in OPTIONALCONFIGPARAMS.
		int maxRepeat = config.has("maximumNumPollsForRestart") ? config.getInt("maximumNumPollsForRestart") : 10;
		int sleepSeconds = config.has("sleepBetweenPollsInSecondsForRestart") ? config.getInt("sleepBetweenPollsInSecondsForRestart") : 10;
		int delayAfterRestart = config.has("delayInSecondsAfterRestart") ? config.getInt("delayInSecondsAfterRestart") : 0;
		String adminPwd = config.has("adminPwd") ? config.getString("adminPwd") : null;
		String allusersPwd = config.has("userPwd") ? config.getString("userPwd") : null;

		List<IModifyStarterLDAPEntity> entities = new ArrayList<IModifyStarterLDAPEntity>();
		JSONArray entitiesArr = config.has("entities") ? config.getJSONArray("entities") : null;
		// With no "entities" key, len is 0, the loop is skipped and the action gets an empty list.
		final int len = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < len; ++i) {
			// Each array element must be an object; any other element makes getJSONObject throw
			// JSONException.
			JSONObject entity = entitiesArr.getJSONObject(i);
			entities.add(ModifyStarterLDAPEntity.fromJSON(entity));
		}

		return new ModifyStarterLDAPAction(commonData, restartPod, maxRepeat, sleepSeconds, delayAfterRestart, adminPwd, allusersPwd, entities);
	}

	public ModifyStarterLDAPAction(CommonData commonData, boolean restartPod, int maxRepeat, int sleepSeconds, int delayAfterRestart, String adminPwd, String allusersPwd, List<IModifyStarterLDAPEntity> entities) {
		super(commonData, false);

		this.restartPod = restartPod;
		this.maxRepeat = maxRepeat;
		this.sleepSeconds = sleepSeconds;
		this.delayAfterRestart = delayAfterRestart;
		this.adminPwd = adminPwd;
		this.allUsersPwd = allusersPwd;
		this.entities = entities;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	@Override
	public JSONObject toJSON() {
		// Each entity is serialized with toJSON(true), in list order.
		JSONArray entitiesArr = new JSONArray();
		for (IModifyStarterLDAPEntity entry : this.entities) {
			entitiesArr.put(entry.toJSON(true));
		}

		// The common fields come first, and this action's settings are then added to the same
		// object.
		JSONObject result = this.toJSONCommon();
		result.put("restartPod", this.restartPod);
		result.put("maximumNumPollsForRestart", this.maxRepeat);
		result.put("sleepBetweenPollsInSecondsForRestart", this.sleepSeconds);
		result.put("delayInSecondsAfterRestart", this.delayAfterRestart);
		if (this.adminPwd != null) {
			result.put("adminPwd", adminPwd);
		}
		if (this.allUsersPwd != null) {
			result.put("userPwd", this.allUsersPwd);
		}
		result.put("entities", entitiesArr);

		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, String> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final String indentStr = this.getIndent(indent);
		final long start = System.currentTimeMillis();

		// A non-null status ends the call here, before the try block, so neither the start nor the
		// completion message is printed.
		AutomationActionStatus disabledCheckResult = this.handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		this.printStartSubAction(log, isFineLoggable, getClass(), indentStr);
		try {
			// This exception is caught below and reported as a failure status like any other
			// RuntimeException.
			if (!localConfig.isStarterDeployment()) {
				throw new RuntimeException("This action is only supported in a Starter deployment");
			}

			// A stored object of another type raises ClassCastException, which the catch below
			// also turns into a failure.
			LDIFManager ldapInfo = (LDIFManager) localConfig.getGlobalParamObj("StarterPatternLDAPInfo");
			if (ldapInfo == null) {
				this.printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to update LDIF secret - Reference to LDIFManager is not available");
				// isSkipSubactionsOnFailure chooses between failing only this sub-action and also
				// skipping the sub-actions after it.
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
			}

			// The returned status comes straight from the shared base logic; the finally block
			// still logs completion after it returns.
			return ModifyStarterLDAPBase.run(log, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, ldapInfo, isSkipSubactionsOnFailure, restartPod, maxRepeat, sleepSeconds, delayAfterRestart, adminPwd, allUsersPwd, entities);
		} catch (RuntimeException e) {
			this.printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to update LDAP users - Error: " + e + "\n" + Util.getStacktrace(e));
			return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
		} finally {
			// Runs on every path that printed the start message, including both early failure
			// returns, and reports the time elapsed since start.
			this.printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start);
		}
	}

}
