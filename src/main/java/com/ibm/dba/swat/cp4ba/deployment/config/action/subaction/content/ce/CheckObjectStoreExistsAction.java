/*
 * Builds, from a JSON step configuration, a sub-action that logs into a CPE object store and
 * records whether that store exists. The result is stored as the string "true" or "false" under a
 * named entry of the shared global context. createFromJSON resolves the store name and
 * credentials, falling back to the parent action's values. It then either validates the
 * configuration or, when the step is enabled, enforces the required parameters, and the
 * constructor only stores the results. run opens the connection, writes the flag and closes any
 * opened connection in a finally block, while toJSON writes the same keys back out.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CheckObjectStoreExistsAction extends AbstractActionSubActionBase implements ISubAction
{
	public static final String CLASSNAME = CheckObjectStoreExistsAction.class.getName();

	public final static String IDENTIFIER = "CHECKOBJECTSTOREEXISTS";

	private static final String OBJECTSTORENAME = "objectStoreName";
	private static final String OBJECTSTORE_SYMBOLICNAME = "osSymbolicName";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String GLOBALVARIABLENAME = "variableName";

	/**
	 * Keys handed to validateConfig as the parameters this step expects; username and password are
	 * not among them because they can be inherited from the parent.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(OBJECTSTORE_SYMBOLICNAME, GLOBALVARIABLENAME);

	public static CheckObjectStoreExistsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats,
			JSONObject config)
	{
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// Without a local osSymbolicName the parent's objectStoreName value is used, under a
		// different key. For example, a parent with objectStoreName "OS1" and no local key gives
		// osSymbolicName "OS1". Username and password fall back under their own key names, and any
		// local value passes through resolve first.
		String osSymbolicName = config.has(OBJECTSTORE_SYMBOLICNAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORE_SYMBOLICNAME)) : parent.getValue(OBJECTSTORENAME);
		String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);

		// In validation-only mode the config is checked against stats but missing parameters never
		// throw, so an instance is still built even when its fields are null.
		if (localConfig.isOnlyValidation())
		{
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, CheckObjectStoreExistsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(),
					stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		}
		else
		{
			// A null result counts as not enabled, so a disabled step may omit both the store name
			// and the variable name without error.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);

			if (isEnabled != null && isEnabled)
			{
				if (osSymbolicName == null) throw new IllegalArgumentException("Parameter '" + OBJECTSTORE_SYMBOLICNAME + "' is missing");

				if (!config.has(GLOBALVARIABLENAME)) throw new IllegalArgumentException("Parameter '" + GLOBALVARIABLENAME + "' is missing");
			}
		}

		// optString with a null default leaves the variable name null when the key is absent,
		// which only a disabled or validation-only step can reach.
		String globalVariableName = config.optString(GLOBALVARIABLENAME, null);

		return new CheckObjectStoreExistsAction(commonData, osSymbolicName, username, password, globalVariableName);
	}

	private String osSymbolicName;
	private String username;
	private String password;
	private String globalVariableName;

	public CheckObjectStoreExistsAction(final CommonData commonData, String osSymbolicName, String username, String password, String globalVariableName)
	{
		super(commonData, false);

		this.osSymbolicName = osSymbolicName;
		this.username = username;
		this.password = password;
		this.globalVariableName = globalVariableName;
	}

	@Override
	public String getIdentifier()
	{
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction()
	{
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction()
	{
		return false;
	}

	@Override
	public JSONObject toJSON()
	{
		JSONObject result = toJSONCommon();
		result.put(OBJECTSTORE_SYMBOLICNAME, osSymbolicName);
		// Credentials are added only when non-null, which is the case when neither the config nor
		// the parent supplied them.
		if (username != null) result.put(USERNAME, username);
		if (password != null) result.put(PASSWORD, password);
		result.put(GLOBALVARIABLENAME, globalVariableName);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A non-null result means the step is disabled and is returned before the start message,
		// the connection and the completion message.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;

		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		CPEConnection cpeConnection = null;

		try
		{
			// try to log in with credentials to CPE
			try
			{
				// Any RuntimeException from the login becomes a failure status instead of
				// propagating; whether later sub-actions are skipped depends on
				// isSkipSubactionsOnFailure.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, osSymbolicName);
			}
			catch (RuntimeException e)
			{
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '" + osSymbolicName + "' failed - " + e);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// see if object store exists
			boolean objectStoreExists = cpeConnection.isConnectedToObjectStore();
			// A missing store is not a failure here: the variable is set to the string "false" and
			// the step still reports success.
			if (!objectStoreExists)
			{
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Object store '" + osSymbolicName + "' does not exist - Setting variable '" + globalVariableName + "' to 'false'");

				globalContext.put(globalVariableName, "false");
			}
			else
			{
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Object store '" + osSymbolicName + "' found - Setting variable '" + globalVariableName + "' to 'true'");

				globalContext.put(globalVariableName, "true");
			}

			// everything went well
			return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
		}
		finally
		{
			// The finally block runs on every return after the start message, including the login
			// failure, where cpeConnection is still null and so nothing is closed; the completion
			// message is always printed.
			if (cpeConnection != null)
			{
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}

			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
