/*
 * Builds, serializes and runs an action that publishes the automation services of one workflow
 * solution snapshot. createFromJSON checks and resolves the JSON settings and calls the
 * constructor, and toJSON writes those settings back under the same keys. run first swaps the
 * placeholders in solutionName, solutionAcronym and snapshot for values from a "projectInfo" entry
 * that an earlier action must have put into internalContext. It then looks the solution up through
 * BASManagerFacade and passes the match to the inherited run overload. run writes the swapped
 * values into the inherited fields, so the placeholder text is gone from the instance after the
 * first call.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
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

/**
 * Publishes the automation services of a workflow solution snapshot
 */
public class WFPublishAutomationServicesAction extends AbstractPublishAutomationServicesAction {
  public static final String CLASSNAME = WFPublishAutomationServicesAction.class.getName();

  /**
   * Keeps the text after the last dot, so a full name such as
   * "a.b.WFPublishAutomationServicesAction" becomes "WFPublishAutomationServicesAction".
   */
  public static final String CLASSNAMESHORT = CLASSNAME.substring(CLASSNAME.lastIndexOf('.') + 1);
  
  /**
   * Required keys. They are passed to validateConfig in validation mode and checked one by one
   * when the action is enabled.
   */
  private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("solutionName",
          "solutionAcronym", "snapshot");
  
  private static final Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<>();

  static {
    OPTIONALCONFIGPARAMS.put("maxBASQueryRetries", new AbstractActionSubActionBase.Optional(true, "5"));
    OPTIONALCONFIGPARAMS.put("maxPublishCompletionPolls", new AbstractActionSubActionBase.Optional(true, "12"));
    OPTIONALCONFIGPARAMS.put("delayBetweenPublishCompletionPolls", new AbstractActionSubActionBase.Optional(true, "5"));
  }

  /**
   * Creates a action from JSON object
   * 
   * @param debug the logger
   * @param indent the indention level printing logs
   * @param localConfig the config values from command line
   * @param parent the parent action
   * @param stats the validation stats counter
   * @param config the config
   * @return the newly created action
   * @throws IllegalArgumentException if a required parameter is missing
   */
  public static AbstractPublishAutomationServicesAction createFromJSON(final ILog debug, final int indent,
          final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats,
          final JSONObject config) {
    final AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);

    // Validation-only mode reports problems through stats instead of throwing here. The logger is
    // passed only when info logging is on for this class.
    if (localConfig.isOnlyValidation()) {
      validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
              "WFPublishAutomationServicesAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig,
              config, null, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
    } else {
      // A null result counts as disabled, so a disabled action skips the required-key checks but
      // is still built below.
      final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);

      if (isEnabled != null && isEnabled) {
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
    
    // optString yields an empty string for an absent key, so a disabled action with missing keys
    // gets empty values instead of failing.
    final String solutionName = resolve(debug, localConfig, config.optString("solutionName"));
    final String solutionAcronym = resolve(debug, localConfig, config.optString("solutionAcronym"));
    final String snapshot = resolve(debug, localConfig, config.optString("snapshot"));
    // Unlike the two poll settings, this value is read with getInt and is not passed through
    // resolve.
    final int maxBASQueryRetries = config.has("maxBASQueryRetries") ? config.getInt("maxBASQueryRetries") : 5;
    final String maxPublishCompletionPollsStr = config.has("maxPublishCompletionPolls") ? config.getString("maxPublishCompletionPolls") : null;
    final String delayBetweenPublishCompletionPollsStr = config.has("delayBetweenPublishCompletionPolls") ? config.getString("delayBetweenPublishCompletionPolls") : null;
    // The poll settings are read as strings, resolved and then parsed, so a resolved value that is
    // not numeric throws NumberFormatException. An absent key stays null, and the getters below
    // then use their defaults.
    final Integer maxPublishCompletionPolls = maxPublishCompletionPollsStr != null ? Integer.valueOf(resolve(debug, localConfig, maxPublishCompletionPollsStr)) : null;
    final Integer delayBetweenPublishCompletionPolls = delayBetweenPublishCompletionPollsStr != null ? Integer.valueOf(resolve(debug, localConfig, delayBetweenPublishCompletionPollsStr)) : null;
    
    return new WFPublishAutomationServicesAction(commonData, maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, solutionName, solutionAcronym, snapshot);
  }

  @Override
  public JSONObject toJSON() {
    // The poll settings are written as strings and only when set, matching how createFromJSON
    // reads them with getString. Defaults applied by the getters are not serialized.
    final JSONObject result = toJSONCommon();
    result.put("solutionName", this.solutionName);
    result.put("solutionAcronym", this.solutionAcronym);
    result.put("snapshot", this.snapshot);
    result.put("maxBASQueryRetries", maxBASQueryRetries);

    if (maxPublishCompletionPolls != null) {
      result.put("maxPublishCompletionPolls", String.valueOf(maxPublishCompletionPolls));
    }

    if (delayBetweenPublishCompletionPolls != null) {
      result.put("delayBetweenPublishCompletionPolls", String.valueOf(delayBetweenPublishCompletionPolls));
    }

    return result;
  }

  public WFPublishAutomationServicesAction(final AbstractActionSubActionBase.CommonData commonData, final int maxBASQueryRetries, final Integer maxPublishCompletionPolls, final Integer delayBetweenPublishCompletionPolls, final String solutionName, final String solutionAcronym, final String snapshot) {
    super(commonData, maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, solutionName, solutionAcronym, snapshot);
  }

  @Override protected int getMaxPublishCompletionPolls() {
    
    // Falls back to 12 polls when the setting was absent, the same value as the optional default.
    return maxPublishCompletionPolls != null ? maxPublishCompletionPolls.intValue() : 12;
  }
  
  @Override protected int getDelayBetweenPublishCompletionPolls() {
    // Falls back to 5 when the setting was absent, the same value as the optional default.
    return delayBetweenPublishCompletionPolls != null ? delayBetweenPublishCompletionPolls.intValue() : 5;
  }
  
  @Override
  public AutomationActionStatus run(final ILog debug, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, final Map<String, String> globalContext, final Map<String, Object> internalContext) {
    final long start = System.currentTimeMillis();
    final String indentStr = getIndent(indent);
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    // Each resolved flag becomes true when its field holds either a literal value or a placeholder
    // that was swapped successfully.
    boolean resolvedSolutionNameVariable = false;
    
    // check for placeholder for solutionName
    if ("!solutionName!".equals(solutionName)) {
      // check if placeholder can be resolved
      if (internalContext.containsKey("projectInfo")) {
        // Overwrites the field, so any later run of this instance sees the project name and not
        // the placeholder.
        solutionName = ((TWXFileHandler.ProjectInfo)internalContext.get("projectInfo")).projectName;
        resolvedSolutionNameVariable = true;
      } else {
        // On failure the field holds the error text, which is printed as the failure message
        // further down.
        solutionName = "Placeholder '" + solutionName + "' could not be resolved"+
                " - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
      }
    } else {
      resolvedSolutionNameVariable = true;
    }
    
    boolean resolvedSolutionAcronymVariable = false;
    
    // check for placeholder for solutionAcronym
    if ("!solutionAcronym!".equals(solutionAcronym)) {
      // check if placeholder can be resolved
      if (internalContext.containsKey("projectInfo")) {
        solutionAcronym = ((TWXFileHandler.ProjectInfo)internalContext.get("projectInfo")).projectAcronym;
        resolvedSolutionAcronymVariable = true;
      } else {
        solutionAcronym = "Placeholder '" + solutionAcronym + "' could not be resolved"+
                " - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
      }
    } else {
      resolvedSolutionAcronymVariable = true;
    }

    // The snapshot placeholder is "!snapshotAcronym!" and not "!snapshot!", and it is filled from
    // ProjectInfo.snapshotAcronym.
    boolean resolvedSnapshotVariable = false;
    
    // check for placeholder for snapshot
    if ("!snapshotAcronym!".equals(snapshot)) {
      // check if placeholder can be resolved
      if (internalContext.containsKey("projectInfo")) {
        snapshot = ((TWXFileHandler.ProjectInfo)internalContext.get("projectInfo")).snapshotAcronym;
        resolvedSnapshotVariable = true;
      } else {
        snapshot = "Placeholder '" + snapshot + "' could not be resolved"+
                " - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
      }
    } else {
      resolvedSnapshotVariable = true;
    }
    
    // A non-null status from printStartInfo is returned as is, before any placeholder failure is
    // reported.
    final AutomationActionStatus result = printStartInfo(debug, isFineLoggable, indent, getClass(), CLASSNAMESHORT, localConfig, globalContext, internalContext);

    if (result != null) {
      return result;
    }
    
    // Prints the error text stored in the field in place of the unresolved placeholder.
    if (!resolvedSolutionNameVariable) {
      printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", solutionName);
    }
    
    if (!resolvedSolutionAcronymVariable) {
      printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", solutionAcronym);
    }
    
    if (!resolvedSnapshotVariable) {
      printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", snapshot);
    }
    
    // The solution is looked up only when all three values are usable.
    if (resolvedSolutionNameVariable && resolvedSolutionAcronymVariable && resolvedSnapshotVariable) {
      final String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
  
      // The search uses only the name and acronym, retrying up to maxBASQueryRetries times. The
      // snapshot reaches the inherited run through the fields.
      final WF_PA prj = BASManagerFacade.searchForWFPA(debug, rConfig, basRESTEndpointUrl, solutionName, solutionAcronym, maxBASQueryRetries);
    
      if (prj == null) {
        // The elapsed milliseconds since start are logged together with the reason.
        printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start, "Solution '" + solutionName + "' does not exist");
        // isSkipSubactionsOnFailure decides whether the remaining subactions are skipped as well.
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
      } else {
        // Delegates the publish itself, including completion polling set by the two getters, to
        // the inherited overload with the found project.
        return run(debug, isFineLoggable, indent, start, CLASSNAMESHORT, rConfig, localConfig, prj, globalContext, internalContext);
      }
    } else {
      // An unresolved placeholder fails the action without contacting the BAS REST endpoint.
      return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
    }
  }
}
