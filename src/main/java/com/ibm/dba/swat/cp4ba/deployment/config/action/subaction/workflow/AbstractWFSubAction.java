package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.CaseSolutionCommitResult;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.CaseSolutionStatus;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.ConnectionDefinitions;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

/**
 * Base of the workflow sub actions: the steps they share on the workflow server's case part.
 */
public abstract class AbstractWFSubAction extends AbstractActionSubActionBase {

	public static final String CLASSNAME = AbstractWFSubAction.class.getName();

	public AbstractWFSubAction(CommonData commonData, boolean isAction) {
		super(commonData, isAction);
	}

	/**
	 * Commits the pending design changes of the case part of a solution, so that later steps
	 * (deletion, deployment) work on the committed state. Only done when isCommitRequested; a
	 * solution without a case part or without pending changes needs no commit. Returns SUCCESS to
	 * go on, otherwise the failure status.
	 */
	protected AutomationActionStatus commitIfRequired(ILog log, boolean isFineLoggable, String classname, int indent, String indentStr, long start,
			RetrievalConfig rConfig, String solutionName, String solutionPrefix, boolean isCommitRequested, String bawRESTEndpointUrl, String dosName,
			ConnectionDefinitions.ConnectionDefinition connectionDefinition) {
		if (!isCommitRequested)
			return AutomationActionStatus.SUCCESS;
		CaseSolutionStatus solutionStatus = WorkflowManagerUtil.getCaseSolutionStatus(log, rConfig, bawRESTEndpointUrl, connectionDefinition, solutionName, solutionPrefix);
		if (!solutionStatus.found || !solutionStatus.hasUncommittedChanges) {
			printFineMsg(log, isFineLoggable, indentStr, classname, "commitIfRequired", "No commit required for case part of solution '" + solutionName + "' (" + solutionPrefix + ") in design object store '" + dosName + "'");
			return AutomationActionStatus.SUCCESS;
		}
		long startCommit = System.currentTimeMillis();
		CaseSolutionCommitResult commitResult = WorkflowManagerUtil.commitCaseSolution(log, rConfig, bawRESTEndpointUrl, solutionName, solutionPrefix);
		if (!commitResult.success) {
			printFineFailureMsg(log, isFineLoggable, indentStr, classname, "commitIfRequired", "Failure committing case part of solution '" + solutionName + "' (" + solutionPrefix + ") - " + commitResult);
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		printFineSuccessMsg(log, isFineLoggable, indentStr, classname, "commitIfRequired", "Successfully committed case part of solution '" + solutionName + "' (" + solutionPrefix + ") - Took '"
				+ DateUtil.convertMillisToString(System.currentTimeMillis() - startCommit, true) + "'");
		return AutomationActionStatus.SUCCESS;
	}
}
