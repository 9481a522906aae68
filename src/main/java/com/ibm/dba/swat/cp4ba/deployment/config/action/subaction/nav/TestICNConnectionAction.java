/*
 * Checks that the CP4BA admin can log in to the ICN admin desktop through the configured REST
 * endpoint. createFromJSON builds the action from its JSON config and runs config validation only
 * in validation-only mode. run lets the base class short-circuit a disabled sub-action, then tries
 * the login. A failed login returns FAILURE, or FAILUREANDSKIPREMAINING when
 * isSkipSubactionsOnFailure is set; a successful one is reported and returns SUCCESS.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

import org.json.JSONObject;

/**
  * This checks if we can connect to the ICN admin desktop app.
  */
public class TestICNConnectionAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = TestICNConnectionAction.class.getName();

	public static final String IDENTIFIER = "TESTCONNECTION";

	public static TestICNConnectionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);


		// Outside validation-only mode the config is not checked, because the action reads no
		// parameters of its own beyond the common data.
		if (localConfig.isOnlyValidation()) {
			validateConfig(
					debug.isInfoLoggable(CLASSNAME) ? debug : null, 
					indent, false, "TestICNConnectionAction", 
					localConfig.isOnlyValidationWithInfo(), 
					stats, parent, localConfig, config, null,  
					null , null, 
					null);

		}
		 
		return new TestICNConnectionAction(commonData);
	}

		
	/**
	 * Test connection to ICN admin desktop.
	 * 
	 * @param commonData
	 */
	public TestICNConnectionAction(CommonData commonData) {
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
		// Returns true, which marks this sub-action as a connection test.
		return true;
	}

	@Override
	public JSONObject toJSON() {
		// Only the common fields are serialized because this action holds no fields of its own.
		return toJSONCommon();
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);

		long start = System.currentTimeMillis();
		AutomationActionStatus disabledCheckResult = this.handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// A non-null result means the sub-action is disabled; it returns before the start message
		// and outside the try, so no completion message is printed for it.
		if (disabledCheckResult != null) return disabledCheckResult;
		this.printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String METHOD="run";
		String icnRESTEndpointUrl = localConfig.getICNRESTEndpointUrl();
		try {

			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, icnRESTEndpointUrl);
			if (icnLogin.isFailure()) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to login to ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			if (isFineLoggable ) {
				debug.log(LogLevel.FINE, CLASSNAME, METHOD, "Successfuly performed connection test to ICN admin desktop");
			}
			// Printed to the console at every log level, while the log entry above appears only
			// when FINE logging is on.
			SysOut.println(indentStr + "Successfuly performed connection test to ICN admin desktop");

			
		} finally {
			// Runs on both the failure return and the success path, closing the start message
			// printed above.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
		// Reached only after a successful login, since the failure branch returns inside the try.
		return AutomationActionStatus.SUCCESS;
	} 
	
}
