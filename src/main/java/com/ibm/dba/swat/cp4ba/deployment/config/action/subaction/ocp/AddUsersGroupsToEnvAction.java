/*
 * Builds and runs a sub-action that adds users and groups to the local LDAP of the environment and
 * then gives platform roles to users that carry roles. createFromJSON resolves the settings and
 * calls readConfig, which splits the enabled "entities" into three lists: LDAP entries (with
 * enumerations expanded into single users), role assignments and user-generation definitions. run
 * can append more entries from an external JSON file and registers the generation patterns with
 * the LDIFManager. It then passes the entries and passwords to ModifyLocalLDAPBase.run and, only
 * if that did not fail and enabled entries exist, passes the role list to
 * ManageCloudPakUsersBase.run. toJSON writes the settings back in the same keys createFromJSON
 * reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ResolveVariablesWrapper;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUsersGroupsToEnvAction extends AbstractActionSubActionBase implements ILocalLDAP, ISubAction {

	/**
	 * Used as the logger key for every isInfoLoggable, isFineLoggable and log call in this class.
	 */
	public static final String CLASSNAME=AddUsersGroupsToEnvAction.class.getName();
	/**
	 * Returned by getIdentifier.
	 */
	public static final String IDENTIFIER = "ADDUSERSGROUPSTOENV";
	
	// config
	//---------------------------------------------------------------------------------------------------------
	public static final String CONFIGFILE = "configFile";	
	// attributes that are not allowed in users.ldif
	private static final List<String> EXCLUDEUSERATTRIBUTES = Arrays.asList("enabled", "roles", "action", "type", 
			"cn", "dn", "uid", "sn", "userPassword", "generatedUserPasswordLength", "homeDirectory","mail", "members" ,
			"replacementText", "userBaseName", "userNumberingFormatter", "userStartNumber", "userTargetNumber");
	
	
	/**
	 * Required keys, checked only by validateConfig in validation-only mode; outside that mode
	 * only "restartPod" is enforced, and only for enabled actions.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("entities","restartPod");
	/**
	 * The default strings for the numeric and flag keys match the fallbacks applied in run (10, 5,
	 * false, 10, 10, 0), so changing one side means changing the other.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();	
	static {
		// Optional: when set, run reads more entities and passwords from this JSON file at
		// execution time.
		OPTIONALCONFIGPARAMS.put(CONFIGFILE, new Optional(true, "-no config file-"));
		
		OPTIONALCONFIGPARAMS.put("maxNumOCPExecutionAttempts", new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put("sleepInSecBetweenOCPExecutionAttempts", new Optional(true, "5"));
		OPTIONALCONFIGPARAMS.put("simulateLDAPUpdateOnly", new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put("maximumNumPollsForRestart", new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put("sleepBetweenPollsInSecondsForRestart", new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put("delayInSecondsAfterRestart", new Optional(true, "0"));
		// Both password keys are optional; when neither they nor any entity or config file is
		// given, createFromJSON disables the action.
		OPTIONALCONFIGPARAMS.put("adminPwd", new Optional(true, "-not changed-"));
		OPTIONALCONFIGPARAMS.put("userPwd", new Optional(true, "-not changed-"));
	}
//---------------------------------------------------------------------------------------------------------	


	public static AddUsersGroupsToEnvAction createFromJSON(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		// commonData carries the shared settings; its isEnabled flag may be forced to false
		// further down when there is nothing to do.
		AbstractActionSubActionBase.CommonData commonData = AbstractActionSubActionBase.getCommonData(log, parent, localConfig, config);

		 //show info messages when validating action (defined with  following parameters):
		if (localConfig.isOnlyValidation()) {
			// Validation only: the logger is passed only when info logging is on, otherwise null,
			// and a missing "restartPod" is not raised as an exception on this path.
			AbstractActionSubActionBase.validateConfig(log.isInfoLoggable(CLASSNAME) ? log : null, indent, false, AddUsersGroupsToEnvAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);			
		}else {
			// isEnabled can be null; only an explicit true makes "restartPod" mandatory.
			Boolean isEnabled = AbstractActionSubActionBase.isEnabled(log, parent, localConfig, config);
			if (isEnabled!=null && isEnabled && !config.has("restartPod")) {
				throw new IllegalArgumentException("Parameter 'restartPod' is missing");
			}
		}
		
		// The path is kept unresolved here; run resolves it against the run-time global and
		// internal contexts.
		String configFile = config.has(CONFIGFILE) ? config.getString(CONFIGFILE) : null;
		String restartPodStr = config.has("restartPod") ? config.getString("restartPod") : "false";
		// A missing key gives "false"; Boolean.valueOf yields true only for "true" in any case, so
		// any other resolved text turns the restart off.
		boolean restartPod = Boolean.valueOf(resolve(log, localConfig, false, restartPodStr));
		
		String maxRestartPodPollRepeatStr = config.has("maximumNumPollsForRestart") ? config.getString("maximumNumPollsForRestart") : null;
		String sleepSecondsBetweenRestartPodPollsStr = config.has("sleepBetweenPollsInSecondsForRestart") ? config.getString("sleepBetweenPollsInSecondsForRestart") : null;
		// Values are resolved now, so resolved text that is not an integer makes Integer.valueOf
		// throw and creation fails; absent keys stay null so run applies defaults and toJSON omits
		// them.
		Integer maxRestartPodPollRepeat = maxRestartPodPollRepeatStr!=null ? Integer.valueOf(resolve(log, localConfig, maxRestartPodPollRepeatStr)) : null;
		Integer sleepSecondsBetweenRestartPolls = sleepSecondsBetweenRestartPodPollsStr!=null ? Integer.valueOf(resolve(log, localConfig, sleepSecondsBetweenRestartPodPollsStr)) : null;

		// max num attempts and sleep time for OCP executions
		String maxNumRetriesOCPExecutionStr = config.has("maxNumOCPExecutionAttempts") ? config.getString("maxNumOCPExecutionAttempts") : null;
		String sleepSecondsBetweenRetriesOCPExecutionStr = config.has("sleepInSecBetweenOCPExecutionAttempts") ? config.getString("sleepInSecBetweenOCPExecutionAttempts") : null;
		String simulateLDAPUptateOnlyStr = config.has("simulateLDAPUpdateOnly") ? config.getString("simulateLDAPUpdateOnly") : null;
		
		// Same pattern as the restart polling values; for example an absent
		// "maxNumOCPExecutionAttempts" stays null and becomes 10 in run.
		Integer maxNumRetriesOCPExecution = maxNumRetriesOCPExecutionStr!=null ? Integer.valueOf(resolve(log, localConfig, maxNumRetriesOCPExecutionStr)) : null;
		Integer sleepSecondsBetweenRetriesOCPExecution = sleepSecondsBetweenRetriesOCPExecutionStr!=null ? Integer.valueOf(resolve(log, localConfig, sleepSecondsBetweenRetriesOCPExecutionStr)) : null;
		// Boolean.valueOf never throws, so any text other than "true" simply means false.
		Boolean simulateLDAPUptateOnly = simulateLDAPUptateOnlyStr!=null ? Boolean.valueOf(resolve(log, localConfig, simulateLDAPUptateOnlyStr)) : null;
		
		String delayAfterRestartStr = config.has("delayInSecondsAfterRestart") ? config.getString("delayInSecondsAfterRestart") : null;
		Integer delayAfterRestart = delayAfterRestartStr!=null ? Integer.valueOf(resolve(log, localConfig, delayAfterRestartStr)) : null;
		
		// Passwords are stored as written, without variable resolution; null means the key is
		// absent.
		String adminPwd = config.has("adminPwd") ? config.getString("adminPwd") : null;
		String allusersPwd = config.has("userPwd") ? config.getString("userPwd") : null;
		
		List<AddUsersGroupsEntity> entities = new ArrayList<AddUsersGroupsEntity>();
		List<ManageCloudPakUsersEntity> manageCPUsersEntities = new ArrayList<ManageCloudPakUsersEntity>();
		List<AddUsersGroupsEntity.UserGenerationDefinition> userGenerationDefinitions = new ArrayList<AddUsersGroupsEntity.UserGenerationDefinition>();
		
		
		// A missing "entities" key gives null, which readConfig treats as zero entries.
		JSONArray entitiesArr = config.has("entities") ? config.getJSONArray("entities") : null;
		readConfig(log, rConfig, localConfig, entitiesArr, entities, manageCPUsersEntities, userGenerationDefinitions);

		// Disables the action when it has nothing to apply, for example a config holding only
		// "restartPod" and no entities, file or passwords.
		if( (entities==null || entities.isEmpty()  )
				&& configFile==null
				&& adminPwd==null && allusersPwd==null ) {
			commonData.isEnabled = Boolean.valueOf(false);
		}

		// The three lists filled by readConfig are handed over directly and become the instance
		// lists.
		return new AddUsersGroupsToEnvAction(commonData, configFile, restartPod, maxRestartPodPollRepeat, sleepSecondsBetweenRestartPolls, 
				maxNumRetriesOCPExecution, sleepSecondsBetweenRetriesOCPExecution, simulateLDAPUptateOnly, delayAfterRestart,
				adminPwd, allusersPwd,
				entities, manageCPUsersEntities, userGenerationDefinitions);
	}

	/**
	 * Appends into the caller's lists instead of returning new ones; createFromJSON fills fresh
	 * lists and run appends file entries to copies of the instance lists.
	 */
	private static void readConfig(ILog log, RetrievalConfig rConfig, ILocalConfig localConfig, 
			JSONArray entitiesArr, List<AddUsersGroupsEntity> entities, List<ManageCloudPakUsersEntity> manageCPUsersEntities, 
			List<AddUsersGroupsEntity.UserGenerationDefinition> userGenerationDefinitions) {
		// read entities, expanding enumerated user definitions into single users
		
		ResolveVariablesWrapper resolver = new ResolveVariablesWrapper(log, localConfig, null, null, false);
		// A null array gives a length of 0, so the loop body never runs.
		int len = entitiesArr!=null ? entitiesArr.length() : 0;
		for (int i = 0; i < len; i++) {
			JSONObject entity = entitiesArr.getJSONObject(i);
			// The excluded attribute names are handed to fromJSON together with the variable
			// resolver.
			AddUsersGroupsEntity usersGroupsEntity = AddUsersGroupsEntity.fromJSON(resolver, EXCLUDEUSERATTRIBUTES, entity);
			// Disabled entities are dropped entirely: they produce no LDAP entry, role assignment
			// or generation definition.
			if(usersGroupsEntity.isEnabled()) {
				if(usersGroupsEntity.isEnumeration()) {
					// An enumeration produces many entries; each generated one is added below,
					// while the enumeration entity itself is not added to the entity list.
					List<AddUsersGroupsEntity> users = usersGroupsEntity.generateUserEntries(log, rConfig, localConfig);
					
					for( AddUsersGroupsEntity user : users ) {						
						entities.add(user);
						// Only USER entries with roles get a role assignment; groups and users
						// without roles only reach the LDAP update.
						if( user.getType()==LDIFEntry.TYPE.USER && user.hasRoles() ) {
							// The role assignment copies the generated user's own enabled flag, CN
							// and roles and always uses the ADD action.
							ManageCloudPakUsersEntity manageCPUsersEntity = new ManageCloudPakUsersEntity(user.isEnabled(), user.getCN(), ACTION_ADD_DELETE_UPDATE.ADD, LDIFEntry.TYPE.USER, user.getRoles(), false);
							manageCPUsersEntities.add(manageCPUsersEntity);
						}
					}
					// One generation definition per enumeration, however many users it produced;
					// run registers it with the LDIFManager.
					userGenerationDefinitions.add(usersGroupsEntity.getUserGenerationDefinition(log, rConfig, localConfig));
				} else {
					// Plain entities are added one to one, with the same role rule as generated
					// users.
					entities.add(usersGroupsEntity);
					if(usersGroupsEntity.getType()==LDIFEntry.TYPE.USER && usersGroupsEntity.hasRoles() ) {
						ManageCloudPakUsersEntity manageCPUsersEntity = new ManageCloudPakUsersEntity(usersGroupsEntity.isEnabled(), usersGroupsEntity.getCN(), ACTION_ADD_DELETE_UPDATE.ADD, LDIFEntry.TYPE.USER, usersGroupsEntity.getRoles(), false);
						manageCPUsersEntities.add(manageCPUsersEntity);
					}
				}
			}
		}
	}
	
	/**
	 * Unresolved path; empty or blank means no external file in run.
	 */
	private String configFile;
	private boolean restartPod;
	/**
	 * Null means not configured; run substitutes 10 polls, 10 seconds between polls, 10 attempts
	 * and 5 seconds between attempts.
	 */
	private Integer maxRestartPodPollRepeat;
	private Integer sleepSecondsBetweenRestartPodPolls;
	private Integer maxNumRetriesOCPExecution;
    private Integer sleepSecondsBetweenRetriesOCPExecution;
    
    /**
     * Null means not configured; run treats it as false.
     */
    private Boolean simulateLDAPUptateOnly;
    
    /**
     * Null means not configured; run uses a delay of 0.
     */
    private Integer delayAfterRestart;
	
    /**
     * These two fields can be overwritten by run when the external file has "adminPwd" or
     * "userPwd", so a later toJSON writes the file's values.
     */
    private String adminPwd;
    private String allUsersPwd;
    
	/**
	 * Holds expanded single users; run works on a copy so file entries are not added to it.
	 */
	private List<AddUsersGroupsEntity> entities;
	private List<AddUsersGroupsEntity.UserGenerationDefinition> userGenerationDefinitions;
	private List<ManageCloudPakUsersEntity> manageCPUsersEntities;
	
	

	public AddUsersGroupsToEnvAction(CommonData commonData, String configFile, 
			boolean restartPod, Integer maxRestartPodPollRepeat, Integer sleepSecondsBetweenRestartPolls, 
			Integer maxNumRetriesOCPExecution, Integer sleepSecondsBetweenRetriesOCPExecution, 
			Boolean simulateLDAPUptateOnly, Integer delayAfterRestart,
			String adminPwd, String allusersPwd,
			List<AddUsersGroupsEntity> entities, List<ManageCloudPakUsersEntity> manageCPUsersEntities, List<AddUsersGroupsEntity.UserGenerationDefinition> userGenerationDefinitions) {
		// The shared settings go to the base class; the instance fields below come from the parsed
		// configuration.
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
		this.userGenerationDefinitions = userGenerationDefinitions;
	}

	
	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}


	/**
	 * Neither a download nor a test-connection sub-action; both checks return false.
	 */
	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}


	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}


	/**
	 * Numeric settings are written as JSON numbers, while "restartPod" and
	 * "simulateLDAPUpdateOnly" are written as strings.
	 */
	@Override
	public JSONObject toJSON() {
		JSONArray entitiesArr = new JSONArray();
		// This list holds the expanded single users, not the enumerated definitions they came
		// from, so every generated user is written out. Entries read from an external config file
		// during run are not included.
		for (AddUsersGroupsEntity entry : entities) {
			entitiesArr.put(entry.toJSON());
		}
		JSONObject result = toJSONCommon();
		// Only settings that were present, and so non-null, are written, so unset optional keys
		// stay absent on a re-read.
		if(configFile!=null) {
			result.put("configFile", configFile);
		}
		// Always written, because the field is a primitive that defaults to false.
		result.put("restartPod", String.valueOf(restartPod));
		if(maxRestartPodPollRepeat!=null) {
			result.put("maximumNumPollsForRestart", maxRestartPodPollRepeat); 
		}
		if(sleepSecondsBetweenRestartPodPolls!=null) {
			result.put("sleepBetweenPollsInSecondsForRestart", sleepSecondsBetweenRestartPodPolls);
		}
		if(maxNumRetriesOCPExecution!=null) {
			result.put("maxNumOCPExecutionAttempts", maxNumRetriesOCPExecution);
		}
		if(sleepSecondsBetweenRetriesOCPExecution!=null) {
			result.put("sleepInSecBetweenOCPExecutionAttempts", sleepSecondsBetweenRetriesOCPExecution);
		}
		if(simulateLDAPUptateOnly!=null) {
			result.put("simulateLDAPUpdateOnly", String.valueOf(simulateLDAPUptateOnly));
		}
		if(delayAfterRestart!=null) {
			result.put("delayInSecondsAfterRestart", delayAfterRestart);
		}
		if(adminPwd!=null) {
			result.put("adminPwd", adminPwd);
		}
		if(allUsersPwd!=null) {
			result.put("userPwd", allUsersPwd);
		}
		// The key is left out when the list is empty, so re-reading gives a null array and zero
		// entities.
		if( !entities.isEmpty() ) {
			result.put("entities", entitiesArr);
		}
		return result;
	}


	/**
	 * Returns SKIP, a failure status, or the status of the LDAP update or role assignment step;
	 * runtime exceptions inside the try become a failure status.
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = AbstractActionSubActionBase.getIndent(indent);
		long start = System.currentTimeMillis();
		// A non-null result means the sub-action is disabled; it returns before the try, so no
		// completion message is printed for it.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		try {
			// The exception is caught below and turned into a failure status like every other
			// runtime error in this block.
			if(!localConfig.isLocalLDAPAvailable()) {
				throw new RuntimeException("This action is only supported in a Starter or Cloud Pak Deployer deployment");
			}
			
			// Working copies, so entries from the external file are not kept in the instance lists.
			List<AddUsersGroupsEntity> entities = new ArrayList<AddUsersGroupsEntity>(this.entities);
			// Copies are made for the role and generation lists as well, for the same reason as
			// the entity list.
			List<ManageCloudPakUsersEntity> manageCPUsersEntities = new ArrayList<ManageCloudPakUsersEntity>(this.manageCPUsersEntities);
			List<AddUsersGroupsEntity.UserGenerationDefinition> userGenerationDefinitions = new ArrayList<AddUsersGroupsEntity.UserGenerationDefinition>(this.userGenerationDefinitions);
			
			// A blank or whitespace-only path is treated as no file.
			if(configFile!=null && !"".equals(configFile.trim())) {
				String localConfigFile = AbstractActionSubActionBase.resolve(log, localConfig, globalContext, internalContext, true, configFile);
				// Relative paths are made absolute, with dev-environment handling taken from
				// localConfig.
				String configFileAbs = FileUtil.isAbsolutePath(localConfigFile) ? localConfigFile : FileUtil.ensureAbsolutePathForInput(localConfigFile, false, localConfig.isDevEnv());
				File file = new File(configFileAbs);
				if(!file.exists()) {
					if(log.isSevereLoggable(CLASSNAME)) {
						// When resolving changed the path, the raw configured value is added in
						// parentheses, for example "'/abs/users.json'(users.json)".
						log.log(LogLevel.SEVERE, CLASSNAME, "run", "Config file '"+configFileAbs+"'"+(!configFileAbs.equals(configFile) ? "("+configFile+")":"")+" does not exist");
					}
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Config file '"+configFileAbs+"'"+(!configFileAbs.equals(configFile) ? "("+configFile+")":"")+" does not exist");
					// isSkipSubactionsOnFailure decides whether remaining sub-actions are also
					// skipped; the same choice is made on every failure path below.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				String configFileContent= null;
				try {
					configFileContent = FileUtil.readFileToString(configFileAbs);
				} catch (IOException e) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Config file '"+configFileAbs+"'"+(!configFileAbs.equals(configFile) ? "("+configFile+")":"")+" could not be read "+e+"\n"+Util.getStacktrace(e));
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				
				// Malformed file content makes org.json throw JSONException, a RuntimeException,
				// which the outer catch turns into a failure status.
				JSONObject externalConfigJSON = new JSONObject(configFileContent);
				
				JSONArray entitiesArr = externalConfigJSON.has("entities") ? externalConfigJSON.getJSONArray("entities") : null;
				// Entries from the external file are appended to copies of the lists built from the
				// inline "entities", so both sources are applied together. Passwords found in the
				// file replace the inline ones.
				readConfig(log, rConfig, localConfig, entitiesArr, entities, manageCPUsersEntities, userGenerationDefinitions);
				// getString throws if the value is present but not usable as a string, which also
				// ends in the outer catch.
				if(externalConfigJSON.has("adminPwd")) {
					this.adminPwd = externalConfigJSON.getString("adminPwd");
				}
				if(externalConfigJSON.has("userPwd")) {
					this.allUsersPwd = externalConfigJSON.getString("userPwd");
				}			
			}
			
			// Only enabled entries count, so a list of disabled ones behaves like an empty list.
			boolean hasEntities = hasEntities(entities);
			// With no enabled entries but a password set, execution continues so only the
			// passwords are applied and the role step is skipped.
			if(!hasEntities) {
				AbstractActionSubActionBase.printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", "Skipping adding users and/or groups to Cloud Pak - No users or groups to be added");
				if(adminPwd==null && allUsersPwd==null ) {
					AbstractActionSubActionBase.printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", "Skipping setting admin and/user passwords - Not configured");
					return AutomationActionStatus.SKIP;
				}
			}
						
			// The LDIFManager comes from the global parameter "LDAPInfo"; an object of another
			// type makes the cast throw ClassCastException, caught below.
			LDIFManager ldapInfo = (LDIFManager) localConfig.getGlobalParamObj("LDAPInfo");
			if(ldapInfo==null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to update LDIF secret - Reference to LDIFManager is not available");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// Patterns are registered before the LDAP update so the manager knows the generated
			// user name ranges when it applies the entries.
			for( AddUsersGroupsEntity.UserGenerationDefinition def : userGenerationDefinitions ) {
				ldapInfo.registerUserGenerationPattern(def.userBaseName, def.userNumberingFormatter, def.userStartNumber, def.userTargetNumber);
			}
			
			// Widened to the interface type expected by ModifyLocalLDAPBase.run.
			List<IModifyLocalLDAPEntity> entitiesMod = new ArrayList<IModifyLocalLDAPEntity>();
			entitiesMod.addAll(entities);
			
			// Null settings fall back to the same defaults listed in OPTIONALCONFIGPARAMS.
			int maxRestartPodPollRepeatInt = maxRestartPodPollRepeat!=null ? maxRestartPodPollRepeat.intValue() : 10;
			int sleepSecondsBetweenRestartPodPollsInt = sleepSecondsBetweenRestartPodPolls!=null ? sleepSecondsBetweenRestartPodPolls.intValue() : 10;
			int maxNumRetriesOCPExecutionInt = maxNumRetriesOCPExecution!=null ? maxNumRetriesOCPExecution.intValue() : 10;
			int sleepSecondsBetweenRetriesOCPExecutionInt = sleepSecondsBetweenRetriesOCPExecution!=null ? sleepSecondsBetweenRetriesOCPExecution.intValue() : 5;
			boolean simulateLDAPUptateOnlyInt = simulateLDAPUptateOnly!=null ? simulateLDAPUptateOnly.booleanValue(): false;
			int delayAfterRestartInt = delayAfterRestart!=null ? delayAfterRestart.intValue() : 0;

			// Applies the LDAP entries and passwords, with optional restart polling, retrying and
			// simulation, all controlled by the values above.
			AutomationActionStatus ldapModResult = ModifyLocalLDAPBase.run(log, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, globalContext, internalContext, ldapInfo, isSkipSubactionsOnFailure, restartPod, 
					maxRestartPodPollRepeatInt, sleepSecondsBetweenRestartPodPollsInt, 
					maxNumRetriesOCPExecutionInt, sleepSecondsBetweenRetriesOCPExecutionInt, simulateLDAPUptateOnlyInt, delayAfterRestartInt,
					adminPwd, allUsersPwd, entitiesMod);			
			// Role assignment is skipped after an LDAP failure, because the users might not exist.
			if(ldapModResult==AutomationActionStatus.FAILURE || ldapModResult==AutomationActionStatus.FAILUREANDSKIPREMAINING) {
				return ldapModResult;
			}
			
			// Password-only runs end here with the LDAP result.
			if( !hasEntities ) {
				return ldapModResult;
			}
			
			// Gives roles to the users collected by readConfig; when no user had roles the list
			// passed is empty.
			return ManageCloudPakUsersBase.run(log, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, isSkipSubactionsOnFailure, manageCPUsersEntities, null);
		}catch(RuntimeException e) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage Cloud Pak users - Error: "+e+"\n"+Util.getStacktrace(e));
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}finally{
			// Prints the completion message on every return or exception after the start message,
			// including the early SKIP and failure returns.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
		
	}


	// true if at least one enabled entity exists
	private static boolean hasEntities(List<AddUsersGroupsEntity> entities) {
		// Returns true at the first enabled entry; generated users are counted by their own
		// enabled flag, which readConfig passes on unchanged.
		if(entities != null && !entities.isEmpty()) {
			for( AddUsersGroupsEntity entity : entities ) {
				if(entity.isEnabled()) {
					return true;
				}
			}
		}
		return false;
	}
	
	
}
