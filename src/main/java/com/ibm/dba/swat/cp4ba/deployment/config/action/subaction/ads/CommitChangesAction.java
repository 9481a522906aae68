/*
 * Builds a commit sub-action from JSON configuration and, when run, commits the pending changes of
 * a decision project. createFromJSON takes the project name from the config or from the parent
 * action. It then validates or checks the required parameters and fills in the retry and polling
 * defaults. run finds the project, counts its uncommitted changes and hands the commit to
 * ADSManagerUtil, passing the poll count and delay; only a final state of "completed" counts as
 * success. The project it finds is cached in the internal context under "project", which later
 * sub-actions on the same project read.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ADSManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADS_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Commits the changes of a decision project to its Git repository and waits until the commit is
 * done. Ends in SKIP when there is nothing to commit.
 */
public class CommitChangesAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = CommitChangesAction.class.getName();
	public static final String IDENTIFIER = "COMMITCHANGES";
	/**
	 * Parameters that may be given in this action's config or fall back to the parent action's
	 * value.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("decisionsPrjDisplayName");
	/**
	 * Parameter that must be in this action's own config when the sub-action is enabled.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("commitMessage");
	private static final Map<String, Optional> OPTIONALCONFIGPARAMSWITHPARENT = new HashMap<String, Optional>();
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		// Optional parameters with the default shown during validation; createFromJSON applies the
		// same defaults itself.
		OPTIONALCONFIGPARAMSWITHPARENT.put("maxBASQueryRetries", new Optional(true, "5"));
		OPTIONALCONFIGPARAMS.put("maxCommitCompletionPolls", new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put("delayBetweenCommitCompletionPolls", new Optional(true, "10"));
	}

	private String decisionsPrjDisplayName;
	private String commitMessage;
	private int maxBASQueryRetries;
	private int maxCommitCompletionPolls;
	private int delayBetweenCommitCompletionPolls;

	public static CommitChangesAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// A value in this config wins over the parent's; only the config value goes through
		// resolve, and the parent's is taken as it is.
		String decisionsPrjDisplayName = config.has("decisionsPrjDisplayName") ? resolve(debug, localConfig, config.getString("decisionsPrjDisplayName")) : parent.getValue("decisionsPrjDisplayName");
		// In validation-only mode, problems go to the validation stats and nothing is thrown;
		// otherwise missing parameters throw only for an enabled sub-action, so a disabled one is
		// built with nulls.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "CommitChangesAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config,
					EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMSWITHPARENT, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (decisionsPrjDisplayName == null) throw new IllegalArgumentException("Parameter 'decisionsPrjDisplayName' is missing and no value available from parent action");
				if (!config.has("commitMessage")) throw new IllegalArgumentException("Parameter 'commitMessage' is missing");
			}
		}
		// Retries come from the config, else from the parent, else 5; for example, no key in the
		// config and null from the parent gives 5.
		Integer maxBASQueryRetries = config.has("maxBASQueryRetries") ? Integer.valueOf(config.getInt("maxBASQueryRetries")) : parent.getValueInt("maxBASQueryRetries");
		// Both polling values default to 10 and are passed unchanged to commitChanges in run.
		return new CommitChangesAction(commonData, decisionsPrjDisplayName, config.has("commitMessage") ? resolve(debug, localConfig, config.getString("commitMessage")) : null, maxBASQueryRetries != null ? maxBASQueryRetries : 5,
				config.optInt("maxCommitCompletionPolls", 10), config.optInt("delayBetweenCommitCompletionPolls", 10));
	}

	public CommitChangesAction(CommonData commonData, String decisionsPrjDisplayName, String commitMessage, int maxBASQueryRetries, int maxCommitCompletionPolls,
			int delayBetweenCommitCompletionPolls) {
		super(commonData, false);
		this.decisionsPrjDisplayName = decisionsPrjDisplayName;
		this.commitMessage = commitMessage;
		this.maxBASQueryRetries = maxBASQueryRetries;
		this.maxCommitCompletionPolls = maxCommitCompletionPolls;
		this.delayBetweenCommitCompletionPolls = delayBetweenCommitCompletionPolls;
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
		// Writes the effective values, so the defaults filled in by createFromJSON appear in the
		// output.
		JSONObject result = toJSONCommon();
		result.put("decisionsPrjDisplayName", decisionsPrjDisplayName);
		result.put("commitMessage", commitMessage);
		result.put("maxBASQueryRetries", maxBASQueryRetries);
		result.put("maxCommitCompletionPolls", maxCommitCompletionPolls);
		result.put("delayBetweenCommitCompletionPolls", delayBetweenCommitCompletionPolls);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A non-null result means the sub-action is disabled and already handled; returning here
		// also skips the completion message, because the try block has not been entered yet.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		final String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();
		try {
			// A project cached by an earlier sub-action is reused only when its display name
			// matches; otherwise BAS is searched with maxBASQueryRetries.
			ADS_PRJ prj = (ADS_PRJ) internalContext.get("project");
			if (prj == null || !decisionsPrjDisplayName.equals(prj.displayName)) {
				prj = BASManagerFacade.searchForADSProject(debug, rConfig, localConfig.getBASRESTEndpointUrl(), decisionsPrjDisplayName, maxBASQueryRetries);
				if (prj == null) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find decision project '" + decisionsPrjDisplayName + "'");
					// isSkipSubactionsOnFailure chooses between a plain failure and a failure that
					// also skips the remaining sub-actions.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				// Caching the found project lets later sub-actions on the same project skip the
				// search.
				internalContext.put("project", prj);
			}
			int changes = ADSManagerUtil.getUncommittedChanges(debug, rConfig, adsRESTEndpointUrl, prj);
			// Having no changes is not treated as an error; the run ends in SKIP without calling
			// commit.
			if (changes == 0) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping commit of decision project '" + decisionsPrjDisplayName + "' - No changes to commit");
				return AutomationActionStatus.SKIP;
			}
			// A negative count skips the commit call and leaves state null, which the next check
			// reports as a failure; for example, 3 changes and state "completed" give SUCCESS, and
			// any other state gives FAILURE.
			String state = changes < 0 ? null : ADSManagerUtil.commitChanges(debug, rConfig, adsRESTEndpointUrl, prj, commitMessage, maxCommitCompletionPolls, delayBetweenCommitCompletionPolls);
			if (!"completed".equals(state)) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to commit the changes of decision project '" + decisionsPrjDisplayName + "' - State '" + state + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully committed " + changes + " changes of decision project '" + decisionsPrjDisplayName + "'");
			return AutomationActionStatus.SUCCESS;
		} finally {
			// Runs after every return inside the try, including failures and exceptions, so each
			// started sub-action prints its completion.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
