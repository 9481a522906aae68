/*
 * Checks that BAI can be reached in two steps: it asks the Elasticsearch REST endpoint for its
 * indices, then the BAI/BPC REST endpoint for its goals, with both URLs taken from the local
 * config. createFromJSON builds the sub action from JSON and validates it only in validation-only
 * mode. In run, a null result from either query means failure. Once the disabled check has passed,
 * the completion message is printed in a finally block, whatever the outcome.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAIManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Goals;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Indices;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * The sub action has no settings of its own, so serialization and construction rely only on the
 * common data from the base class.
 */
public class TestBAIConnectionAction  extends AbstractActionSubActionBase implements ISubAction {

	public final static String CLASSNAME = TestBAIConnectionAction.class.getName();

	public final static String IDENTIFIER = "TESTCONNECTION"; 

	/**
	 * Builds the common data from the JSON config, then validates only when the local config asks
	 * for validation alone. The four null lists mean no parameters specific to this sub action are
	 * checked. The logger is passed only when INFO is loggable for this class.
	 */
	public static TestBAIConnectionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		if (localConfig.isOnlyValidation() == true) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "TestBAIConnectionAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, null, null, null);
		}

		return new TestBAIConnectionAction(commonData);
	}
	
	public TestBAIConnectionAction(CommonData commonData) {
		super(commonData, false);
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
		// Returns true, while the publish sub actions in this document return false.
		return true;
	}

	@Override
	public JSONObject toJSON() {
		return toJSONCommon();
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

		String indentStr = getIndent(indent); 
		
		long start = System.currentTimeMillis();

		// A non-null status ends the run right away. This happens before the start banner and
		// outside the try, so no completion message is printed for this case.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if(disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		
		// Both URLs are read up front, but the BAI/BPC URL is used only after the Elasticsearch
		// check has succeeded.
		String baiBPCRESTEndpointUrl = localConfig.getBAIBPCRESTEndpointUrl();
		String baiESRESTEndpointUrl = localConfig.getESRESTEndpointUrl();

		try {
			// Elasticsearch is queried first. A null result returns at once, so the BAI/BPC
			// endpoint is never contacted.
			Indices indices = BAIManagerUtil.getIndices(debug, rConfig, baiESRESTEndpointUrl);
			if(indices == null) {
				if(isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failed to succesfully perform connection test to ElasticSearch");
				}
				
				SysOut.println(indentStr + "Failed to succesfully perform connection test to ElasticSearch");
				
				// The inherited isSkipSubactionsOnFailure flag decides whether the failure also
				// asks for the remaining sub actions to be skipped.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			if(isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfuly performed connection test to ElasticSearch");
			}
			
			SysOut.println(indentStr + "Successfuly performed connection test to ElasticSearch");

			Goals goals = BAIManagerUtil.getGoals(debug, rConfig, baiBPCRESTEndpointUrl, false, null);
			// Only null versus non-null is tested: any Goals object returned counts as a
			// successful connection, whatever it contains.
			if(goals != null) {
				if(isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfuly performed connection test to BAI/BPC");
				}
				
				SysOut.println(indentStr + "Successfuly performed connection test to BAI/BPC");
			
				return AutomationActionStatus.SUCCESS;
			}
			else {
				if(isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failed to succesfully perform connection test to BAI/BPC");
				}

				SysOut.println(indentStr + "Failed to succesfully perform connection test to BAI/BPC");
			
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
		}
		finally {
			// This runs on each of the three returns inside the try and also when either utility
			// call throws, so the elapsed time from start is always reported.
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
