/*
 * Builds a sub-action from one JSON config entry and, when run, creates a single folder in a
 * content object store. createFromJSON resolves the object store name, username and password from
 * the config, or from the parent action when a key is absent. It checks required keys only for
 * enabled actions outside validation-only mode, then collects folder properties and passes
 * everything to the constructor. run connects to the object store, looks up the folder class, asks
 * CEManagerUtil to create the folder, and maps each outcome to a status. The connection is closed
 * in a finally block, and toJSON writes the fields back in the shape createFromJSON reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.IClassDefinitionResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateFolderAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME=CreateFolderAction.class.getName();
	
	public static final String IDENTIFIER="CREATEFOLDER";
	
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	/**
	 * objectStoreName may be inherited from the parent action, so it is passed to validateConfig
	 * apart from the keys that must appear in this config itself.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName");
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("parentFolderPath","folderName","folderClassSymbolicName");
	/**
	 * folderProperties may be omitted; createFromJSON then leaves the property map empty and the
	 * folder is created with no extra properties.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS.put("folderProperties", new Optional(true, "-none-"));
	}

	private String objectStoreName;
	private String username;
	private String password;
	private String parentFolderPath;
	private String folderName;
	private String folderClassSymbolicName;
	/**
	 * Maps property name to value and is handed unchanged to CEManagerUtil.createFolder;
	 * createFromJSON always supplies a non-null map.
	 */
	private Map<String, Object> folderProperties = new HashMap<>();

	/**
	 * In validation-only mode, problems are reported through validateConfig and stats, and nothing
	 * is thrown here. Otherwise an enabled action that lacks a required key throws
	 * IllegalArgumentException. A disabled action, or one where isEnabled returns null, is built
	 * with null fields.
	 */
	public static CreateFolderAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {

		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// A config value wins over the parent's and goes through resolve, while a parent value is
		// used as returned. For example, if the config has no objectStoreName and the parent holds
		// "OS1", the field becomes "OS1".
		String objectStoreName = config.has("objectStoreName") ? resolve(debug, localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName");
		
		// username and password are never checked, so they may be null; they are passed as they
		// are to connectToCPEObjectStore, and toJSON leaves them out.
		String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);
		
		if (localConfig.isOnlyValidation()) {
			// The logger is passed only when info logging is on for this class; otherwise
			// validateConfig receives null.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "CreateFolderAction",
					localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT,
					EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				// check all params	
				if(objectStoreName == null) {
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
				if(!config.has("parentFolderPath")) {
					throw new IllegalArgumentException("Parameter 'parentFolderPath' is missing");
				}
				if(!config.has("folderName")) {
					throw new IllegalArgumentException("Parameter 'folderName' is missing");
				}
				if(!config.has("folderClassSymbolicName")) {
					throw new IllegalArgumentException("Parameter 'folderClassSymbolicName' is missing");
				}
			}
		}
		
		// An absent key gives null here. The checks above reject it for enabled actions, so
		// disabled actions and validation-only runs do not need these keys. Present values go
		// through resolve.
		String parentFolderPath = config.has("parentFolderPath") ? resolve(debug, localConfig, config.getString("parentFolderPath")) : null;
		String folderName = config.has("folderName") ? resolve(debug, localConfig, config.getString("folderName")) : null;
		String folderClassSymbolicName = config.has("folderClassSymbolicName") ? resolve(debug, localConfig, config.getString("folderClassSymbolicName")) : null;

		Map<String, Object> folderProperties = new HashMap<>();
		// getJSONArray throws JSONException when folderProperties is present but is not an array.
		JSONArray propsArr = config.has("folderProperties") ? config.getJSONArray("folderProperties") : null;
		int size = propsArr != null ? propsArr.length() : 0;
		// Each element is read as an object; only the first key its iterator yields is kept, and
		// an empty object adds nothing. If two elements share a key, the later one overwrites the
		// earlier. For example, [{"A":1},{"A":2}] gives A=2.
		for (int i = 0; i < size; i++) {
			JSONObject folderProps = propsArr.getJSONObject(i);
			Iterator<String> keysIter = folderProps.keySet().iterator();
			if (keysIter.hasNext()) {
				String key = keysIter.next();
				folderProperties.put(key, folderProps.get(key));
			}
		}

		return new CreateFolderAction(commonData, objectStoreName, username, password, parentFolderPath, folderName, folderClassSymbolicName, folderProperties);
	}

	public CreateFolderAction(CommonData commonData, String objectStoreName, String username, String password, String parentFolderPath,
			String folderName, String folderClassSymbolicName, Map<String, Object> folderProperties) {
		super(commonData, false);

		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.parentFolderPath = parentFolderPath;
		this.folderName = folderName;
		this.folderClassSymbolicName = folderClassSymbolicName;
		this.folderProperties = folderProperties;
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
	 * org.json's put removes a key when the value is null, so null strings such as an unset
	 * parentFolderPath do not appear in the output. Properties go out as an array of one-key
	 * objects, the same shape the parser reads.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put("objectStoreName", objectStoreName);
		if (username != null) {
			result.put(USERNAME, username);
		}
		if (password != null) {
			result.put(PASSWORD, password);
		}
		result.put("parentFolderPath", parentFolderPath);
		result.put("folderName", folderName);
		result.put("folderClassSymbolicName", folderClassSymbolicName);
		if(folderProperties != null) {
			JSONArray folderProps = new JSONArray();
			Iterator<Map.Entry<String, Object>> entryIter = folderProperties.entrySet().iterator();
			while(entryIter.hasNext()) {
				Map.Entry<String, Object> entry = entryIter.next();
				folderProps.put(new JSONObject().put(entry.getKey(), entry.getValue()));
			}
			result.put("folderProperties", folderProps);
		}
		
		return result;
	}

	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// If folderName is "Invoices", the label is the base label followed by " -
		// Folder=Invoices".
		return superLabel + " - Folder="+folderName;
	}
	
	
	/**
	 * Every failure path returns FAILURE, or FAILUREANDSKIPREMAINING when
	 * isSkipSubactionsOnFailure is set. A folder that already exists returns SKIP, so rerunning
	 * the same script does not fail on it.
	 */
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

		// A non-null result ends the run before the try block, so no connection is opened and
		// printCompleteSubAction is not called.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(),
				indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		CPEConnection cpeConnection = null;

		try {
			
			
			try {
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);
			} catch (RuntimeException e) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure - Logging into object store '"+objectStoreName+"' failed - "+e);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				
			}
			// The login can succeed while the named object store is not found; this check catches
			// that case before any class lookup.
			if(!cpeConnection.isConnectedToObjectStore()) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure creating folder - Object store '"+objectStoreName+"' does not exist");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			IClassDefinitionResult folderBaseClass = CEManagerUtil.getClassDefinition(debug, cpeConnection, folderClassSymbolicName);
			// The lookup must succeed and the class must exist; when either fails, the error
			// message from the result is logged.
			if(!folderBaseClass.isSucess() || !folderBaseClass.doesExist()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to find folder base class '"+folderClassSymbolicName+"' - Error: '"+folderBaseClass.getErrorMessage()+"'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			FolderCreationResult folderCreationResult = CEManagerUtil.createFolder(debug, cpeConnection, parentFolderPath, folderName, folderBaseClass, folderProperties);

			
			// An existing folder is checked before the general failure check so it yields SKIP and
			// never a failure status.
			if(folderCreationResult.isSucess() && folderCreationResult.hasAlreadyExisted()) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Skipping creation of folder '"+folderName+"' - Folder already exists");
				return AutomationActionStatus.SKIP;
			}
			if(!folderCreationResult.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure creating folder '"+folderName+"' - Error: '"+folderCreationResult.getErrorMessage()+"'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;				
			}
			
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Successfully created folder '"+folderName+"' in path '"+parentFolderPath+"'");
			return AutomationActionStatus.SUCCESS;
			
			
		} finally {
			// Runs on every return inside the try block, including failures, so an opened
			// connection is always closed and completion is always logged.
			if (cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);	
			}
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}

	}

}
