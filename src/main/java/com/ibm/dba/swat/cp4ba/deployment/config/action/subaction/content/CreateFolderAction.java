/*
 * Turns one JSON configuration entry into a sub-action that creates a single folder in an object
 * store, and runs that creation. createFromJSON reads the object store name (from the entry or
 * else from the parent action), the parent folder path, the folder name, the folder class and an
 * optional list of one-key property objects, and passes them to the constructor. toJSON writes the
 * same fields back in that shape. run opens a CPEConnection, checks that the folder class exists,
 * asks CPEManagerUtil to create the folder and maps the outcome to SUCCESS, SKIP or a failure
 * status, closing the connection in a finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.IClassDefinitionResult;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a folder in the specified object store.
 *
 */
public class CreateFolderAction extends AbstractAction implements ISubAction {
	public static final String CLASSNAME = CreateFolderAction.class.getName();
	public static final String IDENTIFIER = "CREATEFOLDER";

	/**
	 * Passed to validateConfig as the list of parameters that can also be supplied by the parent
	 * action; the resolution in createFromJSON matches this, falling back to parent.getValue when
	 * the entry lacks objectStoreName.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName");
	/**
	 * Parameters that validateConfig treats as belonging to this entry itself; in a real run,
	 * createFromJSON checks these same three names by hand.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("parentFolderPath", "folderName",
			"folderClassSymbolicName");
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();

	static {
		// folderProperties is registered as optional with the marker value handed to
		// validateConfig, so an entry without it still passes validation.
		OPTIONALCONFIGPARAMS.put("folderProperties", new Optional(true, "-none-"));
	}

	/**
	 * Creates the class (JSON).
	 *
	 * @param debug
	 *            Debug (logger) object
	 * @param localConfig
	 *            'Global' configuration object
	 * @param parent
	 *            Parent automation action
	 * @param stats
	 *            Object for statistics during configuration validation
	 * @param config
	 *            Object from JSON configuration
	 */
	public static CreateFolderAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		// Collects the settings shared by all actions from the entry and its parent; the super
		// constructor receives them.
		CommonData commonData = getCommonData(debug, parent, config);

		// The entry's own value wins and goes through resolve with localConfig; only when the key
		// is absent is the parent's value used, which may still be null.
		String objectStoreName = config.has("objectStoreName") ? resolve(localConfig, config.getString("objectStoreName"))
				: parent.getValue("objectStoreName");

		// In validation-only mode, problems are reported through validateConfig rather than
		// thrown, and construction continues with whatever values are present, so fields may be
		// null. Disabled entries outside validation mode skip the checks entirely.
		if (localConfig.isOnlyValidation()) {
			validateConfig((debug.isInfoLoggable(CLASSNAME) ? debug : null), indent, false,
					"CreateFolderAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig,
					config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else if (isEnabled(debug, parent, config)) {
			// The checks run in order and stop at the first missing parameter, so an entry lacking
			// both folderName and folderClassSymbolicName reports only folderName.
			if (objectStoreName == null) {
				throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
			} else if (!config.has("parentFolderPath")) {
				throw new IllegalArgumentException("Parameter 'parentFolderPath' is missing");
			} else if (!config.has("folderName")) {
				throw new IllegalArgumentException("Parameter 'folderName' is missing");
			} else if (!config.has("folderClassSymbolicName")) {
				throw new IllegalArgumentException("Parameter 'folderClassSymbolicName' is missing");
			}
		}

		// Missing keys become null here instead of failing, because the validation-only and
		// disabled paths above still reach this point.
		String parentFolderPath = config.has("parentFolderPath") ? config.getString("parentFolderPath") : null;
		String folderName = config.has("folderName") ? config.getString("folderName") : null;
		String folderClassSymbolicName = config.has("folderClassSymbolicName") ? config.getString("folderClassSymbolicName") : null;

		Map<String, Object> folderProperties = new HashMap<>();
		// Each array element is expected to be a JSON object; for example,
		// [{"DocumentTitle":"X"},{"Owner":"Y"}] yields a map with two entries.
		JSONArray propsArr = config.has("folderProperties") ? config.getJSONArray("folderProperties") : null;
		int size = propsArr != null ? propsArr.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject folderProps = propsArr.getJSONObject(i);
			// Each entry holds a single property (key/value)
			Iterator<String> keysIter = folderProps.keySet().iterator();
			// An empty object adds nothing. An object with several keys contributes only the first
			// key its key set iterator returns, and the others are ignored. A later element with
			// the same key overwrites an earlier one.
			if (keysIter.hasNext()) {
				String key = keysIter.next();
				folderProperties.put(key, folderProps.get(key));
			}
		}

		return new CreateFolderAction(commonData, objectStoreName, parentFolderPath, folderName,
				folderClassSymbolicName, folderProperties);
	}

	private String objectStoreName;
	private String parentFolderPath;
	private String folderName;
	private String folderClassSymbolicName;
	private Map<String, Object> folderProperties = new HashMap<>();

	/**
	 * Creates the class (internal).
	 *
	 * @param commonData
	 *            Common data
	 */
	public CreateFolderAction(CommonData commonData, String objectStoreName, String parentFolderPath, String folderName,
			String folderClassSymbolicName, Map<String, Object> folderProperties) {
		// The second argument is the flag AbstractAction receives for this sub-action; the same
		// value is passed by the other sub-action in this package.
		super(commonData, false);

		this.objectStoreName = objectStoreName;
		this.parentFolderPath = parentFolderPath;
		this.folderName = folderName;
		this.folderClassSymbolicName = folderClassSymbolicName;
		this.folderProperties = folderProperties;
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
		// Starts from the common fields written by AbstractAction and then adds this action's
		// parameters under the same key names that createFromJSON reads.
		JSONObject result = toJSONCommon();

		result.put("objectStoreName", this.objectStoreName);
		result.put("parentFolderPath", this.parentFolderPath);
		result.put("folderName", this.folderName);
		result.put("folderClassSymbolicName", this.folderClassSymbolicName);
		
		// Null is only possible when the constructor is called directly with null; createFromJSON
		// always supplies a map, possibly empty, which is written as an empty array.
		if (this.folderProperties != null) {
			JSONArray folderProps = new JSONArray();
			for (Iterator<Map.Entry<String, Object>> entryIter = this.folderProperties.entrySet().iterator(); entryIter.hasNext();) {
				Map.Entry<String,Object> entry = entryIter.next();
				// Each map entry becomes its own one-key object, restoring the
				// array-of-single-properties shape that createFromJSON parses.
				folderProps.put(new JSONObject().put(entry.getKey(), entry.getValue()));
			}
			result.put("folderProperties", folderProps);
		}

		return result;
	}

	@Override
	protected String getSubActionLabel(Class clazz) {
		String superLabel = super.getSubActionLabel(clazz);
		// For example, a base label of "X" with folderName "Invoices" gives "X - Folder=Invoices".
		return superLabel + " - " + "Folder=" + this.folderName;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String,String> globalContext,
			Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();

		// Returns before the try block, so a disabled sub-action prints neither the start nor the
		// completion message.
		if (handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr) != null) {
			return AutomationActionStatus.SKIP;
		}

		printStartSubAction(debug, isFineLoggable, getClass(), indentStr);

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		// Kept outside the try so the finally block can tell whether a connection was opened; it
		// stays null when login fails.
		CPEConnection cpeConnection = null;
		try {
			try {
				// Only RuntimeException is caught, so login failures are reported as a status
				// instead of propagating; the finally block still prints completion.
				cpeConnection = CPEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, objectStoreName);
			} catch (RuntimeException e) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure - Logging into object store '" + this.objectStoreName + "' failed - " + e);
				}
				SysOut.println(indentStr + "Failure - Logging into object store '" + this.objectStoreName + "' failed - " + e);
				// isSkipSubactionsOnFailure comes from the inherited state and decides whether the
				// caller is told to skip the remaining sub-actions.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}
			
			// The class definition must exist before creation is attempted, because createFolder
			// takes the result object rather than the symbolic name.
			IClassDefinitionResult folderBaseClass = CPEManagerUtil.getClassDefinition(debug, cpeConnection, this.folderClassSymbolicName);
			// Fails both when the lookup itself errored and when it succeeded but found no such
			// class; getErrorMessage is printed in either case.
			if (!folderBaseClass.isSucess() || !folderBaseClass.doesExist()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to find folder base class '" + this.folderClassSymbolicName + "' - Error: '" + folderBaseClass.getErrorMessage() + "'");
				}
				SysOut.println(indentStr + "Failure to find folder base class '" + this.folderClassSymbolicName + "' - Error: '" + folderBaseClass.getErrorMessage() + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}

			// The parent path, name, class result and property map are passed through unchanged;
			// whether the folder already existed is reported in the result rather than as a
			// failure.
			FolderCreationResult folderCreationResult = CPEManagerUtil.createFolder(debug, cpeConnection, this.parentFolderPath, this.folderName, folderBaseClass, this.folderProperties);
			// An existing folder is tested before the general failure case, so a successful call
			// on an existing folder counts as SKIP, not SUCCESS.
			if (folderCreationResult.isSucess() && folderCreationResult.hasAlreadyExisted()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run","Skipping creation of folder '" + this.folderName + "' - Folder already exists");
				}
				SysOut.println(indentStr + "Skipping creation of folder '" + this.folderName + "' - Folder already exists");
				return AutomationActionStatus.SKIP;
			}
			else if (!folderCreationResult.isSucess()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run","Failure creating folder '" + this.folderName + "' - Error: '" + folderCreationResult.getErrorMessage() + "'");
				}
				SysOut.println(indentStr + "Failure creating folder '" + this.folderName + "' - Error: '" + folderCreationResult.getErrorMessage() + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}

			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "run","Successfully created folder '" + this.folderName + "' in path '" + this.parentFolderPath + "'");
			}
			SysOut.println(indentStr + "Successfully created folder '" + this.folderName + "' in path '" + this.parentFolderPath + "'");
			
			// Reached only when creation succeeded and the folder did not exist before.
			return AutomationActionStatus.SUCCESS;
		} finally {
			// Closes the connection on every return after a successful login, including the
			// class-lookup and creation failures.
			if (cpeConnection != null) {
				CPEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
			// Runs on every path after printStartSubAction, so each start message is paired with a
			// completion message carrying the elapsed time since start.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start);
		}
	}
}
