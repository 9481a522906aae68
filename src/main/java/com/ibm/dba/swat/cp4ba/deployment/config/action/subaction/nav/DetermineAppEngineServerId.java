/*
 * Looks up the App Engine (solution server) connection configured in ICN and publishes its id and
 * name for later sub-actions. createFromJSON builds an instance from a JSON config and validates
 * that config first when the run is validation-only, while toJSON writes the optional flag back
 * out. run logs the CP4BA admin into the ICN admin desktop, fetches all repository connections,
 * picks one solution connection, and writes its id, name and lower-cased copies of both into
 * internalContext. Each failure returns FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is
 * set and FAILURE otherwise.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connections;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Determines the App Engine (solution) server connection configured in ICN and stores its id and name in the internal context
 */

public class DetermineAppEngineServerId extends AbstractActionSubActionBase implements ISubAction{

	public final static String CLASSNAME = DetermineAppEngineServerId.class.getName();
	
	public final static String IDENTIFIER = "DETERMINEAPPENGINESERVERID";	
						
	/**
	 * Optional config key; when true and several solution connections exist, run takes the first
	 * one instead of failing.
	 */
	private final static String USEFIRST = "useFirst";
	
	/**
	 * Keys under which run stores the chosen connection in internalContext; the _LOWER keys hold
	 * the toLowerCase form of the same id and name.
	 */
	public final static String CONTEXT_APPENGINESERVERID = "appEngineServerId";
	public final static String CONTEXT_APPENGINESERVERNAME = "appEngineServerName";
	public final static String CONTEXT_APPENGINESERVERID_LOWER = "appEngineServerIdLower";
	public final static String CONTEXT_APPENGINESERVERNAME_LOWER = "appEngineServerNameLower";	
	
	/**
	 * Null passes no mandatory parameters to validateConfig, so a config containing only useFirst,
	 * or nothing, is accepted.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = null;	

	private final static Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		// Registers useFirst as an optional parameter for validation, with "false" as its default
		// text.
		OPTIONALCONFIGPARAMS.put(USEFIRST, new Optional( true, "false"));		
	}	
		
	public static DetermineAppEngineServerId createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		if( localConfig.isOnlyValidation() ) {
			// The debug logger is passed only when info logging is enabled for this class,
			// otherwise null.
			validateConfig(debug.isInfoLoggable(CLASSNAME)?debug:null, indent, false, DetermineAppEngineServerId.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		}		
		
		// Stays null when the key is absent, so toJSON omits the key again instead of writing an
		// explicit false.
		Boolean useFirst = config.has(USEFIRST)?config.getBoolean(USEFIRST):null;
		
		return new DetermineAppEngineServerId(commonData, useFirst);
	}
	
	/**
	 * Null means not configured; run treats null the same as false.
	 */
	private Boolean useFirst;
	
	
	public DetermineAppEngineServerId(CommonData commonData, Boolean useFirst) {
		super(commonData, false);
		this.useFirst = useFirst;	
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
		// Writing the key only when it was set keeps a toJSON round trip identical to the input
		// config.
		if( useFirst != null ) {
			result.put(USEFIRST, this.useFirst);
		}
		return result;
	}
	

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent); 
		final long start = System.currentTimeMillis();
		
		// A non-null result means the sub-action is disabled; it returns before the try block, so
		// no completion message is printed for it.
		AutomationActionStatus disabledCheckResult = this.handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext); 
		if( disabledCheckResult != null ) {
			return disabledCheckResult;
		}

		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String icnRESTEndpointUrl = localConfig.getICNRESTEndpointUrl();		
		try {

			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, icnRESTEndpointUrl);
			if( icnLogin.isFailure() ) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run","Failure - Unable to login to ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}		
			
			// Connections reports success or an error message instead of throwing, which is why
			// isSucess is checked before reading any lists.
			Connections conConfigs = ICNManagerUtil.getConnections(icnLogin);
			if( !conConfigs.isSucess() ) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run","Failed to determine repository data - Repositories could not be retrieved - Error: " + conConfigs.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			Connection solutionServer = null;
			List<Connection> solutionServers = conConfigs.getSolutionConnections();
			// Selection rule: zero solution connections fail, exactly one is used whatever
			// useFirst says, and more than one needs useFirst true. Example: two connections with
			// useFirst absent leads to the failure branch below.
			if( solutionServers.isEmpty() ) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run","Failed to determine solution server id - No solution server could be found");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			else if( solutionServers.size() == 1 ) {
				solutionServer = solutionServers.get(0);
			}
			else {
				// useFirst is optional and defaults to false
				if( useFirst != null && useFirst ) {
					solutionServer = solutionServers.get(0);
				}
				else {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run","Failed to determine solution server id - Multiple solution servers were found");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			
			/* for later use */
			internalContext.put(CONTEXT_APPENGINESERVERID, solutionServer.getId());
			// Lower-cased copies use the default locale's toLowerCase and are stored alongside the
			// originals, not in place of them.
			internalContext.put(CONTEXT_APPENGINESERVERID_LOWER, solutionServer.getId().toLowerCase());
			internalContext.put(CONTEXT_APPENGINESERVERNAME, solutionServer.getName());
			internalContext.put(CONTEXT_APPENGINESERVERNAME_LOWER, solutionServer.getName().toLowerCase());
			
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run","Successfully put connection data into internal session - Display Name ("+CONTEXT_APPENGINESERVERNAME+") '" + solutionServer.getName() + "' (ID ("+ CONTEXT_APPENGINESERVERID+") '" + solutionServer.getId() + "') (" + CONTEXT_APPENGINESERVERNAME_LOWER +"=" + solutionServer.getName().toLowerCase() +", " + CONTEXT_APPENGINESERVERID_LOWER +"=" + solutionServer.getId().toLowerCase() +")");			
			
			// Returned only after all four context entries are written, so later sub-actions can
			// rely on every key being present.
			return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;

					
		}
		finally {
			// Runs on every exit from the try block, including failure returns and exceptions, so
			// start and completion messages stay paired.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);	
		}
	}
}
