/*
 * Tests a connection to a CPE object store as a sub-action: first through the CPE Java API, then
 * through GraphQL, and it reports SUCCESS only when both tests pass. createFromJSON takes
 * objectStoreName, username and password from the action's own config after resolving them, or
 * else from the parent action. run skips disabled sub-actions, opens the connection and reports
 * each outcome to the debug log and the console. Once the disabled check has passed, its finally
 * block closes any opened connection and prints the completion line. toJSON writes the values back
 * under the same keys that createFromJSON reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.graphql.ECMGraphQLHelper;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TestCPEConnectionAction extends AbstractActionSubActionBase implements ISubAction
{	
	public static final String CLASSNAME = TestCPEConnectionAction.class.getName();
	public static final String IDENTIFIER = "TESTCONNECTION";
	
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	
	/**
	 * Passed to validateConfig as the expected parameters, so only objectStoreName is listed there
	 * and username and password are not.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName");
	
	private String objectStoreName;
	private String username;
	private String password;
	
	public static TestCPEConnectionAction createFromJSON(ILog debug, int level, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats validationStats, JSONObject config)
	{
		AbstractActionSubActionBase.CommonData commonData = AbstractActionSubActionBase.getCommonData(debug, parent, localConfig, config);		
		// Each value prefers the action's own config entry, passed through resolve, and falls back
		// to the parent's value for the same key. A key missing from both gives null.
		String objectStoreName = config.has("objectStoreName") ? resolve(debug, localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName");
		String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);
		
		// In validation-only mode the config is checked and counted in validationStats without the
		// objectStoreName requirement below, and an instance is still built and returned.
		if (localConfig.isOnlyValidation())
		{
			// The debug log is handed over only when info logging is on for this class; otherwise
			// null is passed.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, level, false, "TestConnectionAction", localConfig.isOnlyValidationWithInfo(), validationStats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, null, null, null);
		}
		else
		{
			Boolean isEnabled = AbstractActionSubActionBase.isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled counts as disabled, so a missing object store name is
			// accepted then.
			if ((isEnabled != null) && isEnabled)
			{
				if (objectStoreName == null)
				{
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
			}
		}
		
		return new TestCPEConnectionAction(commonData, objectStoreName, username, password);
	}

	public TestCPEConnectionAction(AbstractActionSubActionBase.CommonData commonData, String objectStoreName, String username, String password)
	{
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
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
		return true;
	}
	
	@Override
	public JSONObject toJSON()
	{
		JSONObject result = toJSONCommon();		
		result.put("objectStoreName", objectStoreName);
		
		// Credentials are added only when set, so reading this JSON back through createFromJSON
		// falls back to the parent's values again.
		if (username != null)
		{
			result.put(USERNAME, username);
		}
		if (password != null)
		{
			result.put(PASSWORD, password);
		}
		
		return result;
	}	
	
	@Override
	public AutomationActionStatus run(ILog debug, int level, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> phaseContext)
	{
		String METHODNAME = "run";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		String indent = getIndent(level);
		long start = System.currentTimeMillis();
		
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		// A non-null status means the sub-action is disabled and its result was already produced.
		// Returning here, before the try, opens no connection and prints no completion line.
		AutomationActionStatus resultStatus = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indent, localConfig, globalContext, phaseContext);
		if (resultStatus != null)
		{
			return resultStatus;
		}		
		
		printStartSubAction(debug, isFineLoggable, getClass(), indent, localConfig, globalContext, phaseContext);	
		CPEConnection cpeConnection = null;
		
		try
		{		
			try
			{
				// Any failure at this step ends the run at once, so the GraphQL test runs only
				// after the Java API has reached the named object store.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);
				if (cpeConnection.isConnectedToObjectStore())
				{
					if (isFineLoggable)
					{
						debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Successfuly performed connection test to object store '"+objectStoreName+"' via CPE Java API");
					}
					SysOut.println(indent+"Successfuly performed connection test to object store '"+objectStoreName+"' via CPE Java API");
				}
				else
				{
					printFineMsg(debug, isFineLoggable, indent, CLASSNAME, METHODNAME, "Failure connecting to object store - Object store '"+objectStoreName+"' does not exist");
					// Returning inside the try still runs the finally block, which closes the
					// connection that was opened.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			catch (RuntimeException rex)
			{
				if (isFineLoggable)
				{
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Failed to succesfully perform connection test to object store '"+objectStoreName+"' via CPE Java API"+" - Error "+rex+"\n"+Util.getStacktrace(rex));
				}
				SysOut.println(indent+"Failed to succesfully perform connection test to object store '"+objectStoreName+"' via CPE Java API"+" - Error "+rex+"\n"+Util.getStacktrace(rex));
				// FAILUREANDSKIPREMAINING is returned when the inherited isSkipSubactionsOnFailure
				// flag is set, otherwise FAILURE. The GraphQL branch below follows the same rule.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// This test uses the configured objectStoreName as the repository id.
			if (ECMGraphQLHelper.testConnection(debug, rConfig, objectStoreName, false))
			{
				if (isFineLoggable)
				{
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Successfuly performed connection test to object store '"+objectStoreName+"' via CPE GraphQL");
				}
				SysOut.println(indent+"Successfuly performed connection test to object store '"+objectStoreName+"' via CPE GraphQL");
				resultStatus = AutomationActionStatus.SUCCESS;
			}
			else
			{
				if (isFineLoggable)
				{
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Failed to succesfully perform connection test to object store '"+objectStoreName+"' via GraphQL");
				}
				SysOut.println(indent+"Failed to succesfully perform connection test to object store '"+objectStoreName+"' via CPE GraphQL");
				resultStatus = isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			return resultStatus;
		}
		finally
		{
			// cpeConnection is still null when connectToCPEObjectStore threw, so nothing is closed
			// in that case.
			if (cpeConnection != null)
			{
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
			// Runs on every exit from the try, so the elapsed time since start is reported for
			// success and failure alike.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indent, start, localConfig, globalContext, phaseContext);			
		}
	}
}
