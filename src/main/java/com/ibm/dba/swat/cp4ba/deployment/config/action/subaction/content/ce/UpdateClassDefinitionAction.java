/*
 * Builds and runs a sub-action that sets the CBR flag of one class definition in a Content Engine
 * object store. createFromJSON reads settings from the JSON config, takes the object store name
 * and credentials from the parent action when the config lacks them, and then either validates the
 * config or checks required parameters before it builds the instance. toJSON writes the same
 * fields back out. run connects to the object store, looks up the class by symbolic name, asks
 * CEManagerUtil to change it, and maps each outcome to a status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.IClassDefinitionResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The five fields below are set once in the constructor and then read by toJSON, the label and
 * run.
 */
public class UpdateClassDefinitionAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = UpdateClassDefinitionAction.class.getName();
	/**
	 * Returned by getIdentifier to name this sub-action type.
	 */
	public static final String IDENTIFIER = "UPDATECLASSDEFINITION";

	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	/**
	 * Passed to validateConfig as its own list, apart from EXPECTEDCONFIGPARAMS; objectStoreName
	 * is the one value that createFromJSON also takes from the parent when the config lacks it.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName");

	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays
			.asList("classSymbolicName");

	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();

	static {
		// Declares enableCBR optional with the default string "false", which matches
		// createFromJSON using false when the key is absent.
		OPTIONALCONFIGPARAMS.put("enableCBR", new AbstractActionSubActionBase.Optional(true, "false"));
	}

	/**
	 * Resolves every value before any check runs, so the instance is built in validation-only mode
	 * as well as in run mode.
	 */
	public static UpdateClassDefinitionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// A config value wins and goes through resolve; otherwise the parent's value is used as
		// returned, and it may be null.
		String objectStoreName = config.has("objectStoreName")
				? resolve(debug, localConfig, config.getString("objectStoreName"))
				: parent.getValue("objectStoreName");

		String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME))
				: parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD))
				: parent.getValue(PASSWORD);

		if (localConfig.isOnlyValidation()) {
			// The logger is passed only when info logging is on for this class; otherwise
			// validateConfig gets null.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					"UpdateClassDefinitionAction", localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null,
					OPTIONALCONFIGPARAMS);
		} else {
			// isEnabled may return null; only an explicit true triggers the checks, so a disabled
			// action can be built with no object store name.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (objectStoreName == null) {
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
				if (!config.has("classSymbolicName")) {
					throw new IllegalArgumentException("Parameter 'classSymbolicName' is missing");
				}
			}
		}

		// This runs in every mode, including validation-only and disabled. An absent key yields
		// null, so a missing 'classSymbolicName' is left to the checks above.
		String classSymbolicName = config.has("classSymbolicName")
				? resolve(debug, localConfig, config.getString("classSymbolicName"))
				: null;

		// A value that org.json cannot read as a boolean makes getBoolean throw a JSONException.
		boolean enableCBR = config.has("enableCBR") ? config.getBoolean("enableCBR") : false;

		UpdateClassDefinitionAction result = new UpdateClassDefinitionAction(commonData, objectStoreName, username,
				password, classSymbolicName, enableCBR);
		return result;
	}

	private String objectStoreName;
	private String username;
	private String password;
	private String classSymbolicName;
	private boolean enableCBR;

	/**
	 * The constructor only stores values; it connects to nothing and checks nothing.
	 */
	public UpdateClassDefinitionAction(CommonData commonData, String objectStoreName, String username, String password,
			String classSymbolicName, boolean enableCBR) {
		super(commonData, false);

		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.classSymbolicName = classSymbolicName;
		this.enableCBR = enableCBR;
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
		JSONObject result = toJSONCommon();

		// With org.json, putting a null value removes the key, so a missing object store name is
		// simply left out.
		result.put("objectStoreName", objectStoreName);

		// security
		if (username != null) {
			result.put(USERNAME, username);
		}
		if (password != null) {
			result.put(PASSWORD, password);
		}

		result.put("classSymbolicName", classSymbolicName);

		result.put("enableCBR", enableCBR);

		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext,
				internalContext);

		// String.valueOf turns a null base label into the text "null" rather than failing.
		return new StringBuilder(String.valueOf(superLabel)).append(" - ClassSymbolicName=").append(classSymbolicName).toString();
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);

		// The start time is taken here so that printCompleteSubAction in the finally block can
		// report the elapsed time.
		long start = System.currentTimeMillis();

		final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		// A non-null result means the sub-action is disabled, and run returns before it logs a
		// start or opens a connection.
		final AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable,
				getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		// Stays null until connecting succeeds, so the finally block closes only a connection that
		// was really opened.
		CPEConnection cpeConnection = null;

		try {
			try {
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password,
						objectStoreName);
			} catch (RuntimeException e) {
				// A RuntimeException from connecting is logged and turned into a status, so it is
				// not thrown to the caller.
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure - Logging into object store '" + objectStoreName + "' failed - " + e.toString());
				// The inherited isSkipSubactionsOnFailure flag decides whether the failure also
				// skips the remaining sub-actions; the same choice is made at each failure below.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}

			// Connecting can succeed without reaching the object store, and this case is treated
			// as a failure.
			if (!cpeConnection.isConnectedToObjectStore()) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure updatin class definition - Object store '" + objectStoreName + "' does not exist");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;

			}

			final ClassDefinitionSearchResult toBeModifiedClass = CEManagerUtil.getClassDefinition(debug, cpeConnection,
					classSymbolicName);
			// A failed search and a class that is not found lead to the same failure status.
			if (!toBeModifiedClass.isSucess() || !toBeModifiedClass.doesExist()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failed to modify class definition '" + classSymbolicName + "' as it does not exist");
				return  isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;

			}

			// The class definition found above is passed on with the wanted flag, and the result
			// reports success, whether anything changed, and the definition itself.
			final IClassDefinitionResult classDefModifyResult = CEManagerUtil.modifyClassDefinition(debug,
					cpeConnection, toBeModifiedClass, enableCBR);

			if (!classDefModifyResult.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to modify class '"
						+ classSymbolicName + "' - Error: '" + classDefModifyResult.getErrorMessage() + "'");
				return  isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;

			}

			// A successful call that changed nothing means the flag already had the wanted value,
			// so the result is SKIP rather than SUCCESS.
			if (!classDefModifyResult.isModified()) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Skipping modification of class '"
								+ classDefModifyResult.getClassDefinition().get_DisplayName() + "' ("
								+ classDefModifyResult.getClassDefinition().get_SymbolicName() + ") - Id '"
								+ classDefModifyResult.getClassDefinition().get_Id()
								+ "' - Value for CBR already set correctly");
				return AutomationActionStatus.SKIP;
			}

			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
					"Successfully modified class '" + classDefModifyResult.getClassDefinition().get_DisplayName()
							+ "' (" + classDefModifyResult.getClassDefinition().get_SymbolicName() + ") - Id '"
							+ classDefModifyResult.getClassDefinition().get_Id() + "'");
			// SUCCESS is reached only when the class existed and its definition was changed.
			return AutomationActionStatus.SUCCESS;
		} finally {
			// The finally block runs on every return above, including the early failures, so the
			// connection is closed and completion is logged each time.
			if (cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}
	}
}
