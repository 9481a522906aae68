/*
 * Shared base for sub actions that publish automation services of a BAS project snapshot. It holds
 * the project name, acronym, snapshot, BAS retry count and the nullable poll settings, while
 * subclasses supply the effective poll values through two abstract getters. A subclass's run first
 * calls printStartInfo, then finds its project and passes it to the protected run. That run lists
 * the project's snapshots, skips if the named snapshot is already published, and otherwise
 * publishes it and maps the result to a status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.AutomationServicePublishResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASType;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.Snapshot;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.List;
import java.util.Map;

public abstract  class AbstractPublishAutomationServicesAction  extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = AbstractPublishAutomationServicesAction.class.getName();
	
	public static final String IDENTIFIER = "PUBLISHAUTOMATIONSERVICES"; 

	protected String solutionName;
	protected String solutionAcronym;
	protected String snapshot;
	protected int maxBASQueryRetries;
	/**
	 * The two poll settings may be null; only the abstract getters below supply effective values,
	 * and run always reads them through those getters.
	 */
	protected Integer maxPublishCompletionPolls;
	protected Integer delayBetweenPublishCompletionPolls;

	public AbstractPublishAutomationServicesAction(CommonData commonData, int maxBASQueryRetries,Integer maxPublishCompletionPolls, Integer delayBetweenPublishCompletionPolls, String solutionName, String solutionAcronym, String snapshot) {
		super(commonData, false);

		this.maxBASQueryRetries = maxBASQueryRetries;
		this.maxPublishCompletionPolls = maxPublishCompletionPolls;
		this.delayBetweenPublishCompletionPolls = delayBetweenPublishCompletionPolls;
		this.solutionName = solutionName;
		this.solutionAcronym = solutionAcronym;
		this.snapshot = snapshot;
	}
	
	/**
	 * Implementations must return a usable value even when the corresponding field is null.
	 */
	protected abstract int getMaxPublishCompletionPolls();
	
	protected abstract int getDelayBetweenPublishCompletionPolls();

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


	/**
	 * Returns the status from the disabled check when there is one, and null when the caller
	 * should go on. It writes the start banner to the debug log at FINE, to logInfo.sysOutCache,
	 * and to the detailed console output.
	 */
	protected AutomationActionStatus printStartInfo(ILog debug, boolean isFineLoggable, int indent, Class clazz, String subactionName, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String indentStr = getIndent(indent);

		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if(disabledCheckResult != null) {
			return disabledCheckResult;
		}
		
		String label = getSubActionLabel(debug, clazz, false, localConfig, globalContext, internalContext); 

		if(isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "run", "---------------------------- Starting sub action '" + label + "' ----------------------------");
		}
		
		logInfo.sysOutCache.add(indentStr + "---------------------------- Starting sub action '" + label + "' ----------------------------");

		SysOut.printlnDetailed(indentStr + "---------------------------- Starting sub action '" + label + "' ----------------------------");
		
		return null;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);

		// Adds the project and snapshot to the base label. For example, with solutionName "Loans"
		// and snapshot "v1", the label ends with " - Project=Loans, Version=v1".
		return superLabel + " - Project=" + solutionName + ", Version=" + snapshot;
	}

	protected AutomationActionStatus run(ILog debug, boolean isFineLoggable, int indent, long start, String subactionName, RetrievalConfig rConfig, ILocalConfig localConfig, BASType basProject, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String indentStr = getIndent(indent);

		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();

		try {		
			List<Snapshot> snapshots = BASManagerFacade.getSnapshots(debug, rConfig, basRESTEndpointUrl, basProject, maxBASQueryRetries);

			// Snapshots are matched by exact name, and only the first match is examined. If none
			// matches, publishing is still attempted.
			for(Snapshot snapshot : snapshots) {
				if(this.snapshot.equals(snapshot.name)) {
					if(snapshot.isPublished) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping publishing automation service(s) of " + basProject.getType().label + " '" + solutionName + "', snapshot '" + this.snapshot + "' - " + basProject.getType().label + " is already published");
						
						// Already-published snapshots return SKIP, and the finally block still
						// prints completion.
						return AutomationActionStatus.SKIP;
					}
					
					// An unpublished match ends the search and falls through to publishing.
					break;
				}
			}
			
			// The publish call gets the effective poll values from the subclass getters, not the
			// possibly null fields.
			AutomationServicePublishResult publishResult = BASManagerFacade.publishAutomationServices(debug, rConfig, basRESTEndpointUrl, basProject, solutionName, this.snapshot, getMaxPublishCompletionPolls(), getDelayBetweenPublishCompletionPolls());
			
			if(publishResult.success == false) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start, "Failure publishing automation service of solution '" + solutionName + "', snapshot '" + this.snapshot + "'\n" + publishResult.toString());

				// The failure message includes publishResult's text. The inherited flag decides
				// whether the remaining sub actions are skipped.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start, "Successfully published automation services of solution '" + solutionName + "', snapshot '" + this.snapshot + "'");
			
			return AutomationActionStatus.SUCCESS;
		}
		finally {
			// Runs for SUCCESS, SKIP and FAILURE and when a BAS call throws, so every path through
			// this method reports its elapsed time.
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

}
