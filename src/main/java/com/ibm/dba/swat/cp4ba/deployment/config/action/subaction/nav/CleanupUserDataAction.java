/*
 * Removes or only lists user-created content in two places. Settings and favorites are handled by
 * a helper web archive that is copied into a navigator pod and called there with curl. The other
 * resource types live in a content object store and are handled through CEManagerUtil.
 * createFromJSON reads the JSON config, falls back to the parent action for the object store, user
 * name and password, checks required keys, and builds the instance. run resolves names at run
 * time, runs the favorites branch first and the object store branch second, and feeds both into
 * one shared CleanupStats. The nested Result type parses the helper's JSON reply into messages and
 * per-user counts.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil.CleanupStats;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CLEANUPRESOURCESTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CopyResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ExecuteCmdResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pod;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pods;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver.MODE;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CleanupUserDataAction extends AbstractP8BasedAction implements ISubAction {

	/**
	 * Logger name used for every loggability check and log call in this class.
	 */
	public static final String CLASSNAME = CleanupUserDataAction.class.getName();
	
	/**
	 * Returned by getIdentifier to name this sub-action.
	 */
	public static final String IDENTIFIER = "CLEANUPUSERCREATEDDATA";
	
	/**
	 * JSON config key names. createFromJSON reads them and toJSON writes them back under the same
	 * names, so a serialized action can be parsed again.
	 */
	private static final String RESOURCETYPES = "resourceTypes";
	private static final String SYMBOLICCLASSNAME = "symbolicClassName";
	private static final String DESKTOPNAME = "desktopName";
	private static final String OBJECTSTORENAME = "objectStoreName";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String USERS = "users";
	private static final String USERBASE = "userBase";
	private static final String DELETENONADMINARTIFACTSINCPE = "deleteNonAdminArtifactsInCPE";
	private static final String LISTONLY = "listOnly";
	private static final String DEBUG = "debug";
	protected static final String MAXNUMRETRIES = "maxNumRetries";
	protected static final String SLEEPBETWEENRETRIES = "sleepInSecBetweenRetries";
	protected static final String USECUTOFFDATE = "useCutOffDate";

	/**
	 * Handed to validateConfig as the required keys. desktopName is missing here because it is
	 * required only when the parent is not FNCM, which createFromJSON checks itself.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(RESOURCETYPES, OBJECTSTORENAME);
	/**
	 * Optional keys with the default text shown during validation. It is filled once in the static
	 * block below.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();

	static {
		OPTIONALCONFIGPARAMS.put(USERNAME, new Optional(true, "-empty-"));
		OPTIONALCONFIGPARAMS.put(PASSWORD, new Optional(true, "-empty-"));
		OPTIONALCONFIGPARAMS.put(USERS, new Optional(true, "-empty-"));
		OPTIONALCONFIGPARAMS.put(USERBASE, new Optional(true, "-empty-"));
		// The retry defaults "0" and "5" match the fallback literals that createFromJSON uses when
		// those keys are absent.
		OPTIONALCONFIGPARAMS.put(MAXNUMRETRIES, new Optional(true, "0"));
		OPTIONALCONFIGPARAMS.put(SLEEPBETWEENRETRIES, new Optional(true, "5"));
		OPTIONALCONFIGPARAMS.put(USECUTOFFDATE, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(DEBUG, new Optional(true, "false"));
	}
	
	/**
	 * True when the parent action is FNCM. In that case favorites are rejected and no desktop name
	 * is required.
	 */
	private boolean isCPEOnly;
	/**
	 * The parsed resource types. run uses them to decide whether the favorites branch, the object
	 * store branch or both are executed.
	 */
	private List<CLEANUPRESOURCESTYPE> resourceTypes;
	/**
	 * Never null after the constructor. An empty list is passed on unchanged when no users were
	 * configured.
	 */
	private List<String> users;
	private String userBase;
	private String desktopName;
	private String objectstoreName;
	private String username;
	private String password;
	/**
	 * The Boolean flags stay null when their key is absent. toJSON then omits them, and the
	 * run-time code treats null as false.
	 */
	private Boolean deleteNonAdminArtifactsInCPE;
	private String symbolicClassName;
	private Boolean listOnly;
	private Boolean debug;
	/**
	 * Number of retries after the first attempt. The retry loops in cleanupFavorites unbox it and
	 * compare their counter against it.
	 */
	private Integer maxNumRetries;
	private Integer sleepInSecBetweenRetries;
	private Boolean useCutOffDate;

	/*[{
 	"type":"cleanupUserCreatedData",
 	"resourceTypes":"...",						//REQUIRED - the types of artifacts to clean up
 	"desktopName":"my_desktop",					//REQUIRED - unless used within action type FNCM - identifies the ICN object store used for the favorites cleanup
 	"objectStoreName":"ICNOBJECTSTORE",			//REQUIRED - the name of the object store - defaults to the value of the parent action
 	"symbolicClassName":"Document",				//OPTIONAL - can only be specified when only one value for resourceTypes is specified
 	"username":"...",							//OPTIONAL - defaults to the value of the parent action
 	"password":"...",							//OPTIONAL - defaults to the value of the parent action
 	"users": ["user1","user2"],					//OPTIONAL - default - all users - restricts cleanup of ICN/CPE resources to the specific users only
 	"userBase":"ou=myteam,dc=example",			//OPTIONAL - restricts cleanup of ICN resources to the users that are from the specific user base
 	"deleteNonAdminArtifactsInCPE":true,		//OPTIONAL - defaults to false
 	"useCutOffDate":true,						//OPTIONAL - defaults to false - restricts the CPE cleanup to artifacts created since the creation of the config map
 	"debug":false,								//OPTIONAL - default is false
  	"listOnly":false,							//OPTIONAL - only list items that should be deleted
  	"maxNumRetries":"0",						//OPTIONAL - maximum number of retries before action fails - defaults to 0 (no retries)
  	"sleepInSecBetweenRetries":"5"				//OPTIONAL - sleep time between retries - defaults to 5 sec
}]*/	
	
	public static CleanupUserDataAction createFromJSON(ILog log, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		// Settings shared by all actions are collected from the parent, local config and JSON
		// config before any key specific to this action is read.
		CommonData commonData = getCommonData(log, parent, localConfig, config);
		
		boolean isCPEOnly = ACTIONS.FNCM.id.equals(parent.getIdentifier());

		// Values given in the config go through resolve so that replacement variables are
		// expanded. Values inherited from the parent are taken as the parent returns them.
		String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(log, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
		String username = config.has(USERNAME) ? resolve(log, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(log, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);

		//VALIDATE START
		if (localConfig.isOnlyValidation()) {
			// The log is passed only when info logging is on; otherwise validateConfig receives
			// null.
			validateConfig (
					(log.isInfoLoggable(CLASSNAME)) ? log : null,
					indent, false,
					CleanupUserDataAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(),
					stats, parent, localConfig, config,
					null,
					EXPECTEDCONFIGPARAMS,
					null,
					OPTIONALCONFIGPARAMS
			);
		} else {
			//PERFORM CHECK
			
			Boolean isEnabled = isEnabled(log, parent, localConfig, config);
			// The missing-parameter checks run only for an enabled action. A null result from
			// isEnabled counts as disabled, so a disabled action with missing keys is still
			// constructed.
			if (isEnabled!=null && isEnabled.booleanValue()) {
				// A desktop name is required outside FNCM because cleanupFavorites sends it to the
				// helper as its objectstore parameter.
				if (!isCPEOnly && !config.has(DESKTOPNAME)) {
					throw new IllegalArgumentException("Parameter '"+DESKTOPNAME+"' is missing");
				}
				if (objectStoreName==null) { 
					throw new IllegalArgumentException("Parameter '"+OBJECTSTORENAME+"' is missing");
				}
				if (!config.has(RESOURCETYPES)) {
					throw new IllegalArgumentException("Parameter '"+RESOURCETYPES+"' is missing");
				}
			}
		}
		//VALIDATE END

		String desktopName = config.has(DESKTOPNAME) ? config.getString(DESKTOPNAME) : null;
		String resourceTypes = config.has(RESOURCETYPES) ? config.getString(RESOURCETYPES) : null;
		List<CLEANUPRESOURCESTYPE> parsedCleanupResourceTypes = CLEANUPRESOURCESTYPE.parseStringList(resourceTypes);
		// Favorites cannot run under an FNCM parent, which requires no desktop name, so this
		// combination is rejected while the config is built rather than during run.
		if (isCPEOnly && parsedCleanupResourceTypes.contains(CLEANUPRESOURCESTYPE.FAVORITES)) {
			throw new IllegalArgumentException("Parameter '"+RESOURCETYPES+"' cannot contain type '"+CLEANUPRESOURCESTYPE.FAVORITES+"' when used within action type '"+ACTIONS.FNCM.id+"'. Use it within action type '"+ACTIONS.ICN.id+"' instead");
		}

		String symbolicClassName = config.has(SYMBOLICCLASSNAME) ? config.getString(SYMBOLICCLASSNAME) : null;
		// A symbolic class name is allowed only with a single parsed type. For example, two parsed
		// types together with "symbolicClassName":"Document" throw here.
		if (parsedCleanupResourceTypes.size()>1 && symbolicClassName!=null) { throw new IllegalArgumentException("Parameter '"+SYMBOLICCLASSNAME+"' can only be specified when only one value for parameter '"+RESOURCETYPES+"' is specified"); }
		String userBase	= config.has(USERBASE) ? config.getString(USERBASE) : null;
		JSONArray users = config.has(USERS) ? config.getJSONArray(USERS) : null;
		// org.json getBoolean throws a JSONException when the value is neither a boolean nor the
		// text true or false.
		Boolean deleteNonAdminArtifactsInCPE = config.has(DELETENONADMINARTIFACTSINCPE) ? Boolean.valueOf(config.getBoolean(DELETENONADMINARTIFACTSINCPE)) : null;
		Boolean listOnly = config.has(LISTONLY) ? Boolean.valueOf(config.getBoolean(LISTONLY)) : null;
		Boolean debug = config.has(DEBUG) ? Boolean.valueOf(config.getBoolean(DEBUG)) : null;
		
		// Absent keys fall back to "0" and "5", so both Integers are always set. Integer.valueOf
		// throws NumberFormatException if the resolved text is not an integer.
		String maxNumRetriesStr  = config.has(MAXNUMRETRIES) ? config.getString(MAXNUMRETRIES) : "0";
		String sleepInSecBetweenRetriesStr  = config.has(SLEEPBETWEENRETRIES) ? config.getString(SLEEPBETWEENRETRIES) : "5";
		Integer maxNumRetries = maxNumRetriesStr!=null ? Integer.valueOf(resolve(log, localConfig, maxNumRetriesStr)) : null;
		Integer sleepInSecBetweenRetries = sleepInSecBetweenRetriesStr!=null ? Integer.valueOf(resolve(log, localConfig, sleepInSecBetweenRetriesStr)) : null;
		// Only when this is true does run build a creation-date filter for the object store
		// cleanup.
		Boolean useCutOffDate = config.has(USECUTOFFDATE) ? Boolean.valueOf(config.getBoolean(USECUTOFFDATE)) : null;

		// The users value is still a raw JSONArray or null at this point; the constructor converts
		// it.
		return new CleanupUserDataAction(commonData, isCPEOnly, objectStoreName, username, password, desktopName, parsedCleanupResourceTypes, symbolicClassName, userBase, users, deleteNonAdminArtifactsInCPE, useCutOffDate, listOnly, debug, maxNumRetries, sleepInSecBetweenRetries);
	}
	
	
	public CleanupUserDataAction (
		CommonData commonData,
		boolean isCPEOnly,
		String objectstoreName,
		String username,
		String password,
		String desktopName,
		List<CLEANUPRESOURCESTYPE> resourceTypes,
		String symbolicClassName,
		String userBase,
		JSONArray users,
		Boolean deleteNonAdminArtifactsInCPE,
		Boolean useCutOffDate,
		Boolean listOnly,
		Boolean debug,
		Integer maxNumRetries,
		Integer sleepInSecBetweenRetries
		) {

		// All shared settings pass through the super constructor; only the fields specific to this
		// action are assigned below.
		super(commonData, false);
		
		this.isCPEOnly = isCPEOnly;
		this.objectstoreName = objectstoreName;
		this.username = username;
		this.password = password;
		this.desktopName = desktopName;
		this.resourceTypes = resourceTypes;
		this.symbolicClassName = symbolicClassName;
		this.userBase = userBase;
		// The JSONArray is copied into a list of strings. A null array becomes an empty list, so
		// later loops need no null check.
		List<String> usersList = new ArrayList<String>();
		int size = users!=null ? users.length() : 0;
		for (int i=0; i<size; i++) {
			usersList.add(users.getString(i));
		}
		this.users = usersList;
		this.deleteNonAdminArtifactsInCPE = deleteNonAdminArtifactsInCPE;
		this.useCutOffDate = useCutOffDate;
		this.listOnly = listOnly;
		this.debug = debug;
		this.maxNumRetries = maxNumRetries;
		this.sleepInSecBetweenRetries = sleepInSecBetweenRetries;
	}
	
	@Override
	public String getIdentifier() { return IDENTIFIER; }

	@Override
	public boolean isDownloadResourceSubAction() { return false; }

	@Override
	public boolean isTestConnectionSubAction() { return false; }
	

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
	
		if (desktopName!=null) { result.put(DESKTOPNAME, desktopName); }
		result.put(OBJECTSTORENAME, objectstoreName);
		if (username!=null) { result.put(USERNAME, username); }
		if (password!=null) { result.put(PASSWORD, password); }
		// The parsed type list is turned back into its string form so createFromJSON can parse it
		// again with parseStringList.
		result.put(RESOURCETYPES, CLEANUPRESOURCESTYPE.toStringList(resourceTypes));
		if (symbolicClassName!=null) { result.put(SYMBOLICCLASSNAME, symbolicClassName); }
		if (userBase!=null) { result.put(USERBASE, userBase); }
		// users is never null, so an empty array is written when no users were configured.
		if (users!=null) {
			JSONArray usersArr = new JSONArray();
			for (String user : users) {usersArr.put(user);}
			result.put(USERS, usersArr);
		}
		if (deleteNonAdminArtifactsInCPE!=null) { result.put(DELETENONADMINARTIFACTSINCPE, deleteNonAdminArtifactsInCPE); }
		if (useCutOffDate!=null) { result.put(USECUTOFFDATE, useCutOffDate); }
		if (listOnly!=null) { result.put(LISTONLY, listOnly); }
		if (debug!=null) { result.put(DEBUG, debug); }
		
		// Retry values are written as strings because createFromJSON reads them with getString.
		if (maxNumRetries!=null) { result.put(MAXNUMRETRIES, String.valueOf(maxNumRetries)); }
		if (sleepInSecBetweenRetries!=null) { result.put(SLEEPBETWEENRETRIES, String.valueOf(sleepInSecBetweenRetries)); }
		
		return result;
	}


	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

		// A disabled sub-action returns here, before the start message and outside the try block,
		// so no completion message is printed for it.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult!=null) { return disabledCheckResult; }

		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		try {

			// Both names are resolved at run time, so placeholders can refer to values that
			// earlier actions put into the contexts.
			String resolvedObjectStoreName = resolve(log, localConfig, globalContext, internalContext, true, objectstoreName);
			String resolvedDesktopName = desktopName!=null ? resolve(log, localConfig, globalContext, internalContext, true, desktopName) : null;

			if (listOnly!=null && listOnly.booleanValue()) { printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "-------- No deletion will be performed only list of artifacts that would be deleted is printed --------"); }

			//CLEANUP favorites first, if needed
			CleanupStats cleanupStats = new CleanupStats();
			
			// SUCCESSCONSIDERSKIPPED is the starting value, so a branch that does not run counts
			// as having found nothing.
			AutomationActionStatus cleanupFavoritesResult = AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.FAVORITES)) {
				cleanupFavoritesResult = cleanupFavorites(log, isFineLoggable, indent, indentStr, rConfig, localConfig, resolvedDesktopName, cleanupStats);
				// A favorites failure returns at once, and the object store branch is not
				// attempted.
				if (cleanupFavoritesResult==AutomationActionStatus.FAILUREINTERNAL) {
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			
			//THEN CLEANUP CPE, if needed
			AutomationActionStatus cleanupCPEResult = AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
			// The object store branch runs only if at least one type other than FAVORITES is
			// listed. For example, [FAVORITES] skips it, [FAVORITES, X] runs it, [X] runs it and
			// an empty list skips it.
			if ((resourceTypes.contains(CLEANUPRESOURCESTYPE.FAVORITES) && resourceTypes.size()>1) ||
				(!resourceTypes.contains(CLEANUPRESOURCESTYPE.FAVORITES) && !resourceTypes.isEmpty())
				) {
				String cutoffDateStr = null;
				if (useCutOffDate!=null&&useCutOffDate) {
					// The environment object is read from the global parameter "OCPEnv", the same
					// key that cleanupFavorites uses.
					EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
					// The config map name comes from resolving the $$(ConfigMapName)$$
					// placeholder. If that map is found, its creation date becomes a
					// "[DateCreated] >= ..." filter; otherwise the filter stays null.
					String configMapName = ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, "$$(ConfigMapName)$$");
					ConfigMap configMap =  configMapName!=null ? envInfo.getConfigMap(configMapName) : null;
					cutoffDateStr = (configMap!=null && configMap.found()) ? "[DateCreated] >= "+configMap.getCreationDateStr() : null;
				}
				
				cleanupCPEResult = cleanupCPE(log, isFineLoggable, indent, indentStr, rConfig, localConfig, resolvedObjectStoreName, cutoffDateStr, cleanupStats);
				if (cleanupCPEResult==AutomationActionStatus.FAILUREINTERNAL) {
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
				
			//FINALLY return SUCCESS or SUCCESSCONSIDERSKIPPED
			if (cleanupFavoritesResult==AutomationActionStatus.SUCCESSCONSIDERSKIPPED && 
				cleanupCPEResult==AutomationActionStatus.SUCCESSCONSIDERSKIPPED) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Skipped deleting user artifacts from CPE & ICN object store '"+objectstoreName+"' - No artifacts found" );
				return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
			} else {
				// Under an FNCM parent no combined summary is printed, because only the object
				// store branch ran and cleanupCPE has already logged its stats.
				if (!isCPEOnly) {
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfuly deleted artifacts for ICN and CPE object store '"+objectstoreName+"'\n"+cleanupStats.toString(indentStr, resourceTypes, false, true));
				}
				return AutomationActionStatus.SUCCESS;
			}
		}
		finally {
			// Runs on every path after the start message, including failure returns and
			// exceptions, so each start message gets a matching completion message.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);		
		}
	}
	
	//------------------- private methods ----------------------
	
	private AutomationActionStatus cleanupFavorites(ILog log, boolean isFineLoggable, int indent, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig, String desktopId, CleanupStats cleanupStats) {
		
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
		String basePath = localConfig.getResourcesBasePath();
		
		String namespace = envInfo.getCP4BANamespace();
		// The namespace lookup serves only as an existence check; apart from its failure flag, the
		// result is not used.
		Project project = envInfo.getNamespace( namespace );
		if (project.isFailure()) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Failed to cleanup favorites - Error "+project.errorMessage);
			return AutomationActionStatus.FAILUREINTERNAL;
		}
		
		// Pods are selected by label app=<cluster name>-navigator-deploy.
		Pods pods = envInfo.getPodsWithLabel(namespace, "app", envInfo.getCP4BAClusterName()+"-navigator-deploy");
		if (pods.isFailure()) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Failed to cleanup favorites - Error "+pods.getErrorMessage());
			return AutomationActionStatus.FAILUREINTERNAL;
		}
		List<Pod> podsWithLabel = pods.getPods();
		if (podsWithLabel.isEmpty()) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "No pod(s) with label: Name 'app' and selector '.*-navigator-deploy' found");
			return AutomationActionStatus.FAILUREINTERNAL;
		}
		// Only the first matching pod receives the helper and runs the command; any other matching
		// pods are left alone.
		Pod pod = podsWithLabel.get(0); //take the first one
		String podName = pod.name;
		String containerName = pod.getFirstContainerName();
		
		// The copy is tried up to maxNumRetries+1 times. For example, with maxNumRetries=2 and a 5
		// second sleep, attempts run at counter 0, 1 and 2; the third failure finds counter==2 and
		// returns, after up to 10 seconds of sleeping.
		int actionRepeatCounter = 0;
		boolean isFailure = false;
		do {
			String remotePath = "/opt/ibm/wlp/usr/servers/defaultServer/dropins/ICNCleanupHelper.war";
			String srcPath = basePath+parent.getRelativeBasePath()+"/ICNCleanupHelper.war";
			File file = new File(srcPath);
			// A missing local archive fails at once, without retries, since copying again cannot
			// help.
			if (!file.exists()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Failure to copy local file '"+srcPath+"' to container '"+containerName+"' on pod '"+podName+"' as '"+remotePath+"' - Local file does not exist");
				return AutomationActionStatus.FAILUREINTERNAL;			
			}
			
			CopyResult copyResult = envInfo.copyFileToContainer(
					java.time.Duration.ofMinutes(1),
					java.time.Duration.ofMinutes(1),
					namespace, podName, containerName, true, srcPath, remotePath);
			isFailure = copyResult.isFailure();
			if (!isFailure) {
				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Successfuly copied local file '"+srcPath+"' to container '"+containerName+"' on pod '"+podName+"' as '"+remotePath+"'");
				break;

			} else {
				if (actionRepeatCounter==maxNumRetries.intValue()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Failure to copy local file '"+srcPath+"' to container '"+containerName+"' on pod '"+podName+"' as '"+remotePath+"'");
					return AutomationActionStatus.FAILUREINTERNAL;

				} else {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Failure to copy local file '"+srcPath+"' to container '"+containerName+"' on pod '"+podName+"' as '"+remotePath+"'");
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Sleeping '"+sleepInSecBetweenRetries+"' seconds before retrying copy to container operation");
					actionRepeatCounter++;
					// Seconds are converted to milliseconds. An interruption during the sleep is
					// swallowed, and the loop goes on with the next attempt.
					try { Thread.sleep(1000 * sleepInSecBetweenRetries.intValue()); } catch(Exception e) {}
				}
			}
		} while (isFailure && actionRepeatCounter<=maxNumRetries.intValue());
		
		if (isFailure) { return AutomationActionStatus.FAILUREINTERNAL; }
		
		//NOW EXECUTE: 	curl "http://localhost:9080/ICNCleanupHelper/Main?action=CleanFavorites&subAction=list&datasource=ECMClientDS&objectstore=...&userBasename=..."
		
		boolean listOnlyLocal = this.listOnly != null ? this.listOnly.booleanValue() : false;
		boolean debugLocal = this.debug != null ? this.debug.booleanValue() : false;
		StringBuilder command = new StringBuilder();
		command.append("curl \"http://localhost:9080/ICNCleanupHelper/Main?action=CleanFavorites&subAction=");
		// Debug takes precedence over listOnly. Either flag selects a listing subAction instead of
		// delete, so debug alone also prevents deletion.
		if (debugLocal) {			
			command.append("listAll");
		} else
		if (listOnlyLocal) {
			command.append("list");
		} else {
			command.append("delete");
		}
		command.append("&datasource=ECMClientDS"); 
		// The resolved desktop name is sent as the helper's objectstore parameter.
		command.append("&objectstore="+desktopId);
		if (userBase!=null) { command.append("&userBasename="+userBase); }
		int size = users!=null ? users.size() : 0;
		for (int i=0; i<size; i++) {
			// Each user becomes a separate users parameter. For example, users [a, b] produce
			// "&users=a&users=b"; with no users the parameter is left out.
			command.append("&users="+users.get(i)); 
		}
		command.append("&debug=true"); //debug should always be added to command
		command.append("\"");
		
		// The complete command, including any user names, is logged only at FINEST level.
		if (isFinestLoggable) { log.log(LogLevel.FINEST, CLASSNAME, "cleanupFavorites", "Invocation string for ICNCleanupHelper: "+command.toString() ); }

		// The counter is reset so that the remote command gets its own full retry budget,
		// independent of how many attempts the copy used.
		actionRepeatCounter = 0;
		ExecuteCmdResult result = null;
		do {
			result = envInfo.executeRemoteCommand(java.time.Duration.ofMinutes(1), java.time.Duration.ofMinutes(1), namespace, podName, containerName, command.toString());
			// Besides a failed execution, a response that is not a JSON object also counts as a
			// failure and is retried.
			isFailure = result.isFailureOrNotExpectedJSONObjectResponse();
			if (!isFailure) {
				break; //command executed successfully
			} else {
				if (actionRepeatCounter==maxNumRetries.intValue()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Failure invoking remote command to trigger favorite cleanup - Error: "+result.error );
					return AutomationActionStatus.FAILUREINTERNAL;

				} else {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Failure invoking remote command to trigger favorite cleanup - Error: "+result.error);
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Sleeping '"+sleepInSecBetweenRetries+"' seconds before retrying executing remote command");
					actionRepeatCounter++;
					try { Thread.sleep(1000 * sleepInSecBetweenRetries.intValue()); } catch(Exception e) {}
				}
			}
		} while (isFailure && actionRepeatCounter<=maxNumRetries.intValue());
		
		if (isFailure) { return AutomationActionStatus.FAILUREINTERNAL; }
		
		/* Expected response of the helper, e.g.:
			{
    			"count": 15,
    			"result":[{"msg":"List of Settings:"}, {"msg":"...","type":"Settings"}, {"msg":"List of Favorites:"}, {"msg":"...","type":"Favorites"}],
    			"debug":[{"msg":"...","type":"..."}],
    			"datasource":"...",
    			"userStats":{
    				"<user token>":{"Settings":8,"token":"<user token>","Favorites":0}
    				},
    			"success":true
    		}
		*/  
		
		Result parsedResult = new Result(result.getResponseAsJSONObject());
		
		if (log.isFineLoggable(CLASSNAME)) {
			String indentStr2 = getIndent(indent + 1); 
			log.log(LogLevel.FINE, CLASSNAME, "cleanupFavorites", "Remote execution output for ICNCleanupHelper:\n"+parsedResult.getOutputMsgs(indentStr2));
		}
		if (isFinestLoggable) {
			String indentStr2 = getIndent(indent + 1); 
			log.log(LogLevel.FINEST, CLASSNAME, "cleanupFavorites", "Remote execution trace for ICNCleanupHelper:\n"+parsedResult.getDebugMsgs(indentStr2));
		}		
		// The command may run but still report failure. A success value that is false or missing
		// ends the branch with FAILUREINTERNAL.
		if (parsedResult.isFailure()) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Failure invoking remote command to trigger favorites cleanup - Error: "+parsedResult.getOutputMsgs(indentStr));
			return AutomationActionStatus.FAILUREINTERNAL;
		}
		
		// A missing count parses as -1, which is not treated as empty, so the method goes on to
		// collect stats.
		if (parsedResult.getCount()==0) {
			printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Skipped deleting favorites for desktop '"+desktopId+"' - No favorites found");			
			return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
		}
		
		//calculate stats
		Iterator<Entry<String, Map<String, Integer>>> iter = parsedResult.userStats.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, Map<String, Integer>> entry = iter.next();
			
			cleanupStats.incICNSettings(entry.getKey(), entry.getValue().containsKey("Settings") ? entry.getValue().get("Settings").intValue() : 0);
			cleanupStats.incICNFavorites(entry.getKey(), entry.getValue().containsKey("Favorites") ? entry.getValue().get("Favorites").intValue() : 0);
		}
		
		// The message says "Listed" whenever listOnly or debug is set, matching the subAction
		// chosen when the command was built.
		printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupFavorites", "Successfuly invoked remote command to trigger ICN settings/favorites cleanup - "+(!listOnlyLocal && !debugLocal ? "Cleaned up" : "Listed")+" '"+parsedResult.getCount()+"' ICN settings/favorite(s) - "+parsedResult.getUserStats(""));	
		return AutomationActionStatus.SUCCESS;
	}
	
	private AutomationActionStatus cleanupCPE(ILog log, boolean isFineLoggable, int indent, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig, String resolvedObjectStoreName, String cutoffDateStr, CleanupStats cleanupStats) {
		// Connects to the object store, confirms it exists, and lets
		// CEManagerUtil.cleanupArtifacts list or delete the artifacts while filling cleanupStats.
		// The status is then taken from the shared stats.
		CPEConnection cpeConnection = null;

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		try {
			// The inner catch reports a RuntimeException from the connect call as a login failure.
			// Any other exception goes to the outer catch.
			try {
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, username, password, resolvedObjectStoreName);
			} catch (RuntimeException e) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '"+resolvedObjectStoreName+"' failed - "+e);
				return AutomationActionStatus.FAILUREINTERNAL;
			}
	
			if (!cpeConnection.isConnectedToObjectStore()) {
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure cleaning up data from object store - Object store '"+resolvedObjectStoreName+"' does not exist" );
				return AutomationActionStatus.FAILUREINTERNAL;
			} else {
				
				// The admin user from the global parameter is passed only when
				// deleteNonAdminArtifactsInCPE is true. Otherwise null is passed.
				String adminUser = this.deleteNonAdminArtifactsInCPE!=null && this.deleteNonAdminArtifactsInCPE.booleanValue() ? localConfig.getGlobalParam("$cp4baAdminUsr$") : null;
				boolean listOnlyLocal = this.listOnly != null ? this.listOnly.booleanValue() : false;
				
				// users is an empty list when no users were configured, and cutoffDateStr is null
				// when no date filter applies.
				CEManagerUtil.cleanupArtifacts(log, listOnlyLocal, cpeConnection, cleanupStats, resourceTypes, symbolicClassName, adminUser, users, cutoffDateStr);
				
				// The decision rests on cpeOverall in the shared stats after the cleanup has run.
				if (cleanupStats.cpeOverall==0) {
					printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupCPE", "Skipped deleting data from object store '"+objectstoreName+"' - No data found" );
					return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
				} else {
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupCPE", "Successfuly "+(!listOnlyLocal ? "deleted data from" : "listed data in")+" object store '"+objectstoreName+"'\n"+cleanupStats.toString(indentStr, resourceTypes, true, true));
					return AutomationActionStatus.SUCCESS;
				}
			}
		} catch (Exception e) {
			// Any exception other than a failed connect, including one from cleanupArtifacts, is
			// logged with its stack trace and returned as FAILUREINTERNAL.
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "cleanupCPE", "Failure - Unable to delete artifacts from object store '"+objectstoreName+"'- "+e+"\n"+Util.getStacktrace(e) );
			return AutomationActionStatus.FAILUREINTERNAL;
		} finally {
			// The connection is closed on every path once it has been opened, including early
			// returns and exceptions.
			if (cpeConnection!=null) {CEManagerUtil.closeCPEConnection(log, cpeConnection);}			
		}
	}
	
	//-----------------------------------------------------------------------------
	//---------------------------------- Result -----------------------------------
	//-----------------------------------------------------------------------------

	private static class Result {
		
		/**
		 * False when the reply has no success key, so isFailure then reports a failure.
		 */
		private boolean success;
		/**
		 * Set to -1 when the reply has no count key, which keeps it apart from a real count of 0.
		 */
		private int count;
		/**
		 * The raw reply is kept as it was received; only the parsed fields below are read
		 * elsewhere.
		 */
		private JSONObject result;
		private List<DebugMessage> debugMsgs = new ArrayList<CleanupUserDataAction.DebugMessage>();
		private List<Message> resultMsgs = new ArrayList<CleanupUserDataAction.Message>();
		/**
		 * TreeMaps keep the users, and each user's metrics, in sorted key order when printed.
		 */
		private Map<String, Map<String,Integer>> userStats = new TreeMap<String, Map<String,Integer>>();
		
		/**
		 * Missing debug or result arrays leave the message lists empty. Each userStats entry must
		 * be a JSON object whose values getInt can convert; otherwise a JSONException is thrown.
		 */
		private Result(JSONObject result) {
			super();
			this.result = result;

			JSONArray debugMsgs = result.has("debug") ? result.getJSONArray("debug") : null;
			JSONArray resultMsgs = result.has("result") ? result.getJSONArray("result") : null;
			this.success = result.has("success") ? result.getBoolean("success") : false;
			this.count = result.has("count") ? result.getInt("count") : -1;
			
			int size = debugMsgs!=null ? debugMsgs.length() : 0;
			for (int i=0; i<size; i++) {
				this.debugMsgs.add(new DebugMessage(debugMsgs.getJSONObject(i)));
			}
			
			size = resultMsgs!=null ? resultMsgs.length() : 0;
			for (int i=0; i<size; i++) {
				this.resultMsgs.add(new Message(resultMsgs.getJSONObject(i)));
			}
			
			JSONObject userStats = result.has("userStats") ? result.getJSONObject("userStats") : null;
			if (userStats!=null) {
				
				Iterator<String> keysIter = userStats.keySet().iterator();
				while (keysIter.hasNext()) {
					String key = keysIter.next();
					Map<String,Integer> userMetrics = new TreeMap<String, Integer>();
					JSONObject user = userStats.getJSONObject(key);
					Iterator<String> userKeysIter = user.keySet().iterator();
					while (userKeysIter.hasNext()) {
						String userKey = userKeysIter.next();
						userMetrics.put(userKey, Integer.valueOf(user.getInt(userKey)));
					}
					this.userStats.put(key, userMetrics);
				}
			}
		}
		
		public boolean isSuccess() { return success; }
		public boolean isFailure() { return !success; }
		public int getCount() { return count; }
		
		/**
		 * Writes one indented line per result message, then a single "User stats:" line. For
		 * example, {"u1":{"Settings":8,"Favorites":0}} prints "u1: {Favorites = 0, Settings = 8}"
		 * in sorted key order.
		 */
		public String getOutputMsgs(String indentStr) { 
			StringBuilder sb = new StringBuilder();
			int size = resultMsgs.size();
			for (int i=0; i<size; i++) {
				sb.append(indentStr).append(resultMsgs.get(i).msg).append("\n");				
			}
			
			//stats
			if (!this.userStats.isEmpty()) { sb.append("\n").append(indentStr).append("User stats: "); }
			Iterator<Entry<String, Map<String, Integer>>> iter = this.userStats.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Map<String, Integer>> entry = iter.next();
				sb.append(entry.getKey()).append(": {");
				Iterator<Entry<String, Integer>> entryIter = entry.getValue().entrySet().iterator();
				while (entryIter.hasNext()) {
					Entry<String, Integer> statEntry = entryIter.next();
					sb.append(statEntry.getKey()).append(" = ").append(statEntry.getValue());
					if (entryIter.hasNext()) { sb.append(", "); }
				}
				sb.append("}");
				if (iter.hasNext()) { sb.append(", "); }
			}
			sb.append("\n");

			return sb.toString();
		}
		
		/**
		 * One indented line per debug message. A message without a msg key prints as "null".
		 */
		public String getDebugMsgs(String indentStr) { 
			StringBuilder sb = new StringBuilder();
			int size = debugMsgs.size();
			for (int i=0; i<size; i++) {
				sb.append(indentStr).append(debugMsgs.get(i).msg).append("\n");				
			}
			return sb.toString();
		
		}
		/**
		 * Builds the same stats text as getOutputMsgs, without the message lines or leading blank
		 * line. The output always ends with a newline, even when there are no stats.
		 */
		public String getUserStats(String indent) {
			StringBuilder sb = new StringBuilder();
			
			if (!this.userStats.isEmpty()) { sb.append(indent).append("User stats: "); }
			Iterator<Entry<String, Map<String, Integer>>> iter = this.userStats.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Map<String, Integer>> entry = iter.next();
				sb.append(entry.getKey()).append(": {");
				Iterator<Entry<String, Integer>> entryIter = entry.getValue().entrySet().iterator();
				while (entryIter.hasNext()) {
					Entry<String, Integer> statEntry = entryIter.next();
					sb.append(statEntry.getKey()).append(" = ").append(statEntry.getValue());
					if (entryIter.hasNext()) { sb.append(", "); }
				}
				sb.append("}");
				if (iter.hasNext()) { sb.append(", "); }
			}
			sb.append("\n");
			
			return sb.toString();
		}
		
		@Override
		public String toString() {
			return new StringBuilder()
					.append("Success '").append(success).append("', Count '").append(count)
					.append("'\nOutput messages:\n").append(getOutputMsgs("  "))
					.append("\nDebug messages:\n").append(getDebugMsgs("  "))
					.toString();
		}
	}
	
	//-----------------------------------------------------------------------------
	//------------------------------- DebugMessage --------------------------------
	//-----------------------------------------------------------------------------
	
	private static class DebugMessage {
		/**
		 * Both fields are null when their key is missing from the message object.
		 */
		public String type;
		public String msg;
		
		public DebugMessage(JSONObject msg) {
			super();
			this.type = msg.has("type") ? msg.getString("type") : null;
			this.msg = msg.has("msg") ? msg.getString("msg") : null;
		}		
	}
	
	//-----------------------------------------------------------------------------
	//--------------------------------- Message -----------------------------------
	//-----------------------------------------------------------------------------
	
	private static class Message {
		/**
		 * Null when the message object has no msg key.
		 */
		public String msg;
		
		public Message(JSONObject msg) {
			super();
			this.msg = msg.has("msg") ? msg.getString("msg") : null;
		}		
	}
	
}
