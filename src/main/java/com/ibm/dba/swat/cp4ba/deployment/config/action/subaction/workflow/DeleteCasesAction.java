/*
 * Deletes cases from a target object store as a workflow sub-action, built from JSON by
 * `createFromJSON` and serialized back by `toJSON`. `run` resolves the optional case id and case
 * type against the contexts, logs into the object store with the admin credentials from the
 * retrieval config, and looks up the process-engine connection points for that store. Only when
 * exactly one connection point exists does it call the workflow REST delete with that point's
 * name. The connection is opened at the start of `run` and closed in a finally block, whatever the
 * outcome.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.filenet.api.admin.PEConnectionPoint;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEConnectionPoints;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.DeleteCaseResult;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeleteCasesAction extends AbstractWFSubAction 
	implements ISubAction {
	
	public static final String CLASSNAME = DeleteCasesAction.class.getName();	
	public static final String IDENTIFIER = "DELETECASE";
	private static final String TOSNAME = "tosName";
	private static final String CASEID = "caseId";
	private static final String CASETYPE = "caseType";

	/**
	 * Only the object store name is required; case id and case type may both be absent and are
	 * passed on as null.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(TOSNAME);
	private static final Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();
	static {		
		OPTIONALCONFIGPARAMS.put(CASEID, new AbstractActionSubActionBase.Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(CASETYPE, new AbstractActionSubActionBase.Optional(true, "-none-"));
	}	

	/**
	 * Returns an instance in both modes. Only an enabled, non-validation config is rejected when
	 * `tosName` is missing.
	 */
	public static DeleteCasesAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {

		AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig((debug.isInfoLoggable(CLASSNAME)) ? debug: null, indent, false, DeleteCasesAction.class.getSimpleName(),
			           localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
			           EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled!=null && isEnabled) {		
				if (!config.has(TOSNAME)) throw new IllegalArgumentException("Parameter '"+TOSNAME+"' is missing");
			}
		}
		// `tosName` is resolved only here, against the local config; `run` uses it as is, while
		// the case id and type are resolved again there.
		String tosName = (config.has(TOSNAME)) ? resolve(debug, localConfig, config.getString(TOSNAME)) : null;
		String caseId = (config.has(CASEID)) ? resolve(debug, localConfig, config.getString(CASEID)) : null;
		String caseType = (config.has(CASETYPE)) ? resolve(debug, localConfig, config.getString(CASETYPE)) : null;
		
		return new DeleteCasesAction(commonData, tosName, caseId, caseType);
		
	}
	
	private String tosName;
	private String caseId;
	private String caseType;
		
	public DeleteCasesAction(AbstractActionSubActionBase.CommonData commonData, String tosName, String caseId, String caseType) {
		super(commonData, false);
		
		this.tosName = tosName;
		this.caseId = caseId;
		this.caseType = caseType;		
		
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

		// Optional values are written only when set, matching the keys `createFromJSON` reads.
		JSONObject result = toJSONCommon();
		result.put(TOSNAME, tosName);
		if (caseId!=null) result.put(CASEID, caseId);
		if (caseType!=null) result.put(CASETYPE, caseType);
		
		return result;
	}

	/**
	 * Returns SUCCESS only when every step passes. Each checked failure returns FAILURE, or
	 * FAILUREANDSKIPREMAINING when configured.
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
	    final String indentStr = getIndent(indent);
	    long start = System.currentTimeMillis();
	    
	    // These are resolved before the disabled check, so resolution runs even for a disabled
	    // sub-action.
	    String localCaseId = (caseId!=null) ? resolve(log, localConfig, globalContext, internalContext, false, caseId) : null;
	    String localCaseType = (caseType!=null) ? resolve(log, localConfig, globalContext, internalContext, false, caseType) : null;
	    
	    AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);	    
	    if (disabledCheckResult!=null) {
	        return disabledCheckResult;
	    }	    
	    printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		CPEConnection cpeConnection = null;
		
		// The outer try has no catch. A runtime exception after login propagates to the caller,
		// but the finally block still closes the connection and prints completion.
		try {
			try { 
				// Only a login failure is caught and turned into a failure status. `cpeConnection`
				// stays null on that path, so the finally block skips the close.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, tosName);
			} catch (RuntimeException e) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '"+tosName+"' failed - "+e);
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// A connection can exist without the named object store, which is reported separately
			// from a login failure.
			if (!cpeConnection.isConnectedToObjectStore()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure retrieving connection - Object store '"+tosName+"' does not exist");
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// Exactly one connection point is expected for the object store
			PEConnectionPoints conPoints = CEManagerUtil.getPEConnectionPoints(log, cpeConnection);
			List<PEConnectionPoint> conPointsForTOS = conPoints.getConnectionPointsForObjectStore(tosName);
			// A null list and a list with zero or several entries are reported with different
			// messages. Both end in a failure status.
			if (conPointsForTOS==null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure retrieving connection point for object store '"+tosName+"' - No connection points found");
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			if ( conPointsForTOS.size() !=1 ) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure retrieving single connection point for object store '"+tosName+"' - "+conPointsForTOS.size()+" connection points found but only one expected");
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
				
			PEConnectionPoint point = conPointsForTOS.get(0);
			// The case type and id may be null here; the delete uses the single connection point's
			// name together with the store name.
			DeleteCaseResult result = WorkflowManagerUtil.deleteCase(log, rConfig, bawRESTEndpointUrl, tosName, point.get_Name(), localCaseType, localCaseId);			
			
			// Error handling
			if (result.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to cleanup case(s) from TOS '"+tosName+"' - Error: "+result.getErrorMessage());
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Succcessfully deleted case(s) from TOS '"+tosName+"'");

		} finally {
			if (cpeConnection!=null) CEManagerUtil.closeCPEConnection(log, cpeConnection);
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
		return AutomationActionStatus.SUCCESS;
	}
}
