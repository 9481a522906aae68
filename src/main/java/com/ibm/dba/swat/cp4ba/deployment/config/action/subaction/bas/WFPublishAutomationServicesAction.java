/*
 * Builds, serialises and runs a sub-action that looks up a solution by name and acronym on the BAS
 * REST endpoint and hands it to the inherited publish flow. createFromJSON reads the JSON config,
 * either validating it against the expected and optional parameter lists or, for an enabled
 * action, requiring the three mandatory keys. It then resolves each value with resolve before
 * calling the constructor. run replaces the exact placeholders !solutionName!, !solutionAcronym!
 * and !snapshotAcronym! with fields of the TWXFileHandler.ProjectInfo in internalContext. It then
 * searches for the solution and passes the result to the superclass overload of run.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.WF_PA;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WFPublishAutomationServicesAction extends AbstractPublishAutomationServicesAction {
	public static final String CLASSNAME = WFPublishAutomationServicesAction.class.getName(); 
	public static final String CLASSNAMESHORT = CLASSNAME.substring(CLASSNAME.lastIndexOf('.') + 1);

	/**
	 * These three names are required. They are checked by validateConfig in validation-only mode,
	 * and by explicit has() tests when the action is enabled.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {
			"solutionName",
			"solutionAcronym",
			"snapshot",
	});
	/**
	 * The default strings registered here ("5", "12", "5") match the defaults used in
	 * createFromJSON and in the two getters below.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put("maxBASQueryRetries", new Optional(true, "5"));
		OPTIONALCONFIGPARAMS.put("maxPublishCompletionPolls", new Optional(true, "12"));
		OPTIONALCONFIGPARAMS.put("delayBetweenPublishCompletionPolls", new Optional(true, "5"));
	}
	
	public static AbstractPublishAutomationServicesAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// In validation-only mode, missing mandatory keys do not throw. The corresponding fields
		// simply end up null below. The log is passed only when info logging is on for this class.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "WFPublishAutomationServicesAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
		} else {
			// isEnabled may return null, and null is handled the same way as false, so the
			// mandatory-key checks are skipped.
			final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if ((isEnabled != null) && isEnabled) {
				if (!config.has("solutionName")) {
					throw new IllegalArgumentException("Parameter 'solutionName' is missing");
				}
				if (!config.has("solutionAcronym")) {
					throw new IllegalArgumentException("Parameter 'solutionAcronym' is missing");
				}
				if (!config.has("snapshot")) {
					throw new IllegalArgumentException("Parameter 'snapshot' is missing");
				}
			}
		}

		final String solutionName = config.has("solutionName") ? resolve(debug, localConfig, config.getString("solutionName")) : null;
		final String solutionAcronym = config.has("solutionAcronym") ? resolve(debug, localConfig, config.getString("solutionAcronym")) : null;
		final String snapshot = config.has("snapshot") ? resolve(debug, localConfig, config.getString("snapshot")) : null;
		// maxBASQueryRetries is read as a JSON int and is not passed through resolve. The two poll
		// settings are read as strings, resolved, and then parsed, so a value that does not
		// resolve to digits makes Integer.valueOf throw NumberFormatException.
		final int maxBASQueryRetries = config.has("maxBASQueryRetries") ? config.getInt("maxBASQueryRetries") : 5;
		final String maxPublishCompletionPollsStr = config.has("maxPublishCompletionPolls") ? config.getString("maxPublishCompletionPolls") : null;
		final String delayBetweenPublishCompletionPollsStr = config.has("delayBetweenPublishCompletionPolls") ? config.getString("delayBetweenPublishCompletionPolls") : null;
		final Integer maxPublishCompletionPolls = (maxPublishCompletionPollsStr != null) ? Integer.valueOf(resolve(debug, localConfig, maxPublishCompletionPollsStr)) : null;
		final Integer delayBetweenPublishCompletionPolls = (delayBetweenPublishCompletionPollsStr != null) ? Integer.valueOf(resolve(debug, localConfig, delayBetweenPublishCompletionPollsStr)) : null;
		
		return new WFPublishAutomationServicesAction(commonData, maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, solutionName, solutionAcronym, snapshot);
	}
	
	@Override
	public JSONObject toJSON() {
		final JSONObject result = toJSONCommon();
		result.put("solutionName", solutionName);
		result.put("solutionAcronym", solutionAcronym);
		result.put("snapshot", snapshot);
		result.put("maxBASQueryRetries", maxBASQueryRetries);
		// The poll settings are written back as strings, and only when they were configured, so
		// defaults are not serialised. maxBASQueryRetries is always written, as a number.
		if (maxPublishCompletionPolls != null) {
			result.put("maxPublishCompletionPolls", String.valueOf(maxPublishCompletionPolls));
		}
		if (delayBetweenPublishCompletionPolls != null) {
			result.put("delayBetweenPublishCompletionPolls", String.valueOf(delayBetweenPublishCompletionPolls));
		}
		return result;
	}
	
	public WFPublishAutomationServicesAction(CommonData commonData, int maxBASQueryRetries, Integer maxPublishCompletionPolls, Integer delayBetweenPublishCompletionPolls, String solutionName, String solutionAcronym, String snapshot) {
		super(commonData, maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, solutionName, solutionAcronym, snapshot);
	}
	
	@Override
	protected int getMaxPublishCompletionPolls() {
		// With no configured value the poll count falls back to 12, and the delay below falls back
		// to 5. These match OPTIONALCONFIGPARAMS.
		return (maxPublishCompletionPolls != null) ? maxPublishCompletionPolls.intValue() : 12;
	}

	@Override
	protected int getDelayBetweenPublishCompletionPolls() {
		return (delayBetweenPublishCompletionPolls != null) ? delayBetweenPublishCompletionPolls.intValue() : 5;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final long start = System.currentTimeMillis();
		final String indentStr = getIndent(indent);
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		boolean resolvedSolutionNameVariable = false;
		// Only an exact match of the whole placeholder is replaced. The field is overwritten, so
		// after a successful run the object holds the resolved name, and later calls or toJSON no
		// longer see the placeholder. When the replacement fails, the field instead holds an
		// explanatory message, which is later printed as the failure text.
		if ("!solutionName!".equals(solutionName)) {
			if (internalContext.containsKey("projectInfo")) {
				solutionName = ((TWXFileHandler.ProjectInfo) internalContext.get("projectInfo")).projectName;
				resolvedSolutionNameVariable = true;
			} else {
				solutionName = "Placeholder '" + solutionName + "' could not be resolved - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
			}
		} else {
			// A value that is not a placeholder counts as resolved.
			resolvedSolutionNameVariable = true;
		}	

		boolean resolvedSolutionAcronymVariable = false;
		if ("!solutionAcronym!".equals(solutionAcronym)) {
			if (internalContext.containsKey("projectInfo")) {
				solutionAcronym = ((TWXFileHandler.ProjectInfo) internalContext.get("projectInfo")).projectAcronym;
				resolvedSolutionAcronymVariable = true;
			} else {
				solutionAcronym = "Placeholder '" + solutionAcronym + "' could not be resolved - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
			}
		} else {
			resolvedSolutionAcronymVariable = true;
		}	

		boolean resolvedSnapshotVariable = false;
		if ("!snapshotAcronym!".equals(snapshot)) {
			if (internalContext.containsKey("projectInfo")) {
				snapshot = ((TWXFileHandler.ProjectInfo) internalContext.get("projectInfo")).snapshotAcronym;
				resolvedSnapshotVariable = true;
			} else {
				snapshot = "Placeholder '" + snapshot + "' could not be resolved - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
			}
		} else {
			resolvedSnapshotVariable = true;
		}	
	
		// A non-null status from printStartInfo ends the run before any placeholder failure is
		// reported.
		final AutomationActionStatus result = printStartInfo(debug, isFineLoggable, indent, getClass(), CLASSNAMESHORT, localConfig, globalContext, internalContext);
		if (result != null) {
			return result;
		}

		if (!resolvedSolutionNameVariable) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", solutionName);
		}
		if (!resolvedSolutionAcronymVariable) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", solutionAcronym);
		}
		if (!resolvedSnapshotVariable) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", snapshot);
		}
		
		// The solution is searched for only when all three values resolved. Otherwise the failure
		// messages above have been printed and a failure status is returned.
		if (resolvedSolutionNameVariable && resolvedSolutionAcronymVariable && resolvedSnapshotVariable) {
			final String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
			// The search uses the endpoint from the local config and retries up to
			// maxBASQueryRetries times. A null result means no matching solution.
			final WF_PA prj = BASManagerFacade.searchForWFPA(debug, rConfig, basRESTEndpointUrl, solutionName, solutionAcronym, maxBASQueryRetries);
			if (prj == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start, "Solution '" + solutionName + "' does not exist");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The remaining publish work, including the completion polling limited by the two
			// getters above, is done by the inherited run overload with the solution that was
			// found.
			return run(debug, isFineLoggable, indent, start, CLASSNAMESHORT, rConfig, localConfig, prj, globalContext, internalContext);
		}
		return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
	}
}
