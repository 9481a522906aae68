/*
 * Reconciles a mail server's user accounts and alias mappings with LDIF user entries and an
 * explicit list of add, delete and update requests. createFromJSON reads the sub-action's JSON
 * configuration into immutable fields. run picks one of two paths: a yamlFile value selects the
 * YAML path, otherwise the live ConfigMap path is used. Both paths pull the accounts text and the
 * virtual-mapping text and pass them to performSync, which applies every change to one
 * UserHandling object. The ConfigMap path then writes the result back and restarts the mail server
 * pods. The YAML path writes a patched copy of the file and records its name in internalContext.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.mailserver.UserHandling;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.YAMLUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built from JSON by createFromJSON, or directly through the constructor. Its fields are set only
 * in the constructor, so run can be called repeatedly with the same settings.
 */
public class ManageMailUsersAction extends AbstractActionSubActionBase implements ISubAction {
	
	public static final String CLASSNAME = ManageMailUsersAction.class.getName();
	/**
	 * Returned by getIdentifier as this sub-action's type key.
	 */
	public static final String IDENTIFIER = "MANAGEMAILUSERS";
	// 2nd level
	private static final String CONFIGMAPNAME = "configMapName";
	private static final String YAMLFILE = "yamlFile";
	private static final String SYNCHRONIZEWITHLDIF = "synchronizeWithLDIF";
	private static final String EXTERNALLDIF1 = "externalLDIF1";
	private static final String EXTERNALLDIF2 = "externalLDIF2";
	private static final String USERBASE = "userBase";
	private static final String USERDC = "userDC";
	private static final String USERNUMBERINGFORMATTER = "userNumberingFormatter";
	private static final String REMOVEALLOTHERUSERS = "removeAllOtherUsers";
	/**
	 * Key of a JSON array whose objects use the action, name and password keys read by
	 * User(JSONObject).
	 */
	private static final String USERS = "users";
	// 3rd level
	private static final String ACTION_STR = "action";
	private static final String NAME = "name";
	private static final String PASSWORD = "password";
	// internal
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {
	});
	// variables
	private boolean removeAllOtherUsers;
	/**
	 * When null, executeSyncWithConfigMap falls back to the global parameter
	 * $localSmtpServerConfigMapName$.
	 */
	private String configMapName;
	/**
	 * When non-null, run takes the YAML path and ignores configMapName and both restart settings.
	 */
	private String yamlFile;
	/**
	 * When true, performSync takes its mail domain and user set from an LDIF source. When false,
	 * the domain is derived from the existing accounts text.
	 */
	private boolean synchronizeWithLDIF;
	/**
	 * Number of restart polls; null falls back to 10 in executeSyncWithConfigMap.
	 */
	private Integer maxRestartPodPollRepeat;
	/**
	 * Seconds between restart polls; null falls back to 10.
	 */
	private Integer sleepSecondsBetweenRestartPolls;
	/**
	 * After createFromJSON, externalLDIF1 is non-null whenever externalLDIF2 is non-null. When
	 * non-null, performSync loads these files instead of the global LDAPInfo object.
	 */
	private String externalLDIF1;
	private String externalLDIF2;
	private String userBase;
	private String userDC;
	/**
	 * Passed to the LDIFManager constructor together with userBase and userDC; main passes "%03d"
	 * in this slot.
	 */
	private String userNumberingFormatter;
	/**
	 * Applied in list order after any LDIF synchronization, so an entry here changes a user last.
	 */
	private List<User> users;
	
	// constants
	private static final String RESTARTPOD_MAXPOLLS = "maximumNumPollsForRestart";
	/**
	 * Both restart values are stored as strings in JSON and resolved before Integer.valueOf in
	 * createFromJSON.
	 */
	private static final String RESTARTPOD_SLEEPSECONDS = "sleepBetweenPollsInSecondsForRestart";
	
	/**
	 * A single explicit user request. Its action decides whether name and password are used for an
	 * add, a delete or a password update in performSync.
	 */
	public static class User {
		public ACTION_ADD_DELETE_UPDATE action;
		public String name;
		public String password;

		public User(ACTION_ADD_DELETE_UPDATE action, String name, String password) {
			this.action = action;
			this.name = name;
			this.password = password;
		}
				
		/**
		 * The action label is turned into an enum value by ACTION_ADD_DELETE_UPDATE.parse. Any key
		 * that is present must hold a string, or org.json's getString throws.
		 */
		public User(JSONObject json) {
			// Missing keys become null. toString dereferences action, so it expects it to be set.
			this.action = json.has(ACTION_STR) ? ACTION_ADD_DELETE_UPDATE.parse(json.getString(ACTION_STR)) : null ;
			this.name = json.has(NAME) ? json.getString(NAME) : null ;
			this.password = json.has(PASSWORD) ? json.getString(PASSWORD) : null ;
		}
		
		/**
		 * Mirrors the JSON constructor. With org.json, putting a null value removes the key, so
		 * null fields are left out and read back as null.
		 */
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put(ACTION_STR, action != null ? action.label : null);
			result.put(NAME, name);
			result.put(PASSWORD, password);
			return result;
		}
		
		/**
		 * The password is shown only for ADD and UPDATE. For example, an ADD for user1 with
		 * password pw prints "<add label> - 'user1', pwd pw", while a DELETE prints just "<delete
		 * label> - 'user1'".
		 */
		public String toString() {
			return action.label + " - '" + name + "'" + (action == ACTION_ADD_DELETE_UPDATE.ADD || action == ACTION_ADD_DELETE_UPDATE.UPDATE ? ", pwd " + password: ""); 
		}
		
	}

	/**
	 * In validation-only mode, checks the configuration first and then still parses and builds the
	 * object. The debug logger is handed to validation only when info logging is enabled for this
	 * class.
	 */
	public static ManageMailUsersAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		if (localConfig.isOnlyValidation()) {
			validateConfig((debug.isInfoLoggable(CLASSNAME) ? debug : null), indent, false, ManageMailUsersAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		}

		// get values
		String configMapName = config.has(CONFIGMAPNAME) ? config.getString(CONFIGMAPNAME) : null;
		String yamlFile = config.has(YAMLFILE) ? config.getString(YAMLFILE) : null;
		// A missing synchronizeWithLDIF means false, while a missing removeAllOtherUsers means
		// true. By default, removeAllOtherUsers is invoked on the mail server users during
		// performSync.
		boolean synchronizeWithLDIF = config.has(SYNCHRONIZEWITHLDIF) ? config.getBoolean(SYNCHRONIZEWITHLDIF) : false;
		boolean removeAllOtherUsers = config.has(REMOVEALLOTHERUSERS) ? config.getBoolean(REMOVEALLOTHERUSERS) : true;
		String externalLDIF1 = config.has(EXTERNALLDIF1) ? config.getString(EXTERNALLDIF1) : null;
		String externalLDIF2 = config.has(EXTERNALLDIF2) ? config.getString(EXTERNALLDIF2) : null;
		// An empty second LDIF path is treated the same as an absent one.
		if (externalLDIF2 != null && externalLDIF2.isEmpty()) externalLDIF2 = null;
		String userBase = config.has(USERBASE) ? config.getString(USERBASE) : null;
		String userDC = config.has(USERDC) ? config.getString(USERDC) : null;
		String userNumberingFormatter = config.has(USERNUMBERINGFORMATTER) ? config.getString(USERNUMBERINGFORMATTER) : null;
		// Shifts a lone second LDIF path into the first slot. For example, externalLDIF1 absent
		// and externalLDIF2 "b.ldif" becomes externalLDIF1 "b.ldif" and externalLDIF2 null.
		if (externalLDIF1 == null && externalLDIF2 != null) {
			externalLDIF1 = externalLDIF2;
			externalLDIF2 = null;
		}
		
		// Loading external LDIF files needs all three naming settings, so their absence stops
		// construction with IllegalArgumentException.
		if (externalLDIF1 != null) {
			if (userBase == null || userDC == null || userNumberingFormatter == null) {
				throw new IllegalArgumentException("When '"+EXTERNALLDIF1+"' is specified '"+USERBASE+"', '"+USERDC+"', and '"+USERNUMBERINGFORMATTER+"' need to be specified");
			}
		}
		
		//constants
		String maxRestartPodPollRepeatStr = config.has(RESTARTPOD_MAXPOLLS) ? config.getString(RESTARTPOD_MAXPOLLS) : null;
		String sleepSecondsBetweenRestartPodPollsStr = config.has(RESTARTPOD_SLEEPSECONDS) ? config.getString(RESTARTPOD_SLEEPSECONDS) : null;
		// resolved values
		Integer maxRestartPodPollRepeat = maxRestartPodPollRepeatStr != null ? Integer.valueOf(resolve(debug, localConfig, maxRestartPodPollRepeatStr)) : null;
		Integer sleepSecondsBetweenRestartPolls = sleepSecondsBetweenRestartPodPollsStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepSecondsBetweenRestartPodPollsStr)) : null;
		
		// A missing users key gives an empty list rather than null, so performSync's loop simply
		// does nothing.
		List<User> users = new ArrayList<>();
		JSONArray usersArr = config.has(USERS) ? config.getJSONArray(USERS) : null;
		int len = usersArr != null ? usersArr.length() : 0;
		for (int i=0; i<len; i++) {
			JSONObject user = usersArr.getJSONObject(i);
			users.add(new User(user));
		}
		

		// construct final object
		return new ManageMailUsersAction(	commonData, configMapName, yamlFile, synchronizeWithLDIF, externalLDIF1, externalLDIF2,
				userBase, userDC, userNumberingFormatter, removeAllOtherUsers, users, maxRestartPodPollRepeat, sleepSecondsBetweenRestartPolls);
	}
	
	/**
	 * Stores the given values unchanged. Unlike createFromJSON, it does no LDIF path shifting or
	 * validation.
	 */
	public ManageMailUsersAction (CommonData commonData, String configMapName, String yamlFile, boolean synchronizeWithLDIF, 
			String externalLDIF1, String externalLDIF2, String userBase, String userDC, String userNumberingFormatter, 
			boolean removeAllOtherUsers, List<User> users, Integer maxRestartPodPollRepeat, Integer sleepSecondsBetweenRestartPolls) {
		super(commonData, false);
		this.configMapName = configMapName;
		this.yamlFile = yamlFile;
		this.synchronizeWithLDIF = synchronizeWithLDIF;
		this.externalLDIF1 = externalLDIF1;
		this.externalLDIF2 = externalLDIF2;
		this.userBase = userBase;
		this.userDC = userDC;
		this.userNumberingFormatter = userNumberingFormatter;
		this.removeAllOtherUsers = removeAllOtherUsers;
		this.users = users;
		this.maxRestartPodPollRepeat = maxRestartPodPollRepeat;
		this.sleepSecondsBetweenRestartPolls = sleepSecondsBetweenRestartPolls;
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
	 * Produces the same keys createFromJSON reads. Null strings are omitted, both booleans and the
	 * users array are always written, and the poll settings are written back as strings to match
	 * getString on reload.
	 */
	@Override
	public JSONObject toJSON() {
		JSONArray usersArr = new JSONArray();
		if (users != null) {
			for (User user: users) {
				usersArr.put(user.toJSON());
			}
		}
		
		JSONObject result = toJSONCommon();
		if (configMapName != null) result.put(CONFIGMAPNAME, configMapName);
		if (yamlFile != null) result.put(YAMLFILE, yamlFile);
		result.put(SYNCHRONIZEWITHLDIF, synchronizeWithLDIF);
		if (externalLDIF1 != null) result.put(EXTERNALLDIF1, externalLDIF1);
		if (externalLDIF2 != null) result.put(EXTERNALLDIF2, externalLDIF2);
		if (userBase != null) result.put(USERBASE, userBase);
		if (userDC != null) result.put(USERDC, userDC);
		if (userNumberingFormatter != null) result.put(USERNUMBERINGFORMATTER, userNumberingFormatter);
		result.put(REMOVEALLOTHERUSERS, removeAllOtherUsers);
		result.put(USERS, usersArr);
		if (maxRestartPodPollRepeat != null) result.put(RESTARTPOD_MAXPOLLS, String.valueOf(maxRestartPodPollRepeat));
		if (sleepSecondsBetweenRestartPolls != null) result.put(RESTARTPOD_SLEEPSECONDS, String.valueOf(sleepSecondsBetweenRestartPolls));
		return result;
	}
	
	/**
	 * Outcome of performSync. The default instance means success with no change. mailServerUsers
	 * is set only on the success path, and the failure factories leave it null, so callers check
	 * result before reading it.
	 */
	private static class Result {
		boolean skippedAll = true;
		AutomationActionStatus result = AutomationActionStatus.SUCCESS;
		UserHandling mailServerUsers;
		
		Result(){
			// default constructor
		}
		
		private Result(AutomationActionStatus result) {
			this.result = result;
		}
		
		static Result getFailure() {
			return new Result(AutomationActionStatus.FAILURE);
		}

		static Result getFailureSkipRemaining() {
			return new Result(AutomationActionStatus.FAILUREANDSKIPREMAINING);
		}

		
	}

	/**
	 * Skips early if the disabled-sub-action check returns a status. Otherwise it logs the start
	 * and delegates to one of the two paths.
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		// return early if the check for a disabled sub action yields a status
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		// yamlFile takes precedence: when it is set, the live ConfigMap is never read or changed.
		try {
			if (yamlFile != null) {
				return executeSyncWithYAML(log, isFineLoggable, indentStr, rConfig, localConfig, globalContext, internalContext);
			} else {
				return executeSyncWithConfigMap(log, isFineLoggable, indentStr, rConfig, localConfig, globalContext, internalContext);
			}
		} catch (RuntimeException ex) {
    		printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to update mail server users - Error: " + ex + "\n" + Util.getStacktrace(ex));
    		return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
	
	/**
	 * Reads the mail server ConfigMap from the cluster, syncs it, and writes it back. Pods are
	 * restarted only if that write succeeds. Each lookup failure returns before performSync, so
	 * nothing is changed.
	 */
	private AutomationActionStatus executeSyncWithConfigMap(ILog log, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		ConfigMap mailserverConfig;
		
		// fetch orig mail server config data from OCP
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
		Namespace mailserverNS = envInfo.getMailServerNamespace();
		if (mailserverNS == null) {
    		printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to synchronize mail server config with LDAP users - Mail server namesapce not found");
    		return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		String mailserverConfigMapName = configMapName != null ? configMapName : localConfig.getGlobalParam("$localSmtpServerConfigMapName$");
		mailserverConfig = envInfo.getConfigMap(mailserverNS.name, mailserverConfigMapName);
		// Either a failed lookup or an absent ConfigMap stops the sync.
		if (mailserverConfig.isFailure() || mailserverConfig.notFound()) {
    		printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to synchronize mail server config with LDAP users - Mail server config ConfigMap 'mailserver.config' or 'mail-config' not found");
    		return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		// Both entries must be present. These same two keys are written back after the sync.
		String users = mailserverConfig.getData("postfix-accounts.cf");
		String aliases = mailserverConfig.getData("postfix-virtual.cf");
		if (users == null || aliases == null) {
    		printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to synchronize mail server config with LDAP users - Users and aliases could not be extracted from mail server config ConfigMap");
    		return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		
		// sync mail server users with LDIF + user config otherwise
		Result result = performSync(log, isFineLoggable, indentStr, rConfig, localConfig, globalContext, internalContext,  users, aliases);
		// A failed sync returns its own status unchanged, which already reflects
		// isSkipSubactionsOnFailure.
		if (result.result == AutomationActionStatus.FAILURE || result.result == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
    		printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to synchronize mail server config with LDAP users");
    		return result.result;
		}
		
		// When no user was added, updated or removed, neither the ConfigMap update nor the pod
		// restart happens, and the status is SKIP.
		if (result.skippedAll) {
    		printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to synchronize mail server config with LDAP users - All users already configured");
    		return AutomationActionStatus.SKIP;
		}
		
		// apply change to ConfigMap
		mailserverConfig.setData("postfix-accounts.cf", result.mailServerUsers.getUsers());
		mailserverConfig.setData("postfix-virtual.cf", result.mailServerUsers.getMappings());
		mailserverConfig = envInfo.updateConfigMap(mailserverConfig);
		if (mailserverConfig.isFailure()) {
    		printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to synchronize mail server config with LDAP users - Error updating mail server config ConfigMap '" + mailserverConfig.getName() + "' (" + mailserverConfig.getNamespace() + "): " + mailserverConfig.getErrorMessage());
    		return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} 
		// isUpdated only controls the success message; the restart below runs whether or not it is
		// set.
		if (mailserverConfig.isUpdated()) {
    		printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully synchronized mail server config with LDAP users including updating of mail server config ConfigMap '" + mailserverConfig.getName() + "' (" + mailserverConfig.getNamespace() + ")");
		}

		// restart mailserver pods
		int maxRestartPodPollRepeatInt = maxRestartPodPollRepeat != null ? maxRestartPodPollRepeat : 10; // default 10
		int sleepSecondsBetweenRestartPodPollsInt = sleepSecondsBetweenRestartPolls != null ? sleepSecondsBetweenRestartPolls : 10; // default 10
		String mailserverSelectorKey = localConfig.getGlobalParam("$localSmtpServerSelectorKey$");
		String mailserverSelectorLabel = localConfig.getGlobalParam("$localSmtpServerSelectorValue$");
		// Start time used only to report how long the restart took.
		long restartPod = System.currentTimeMillis();
		printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Restarting mail server pod(s) with label '" + mailserverSelectorKey + "=" + mailserverSelectorLabel + "' in namespace '" + mailserverNS.name + "'");
		// Pods are selected by the key and value held in the global parameters
		// $localSmtpServerSelectorKey$ and $localSmtpServerSelectorValue$ within the mail server
		// namespace.
		envInfo.deletePodsAndWaitForRestart(mailserverNS.name, mailserverSelectorKey, mailserverSelectorLabel, maxRestartPodPollRepeatInt, sleepSecondsBetweenRestartPodPollsInt);
		printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully restarted pod(s) with label " + mailserverSelectorKey + "=" + mailserverSelectorLabel + "' in namespace '" + mailserverNS.name + "' - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - restartPod, true));
		
		return AutomationActionStatus.SUCCESS;
	}	

	/**
	 * Loads every document in the YAML file and patches only the first ConfigMap named
	 * mailserver.config that has a data section. The patched YAML is then written to a new file
	 * next to the original.
	 */
	private AutomationActionStatus executeSyncWithYAML(ILog log, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean skippedAll = true;

		// retrieve local config map yaml from file and extract ConfigMap document
		String basePath = localConfig.getResourcesBasePath();
		// The file is resolved relative to the resources base path plus the parent action's
		// relative base path.
		String finalYAMLFileName = basePath + parent.getRelativeBasePath() + "/" + yamlFile;
		
		JSONArray yamlDocs = YAMLUtil.loadAllYAMLsAsJSONFromFile(finalYAMLFileName);
		int size = yamlDocs.length();
		// The break below stops after the first matching document. If no document matches,
		// skippedAll stays true and the method returns SKIP without writing any file.
		for (int i=0; i<size; i++) {
			JSONObject yamlDoc = yamlDocs.getJSONObject(i);
			if (yamlDoc.has("kind") && "ConfigMap".equals(yamlDoc.getString("kind"))) {
				JSONObject metaData = yamlDoc.has("metadata") ? yamlDoc.getJSONObject("metadata") : null;
				if (metaData != null && metaData.has("name") && "mailserver.config".equals(metaData.getString("name"))) {
					JSONObject data =  yamlDoc.has("data") ? yamlDoc.getJSONObject("data") : null;
					if (data != null) {
						// A missing entry is passed to performSync as null.
						String users = data.has("postfix-accounts.cf") ? data.getString("postfix-accounts.cf") : null;
						String aliases = data.has("postfix-virtual.cf") ? data.getString("postfix-virtual.cf") : null;
						Result result = performSync(log, isFineLoggable, indentStr, rConfig, localConfig, globalContext, internalContext, users, aliases);
						if (result.result == AutomationActionStatus.FAILURE || result.result == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
							return result.result;
						}
						skippedAll = skippedAll && result.skippedAll;
						// These puts change the JSONObject held inside yamlDocs, so serializing
						// yamlDocs below includes the new accounts and mappings.
						data.put("postfix-accounts.cf", result.mailServerUsers.getUsers());
						data.put("postfix-virtual.cf", result.mailServerUsers.getMappings());
						break;
					}
				}
			}
		}
				
		// Nothing changed, so the original file is left as the one to use and no patched file is
		// written.
		if (skippedAll) return AutomationActionStatus.SKIP;
		
		// The patched name is the GEO string, a space, and the original name. For example,
		// yamlFile "mail.yaml" becomes "<geo> mail.yaml" in the same directory, and the original
		// file is not overwritten.
		String geo = localConfig.getGEOAsString();
		String patchedYAMLFileName =  geo.toString() + " " + yamlFile;
		String patchedYAMLFileNameAndPath = basePath + parent.getRelativeBasePath() + "/" + patchedYAMLFileName;
		try {
			StringBuilder sb = new StringBuilder();
			YAMLUtil.toYaml(yamlDocs, sb);
			FileUtil.writeStringToFile(patchedYAMLFileNameAndPath, sb.toString());
	    	// Only the relative file name, not the full path, is stored under yamlFileName in
	    	// internalContext.
	    	internalContext.put("yamlFileName", patchedYAMLFileName);
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "executeSyncWithYAML", "Successfully modified mailserver user config and stored file as '" + patchedYAMLFileName + "'");
		} catch (Exception e) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "executeSyncWithYAML", "Failed to write patched yaml file '" + patchedYAMLFileNameAndPath + "' - Error: " + e + "\n" + Util.getStacktrace(e));
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		
		// A successful write returns SUCCESSCONSIDERSKIPPED rather than SUCCESS.
		return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
	}	
	
	/**
	 * Builds a UserHandling object from the given accounts and aliases text, then applies changes
	 * in a fixed order. LDIF users go first, then the explicit users list, then optional removal
	 * through removeAllOtherUsers, and finally the catch-other mapping. The first failing explicit
	 * request returns a failure Result without mailServerUsers, so no change is written.
	 */
	private Result performSync(ILog log, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, String users, String aliases) {
		String mailDomain;
		Result result = new Result();
		
		LDIFManager ldapInfo=null;
		// With externalLDIF1 unset, the LDIFManager comes from the global parameter LDAPInfo.
		// Otherwise a new manager is built from one or two files each time performSync runs.
		if (synchronizeWithLDIF) {
			if (externalLDIF1 == null) {
				ldapInfo = (LDIFManager) localConfig.getGlobalParamObj("LDAPInfo");
			} else {
				// Relative LDIF paths are converted with ensureAbsolutePathForInput; absolute
				// paths are used as given.
				String ldif1 = FileUtil.isAbsolutePath(externalLDIF1) ? externalLDIF1 : FileUtil.ensureAbsolutePathForInput(externalLDIF1, false, localConfig.isDevEnv());
				String ldif2 = externalLDIF2 != null ? (FileUtil.isAbsolutePath(externalLDIF2) ? externalLDIF2 : FileUtil.ensureAbsolutePathForInput(externalLDIF2, false, localConfig.isDevEnv())) : null ;
				ldapInfo = new LDIFManager(log, localConfig.isStarterDeployment(), localConfig.isPakDeployerDeployment(), ldif1, ldif2, userBase, userDC, userNumberingFormatter, true);
				if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "performSync", "Created LDIFManager by loading file(s) '" + ldif1 + "'" + (ldif2 != null ? " and '" + ldif2 + "'" : "") + " - Loaded " + ldapInfo.getAllGroups().size() + " groups and " + ldapInfo.getAllUsers().size() + " users");
			}
			
			if (ldapInfo == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Failure to get LDIFManager");
				return isSkipSubactionsOnFailure ? Result.getFailureSkipRemaining() : Result.getFailure();
			}
			// The domain comes from the LDIF source when synchronizing, otherwise from the
			// existing accounts text.
			mailDomain = ldapInfo.getUserMailDomain();
		} else {
			mailDomain = UserHandling.getMailDomain(users);
		}
		internalContext.put("localMailServerDomain", mailDomain);
		// mail domain without the leading "@"
		internalContext.put("localMailDomainNoAtSign", mailDomain.substring(1)); 

		// perform scrubbing and adding users
		UserHandling mailServerUsers = new UserHandling(log, mailDomain, users, aliases);
		result.mailServerUsers = mailServerUsers;
		boolean skippedAll = true;
		
		// Each LDIF user either matches an existing mailbox with the same password and is left
		// alone, has its alias and password updated, or is added. Any update or add clears
		// skippedAll.
		if (synchronizeWithLDIF) {
			List<LDIFEntry> ldifUserEntries = ldapInfo.userEntries;
			for (LDIFEntry user: ldifUserEntries) {
				String userUID = user.getUID();
				// The uid keeps its case in the constructed address, while the login passed to the
				// add calls is lowercased.
				String constructedEmail = userUID + mailDomain;
				if (user.hasEmail()) {
					String userEmail = user.getEmail().toLowerCase(Locale.ENGLISH);
					if (!userEmail.endsWith(mailDomain)) userEmail = constructedEmail; // if email is not within mail domain do not use it as it will not work
					// The existence check and the password check both use the effective address.
					// Updates pass the constructed address as the first argument and the effective
					// address as the second.
					if (mailServerUsers.hasUserByEmail(userEmail)) {
						if (!mailServerUsers.hasUserByEmailWithPassword(userEmail, user.getUserPwd(), true)) {
							mailServerUsers.updateUserAliasWithEmailPlaintextPassword(constructedEmail, userEmail, user.getUserPwd());
							skippedAll = false;
						}
					} else {
						mailServerUsers.addUserWithEmail(userEmail, userUID.toLowerCase(Locale.ENGLISH)+mailDomain, user.getUserPwd());
						skippedAll = false;
					}
				} else {
					// Without an LDIF email, the constructed uid address serves as both the
					// mailbox and the alias.
					if (mailServerUsers.hasUserByEmail(constructedEmail)) {
						if (!mailServerUsers.hasUserByEmailWithPassword(constructedEmail, user.getUserPwd(), true)) {
							mailServerUsers.updateUserAliasWithEmailPlaintextPassword(constructedEmail, constructedEmail, user.getUserPwd());
							skippedAll = false;
						}
					} else {
						mailServerUsers.addUser(constructedEmail, userUID.toLowerCase(Locale.ENGLISH)+mailDomain, user.getUserPwd());
						skippedAll = false;
					}
				}
			}
		}
		
		// add / delete users
		for (User entity : this.users) {
			// Explicit requests run after the LDIF pass. An ADD or UPDATE for a user that also
			// came from LDIF therefore sets the final password.
			String userName = entity.name;
			// ADD on an existing user acts as a password update. Either way, a false return from
			// UserHandling aborts the whole sync with a failure.
			if (entity.action == ACTION_ADD_DELETE_UPDATE.ADD) {
				if (mailServerUsers.hasUser(userName)) {
					if (mailServerUsers.updateUserPlaintextPassword(userName, entity.password)) {
						skippedAll = false;
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Successfully updated password for existing user '" + entity.name+"'");
					} else {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Failed to update password for existing user  '" + entity.name+"'");
						return isSkipSubactionsOnFailure ? Result.getFailureSkipRemaining() : Result.getFailure();
					}
				} else {
					if (mailServerUsers.addUser(userName, userName.toLowerCase(Locale.ENGLISH), entity.password)) {
						skippedAll = false;
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Successfully added user '" + entity.name+"'");
					} else {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Failed to add user '" + entity.name+"'");
						return isSkipSubactionsOnFailure ? Result.getFailureSkipRemaining() : Result.getFailure();
					}						
				}
			} else if (entity.action == ACTION_ADD_DELETE_UPDATE.DELETE) {
				// Deleting a user that does not exist is logged and counted as neither a change
				// nor a failure.
				if (mailServerUsers.hasUser(userName)) {
					if (mailServerUsers.removeUser(userName)) {
						skippedAll = false;
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Successfully deleted user '" + entity.name+"'");
					} else {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Failed to delete user '" + entity.name+"'");
						return isSkipSubactionsOnFailure ? Result.getFailureSkipRemaining() : Result.getFailure();
					}						
				} else {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Skipping deletion of user '" + entity.name+"' - User does not exist");
				}
			} else if (entity.action == ACTION_ADD_DELETE_UPDATE.UPDATE) {
				// Updating a user that does not exist is only logged. The sync continues and
				// skippedAll is left unchanged.
				if (mailServerUsers.hasUser(userName)) {
					if (mailServerUsers.updateUserPlaintextPassword(userName, entity.password)) {
						skippedAll = false;
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Successfully updated password for existing user '" + entity.name+"'");
					} else {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Failed to updated password for user '" + entity.name+"'");
						return isSkipSubactionsOnFailure ? Result.getFailureSkipRemaining() : Result.getFailure();
					}
				} else {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Failed to update password for user '" + entity.name+"' - User does not exist");
				}
			} 
		}
		
		// remove other users (if set)
		if (removeAllOtherUsers) {
			// Only a positive removal count counts as a change.
			int removalCount = mailServerUsers.removeAllOtherUsers();
			if (removalCount > 0) {
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "performSync", "Successfully removed '" + removalCount + "' users");
				skippedAll = false;
			}
		}
		
		// add catch-other handling for the admin user
		mailServerUsers.addCatchOtherHandlingForUser(mailDomain, rConfig.cp4baAdminUserName + mailDomain);
		
		// The catch-other mapping added just above does not clear skippedAll, so on its own it
		// never causes a write or a restart.
		result.skippedAll = skippedAll;
		return result;
	}
	
	/**
	 * Standalone harness that reads accounts and virtual-mapping text from fixed local files and
	 * loads two LDIF files. It applies an LDIF loop similar to performSync, calls
	 * removeAllOtherUsers, and prints the resulting users and mappings.
	 */
	public static void main(String args[] ) {
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		try {
	
			// Unlike performSync, this domain has no leading "@", so addresses below add "@"
			// explicitly.
			String mailDomain = "example.com";

			String users = FileUtil.readFileToString("d:/postfix-accounts.cf");
			String aliases = FileUtil.readFileToString("d:/postfix-virtual.cf");
			
			String ldifFile1 = "C:/Users/exampleuser/AppData/Local/Temp/DeployAutomation/swat-dev01-cp4ba.ldif";
			String ldifFile2 = "C:/Users/exampleuser/AppData/Local/Temp/DeployAutomation/predefined_swat_withComments.ldif";
			// Arguments in order: starter deployment true, deployer deployment false, the two LDIF
			// files, userBase "cn=usr", userDC ",dc=example,dc=com", numbering formatter "%03d",
			// and a final true.
			LDIFManager ldifManager = new LDIFManager(log, true, false, ldifFile1, ldifFile2,  "cn=usr", ",dc=example,dc=com", "%03d", true);
			
			UserHandling mailServerUsers = new UserHandling(log, mailDomain, users, aliases);
			List<LDIFEntry> ldifUserEntries = ldifManager.userEntries;
			for (LDIFEntry user: ldifUserEntries) {
				// The uid is lowercased before use here, whereas performSync keeps its case in the
				// constructed address.
				String userUID = user.getUID().toLowerCase(Locale.ENGLISH);
				if (user.hasEmail()) {
					String constructedEmail = userUID + "@" + mailDomain;
					String userEmail = user.getEmail().toLowerCase(Locale.ENGLISH);
					// Looks up the constructed address and passes the LDIF email as the alias,
					// unlike performSync, which uses the LDIF email itself as the mailbox.
					if (mailServerUsers.hasUserByEmail(constructedEmail)) {
						mailServerUsers.updateUserAliasWithEmailPlaintextPassword(constructedEmail, userEmail, user.getUserPwd());
					} else {
						mailServerUsers.addUserWithEmail(constructedEmail, userEmail, user.getUserPwd());
					}
				} else {
					// Users without an email are matched by lowercased uid through hasUser, not by
					// address.
					if (mailServerUsers.hasUser(userUID)) {
						mailServerUsers.updateUserPlaintextPassword(userUID, user.getUserPwd());
					} else {
						mailServerUsers.addUser(userUID, userUID.toLowerCase(Locale.ENGLISH), user.getUserPwd());
					}
				}
			}
			
			// Runs the removal with no explicit user list, so it acts on the state left by the
			// LDIF loop alone.
			mailServerUsers.removeAllOtherUsers();
			System.out.println("Users\n" + mailServerUsers.getUsers());
			System.out.println("Mappings\n" + mailServerUsers.getMappings());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}	
}
