package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_COPYTO_COPYFROM;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_EDITTXTFILE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CopyResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ListDirResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pod;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pods;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class represents the action informing which files should be copied between OCP pods and local file system
 * 
 *
 */
public class CopyFilesAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = CopyFilesAction.class.getName();
	public static final String IDENTIFIER = "COPYFILES";
	protected static final String NAMESPACE = "namespaceName";
	protected static final String MAXNUMRETRIES = "maxNumRetries";
	protected static final String SLEEPBETWEENRETRIES = "sleepInSecBetweenRetries";
	protected static final String GLOBALMAXNUMPOLLSFORCOMPLETION = "maxNumPollsForCompletion";
	protected static final String GLOBALSLEEPINSECONDSBETWEENPOLLS = "sleepInSecBetweenPools";
	protected static final String COPYACTIONS = "copyActions";
	protected static final String COPYACTION = "action";
	protected static final String PODLABELNAME = "podLabelName";
	protected static final String PODLABELVALUE = "podLabelSelector";
	protected static final String CONTAINERNAME = "containerName";
	protected static final String REMOTEPATH = "remotePath";
	protected static final String LOCALPATH = "localPath";
	protected static final String REMOTEFILENAME = "remoteFileName";
	protected static final String LOCALFILENAME = "localFileName";
	protected static final String OVERWRITEEXSITINGFILE = "overExistingFile";
	protected static final String RESTARTPODS = "restartPods";
	/**
	 * Same key as GLOBALMAXNUMPOLLSFORCOMPLETION, read per copy action. A value here overrides the
	 * action-level one.
	 */
	protected static final String MAXNUMPOLLSFORCOMPLETION = "maxNumPollsForCompletion";
	/**
	 * Same key as GLOBALSLEEPINSECONDSBETWEENPOLLS, read per copy action. A value here overrides
	 * the action-level one.
	 */
	protected static final String SLEEPINSECONDSBETWEENPOLLS = "sleepInSecBetweenPools";
	protected static final String FILEEDIT = "fileEdit";
	/**
	 * Same key as COPYACTION, but read from the nested fileEdit object, so the two do not clash.
	 */
	protected static final String EDITACTION = "action";
	protected static final String CONTENT = "content";
	protected static final String TMPFILENAME = "tmpFileName";
	protected static final String COPYBACK = "copyBackWithOriginalName";
	
	/**
	 * Only these two parameters are required. All others have defaults or may be absent.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {NAMESPACE, COPYACTIONS});
	
	/**
	 * This class represents a text file editing action
	 *
	 */
	public static class TxtFileEditEntity {
		private ACTION_EDITTXTFILE action;
		private String content;
		private String tmpFileName;
		private boolean copyBackWithOriginalName;
		
		/**
		 * Constructor
		 * @param action Editing action
		 * @param content Content to be added
		 * @param tmpFileName Temporary file name
		 * @param copyBackWithOriginalName Flag indicating whether edited file should be copied back to container overwriting existing copy
		 */
		public TxtFileEditEntity(ACTION_EDITTXTFILE action, String content, String tmpFileName, boolean copyBackWithOriginalName) {
			this.action=action;
			this.content=content;
			this.tmpFileName=tmpFileName;
			this.copyBackWithOriginalName=copyBackWithOriginalName;
		}
		
		/**
		 * Create instance from its JSON representation
		 * @param json JSON that holds parameters to create an instance of class
		 * @return Class instance
		 */
		public static TxtFileEditEntity fromJSON(JSONObject json) {
			ACTION_EDITTXTFILE action = json.has(EDITACTION)?ACTION_EDITTXTFILE.parse(json.getString(EDITACTION)):null;
			String content = json.has(CONTENT)?json.getString(CONTENT):null;
			String tmpFileName = json.has(TMPFILENAME)?json.getString(TMPFILENAME):null;
			// A missing key means the edited file is not copied back.
			boolean copyBackWithOriginalName = json.has(COPYBACK)?json.getBoolean(COPYBACK):false;
	
			return new TxtFileEditEntity(action, content, tmpFileName, copyBackWithOriginalName);
			
		}
		
		/**
		 * Return JSON representation of this class
		 * @return JSON representation of this class
		 */
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put(EDITACTION, action != null ? action.label : null);
			result.put(CONTENT, content);
			result.put(TMPFILENAME, tmpFileName);
			result.put(COPYBACK, copyBackWithOriginalName);
			return result;
		}
	}
	
	/**
	 * This class represents a copy operation to or from a container
	 *
	 */
	public static class CopyEntity {
		private ACTION_COPYTO_COPYFROM action;
		private String podLabelName;
		private String podLabelSelector;
		private String containerName;
		private String remotePath;
		private String localPath;
		private String remoteFileName;
		private String localFileName;
		private boolean overExistingFile;
		private boolean restartPods;
		private Integer maxNumPollsForCompletion;
		private Integer sleepInSecBetweenPools;
		private TxtFileEditEntity edit;
		
		/**
		 * Constructor
		 * @param action Type of copy operation
		 * @param podLabelName Pod label name
		 * @param podLabelSelector Pod label selector
		 * @param containerName Container name
		 * @param remotePath Remote path to copy file to or from
		 * @param localPath Local path to copy file to or from
		 * @param remoteFileName Remote file name
		 * @param localFileName Local file name
		 * @param overExistingFile Flag to indicate whether file(s) should be overwritten if they already exist
		 * @param restartPods Flag to indicate whether pods should be restarted after files where copied
		 * @param maxNumPollForCompletion Maximum number of polls for completion of copy operation or pod restart
		 * @param sleepInSecBetweenPools Time in seconds between polling completion of copy operation 
		 * @param edit File editing operation
		 */
		public CopyEntity(ACTION_COPYTO_COPYFROM action,
						  String podLabelName,
						  String podLabelSelector,
						  String containerName,
						  String remotePath,
						  String localPath,
						  String remoteFileName,
						  String localFileName,
						  boolean overExistingFile,
						  boolean restartPods,
						  Integer maxNumPollForCompletion,
						  Integer sleepInSecBetweenPools,
						  TxtFileEditEntity edit
						 ) {
			this.action=action;
			this.podLabelName=podLabelName;
			this.podLabelSelector=podLabelSelector;
			this.containerName=containerName;
			this.remotePath=remotePath;
			this.localPath=localPath;
			this.remoteFileName=remoteFileName;
			this.localFileName=localFileName;
			this.overExistingFile=overExistingFile;
			this.restartPods=restartPods;
			this.maxNumPollsForCompletion=maxNumPollForCompletion;
			this.sleepInSecBetweenPools=sleepInSecBetweenPools;
			this.edit=edit;
		}
	
		/**
		 * Create instance from its JSON representation
		 * @param debug Logger instance
		 * @param localConfig Local configuration
		 * @param json JSON that holds parameters to create an instance of class
		 * @return Class instance
		 */
		public static CopyEntity fromJSON(ILog debug,
										  ILocalConfig localConfig,
									      JSONObject json
										  ) {
			ACTION_COPYTO_COPYFROM action = json.has(COPYACTION)?ACTION_COPYTO_COPYFROM.parse(json.getString(COPYACTION)):null;
			String podLabelName = json.has(PODLABELNAME)?json.getString(PODLABELNAME):null;
			String podLabelValue = json.has(PODLABELVALUE)?json.getString(PODLABELVALUE):null;
			String containerName = json.has(CONTAINERNAME)?json.getString(CONTAINERNAME):null;
			String remotePath = json.has(REMOTEPATH)?json.getString(REMOTEPATH):null;
			String localPath = json.has(LOCALPATH)?json.getString(LOCALPATH):null;
			String remoteFileName = json.has(REMOTEFILENAME)?json.getString(REMOTEFILENAME):null;
			String localFileName = json.has(LOCALFILENAME)?json.getString(LOCALFILENAME):null;
			// Both flags default to false when absent.
			boolean overExistingFile = json.has(OVERWRITEEXSITINGFILE)?json.getBoolean(OVERWRITEEXSITINGFILE):false;
			boolean restartPods = json.has(RESTARTPODS)?json.getBoolean(RESTARTPODS):false;
			// Poll values are read as strings so that resolve can substitute them before parsing.
			// toJSON writes back the resolved numbers, not the original strings.
			String maxNumPollsForCompletionStr = json.has(MAXNUMPOLLSFORCOMPLETION)?json.getString(MAXNUMPOLLSFORCOMPLETION):null;
			String sleepInSecBetweenPoolsStr = json.has(SLEEPINSECONDSBETWEENPOLLS)?json.getString(SLEEPINSECONDSBETWEENPOLLS):null;
			TxtFileEditEntity edit=json.has(FILEEDIT)?TxtFileEditEntity.fromJSON(json.getJSONObject(FILEEDIT)):null;
			Integer maxNumPollsForCompletion = maxNumPollsForCompletionStr!=null?Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionStr)):null;
			Integer sleepInSecBetweenPools = sleepInSecBetweenPoolsStr!=null?Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPoolsStr)):null;
			return new CopyEntity(action, podLabelName, podLabelValue, containerName, remotePath, localPath, remoteFileName, localFileName, overExistingFile, restartPods, maxNumPollsForCompletion, sleepInSecBetweenPools, edit);
		}
		
		/**
		 * Return JSON representation of this class
		 * @return JSON representation of this class
		 */
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put(COPYACTION, action != null ? action.label : null);
			result.put(PODLABELNAME, podLabelName);
			result.put(PODLABELVALUE, podLabelSelector);
			result.put(CONTAINERNAME, containerName);
			result.put(REMOTEPATH, remotePath);
			result.put(LOCALPATH, localPath);
			result.put(REMOTEFILENAME, remoteFileName);
			result.put(LOCALFILENAME, localFileName);
			result.put(OVERWRITEEXSITINGFILE, overExistingFile);
			result.put(RESTARTPODS, restartPods);
			// Written as strings to mirror fromJSON, which reads these keys as strings.
			if (maxNumPollsForCompletion!=null) result.put(MAXNUMPOLLSFORCOMPLETION, String.valueOf(maxNumPollsForCompletion));
			if (sleepInSecBetweenPools!=null) result.put(SLEEPINSECONDSBETWEENPOLLS, String.valueOf(sleepInSecBetweenPools));
			if (edit!=null) result.put(FILEEDIT, edit.toJSON());
			return result;
		}
	}
	
	/**
	 * Return instance of class from its JSON representation
	 * @param debug Logger instance
	 * @param indent Current indentation
	 * @param localConfig Local configuration
	 * @param parent Parent to this action
	 * @param stats Automation script validation statistics
	 * @param config JSON
	 * @return Class instance
	 */
	public static CopyFilesAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {

		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		// In validation-only mode missing parameters are reported through stats instead of thrown.
		// Parsing below still runs in both modes.
		if (localConfig.isOnlyValidation()) {

			// A logger is passed only when info logging is on for this class.
			validateConfig(debug.isInfoLoggable(CLASSNAME)?debug:null, indent, false, CopyFilesAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
			
		} else {
			
			// A null result counts as not enabled, so the required-parameter checks are skipped.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// If enabled, check that all required parameters are present
			if (isEnabled != null && isEnabled) {

				if (!config.has(NAMESPACE)) {
					throw new IllegalArgumentException("Parameter '"+NAMESPACE+"' is missing");
				}
				if (!config.has(COPYACTIONS)) {
					throw new IllegalArgumentException("Parameter '"+COPYACTIONS+"' is missing");
				}
			}
		}
		
		// Read namespace name from config if provided; otherwise inherit
		String namespace = config.has(NAMESPACE)?resolve(debug, localConfig, config.getString(NAMESPACE)):parent.getValue(NAMESPACE);

		// Without maxNumRetries each operation runs exactly once; the retry pause defaults to 5
		// seconds. Both strings go through resolve, and Integer.valueOf throws if the result is
		// not an integer.
		String maxNumRetriesStr = !config.has(MAXNUMRETRIES)?"0":config.getString(MAXNUMRETRIES);
		String sleepInSecBetweenRetriesStr = !config.has(SLEEPBETWEENRETRIES)?"5":config.getString(SLEEPBETWEENRETRIES);
	
		String maxNumPollsForCompletionStr = config.has(GLOBALMAXNUMPOLLSFORCOMPLETION)?config.getString(GLOBALMAXNUMPOLLSFORCOMPLETION):null;
		String sleepInSecBetweenPoolsStr = config.has(GLOBALSLEEPINSECONDSBETWEENPOLLS)?config.getString(GLOBALSLEEPINSECONDSBETWEENPOLLS):null;
	
		// Both strings are non-null here because of the defaults, so maxNumRetries and
		// sleepInSecBetweenRetries are never null for an instance built by this method. run
		// unboxes them and needs them set.
		Integer maxNumRetries = maxNumRetriesStr!=null?Integer.valueOf(resolve(debug, localConfig, maxNumRetriesStr)):null;
		Integer sleepInSecBetweenRetries = sleepInSecBetweenRetriesStr!=null?Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenRetriesStr)):null;
		Integer maxNumPollsForCompletion = maxNumPollsForCompletionStr!=null?Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionStr)):null;
		Integer sleepInSecBetweenPools = sleepInSecBetweenPoolsStr!=null?Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPoolsStr)):null;
	
		JSONArray entitiesArr = config.has(COPYACTIONS)?config.getJSONArray(COPYACTIONS):null;

		List<CopyEntity> entities = new ArrayList<CopyEntity>();
		
		// Without copyActions the list is empty, and run then returns SKIP once the namespace has
		// been found.
		int size = entitiesArr!=null?entitiesArr.length():0;
		for (int i=0;i<size;i++) {
			// Entities keep their array order, which run follows; the restart behaviour depends on
			// that order.
			entities.add(CopyEntity.fromJSON(debug, localConfig, entitiesArr.getJSONObject(i)));
		}
		
		
		return new CopyFilesAction(commonData, namespace, maxNumRetries, sleepInSecBetweenRetries, maxNumPollsForCompletion, sleepInSecBetweenPools, entities);
	}
	
	private String namespace;
	private Integer maxNumRetries;
	private Integer sleepInSecBetweenRetries;
	private Integer maxNumPollsForCompletion;
	private Integer sleepInSecBetweenPools;
	private List<CopyEntity> entities = new ArrayList<CopyEntity>();
	
	/**
	 * Constructor
	 * @param commonData General information for this action (param 'enabled', list of parents, and referenced parameter values)
	 * @param namespace Name of namespace
	 * @param maxNumRetries Maximum number of retries for copy operations
	 * @param sleepInSecBetweenRetries Time in seconds between retries of copy operations
	 * @param maxNumPollsForCompletion Maximum number of polls for completion for all copy operations
	 * @param sleepInSecBetweenPools Time in seconds between polling completion for all copy operations
	 * @param entities List of actions specifying files to copy to / from OCP container from / to local file sytem
	 */
	public CopyFilesAction(CommonData commonData,
						   String namespace,
						   Integer maxNumRetries,
						   Integer sleepInSecBetweenRetries,
						   Integer maxNumPollsForCompletion,
						   Integer sleepInSecBetweenPools,
						   List<CopyEntity> entities
						   ) {
		super(commonData, false);
		this.namespace=namespace;
		this.maxNumRetries=maxNumRetries;
		this.sleepInSecBetweenRetries=sleepInSecBetweenRetries;
		this.maxNumPollsForCompletion=maxNumPollsForCompletion;
		this.sleepInSecBetweenPools=sleepInSecBetweenPools;
		// The given list is stored as is, not copied.
		this.entities=entities;
	}
	
	// Generic part

	/**
	 * Return configured identifier for this Sub Action. 
	 * @returns Unique identifier for this sub action
	 */
	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}
	
	/**
	 * Return flag indicating whether this sub action is the download resource sub action 
	 * @return Flag indicating whether this sub action is the download resource sub action
	 */
	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	/**
	 * Return flag indicating this sub action is the test connectivity sub action
	 * @return Flag indicating this sub action is the test connectivity sub action
	 */
	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}
	
	/**
	 * Return JSON representation of this class
	 * @return JSON representation of this class
	 */
	@Override
	public JSONObject toJSON() {
    	
		JSONArray entities = new JSONArray();
		
		for (CopyEntity entity:this.entities) {
			entities.put(entity.toJSON());
		}
		
		JSONObject result = toJSONCommon();

		result.put(NAMESPACE, namespace);
		if (maxNumRetries!=null) result.put(MAXNUMRETRIES, String.valueOf(maxNumRetries));
		if (sleepInSecBetweenRetries!=null) result.put(SLEEPBETWEENRETRIES, String.valueOf(sleepInSecBetweenRetries));
		if (maxNumPollsForCompletion!=null) result.put(GLOBALMAXNUMPOLLSFORCOMPLETION, String.valueOf(maxNumPollsForCompletion));
		if (sleepInSecBetweenPools!=null) result.put(GLOBALSLEEPINSECONDSBETWEENPOLLS, String.valueOf(sleepInSecBetweenPools));
		result.put(COPYACTIONS, entities);
		
		return result;
	}

	/**
	 * Execute action
	 * @param log Logger instance
	 * @param indent Current indentation
	 * @param rConfig Information to retrieve resources
	 * @param localConfig Current local config parameter
	 * @param globalContext Global context for entire run
	 * @param internalContext Parent internal context
	 * @return Automation action status (success, failure, skip ...)
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		
		// Start time for the duration reported by printCompleteSubAction.
		long start = System.currentTimeMillis();
		
		// This return comes before the try block, so no completion message is printed for a
		// disabled sub action.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		// The "OCPEnv" global parameter must hold an EnvironmentInformation before run is called.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
		
		try {

			Project project = envInfo.getNamespace(namespace);
			if (project.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage copying files for pods in namespace '"+namespace+"' - Error "+project.errorMessage);
				// Every failure return in run follows this rule: FAILUREANDSKIPREMAINING when
				// isSkipSubactionsOnFailure is set, otherwise FAILURE.
				return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
			}
			String basePath = localConfig.getResourcesBasePath();

			// Keep track whether ALL sub actions have been skipped.
			boolean allSkipped = true;
			
			// Keep track whether pods need to be restarted after files were copied to container
			boolean remoteModified = false;
			
			// Iterate over list of copy actions to be executed
			for (CopyEntity entity:entities) {
				
				// The pod lookup is done once per entity and is not retried.
				Pods pods = envInfo.getPodsWithLabel(namespace, entity.podLabelName, entity.podLabelSelector);
				if (pods.isFailure()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to copy files for pods in namespace '"+namespace+"' with label '"+entity.podLabelName+"="+entity.podLabelSelector+"' - Error "+pods.getErrorMessage());
					return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
				}
				// An empty match is treated as a failure, not as a skip.
				List<Pod> podsWithLabel = pods.getPods();
				if (podsWithLabel.isEmpty()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "No pod(s) with label: Name '"+entity.podLabelName+"' and selector '"+entity.podLabelSelector+"' found");
					return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
				}

				// Currently only one pod can be processed
				String podName = podsWithLabel.get(0).name;

				// Reset per entity. It alone decides whether the outer loop repeats the copy.
				boolean isFailure = false;
				
				// Repeat these steps until either action has been executed or maxNumRetries+1 has been reached (action was executed initially)
				int actionRepeatCounter = 0;
				// Each pass lists the directory again and then tries the copy, so a failed copy is
				// retried against a fresh listing. With maxNumRetries 2 there are up to 3 copy
				// attempts and 2 pauses of sleepInSecBetweenRetries seconds (2 × 5 = 10 s at the
				// default), and each attempt may itself list up to 3 times.
				do {
					
					ListDirResult listDir = null;
					
					// Repeat these steps until either list directory operation has been successfully executed or has been attempted maxNumRetries+1 times
					int listDirRepeatCounter = 0;
					do {
						// Retrieve list of files in target directory
						listDir = envInfo.listRemoteDirectory(Duration.ofMinutes(1), Duration.ofMinutes(1), namespace, podName, entity.containerName, entity.remotePath);
						if (listDir.isFailure()) {
							// Exhaustion is detected here, before the counter is incremented, so
							// the listing runs maxNumRetries+1 times in all. The counter bound in
							// the loop condition therefore never ends a failing loop; only this
							// return does.
							if (listDirRepeatCounter == maxNumRetries) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to list files in '"+entity.remotePath+"' - Error: "+listDir.error);
								return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;						
							}

							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to list files in '"+entity.remotePath+"' - Error: "+listDir.error);
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Sleeping '"+sleepInSecBetweenRetries+"' seconds before retrying list files operation");

							listDirRepeatCounter++;
							
							// Sleep and try again
							try {Thread.sleep(sleepInSecBetweenRetries*1000);} catch (Exception e) {}
						}
					} while(listDir.isFailure() && listDirRepeatCounter <= maxNumRetries);							

					if (isFinestLoggable) log.logFinest(CLASSNAME, "run", listDir.toString());
					
					// An action that is neither value, such as a missing "action" key parsed as
					// null, matches no branch. isFailure stays false, so the entity does nothing
					// and is not retried.
					if (entity.action==ACTION_COPYTO_COPYFROM.TOCONTAINER) {

						// The remote name defaults to the local name. The existence check and the
						// copy both use this resolved name.
						String remoteFileName = (entity.remoteFileName!=null)?entity.remoteFileName:entity.localFileName;
						String remotePath = entity.remotePath + "/" + remoteFileName;
						
						// Check for file existence on container and if it already exists - check that it should be replaced
						if (listDir.fileExists(remoteFileName) && !entity.overExistingFile) {
							// A file left in place counts as done, so the outer loop stops. It
							// does not clear allSkipped, so an entity skipped this way can still
							// leave the whole action reported as SKIP.
							isFailure=false;
							
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping copying local file '"+entity.localFileName+"' to container '"+entity.containerName+"' on pod '"+podName+"' as '"+remotePath+"' - File already exists and should not be replaced");
						} else {
							
							String srcPath = basePath + parent.getRelativeBasePath() + "/"+(entity.localPath!=null?"/"+entity.localPath:"") + entity.localFileName;
							CopyResult copyResult = envInfo.copyFileToContainer(Duration.ofMinutes(1), Duration.ofMinutes(1), namespace, podName, entity.containerName, entity.overExistingFile, srcPath, remotePath);
							isFailure=copyResult.isFailure();
							if (isFailure) {
								// This counter is shared by the whole outer loop for this entity,
								// so with maxNumRetries 0 the first failed copy returns at once.
								if (actionRepeatCounter == maxNumRetries) {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to copy local file '"+srcPath+"' to container '"+entity.containerName+"' on pod '"+podName+"' as '"+remotePath+"'");
									return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;						
								}

								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to copy local file '"+srcPath+"' to container '"+entity.containerName+"' on pod '"+podName+"' as '"+remotePath+"'");
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Sleeping '"+sleepInSecBetweenRetries+"' seconds before retrying copy to container operation");
							
								actionRepeatCounter++;
								
								// Sleep and try again
								try {Thread.sleep(sleepInSecBetweenRetries*1000);} catch (Exception e) {}
							} else {
								printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully copied local file '"+entity.localFileName+"' to container '"+entity.containerName+"' on pod '"+podName+"' as '"+remotePath+"'");

								// This action was not skipped
								allSkipped=false;
								
								// Files in container have been modified
								remoteModified=true;
							}
						}
					} else if (entity.action==ACTION_COPYTO_COPYFROM.FROMCONTAINER) {
						
						// FROMCONTAINER needs remoteFileName, and the local name defaults to it.
						// On this path the listing above is only logged.
						String remotePath = entity.remotePath + "/" + entity.remoteFileName;
						String localFileName = entity.localFileName!=null?entity.localFileName:entity.remoteFileName;
						
						String localPath = basePath + parent.getRelativeBasePath() + "/"+(entity.localPath!=null?"/"+entity.localPath:"");
						String destPath = localPath+localFileName; 
						
						CopyResult copyResult = envInfo.copyFileFromContainer(Duration.ofMinutes(1), Duration.ofMinutes(1), namespace, podName, entity.containerName, remotePath, destPath);
						isFailure=copyResult.isFailure();
						if (isFailure) {

							if (actionRepeatCounter == maxNumRetries) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to copy remote file '"+remotePath+"' from container '"+entity.containerName+"' in pod '"+podName+"' to '"+localFileName+"'\n"+copyResult.getError());
								return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;						
							}

							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to copy remote file '"+remotePath+"' from container '"+entity.containerName+"' in pod '"+podName+"' to '"+localFileName+"'\n"+copyResult.getError());
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Sleeping '"+sleepInSecBetweenRetries+"' seconds before retrying copy from container operation");
							
							actionRepeatCounter++;
							
							// Sleep and try again
							try {Thread.sleep(sleepInSecBetweenRetries*1000);} catch (Exception e) {}
						} else {
							// A plain successful download does not clear allSkipped. Only an edit,
							// a copy-back or a pod restart marks the action as having done work.
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully copied remote file '"+remotePath+"' from container '"+entity.containerName+"' in pod '"+podName+"' to '"+localFileName+"'");

							// Edit file if requested
							if (entity.edit != null) {
								TxtFileEditEntity edit = entity.edit;
								// The two ...AFTERLASTEMPTYLINE actions set afterLastNonEmptyLine,
								// and the two ...CHECKEXISTS actions set checkForDuplicate. Any
								// other action, or null, leaves both false.
								boolean afterLastNonEmptyLine = edit.action==ACTION_EDITTXTFILE.ADDLINEAFTERLASTEMPTYLINE || edit.action==ACTION_EDITTXTFILE.ADDLINEAFTERLASTEMPTYLINECHECKEXISTS;
								boolean checkForDuplicate = edit.action==ACTION_EDITTXTFILE.ADDLINEAFTERLASTEMPTYLINECHECKEXISTS || edit.action==ACTION_EDITTXTFILE.ADDLINEAFTERLASTLINECHECKEXISTS;

								// Add line, checking whether it already exists if requested
								try {
									// Without tmpFileName the target is localFileName in the same
									// directory, so tmpPath equals destPath and the downloaded
									// file is overwritten in place.
									String targetFile = edit.tmpFileName!=null?edit.tmpFileName:localFileName;
									List<String> lines = FileUtil.readTextFileAsLines(destPath);
									// Lines are written only when the call reports a change. Per
									// the log messages below, false means the line is already
									// present, and nothing is written or copied back.
									if (FileUtil.addLineAfterLast(lines, edit.content, afterLastNonEmptyLine, checkForDuplicate)) {
										String tmpPath = basePath + parent.getRelativeBasePath() + "/"+(entity.localPath!=null?"/"+entity.localPath:"")+targetFile;
										FileUtil.writeToFile(tmpPath, true, lines);
										printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully modified local file '"+localFileName+"' and saved as '"+targetFile+"'");

										if (edit.copyBackWithOriginalName) {
											
											// Repeat these steps until either action has been executed or maxNumRetries+1 has been reached (action was executed initially)
											int copyBackRepeatCounter = 0;
											do {
												// The edited copy goes back to the original
												// remotePath, replacing the file it was read from.
												// It uses its own retry counter, independent of
												// actionRepeatCounter.
												copyResult = envInfo.copyFileToContainer(Duration.ofMinutes(1), Duration.ofMinutes(1), namespace, podName, entity.containerName, entity.overExistingFile, tmpPath, remotePath);
												if (copyResult.isFailure()) {
													if (copyBackRepeatCounter == maxNumRetries) {
														printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to back copy local file '"+tmpPath+"' to container '"+entity.containerName+"' on pod '"+podName+"' as '"+remotePath+"' overwriting existing file");
														return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
													}
					
													printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to back copy local file '"+tmpPath+"' to container '"+entity.containerName+"' on pod '"+podName+"' as '"+remotePath+"' overwriting existing file");
													printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Sleeping '"+sleepInSecBetweenRetries+"' seconds before retrying copying back to container operation");
						
													copyBackRepeatCounter++;
						
													// Sleep and try again
													try {Thread.sleep(sleepInSecBetweenRetries*1000);} catch (Exception e) {}
												} else {
													printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully copied back local file '"+targetFile+"' to container '"+entity.containerName+"' on pod '"+podName+"' as '"+remotePath+"' overwriting existing file");

													// This action was not skipped
													allSkipped=false;
													
													// Files in container have been modified
													remoteModified=true;
												}
											} while(copyResult.isFailure() && copyBackRepeatCounter <= maxNumRetries);
										} else {
											// The file was changed only locally, so remoteModified
											// stays false and no restart is triggered by this
											// edit.
											allSkipped=false;
										}
									} else {
										if (edit.copyBackWithOriginalName) {
											printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping modification of local file '"+localFileName+"' and copying it back to container - File retrieved from container already contains line to be added");
										} else {
											printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping modification of local file '"+localFileName+"' - File retrieved from container already contains line to be added");
										}
									}
								} catch (Exception e) {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to edit local file '"+destPath+"' - Error: "+e+"\n"+Util.getStacktrace(e));
									return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;						
								}
							}
							
							// Restart pods if requested
							if (entity.restartPods) {
								// Only restart pods if files have been copied over and have not been restarted since
								if (remoteModified) {
									try {
										// The entity value wins, then the action-level value, then
										// 10. The defaults give 10 polls × 10 s, shown below as a
										// maximum of 100 000 ms (100 s).
										Integer finalMaxNumPollForCompletion=entity.maxNumPollsForCompletion!=null?entity.maxNumPollsForCompletion:maxNumPollsForCompletion!=null?maxNumPollsForCompletion:10;
										Integer finalSleepInSecBetweenPools=entity.sleepInSecBetweenPools!=null?entity.sleepInSecBetweenPools:sleepInSecBetweenPools!=null?sleepInSecBetweenPools:10;
										printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Restarting pods with label '"+entity.podLabelName+"' and selector '"+entity.podLabelSelector+"' - (Maximum polling time "+DateUtil.convertMillisToString(finalMaxNumPollForCompletion*finalSleepInSecBetweenPools*1000, true)+")");
										// Pods are selected by label, so every matching pod is
										// deleted, not only podName, which was the only one copied
										// to or from.
										envInfo.deletePodsAndWaitForRestart(namespace, entity.podLabelName, entity.podLabelSelector, finalMaxNumPollForCompletion, finalSleepInSecBetweenPools);
										printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully restarted pods with label '"+entity.podLabelName+"' and selector '"+entity.podLabelSelector+"'");
										
										// Reset flag indicating that files in container changed
										remoteModified = false;

										// This action was not skipped
										allSkipped=false;
									} catch (Exception e) {
										printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to restart pods with label '"+entity.podLabelName+"' and selector '"+entity.podLabelSelector+"' - Error: "+e+"\n"+Util.getStacktrace(e));
										return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;						
									}
								} else {
									printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to restart pods with label '"+entity.podLabelName+"' and selector '"+entity.podLabelSelector+"' - Files have not changed");
								}
							}
						}
					} 
				} while(isFailure && actionRepeatCounter <= maxNumRetries);
			}
			
			// If all sub actions were skipped then also skip this action.
			// If a sub action executed successfully then overall action passes
			
			return allSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		} finally {
			// Runs on every return inside the try, including the failure returns, so start and
			// completion messages stay paired.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
