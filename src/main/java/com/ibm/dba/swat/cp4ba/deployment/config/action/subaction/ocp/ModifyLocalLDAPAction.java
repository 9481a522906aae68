/*
 * Builds, serializes and runs a sub-action that changes entries in a local LDAP through an
 * LDIFManager. createFromJSON validates or requires the configuration, resolves the numeric and
 * boolean settings with resolve, and turns each entity into an IModifyLocalLDAPEntity through
 * ModifyLocalLDAPEntity.fromJSON, using one shared variable resolver. toJSON writes each set value
 * back as a string. run checks that a local LDAP is available and that global parameter "LDAPInfo"
 * is present, fills in defaults for unset settings, and hands the work to ModifyLocalLDAPBase.run,
 * turning any RuntimeException into a failure status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ResolveVariablesWrapper;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ILocalLDAP;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.IModifyLocalLDAPEntity;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ModifyLocalLDAPEntity;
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

public class ModifyLocalLDAPAction extends AbstractActionSubActionBase implements ILocalLDAP, ISubAction {

	public final static String CLASSNAME = ModifyLocalLDAPAction.class.getName();
	public final static String IDENTIFIER = "MODIFYLOCALLDAP";


	/**
	 * Keys of an entity's JSON that ModifyLocalLDAPEntity.fromJSON reads itself; every other key of
	 * a user is copied as a plain LDAP attribute.
	 */
	private static final List<String> EXCLUDEUSERATTRIBUTES = Arrays.asList(
			"action",
			"type",
			"cn",
			"dn",
			"uid",
			"sn",
			"displayName",
			"userPassword", // do not include initial password
			"generatedUserPasswordLength",
			"homeDirectory", // do not include home directory
			"mail",
			"members"
	);

	/**
	 * The parameters validateConfig expects; outside validation, createFromJSON requires both
	 * whenever the sub-action is enabled.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
			"entities",
			"restartPod"
	);

	/**
	 * Optional parameters and the defaults given to validateConfig. The numeric and simulation
	 * defaults equal those run applies itself when a value is unset; for the passwords run passes
	 * null through when the key is absent.
	 */
	private final static Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put("maxNumOCPExecutionAttempts", new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put("sleepInSecBetweenOCPExecutionAttempts", new Optional(true, "5"));

		OPTIONALCONFIGPARAMS.put("simulateLDAPUpdateOnly", new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put("maximumNumPollsForRestart", new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put("sleepBetweenPollsInSecondsForRestart", new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put("delayInSecondsAfterRestart", new Optional(true, "0"));

		OPTIONALCONFIGPARAMS.put("adminPwd", new Optional(true, "-not changed-"));
		OPTIONALCONFIGPARAMS.put("userPwd", new Optional(true, "-not changed-"));
	}

	/**
	 * Always set, because an absent "restartPod" key is read as "false".
	 */
	private boolean restartPod;
	/**
	 * These Integer and Boolean settings are null when their key is absent; run substitutes
	 * defaults, and toJSON leaves them out.
	 */
	private Integer maxRestartPodPollRepeat;
	private Integer sleepSecondsBetweenRestartPodPolls;
	private Integer maxNumRetriesOCPExecution;
	private Integer sleepSecondsBetweenRetriesOCPExecution;

	private Boolean simulateLDAPUptateOnly;
	private Integer delayAfterRestart;

	/**
	 * Read without resolve, kept as given, and written back by toJSON only when set.
	 */
	private String adminPwd;
	private String allUsersPwd;

	private List<IModifyLocalLDAPEntity> entities;

	/**
	 * In validation-only mode nothing is thrown for missing keys. Otherwise an enabled sub-action
	 * must have "restartPod" and "entities". In both modes the settings and entities are then
	 * parsed from whatever keys are present.
	 */
	public static ModifyLocalLDAPAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {

		CommonData commonData = AbstractActionSubActionBase.getCommonData(debug, parent, localConfig, config);

		if (localConfig.isOnlyValidation()) {
			validateConfig(
					debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ModifyLocalLDAPAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(),
					stats,
					parent,
					localConfig,
					config,
					null,
					EXPECTEDCONFIGPARAMS,
					null,
					OPTIONALCONFIGPARAMS
			);

		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null answer from isEnabled counts as disabled, so neither key is then required.
			if(isEnabled!=null && isEnabled==true) {
				if (!config.has("restartPod")) {
					throw  new IllegalArgumentException("Parameter 'restartPod' is missing");
				}

				if (!config.has("entities")) {
					throw new IllegalArgumentException("Parameter 'entities' is missing");
				}
			}
		}

		String restartPodStr = config.has("restartPod") ? config.getString("restartPod") : "false";
		// A missing key yields "false", which is resolved and parsed like any configured value.
		boolean restartPod = Boolean.valueOf(resolve(debug, localConfig, false, restartPodStr));
		String maxRestartPodPollRepeatStr = config.has("maximumNumPollsForRestart") ? config.getString("maximumNumPollsForRestart") : null;
		String sleepSecondsBetweenRestartPodPollsStr = config.has("sleepBetweenPollsInSecondsForRestart") ? config.getString("sleepBetweenPollsInSecondsForRestart") : null;

		// Integer.valueOf throws NumberFormatException when the resolved text is not a whole
		// number, so a bad setting fails here at creation rather than in run; "10" gives 10.
		Integer maxRestartPodPollRepeat = maxRestartPodPollRepeatStr!=null ? Integer.valueOf(resolve(debug, localConfig,  maxRestartPodPollRepeatStr)) : null;
		Integer sleepSecondsBetweenRestartPodPolls = sleepSecondsBetweenRestartPodPollsStr!=null ? Integer.valueOf(resolve(debug, localConfig,  sleepSecondsBetweenRestartPodPollsStr)) : null;

		String maxNumRetriesOCPExecutionStr = config.has("maxNumOCPExecutionAttempts") ? config.getString("maxNumOCPExecutionAttempts") : null;
		String sleepSecondsBetweenRetriesOCPExecutionStr = config.has("sleepInSecBetweenOCPExecutionAttempts") ? config.getString("sleepInSecBetweenOCPExecutionAttempts") : null;
		String simulateLDAPUptateOnlyStr = config.has("simulateLDAPUpdateOnly") ? config.getString("simulateLDAPUpdateOnly") : null;
		Integer maxNumRetriesOCPExecution = maxNumRetriesOCPExecutionStr!=null ? Integer.valueOf(resolve(debug, localConfig,  maxNumRetriesOCPExecutionStr)) : null;
		Integer sleepSecondsBetweenRetriesOCPExecution = sleepSecondsBetweenRetriesOCPExecutionStr!=null ? Integer.valueOf(resolve(debug, localConfig,  sleepSecondsBetweenRetriesOCPExecutionStr)) : null;
		// Boolean.valueOf gives true only for "true" in any letter case; other text, such as
		// "yes", gives false.
		Boolean simulateLDAPUptateOnly = simulateLDAPUptateOnlyStr!=null ? Boolean.valueOf(resolve(debug, localConfig,  simulateLDAPUptateOnlyStr)) : null;

		String delayAfterRestartStr = config.has("delayInSecondsAfterRestart") ? config.getString("delayInSecondsAfterRestart") : null;
		Integer delayAfterRestart = delayAfterRestartStr!=null ? Integer.valueOf(resolve(debug, localConfig,  delayAfterRestartStr)) : null;

		String adminPwd = config.has("adminPwd") ? config.getString("adminPwd") : null;
		String allusersPwd = config.has("userPwd") ? config.getString("userPwd") : null;

		// One resolver serves every entity in the loop below.
		ResolveVariablesWrapper resolver = new ResolveVariablesWrapper(debug, localConfig, null, null, true);

		List<IModifyLocalLDAPEntity> entities = new ArrayList<IModifyLocalLDAPEntity>();
		JSONArray entitiesArr = config.has("entities") ? config.getJSONArray("entities") : null;

		// An absent array gives length 0, so the action runs with no entities.
		int len = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < len; i++) {
			JSONObject entity = entitiesArr.getJSONObject(i);
			// The exclusion list is passed so the keys fromJSON reads itself are not copied again
			// as plain attributes.
			IModifyLocalLDAPEntity resEntity = ModifyLocalLDAPEntity.fromJSON(resolver, EXCLUDEUSERATTRIBUTES, entity);
			entities.add(resEntity);
		}

		ModifyLocalLDAPAction instance = new ModifyLocalLDAPAction(commonData, restartPod, maxRestartPodPollRepeat, sleepSecondsBetweenRestartPodPolls,
				maxNumRetriesOCPExecution, sleepSecondsBetweenRetriesOCPExecution, simulateLDAPUptateOnly, delayAfterRestart, adminPwd, allusersPwd, entities);

		return instance;
	}

	public ModifyLocalLDAPAction(CommonData commonData, boolean restartPod,
			Integer maxRestartPodPollRepeat, Integer sleepSecondsBetweenRestartPolls,
			Integer maxNumRetriesOCPExecution, Integer sleepSecondsBetweenRetriesOCPExecution,
			Boolean simulateLDAPUptateOnly,
			Integer delayAfterRestart,
			String adminPwd,
			String allusersPwd,
			List<IModifyLocalLDAPEntity> entities) {

		super(commonData, false);
		this.restartPod = restartPod;
		this.maxRestartPodPollRepeat = maxRestartPodPollRepeat;
		this.sleepSecondsBetweenRestartPodPolls = sleepSecondsBetweenRestartPolls;
		this.maxNumRetriesOCPExecution = maxNumRetriesOCPExecution;
		this.sleepSecondsBetweenRetriesOCPExecution = sleepSecondsBetweenRetriesOCPExecution;
		this.simulateLDAPUptateOnly = simulateLDAPUptateOnly;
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

	/**
	 * Numbers and flags are written as strings, the form createFromJSON reads with getString, so
	 * the output can be parsed again.
	 */
	@Override
	public JSONObject toJSON() {

		JSONArray entitiesArr = new JSONArray();
		for (IModifyLocalLDAPEntity entry : this.entities) {
			JSONObject entryJSON = entry.toJSON(true);
			entitiesArr.put(entryJSON);
		}

		JSONObject res = toJSONCommon();
		// Always written, since the field always has a value.
		res.put("restartPod", String.valueOf(this.restartPod));

		// Unset settings are left out, so re-parsing leaves them null and run applies its defaults
		// again.
		if(this.maxRestartPodPollRepeat!=null) {
			res.put("maximumNumPollsForRestart", String.valueOf(this.maxRestartPodPollRepeat));
		}

		if(this.sleepSecondsBetweenRestartPodPolls!=null) {
			res.put("sleepBetweenPollsInSecondsForRestart", String.valueOf(this.sleepSecondsBetweenRestartPodPolls));
		}

		if(this.maxNumRetriesOCPExecution!=null) {
			res.put("maxNumOCPExecutionAttempts", String.valueOf(this.maxNumRetriesOCPExecution));
		}

		if(this.sleepSecondsBetweenRetriesOCPExecution!=null) {
			res.put("sleepInSecBetweenOCPExecutionAttempts", String.valueOf(this.sleepSecondsBetweenRetriesOCPExecution));
		}

		if(this.simulateLDAPUptateOnly!=null) {
			res.put("simulateLDAPUpdateOnly", String.valueOf(this.simulateLDAPUptateOnly));
		}

		if(this.delayAfterRestart!=null) {
			res.put("delayInSecondsAfterRestart", String.valueOf(this.delayAfterRestart));
		}

		if(this.adminPwd!=null) {
			res.put("adminPwd", this.adminPwd);
		}

		if(this.allUsersPwd!=null) {
			res.put("userPwd", this.allUsersPwd);
		}

		res.put("entities", entitiesArr);

		return res;

	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {

		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = AbstractActionSubActionBase.getIndent(indent);
		long start = System.currentTimeMillis();

		// When a status is returned here the method ends before the start message and the try
		// block, so no completion message is printed.
		AutomationActionStatus status = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (status != null) {
			return status;
		}

		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		try {
			// The exception is caught by the handler below and reported as a failure status, not
			// thrown to the caller.
			if (!localConfig.isLocalLDAPAvailable()) {
				String msg = "This action is only supported in a Starter or Cloud Pak Deployer deployment";
				throw new RuntimeException(msg);
			}

			LDIFManager ldapInfo = (LDIFManager) localConfig.getGlobalParamObj("LDAPInfo");
			// A missing manager returns a failure directly, without an exception; the finally
			// block still logs completion.
			if (ldapInfo == null) {
				String msg = "Failure to update LDIF secret - Reference to LDIFManager is not available";
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", msg);
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// set defaults too
			int maxRestartPodPollRepeatInt = this.maxRestartPodPollRepeat != null ? this.maxRestartPodPollRepeat.intValue() : 10;
			// Defaults: 10 restart polls 10 seconds apart, 10 execution attempts 5 seconds apart,
			// no simulation and 0 seconds delay after restart; they equal the values in
			// OPTIONALCONFIGPARAMS.
			int sleepSecondsBetweenRestartPodPollsInt = this.sleepSecondsBetweenRestartPodPolls != null ? this.sleepSecondsBetweenRestartPodPolls
					.intValue() : 10;
			int maxNumRetriesOCPExecutionInt = this.maxNumRetriesOCPExecution != null ? this.maxNumRetriesOCPExecution.intValue()
					: 10;
			int sleepSecondsBetweenRetriesOCPExecutionInt = this.sleepSecondsBetweenRetriesOCPExecution != null
					? this.sleepSecondsBetweenRetriesOCPExecution.intValue()
					: 5;
			boolean simulateLDAPUptateOnlyInt = this.simulateLDAPUptateOnly != null ? this.simulateLDAPUptateOnly.booleanValue()
					: false;
			int delayAfterRestartInt = this.delayAfterRestart != null ? this.delayAfterRestart.intValue() : 0;

			// The status from ModifyLocalLDAPBase.run is returned as is; a RuntimeException it
			// throws is caught below.
			return ModifyLocalLDAPBase.run(log, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, globalContext, internalContext, ldapInfo,
					this.isSkipSubactionsOnFailure, this.restartPod, maxRestartPodPollRepeatInt, sleepSecondsBetweenRestartPodPollsInt,
					maxNumRetriesOCPExecutionInt, sleepSecondsBetweenRetriesOCPExecutionInt, simulateLDAPUptateOnlyInt, delayAfterRestartInt, this.adminPwd,
					this.allUsersPwd, this.entities);

		} catch (RuntimeException e) {
			// The stack trace is added to the message; the status follows
			// isSkipSubactionsOnFailure, as in the LDAPInfo check.
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to update LDAP users - Error: " + e + "\n" + Util.getStacktrace(e));
			return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;

		} finally {
			// Runs for every return after the start message, including both failure paths.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}

	}

}
