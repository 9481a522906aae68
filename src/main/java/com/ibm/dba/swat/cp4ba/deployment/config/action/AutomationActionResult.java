/*
 * Carries the result of running actions back to the caller as plain public fields. Each
 * constructor fits one case: nothing was run, one action ran its own sub actions, or a full set of
 * action and sub action totals is given.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action;

/**
 * Result of running an action or a list of actions: the overall status and the counts of actions
 * and sub actions by outcome.
 */
public class AutomationActionResult {
	public boolean hasFailed;
	public int numActions;
	public int numSuccessfulActions;
	public int numSkippedActions;
	public int numFailedActions;
	public int numNotReachedActions;
	public int numSubActions;
	public int numSkippedSubActions;
	public int numSuccessfulSubActions;
	public int numNotReachedSubActions;
	public AutomationActionStatus overallConfigActionStatus;

	/** Nothing was run (validation only). */
	public AutomationActionResult() {
		this.overallConfigActionStatus = AutomationActionStatus.SKIP;
	}

	/** Result of one action running its own sub actions. */
	public AutomationActionResult(int numSubActions, int numSkippedSubActions, int numSuccessfulSubActions, int numNotReachedSubActions, AutomationActionStatus status) {
		// Any status whose enum name contains FAIL counts as failed: FAILURE, FAILUREANDSKIP,
		// FAILUREANDSKIPREMAINING and FAILUREINTERNAL. A null status does not count as failed. The
		// action level counts stay 0 in this constructor.
		this.hasFailed = (status != null && status.enumValue.name().contains("FAIL"));
		this.numSubActions = numSubActions;
		this.numSkippedSubActions = numSkippedSubActions;
		this.numSuccessfulSubActions = numSuccessfulSubActions;
		this.numNotReachedSubActions = numNotReachedSubActions;
		this.overallConfigActionStatus = status;
	}

	/**
	 * Takes every value exactly as given. hasFailed is not derived from status here, so the caller
	 * must keep the two consistent.
	 */
	public AutomationActionResult(boolean hasFailed, int numActions, int numSuccessfulActions, int numSkippedActions, int numFailedActions, int numNotReachedActions,
			int numSubActions, int numSkippedSubActions, int numSuccessfulSubActions, int numNotReachedSubActions, AutomationActionStatus status) {
		this.hasFailed = hasFailed;
		this.numActions = numActions;
		this.numSuccessfulActions = numSuccessfulActions;
		this.numSkippedActions = numSkippedActions;
		this.numFailedActions = numFailedActions;
		this.numNotReachedActions = numNotReachedActions;
		this.numSubActions = numSubActions;
		this.numSkippedSubActions = numSkippedSubActions;
		this.numSuccessfulSubActions = numSuccessfulSubActions;
		this.numNotReachedSubActions = numNotReachedSubActions;
		this.overallConfigActionStatus = status;
	}
}
