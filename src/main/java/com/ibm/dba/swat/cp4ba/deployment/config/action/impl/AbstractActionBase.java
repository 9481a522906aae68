/*
 * Runs an action's sub actions in list order and sums their outcomes into one
 * AutomationActionResult. Before each sub action it applies the download-only and
 * test-connection-only modes of the local config. After each, it records the status under the sub
 * action's id in a context that is created fresh for every run and shared by all sub actions of
 * that run. It also supplies the defaults that subclasses override: no keys, null values, and a
 * getValueBool that throws.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationSubActionStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the actions that hold an ordered list of sub actions (OCP, FNCM, ICN, WF, BAA, BAI, ...).
 * run executes the sub actions in order: a FAILURE lets the next sub action run, FAILUREANDSKIP and
 * FAILUREANDSKIPREMAINING end the action and leave the rest not reached. The outcome of each sub
 * action is kept by id in the internal context (ISubAction.SUBACTIONSTATS) for the dependency
 * checks of later sub actions.
 */
public abstract class AbstractActionBase extends AbstractActionSubActionBase implements IAction {
	public static final String CLASSNAME = AbstractActionBase.class.getName();

	protected List<ISubAction> subActions = new ArrayList<ISubAction>();
	protected String relativeBasePath;

	public AbstractActionBase(CommonData commonData, String relativeBasePath) {
		super(commonData, true);
		this.relativeBasePath = relativeBasePath;
	}

	@Override
	public boolean isContainerAction() {
		return false;
	}

	@Override
	public int getNumSubActions() {
		return subActions.size();
	}

	@Override
	public int getDelayBeforeInSec() {
		return delayBeforeInSec;
	}

	@Override
	public int getDelayAfterInSec() {
		return delayAfterInSec;
	}

	@Override
	public String getRelativeBasePath() {
		return relativeBasePath;
	}

	@Override
	public boolean hasKey(String key) {
		return false;
	}

	@Override
	public String getValue(String key) {
		return null;
	}

	@Override
	public Integer getValueInt(String key) {
		return null;
	}

	@Override
	public Boolean getValueBool(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public AutomationActionResult run(ILog debug, int indent, ILocalConfig localConfig, Map<String, Object> globalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final int numSubActions = subActions.size();

		// Evaluated on the first run only and cached in the field, so later runs reuse the first
		// answer.
		if (this.isEnabled == null) {
			this.isEnabled = isEnabled(debug, localConfig, globalContext, config);
		}
		if (!isEnabled(debug)) {
			SysOut.println(indentStr + "Action is disabled - Skipping execution");
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Action '" + getIdentifier() + "' is disabled - Skipping execution");
			// All sub actions count as skipped. For example, 4 sub actions give 4 of 4 skipped,
			// with none successful and none not reached.
			return new AutomationActionResult(numSubActions, numSubActions, 0, 0, AutomationActionStatus.SKIP);
		}

		AutomationSubActionStats subActionStats = new AutomationSubActionStats();
		// A new map per run, so dependency checks see only outcomes from this run.
		Map<String, Object> internalContext = new HashMap<String, Object>();
		internalContext.put(ISubAction.SUBACTIONSTATS, subActionStats);

		int numSkipped = 0, numSuccessful = 0, numNotReached = 0;
		boolean hasFailure = false, hasFailureAndSkip = false;
		for (int i = 0; i < numSubActions; i++) {
			ISubAction subAction = subActions.get(i);
			AutomationActionStatus status;
			// In download-only mode, every sub action other than a download is skipped without
			// running. In test-connection-only mode, every sub action other than a connection test
			// is skipped the same way.
			if ((localConfig.isOnlyFileDownload() && !subAction.isDownloadResourceSubAction())
					|| (localConfig.isOnlyTestConnection() && !subAction.isTestConnectionSubAction())) {
				status = AutomationActionStatus.SKIP;
			} else {
				status = subAction.run(debug, indent + 1, localConfig.getRetrievalConfig(), localConfig, globalContext, internalContext);
			}
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Sub action '" + subAction.getIdentifier() + "' (id '" + subAction.getSubActionId() + "') - Result '" + status + "'");
			// Recorded before the status is counted, so even the sub action that stops the loop
			// appears in the stats.
			subActionStats.add(subAction.getSubActionId(), status);

			if (status == AutomationActionStatus.SUCCESS) {
				numSuccessful++;
			} else if (status == AutomationActionStatus.SKIP || status == AutomationActionStatus.SUCCESSCONSIDERSKIPPED) {
				numSkipped++;
			} else if (status == AutomationActionStatus.FAILUREANDSKIP || status == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
				hasFailureAndSkip = true;
				// Counts the sub actions after this one. With 5 sub actions and this status at
				// index 2, 5 - 2 - 1 = 2 are not reached.
				numNotReached = numSubActions - i - 1;
				break;
			} else {
				// FAILURE, FAILUREINTERNAL and any other status, including null, land here, and
				// the loop goes on with the next sub action.
				hasFailure = true;
			}
		}

		// FAILURE takes precedence: a FAILURE at index 0 followed by FAILUREANDSKIP at index 1
		// yields FAILURE. With no failure, one SUCCESS is enough for SUCCESS. Otherwise, including
		// for an empty list, the result is SKIP.
		AutomationActionStatus overall = hasFailure ? AutomationActionStatus.FAILURE
				: hasFailureAndSkip ? AutomationActionStatus.FAILUREANDSKIPREMAINING
				: numSuccessful > 0 ? AutomationActionStatus.SUCCESS : AutomationActionStatus.SKIP;
		// Failed sub actions have no count of their own; they show only through the overall status
		// and the hasFailed flag derived from it.
		return new AutomationActionResult(numSubActions, numSkipped, numSuccessful, numNotReached, overall);
	}

	/**
	 * Each sub action as a one-key object {type: config}, the shape the action reads.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject result = toJSONCommon();
		JSONArray arr = new JSONArray();
		for (ISubAction subAction : subActions) {
			arr.put(new JSONObject().put(subAction.getIdentifier(), subAction.toJSON()));
		}
		result.put("relativeBasePath", relativeBasePath);
		result.put("subActions", arr);
		return result;
	}
}
