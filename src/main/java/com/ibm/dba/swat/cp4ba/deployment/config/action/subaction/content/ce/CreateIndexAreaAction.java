/*
 * Builds a sub-action from one JSON config entry and, when run, creates a named index area in a
 * content object store if it does not already exist. createFromJSON resolves the connection values
 * from the config or the parent action, checks required keys only for enabled actions outside
 * validation-only mode, and stores the results through the constructor. run connects, lists the
 * existing index areas, and returns SKIP when the name is already present. Otherwise it uses the
 * configured root directory, or one derived from existing index areas, to create the new one. The
 * connection is closed in a finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.IndexAreaCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.IndexAreas;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CreateIndexAreaAction extends AbstractActionSubActionBase implements ISubAction  {

	public static final String CLASSNAME=CreateIndexAreaAction.class.getName();
	
	public static final String IDENTIFIER="CREATEINDEXAREA";
		
	private static final String OBJECTSTORENAME = "objectStoreName";
	
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	private static final String INDEXAREANAME = "indexAreaName";
	private static final String ROOTDIRECTORYPATH = "rootDirectoryPath";
	
	/**
	 * Only objectStoreName is listed as inheritable from the parent for validation, while
	 * indexAreaName must appear in this config.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(OBJECTSTORENAME);
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(INDEXAREANAME);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		// When rootDirectoryPath is absent, run derives it from existing index areas at execution
		// time.
		OPTIONALCONFIGPARAMS.put(ROOTDIRECTORYPATH, new Optional(true, "-derived from existing index area in any ObjectStore-"));
	}
	
	private String objectStoreName;
	private String username;
	private String password;
	private String indexAreaName;
	/**
	 * run assigns a derived path to this field, so later runs of the same instance, and toJSON
	 * called after a run, reuse that path.
	 */
	private String rootDirectoryPath;

	/**
	 * In validation-only mode, problems are reported through validateConfig and stats. Otherwise
	 * an enabled action without objectStoreName or indexAreaName throws IllegalArgumentException,
	 * and a disabled one is built with null values.
	 */
	public static CreateIndexAreaAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		// The config value wins and goes through resolve; if the key is absent, the parent's value
		// is used. username and password follow the same rule and may end up null.
		String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
		String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);
		
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, CreateIndexAreaAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT,
					EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				// check all params	
				if(objectStoreName == null) {
					throw new IllegalArgumentException("Parameter '"+OBJECTSTORENAME+"' is missing");
				}
				if(!config.has(INDEXAREANAME)) {
					throw new IllegalArgumentException("Parameter '"+INDEXAREANAME+"' is missing");
				}
			}
		}
		
		// indexAreaName stays null when absent, so disabled actions and validation-only runs can
		// still be parsed.
		String indexAreaName = config.has(INDEXAREANAME) ? resolve(debug, localConfig,  config.getString(INDEXAREANAME)) : null;
		// A null value here tells run to derive the root directory.
		String rootDirectoryPath = config.has(ROOTDIRECTORYPATH) ? resolve(debug, localConfig,  config.getString(ROOTDIRECTORYPATH)) : null;
		
		
		return new CreateIndexAreaAction(commonData, objectStoreName, username, password, indexAreaName,  rootDirectoryPath);
	}

	public CreateIndexAreaAction(CommonData commonData, String objectStoreName,String username, String password, String indexAreaName, String rootDirectoryPath) {
		super(commonData, false);
		
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.indexAreaName =indexAreaName;
		this.rootDirectoryPath = rootDirectoryPath;
	}

	public String getIdentifier() {
		return IDENTIFIER;
	}
	
	public boolean isDownloadResourceSubAction() {
		return false;
	}
	
	public boolean isTestConnectionSubAction() {
		return false;
	}

	/**
	 * org.json's put drops keys whose value is null, so an unset rootDirectoryPath is left out. If
	 * a run derived the path, that derived path is written.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(OBJECTSTORENAME, objectStoreName);
		if (username != null) {
			result.put(USERNAME, username);
		}
		if (password != null) {
			result.put(PASSWORD, password);
		}
		result.put(INDEXAREANAME, indexAreaName);
		
		result.put(ROOTDIRECTORYPATH,  rootDirectoryPath);
		
		return result;
	}
	
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// If indexAreaName is "IA1", the label ends with " - IndexArea=IA1".
		return superLabel + " - IndexArea="+indexAreaName;
	}
	
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		// A non-null result returns before the try block, so no connection is opened and
		// printCompleteSubAction is not called.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(),
				indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		CPEConnection cpeConnection = null;
		
		try {
			try {
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);
			} catch (RuntimeException e) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure - Logging into object store '"+objectStoreName+"' failed - "+e);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				
			}
			// The login can succeed while the named object store is missing; this stops the run
			// before any index area call.
			if(!cpeConnection.isConnectedToObjectStore()) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure creating index area - Object store '"+objectStoreName+"' does not exist");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			IndexAreas indexAreas = CEManagerUtil.getIndexAreas(debug, cpeConnection);
			
			// Without a successful listing, the existence check below cannot be trusted, so the
			// run stops here.
			if(!indexAreas.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to check existing index areas - Error: '"+indexAreas.getErrorMessage()+"'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				
			}
			
			// An existing index area returns SKIP before any root path is derived, so rerunning
			// the script neither fails nor creates anything.
			if(indexAreas.hasIndexArea(indexAreaName)) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Skipping creation of index area '"+indexAreaName+"' - Index area already exists");
				return AutomationActionStatus.SKIP;
			}
			// ok, lets create the index area
			if(rootDirectoryPath == null) {
				// we have to derive it from existing index area
				rootDirectoryPath = CEManagerUtil.findIndexAreaRootFolderFromExistingIndexAreas(debug, cpeConnection);
				if(rootDirectoryPath == null) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Failure to determine root directory path for index areas");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					
				}
				if(isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Determined rootDirectoryPath '"+rootDirectoryPath+"' from existing index areas in object stores in domain");
				}
			}
			
			// The name and the configured or derived root path go to createIndexArea; any error
			// message it reports is logged with the failure status.
			IndexAreaCreationResult result = CEManagerUtil.createIndexArea(debug, cpeConnection, indexAreaName , rootDirectoryPath);
			if(!result.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to create index area '"+indexAreaName+"' - Error: '"+result.getErrorMessage()+"'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;			
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
					"Successfully created index area '"+indexAreaName+"'");
			return AutomationActionStatus.SUCCESS;
			
		} finally {
			// Runs on every return inside the try block, so an opened connection is always closed
			// and completion is always logged.
			if (cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);	
			}
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);			
		}

	}

	
}
