/*
 * Adds users and groups to a local LDAP, can set admin and user passwords, and then gives Cloud
 * Pak roles to users that carry roles. createFromJSON reads the sub-action JSON into typed,
 * nullable settings, and readConfig turns the "entities" array into LDAP entities plus
 * role-assignment entries. At run time the entities, and possibly the passwords, from an optional
 * external config file are merged in. The LDAP change is then delegated to
 * ModifyLocalLDAPBase.run, and only if that succeeds and entities exist does
 * ManageCloudPakUsersBase.run apply the roles. toJSON writes the settings back in the same key
 * names that createFromJSON reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.AddUsersGroupsEntity;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ILocalLDAP;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.IModifyLocalLDAPEntity;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ManageCloudPakUsersEntity;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works as a sub-action that needs a local LDAP: run fails unless the local config reports one as
 * available.
 */
public class AddUsersGroupsToEnvAction extends AbstractActionSubActionBase implements ILocalLDAP, ISubAction {

	public final static String CLASSNAME = AddUsersGroupsToEnvAction.class.getName();

	public final static String IDENTIFIER = "ADDUSERSGROUPSTOENV";
	
	public final static String CONFIGFILE = "configFile";

	/**
	 * Passed to AddUsersGroupsEntity.fromJSON for every entity that readConfig parses, whether the
	 * entity comes from the sub-action JSON or from the external config file.
	 */
	private final static List<String> EXCLUDEUSERATTRIBUTES;

	static {
		EXCLUDEUSERATTRIBUTES = Arrays.asList("enabled", "roles",
				"action", "type", "cn",
				"dn", "uid", "sn", "userPassword",
				"homeDirectory", "mail", "members");
	}

	/**
	 * Used only by validateConfig in validation mode; outside validation, createFromJSON checks
	 * "restartPod" itself, and only for enabled sub-actions.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("entities", "restartPod");
	/**
	 * The default strings here ("10", "5", "false", "0") match the fallbacks that run applies to
	 * null fields, so a change to one must be made in the other too.
	 */
	private final static Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put(CONFIGFILE, new Optional(true, "-no config file-"));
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
	 * Each nullable field below holds null when its key is absent from the JSON, and run then
	 * substitutes a built-in default.
	 */
	private String configFile;
	private boolean restartPod;
	private Integer maxRestartPodPollRepeat;
	private Integer sleepSecondsBetweenRestartPodPolls;
	private Integer maxNumRetriesOCPExecution;
	private Integer sleepSecondsBetweenRetriesOCPExecution;
	private Boolean simulateLDAPUptateOnly;
	private Integer delayAfterRestart;
	/**
	 * Both password fields can be replaced during run by values from the external config file, and
	 * the replacement stays in the object, so later runs and toJSON see it.
	 */
	private String adminPwd;
	private String allUsersPwd;

	/**
	 * Holds only entities that reported themselves enabled when readConfig parsed them.
	 */
	private List<AddUsersGroupsEntity> entities;
	/**
	 * Derived from enabled user entities that have roles; each entry is an ADD for that user's CN.
	 */
	private List<ManageCloudPakUsersEntity> manageCPUsersEntities;

	/**
	 * Builds the sub-action from its JSON; every value is read as a string and passed through
	 * resolve before it is parsed, so placeholders can be used in numeric and boolean fields.
	 */
	public static AddUsersGroupsToEnvAction createFromJSON(ILog log, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats validationStats, JSONObject oJSONSubAction) {
		CommonData commonData = AbstractActionSubActionBase.getCommonData(log, parent, localConfig, oJSONSubAction);

		// In validation mode the JSON is only checked against the expected and optional keys;
		// otherwise a missing "restartPod" is fatal only when the sub-action is enabled.
		if (localConfig.isOnlyValidation()) {
			validateConfig(log.isInfoLoggable(CLASSNAME) ? log : null, indent, false, AddUsersGroupsToEnvAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), validationStats,
					parent, localConfig, oJSONSubAction, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);			
		} else {
			Boolean isEnabled = AbstractActionSubActionBase.isEnabled(log, parent, localConfig, oJSONSubAction);
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (!oJSONSubAction.has("restartPod")) {
					throw new IllegalArgumentException("Parameter 'restartPod' is missing");
				}
			}
		}

		String configFile = oJSONSubAction.has(CONFIGFILE) ? oJSONSubAction.getString(CONFIGFILE) : null;
		String restartPodStr = oJSONSubAction.has("restartPod")
				? oJSONSubAction.getString("restartPod")
				: "false";
		// Boolean.valueOf yields true only for "true" in any case, so an absent key or a resolved
		// value such as "yes" both give false.
		boolean restartPod = Boolean.valueOf(resolve(log, localConfig, false, restartPodStr));
		String maxRestartPodPollRepeatStr = oJSONSubAction.has("maximumNumPollsForRestart")
				? oJSONSubAction.getString("maximumNumPollsForRestart")
				: null;
		String sleepSecondsBetweenRestartPodPollsStr = oJSONSubAction.has("sleepBetweenPollsInSecondsForRestart")
				? oJSONSubAction.getString("sleepBetweenPollsInSecondsForRestart")
				: null;
		// Integer.valueOf throws NumberFormatException if the resolved text is not an integer, for
		// example "ten".
		Integer maxRestartPodPollRepeat = maxRestartPodPollRepeatStr != null
				? Integer.valueOf(resolve(log, localConfig, maxRestartPodPollRepeatStr))
				: null;
		Integer sleepSecondsBetweenRestartPolls = sleepSecondsBetweenRestartPodPollsStr != null
				? Integer.valueOf(resolve(log, localConfig, sleepSecondsBetweenRestartPodPollsStr))
				: null;

		String maxNumRetriesOCPExecutionStr = oJSONSubAction.has("maxNumOCPExecutionAttempts")
				? oJSONSubAction.getString("maxNumOCPExecutionAttempts")
				: null;
		String sleepSecondsBetweenRetriesOCPExecutionStr = oJSONSubAction
				.has("sleepInSecBetweenOCPExecutionAttempts")
						? oJSONSubAction.getString("sleepInSecBetweenOCPExecutionAttempts")
						: null;
		String simulateLDAPUptateOnlyStr = oJSONSubAction.has("simulateLDAPUpdateOnly")
				? oJSONSubAction.getString("simulateLDAPUpdateOnly")
				: null;
		Integer maxNumRetriesOCPExecution = maxNumRetriesOCPExecutionStr != null
				? Integer.valueOf(resolve(log, localConfig, maxNumRetriesOCPExecutionStr))
				: null;
		Integer sleepSecondsBetweenRetriesOCPExecution = sleepSecondsBetweenRetriesOCPExecutionStr != null
				? Integer.valueOf(resolve(log, localConfig, sleepSecondsBetweenRetriesOCPExecutionStr))
				: null;
		Boolean simulateLDAPUptateOnly = simulateLDAPUptateOnlyStr != null
				? Boolean.valueOf(resolve(log, localConfig, simulateLDAPUptateOnlyStr))
				: null;

		String delayAfterRestartStr = oJSONSubAction.has("delayInSecondsAfterRestart")
				? oJSONSubAction.getString("delayInSecondsAfterRestart")
				: null;
		Integer delayAfterRestart = delayAfterRestartStr != null
				? Integer.valueOf(resolve(log, localConfig, delayAfterRestartStr))
				: null;

		String adminPwd = oJSONSubAction.has("adminPwd")
				? oJSONSubAction.getString("adminPwd")
				: null;
		String allusersPwd = oJSONSubAction.has("userPwd")
				? oJSONSubAction.getString("userPwd")
				: null;

		List<AddUsersGroupsEntity> entities = new ArrayList<>();
		List<ManageCloudPakUsersEntity> manageCPUsersEntities = new ArrayList<>();
		JSONArray oJSONEntities = oJSONSubAction.has("entities")
				? oJSONSubAction.getJSONArray("entities")
				: null;

		// Fills both lists in one pass; a missing "entities" key just leaves them empty.
		readConfig(oJSONEntities, entities, manageCPUsersEntities);
		
		// Disables the sub-action when there is nothing to do. A config file alone keeps it
		// enabled because that file can supply entities or passwords at run time.
		if ((entities == null || entities.isEmpty()) && configFile == null && adminPwd == null && allusersPwd == null ) {
			commonData.isEnabled = Boolean.FALSE;
		}

		return new AddUsersGroupsToEnvAction(commonData, configFile, restartPod, maxRestartPodPollRepeat,
				sleepSecondsBetweenRestartPolls, maxNumRetriesOCPExecution, sleepSecondsBetweenRetriesOCPExecution,
				simulateLDAPUptateOnly, delayAfterRestart, adminPwd, allusersPwd, entities, manageCPUsersEntities);
	}

	/**
	 * For each element of the array (none when the array is null), builds an entity and keeps it
	 * only if enabled. A USER with roles also gets an ADD role entry, so one user JSON can end up
	 * in both lists. Each element must be a JSON object.
	 */
	private static void readConfig(JSONArray oJSONEntities, List<AddUsersGroupsEntity> entities,
			List<ManageCloudPakUsersEntity> manageCPUsersEntities) {
		int len = oJSONEntities != null ? oJSONEntities.length() : 0;
		for (int i = 0; i < len; ++i) {
			JSONObject oJSONEntity = oJSONEntities.getJSONObject(i);
			AddUsersGroupsEntity usersGroupsEntity = AddUsersGroupsEntity.fromJSON(EXCLUDEUSERATTRIBUTES, oJSONEntity);
			if (usersGroupsEntity.isEnabled()) {
				entities.add(usersGroupsEntity);
				if (usersGroupsEntity.getType() == LDIFEntry.TYPE.USER && usersGroupsEntity.hasRoles()) {
					ManageCloudPakUsersEntity manageCPUsersEntity = new ManageCloudPakUsersEntity(
							usersGroupsEntity.getCN(), ACTION_ADD_DELETE_UPDATE.ADD, LDIFEntry.TYPE.USER,
							usersGroupsEntity.getRoles(), false);
					manageCPUsersEntities.add(manageCPUsersEntity);
				}
			}
		}
	}

	/**
	 * Keeps the given lists by reference; run copies them before adding config-file entries.
	 */
	public AddUsersGroupsToEnvAction(CommonData commonData, String configFile, boolean restartPod,
			Integer maxRestartPodPollRepeat, Integer sleepSecondsBetweenRestartPolls,
			Integer maxNumRetriesOCPExecution, Integer sleepSecondsBetweenRetriesOCPExecution,
			Boolean simulateLDAPUptateOnly, Integer delayAfterRestart, String adminPwd, String allusersPwd,
			List<AddUsersGroupsEntity> entities,
			List<ManageCloudPakUsersEntity> manageCPUsersEntities) {
		super(commonData, false);
		this.configFile = configFile;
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
		this.manageCPUsersEntities = manageCPUsersEntities;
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
	 * Optional settings are written only when non-null, while "restartPod" is always written as a
	 * string; numeric settings are put as numbers.
	 */
	@Override
	public JSONObject toJSON() {
		JSONArray oJSONEntities = new JSONArray();
		for (AddUsersGroupsEntity entry : this.entities) {
			oJSONEntities.put(entry.toJSON());
		}
		JSONObject rv = toJSONCommon();
		if (this.configFile != null) {
			rv.put(CONFIGFILE, this.configFile);
		}
		rv.put("restartPod", String.valueOf(this.restartPod));
		if (this.maxRestartPodPollRepeat != null) {
			rv.put("maximumNumPollsForRestart", this.maxRestartPodPollRepeat);
		}
		if (this.sleepSecondsBetweenRestartPodPolls != null) {
			rv.put("sleepBetweenPollsInSecondsForRestart", this.sleepSecondsBetweenRestartPodPolls);
		}
		if (this.maxNumRetriesOCPExecution != null) {
			rv.put("maxNumOCPExecutionAttempts", this.maxNumRetriesOCPExecution);
		}
		if (this.sleepSecondsBetweenRetriesOCPExecution != null) {
			rv.put("sleepInSecBetweenOCPExecutionAttempts",
					this.sleepSecondsBetweenRetriesOCPExecution);
		}
		if (this.simulateLDAPUptateOnly != null) {
			rv.put("simulateLDAPUpdateOnly", String.valueOf(this.simulateLDAPUptateOnly));
		}
		if (this.delayAfterRestart != null) {
			rv.put("delayInSecondsAfterRestart", this.delayAfterRestart);
		}
		if (this.adminPwd != null) {
			rv.put("adminPwd", this.adminPwd);
		}
		if (this.allUsersPwd != null) {
			rv.put("userPwd", this.allUsersPwd);
		}
		// The "entities" key is left out entirely when there are no entities.
		if (!this.entities.isEmpty()) {
			rv.put("entities", oJSONEntities);
		}
		return rv;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dba.swat.cp4ba.deployment.config.action.IAction#run(com.ibm.dba.swat.cp4ba.tools.logging.ILog, int, com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig, com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig, java.util.Map, java.util.Map)
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, String> globalContext, Map<String, Object> internalContext) {
		// Runs the sub-action: disabled check, config-file merge, LDAP update, then role
		// assignment. Expected failures return FAILURE, or FAILUREANDSKIPREMAINING when
		// isSkipSubactionsOnFailure is set; runtime exceptions are turned into the same statuses.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		
		long start = System.currentTimeMillis();

		{
			// test for disabled sub actions
			AutomationActionStatus result = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr,
					localConfig, globalContext, internalContext);
			// A non-null result means the disabled handling produced the final status; this return
			// happens before the try block, so no completion message is printed for it.
			if (result != null) {
				return result;
			}
		}

		printStartSubAction(log, isFineLoggable, getClass(), indentStr,
				localConfig, globalContext, internalContext);

		try {
			
			// Thrown inside the try so the catch below turns it into a failure status.
			if (!localConfig.isLocalLDAPAvailable()) {
				throw new RuntimeException("This action is only supported in a Starter or Cloud Pak Deployer deployment");
			}
			
			// Working copies so that entities read from the config file never accumulate in the
			// instance lists across repeated runs.
			List<AddUsersGroupsEntity> runEntities = new ArrayList<>(this.entities);
			List<ManageCloudPakUsersEntity> runManageCPUsersEntities = new ArrayList<>(this.manageCPUsersEntities);

			// A blank or whitespace-only path is treated as no config file.
			if (this.configFile != null && !"".equals(this.configFile.trim())) {
				String localConfigFile = resolve(log, localConfig, globalContext, internalContext, true, this.configFile);
				// A relative resolved path is made absolute with FileUtil; an absolute one is used
				// as is.
				String configFileAbs = FileUtil.isAbsolutePath(localConfigFile) ? localConfigFile : FileUtil.ensureAbsolutePathForInput(localConfigFile, false, localConfig.isDevEnv());
				File file = new File(configFileAbs);
				// A missing file ends the run with a failure status instead of an exception. The
				// message shows the original configured path in parentheses when it differs from
				// the resolved absolute path.
				if (!file.exists()) {
					if (log.isSevereLoggable(CLASSNAME)) {
						log.log(LogLevel.SEVERE, CLASSNAME, "run",
								"Config file '" + configFileAbs + "'"
										+ (!configFileAbs.equals(this.configFile) ? "(" + this.configFile + ")" : "")
										+ " does not exist");
					}
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Config file '" + configFileAbs + "'"
							+ (!configFileAbs.equals(this.configFile) ? "(" + this.configFile + ")" : "") + " does not exist");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				}
				String configFileContent = null;
				// A read error is rethrown as a RuntimeException and so ends in the failure status
				// from the catch below.
				try {
					configFileContent = FileUtil.readFileToString(configFileAbs);
				} catch (IOException e) {
					throw new RuntimeException("Config file '" + configFileAbs + "'" + " (" + this.configFile + ")"
							+ " could not be read " + e, e);
				}
				// The whole file must be one JSON object; malformed content throws a
				// JSONException, a RuntimeException, and the run fails.
				JSONObject externalConfigJSON = new JSONObject(configFileContent);
				JSONArray oJSONEntities = externalConfigJSON.has("entities")
						? externalConfigJSON.getJSONArray("entities")
						: null;
				// Config-file entities are appended after the inline ones, and their role entries
				// go into the working role list.
				AddUsersGroupsToEnvAction.readConfig(oJSONEntities, runEntities, runManageCPUsersEntities);
				
				// Overrides the inline passwords on the instance itself, not just for this run.
				if (externalConfigJSON.has("adminPwd")) {
					this.adminPwd = externalConfigJSON.getString("adminPwd");
				}
				
				if (externalConfigJSON.has("userPwd")) {
					this.allUsersPwd = externalConfigJSON.getString("userPwd");
				}
			}
			
			// Because readConfig keeps only enabled entities, this is true whenever a list built
			// by readConfig is non-empty.
			boolean hasEntities = hasEntities(runEntities);
			if (!hasEntities) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
						"Skipping adding users and/or groups to Cloud Pak - No users or groups to be added");
				// Skips only when there are neither entities nor passwords; with passwords alone
				// it goes on to change passwords without adding anything.
				if (this.adminPwd == null && this.allUsersPwd == null) {
					printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
							"Skipping setting admin and/user passwords - Not configured");
					return AutomationActionStatus.SKIP;
				}
			}
			
			// The LDIFManager comes from the global parameter "LDAPInfo"; without it nothing can
			// be changed, so the run fails.
			LDIFManager ldapInfo = (LDIFManager) localConfig.getGlobalParamObj("LDAPInfo");
			if (ldapInfo == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to update LDIF secret - Reference to LDIFManager is not available");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}

			// Widens the entity list to the interface type that ModifyLocalLDAPBase.run accepts.
			List<IModifyLocalLDAPEntity> entitiesMod = new ArrayList<IModifyLocalLDAPEntity>();
			entitiesMod.addAll(runEntities);

			// Null fields fall back to these defaults, for example 10 restart polls every 10
			// seconds, 10 execution attempts every 5 seconds, and no delay after restart.
			int maxRestartPodPollRepeatInt = this.maxRestartPodPollRepeat != null ? this.maxRestartPodPollRepeat.intValue() : 10;
			int sleepSecondsBetweenRestartPodPollsInt = this.sleepSecondsBetweenRestartPodPolls != null ? this.sleepSecondsBetweenRestartPodPolls.intValue() : 10;
			int maxNumRetriesOCPExecutionInt = this.maxNumRetriesOCPExecution != null ? this.maxNumRetriesOCPExecution.intValue() : 10;
			int sleepSecondsBetweenRetriesOCPExecutionInt = this.sleepSecondsBetweenRetriesOCPExecution != null ? this.sleepSecondsBetweenRetriesOCPExecution.intValue() : 5;
			boolean simulateLDAPUptateOnlyInt = this.simulateLDAPUptateOnly != null ? this.simulateLDAPUptateOnly.booleanValue() : false;
			int delayAfterRestartInt = this.delayAfterRestart != null ? this.delayAfterRestart.intValue() : 0;

			// Performs the LDAP change for entities and passwords, with the pod restart and retry
			// settings computed above.
			AutomationActionStatus ldapModResult = ModifyLocalLDAPBase.run(log, CLASSNAME, isFineLoggable, logInfo, indentStr,
					rConfig, localConfig, globalContext, internalContext, ldapInfo, this.isSkipSubactionsOnFailure,
					restartPod, maxRestartPodPollRepeatInt, sleepSecondsBetweenRestartPodPollsInt,
					maxNumRetriesOCPExecutionInt, sleepSecondsBetweenRetriesOCPExecutionInt,
					simulateLDAPUptateOnlyInt, delayAfterRestartInt,
					this.adminPwd, this.allUsersPwd,
					entitiesMod);
			
			// A failure status is passed through unchanged, so no roles are assigned after a
			// failed LDAP update.
			if (ldapModResult == AutomationActionStatus.FAILURE || ldapModResult == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
				return ldapModResult;
			}

			// For a password-only run the LDAP result is final and role assignment is skipped.
			if (!hasEntities) {
				return ldapModResult;
			}
			
			// Assigns roles for all role entries gathered from both the inline JSON and the config
			// file; the result of this call is the sub-action's status.
			return ManageCloudPakUsersBase.run(log, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, isSkipSubactionsOnFailure, runManageCPUsersEntities, null);
			
		} catch(RuntimeException e) {
			// Logs the exception and its stack trace before converting it into a failure status.
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage Cloud Pak users - Error: " + e + "\n" + Util.getStacktrace(e));
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
					: AutomationActionStatus.FAILURE;
		} finally {
			// Runs on every path after the start message, including skips and failures, so each
			// printed start has a matching completion.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}
	}

	/**
	 * Returns true as soon as one enabled entity is found; a null or empty list gives false.
	 */
	private static boolean hasEntities(List<AddUsersGroupsEntity> entities) {
		if (entities == null || entities.isEmpty()) {
			return false;
		}
		for (AddUsersGroupsEntity entity : entities) {
			if (entity.isEnabled()) {
				return true;
			}
		}
		return false;
	}

}
