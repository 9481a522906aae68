/*
 * Parses the "actions" array of a JSON definition into a list of IAction children and later runs
 * that list in order. During parsing, enabled INCLUDE entries are spliced in by parsing the named
 * file into the same list, and every other entry is turned into a concrete action by parseAction.
 * A breadcrumb string of included file names is passed down the parse so that recursive includes
 * are rejected. executeActions runs the filled list and folds each child's status into one overall
 * status. It also adds each child's counters into its own totals, applies the container and
 * per-child delays, prints per-child and overall summaries, and can stop at the first failure.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptHandler;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.BooleanLogicHandler;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suppresses the non-externalized-string and autoboxing warnings that the many literal messages
 * and int-to-string concatenations would raise.
 */
@SuppressWarnings({ "nls", "boxing" })
public abstract class AbstractContainerBase extends AbstractActionSubActionBase {
    // Key of the JSON array read by parseActions; a definition without it yields no child actions
    // and no error.
    protected static final String PARAM_ACTIONS = "actions";
    // Key that marks an array entry as an include directive instead of an action type.
    protected static final String INCLUDE_INDENTIFIER = "INCLUDE";
    // Holds a boolean expression string resolved by BooleanLogicHandler; when the key is absent
    // the include is treated as disabled.
    protected static final String  INCLUDE_ENABLED = "enabled";
    // Name of the included file; it is appended directly to basePath, so basePath must already
    // carry any trailing separator.
    protected static final String  INCLUDE_FILE = "file";

    // Passes true as the second argument to the shared action base; its meaning is defined there.
    public AbstractContainerBase(CommonData commonData) {
        super(commonData, true);
    }
    
    // Appends to actions in document order, and included files are parsed into the same list at
    // the point of their directive. It throws IllegalArgumentException for an include without a
    // file, a recursive include or an unknown action type, leaving actions partly filled.
    protected static void parseActions(final ILog debug, final int indent, final IAction parent, final List<IAction> actions, final boolean isLocalFilesOnly, 
            final boolean dontLoadNewerVersion, final String basePath, final String fileBreadCrump, final ILocalConfig localConfig, 
            final AutomationScriptValidationStats stats, final JSONObject rootActionDefJSON) {
        // Needed only for the console message that parseAction prints for an unknown action type.
        final String indentStr = getIndent(indent);
        
        // A missing "actions" key gives size 0, so the loop is skipped and nothing is added.
        final JSONArray actionsJSON = rootActionDefJSON.has(PARAM_ACTIONS) ? rootActionDefJSON.getJSONArray(PARAM_ACTIONS) : null;
        final int size = actionsJSON != null ? actionsJSON.length() : 0;
        
        for (int i=0; i<size; i++) {
            // e.g.:
            // {
            //   "INCLUDE": {
            //         "enabled": "${container.ado.support.enabled}",
            //        "file": "validate-deploy-ado-support.json"
            //      }
            // }

            final JSONObject actionJSON = actionsJSON.getJSONObject(i);
            // Each entry is read as an object with a single key naming its type; only the first
            // key from keys() is used, and an empty object makes next() throw
            // NoSuchElementException.
            final String actionType = actionJSON.keys().next();
            // The value under the type key must itself be an object, otherwise getJSONObject
            // throws a JSONException.
            final JSONObject jsonObj = actionJSON.getJSONObject(actionType);
            
            if (INCLUDE_INDENTIFIER.equals(actionType)) {
                // The expression is only resolved here; the file check and recursion check below
                // still run for a disabled include.
                final boolean enabled = jsonObj.has(INCLUDE_ENABLED) ? BooleanLogicHandler.resolveBooleanLogic(debug, jsonObj.getString(INCLUDE_ENABLED)) : false;
                final String file = jsonObj.has(INCLUDE_FILE) ? jsonObj.getString(INCLUDE_FILE) : null;
                
                // Runs before the enabled test, so even a disabled directive must name a non-blank
                // file.
                if (file == null || file.trim().length() == 0) 
                    throw new IllegalArgumentException("File to include not specified");
                
                // Example: with breadcrumb "main.json/a.json" and file "a.json",
                // "/main.json/a.json/" contains "/a.json/", so recursion is detected; the added
                // slashes stop "xa.json" from matching "a.json".
                boolean recursionDetected;
                // The file name is tested against the "/"-separated entries of the breadcrumb. The test ignores
                // case on Windows, whose file names are case-insensitive.
                if (Util.ISONWINDOWS) 
                    recursionDetected = ("/" + fileBreadCrump + "/").toLowerCase(Locale.ENGLISH).contains(("/" + file + "/").toLowerCase(Locale.ENGLISH));
                else
                    recursionDetected = ("/" + fileBreadCrump + "/").contains("/" + file + "/");
                
                // Compares only the file text against the chain of files that includes this one,
                // so the same file may still be included in separate, non-nested branches.
                if (recursionDetected) {
                    /* just in case the same file is (accidently) included multiple times down the hierarchy */
                    throw new IllegalArgumentException("Recursion in include directives detected - "
                            + "Trying to include '" + file + "' which was previously included "
                            + "- Inclusion hierarchy at this point '" + fileBreadCrump + "'");
                }
                
                // Only enabled includes are loaded; a disabled one just gets a log line.
                if (enabled) {
                    // Checking the level first avoids building the message string when FINE
                    // logging is off.
                    if (debug.isFineLoggable(CLASSNAME)) {
                        debug.log(LogLevel.FINE, CLASSNAME, "parseActions", 
                                "Found enabled INCLUDE directive to include file '" + file + "'");
                    }
                    
                    // Parses the included script into the same actions list with the same indent,
                    // passing the breadcrumb extended by "/file" so nested includes inside it are
                    // checked against the longer chain.
                    AutomationScriptHandler.parseAutomationScript(debug,
                            indent,
                            isLocalFilesOnly,
                            dontLoadNewerVersion,
                            localConfig,
                            stats, 
                            false,
                            fileBreadCrump  + "/" + file,
                            basePath,
                            basePath + file,
                            actions);
                    
                } else {
                    // A disabled include contributes no actions.
                    if (debug.isFineLoggable(CLASSNAME)) {
                        debug.log(LogLevel.FINE, CLASSNAME, "parseActions", 
                                "Found disabled INCLUDE directive to include file '" + file + "'");
                    }
                }
            
            } else {
                // Any key other than INCLUDE is taken as an action type; an unknown type makes
                // parseAction throw.
                parseAction(debug, 
                        indent, 
                        indentStr, 
                        parent, 
                        isLocalFilesOnly, 
                        dontLoadNewerVersion, 
                        fileBreadCrump, 
                        basePath, 
                        localConfig, 
                        stats, 
                        actions, 
                        actionJSON, 
                        actionType, 
                        jsonObj);
            }
        }
    }
    
    // Matches actionType against each action class's ACTION.id in turn and builds the first match
    // with indent+1 and the given parent. Only ContainerAction and IteratorAction also receive the
    // file flags, base path and breadcrumb, so includes inside them are checked against the same
    // chain.
    private static void parseAction(final ILog debug, final int indent, final String indentStr, final IAction parent, 
            final boolean isLocalFilesOnly, final boolean dontLoadNewerVersion, final String fileBreadCrump, 
            final String basePath, final ILocalConfig localConfig, 
            final AutomationScriptValidationStats stats, final List<IAction> actions, 
            final JSONObject actionJSON, final String actionType, final JSONObject jsonObj) {
        IAction action = null;
        if (ContainerAction.ACTION.id.equals(actionType))
            action = new ContainerAction(debug, indent+1, parent, isLocalFilesOnly, dontLoadNewerVersion, basePath, fileBreadCrump, localConfig, stats, jsonObj);
        else if (IteratorAction.ACTION.id.equals(actionType))
            action = new IteratorAction(debug, indent+1, parent, isLocalFilesOnly, dontLoadNewerVersion, basePath, fileBreadCrump, localConfig, stats, jsonObj);
        else if (OCPAction.ACTION.id.equals(actionType))
            action = new OCPAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else if (UMSAction.ACTION.id.equals(actionType))
            action = new UMSAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else if (OPSAction.ACTION.id.equals(actionType))
            action = new OPSAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else if (ADSAction.ACTION.id.equals(actionType))
            action = new ADSAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else if (ADPAction.ACTION.id.equals(actionType))
            action = new ADPAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else if (WFAction.ACTION.id.equals(actionType))
            action = new WFAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else if (FNCMAction.ACTION.id.equals(actionType))
            action = new FNCMAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else if (ICNAction.ACTION.id.equals(actionType))
            action = new ICNAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else if (BAAAction.ACTION.id.equals(actionType))
            action = new BAAAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else if (BAIAction.ACTION.id.equals(actionType))
            action = new BAIAction(debug, indent+1, parent, localConfig, stats, jsonObj);
        else {
            // Printed before throwing so the failure also appears in console output at the current
            // indent.
            SysOut.println(indentStr + "Failure - Unknown deployment action of type '" + actionType + "'\n" );
            throw new IllegalArgumentException("Failure - Unknown deployment action of type '" + actionType + "'");
        }
        
        // Adds the new action at the end, which keeps document order.
        if (action != null) actions.add(action); 
    }
    
    // Runs the actions and returns a result that carries hasFailed, the summed counters and the
    // overall status. CLASSNAME is the name used for FINE logging, and isContainerAction only
    // picks the "Container" or "Overall" summary heading. When failIfActionFails is true, the
    // first child whose status is FAILURE stops the loop.
    protected AutomationActionResult executeActions(final ILog debug, final int indent,
            final String CLASSNAME, final boolean isContainerAction,
            final ILocalConfig localConfig, 
            final Map<String, Object> globalContext, 
            final boolean failIfActionFails, final List<IAction> actions ) {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        final String indentStr = getIndent(indent);
        
        // In validation-only mode nothing runs and no delay is applied; a default result is
        // returned at once.
        if (localConfig.isOnlyValidation()) {
            if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "executeActions", 
                    "Skipping execution of actions as only configuration is validated");
            SysOut.println("\n" + indentStr + "Skipping execution of actions as only configuration is validated");
            
            return new AutomationActionResult();
        }
        
        // Start time of the whole run, used for the elapsed time on the final FINE log.
        final long globalStart = System.currentTimeMillis();
        
        AutomationActionStatus overall = null;
        boolean hasFailed = false;
        // Starts at the number of direct children, and each child's own numActions is added later.
        // Example: two children reporting 3 and 0 give 2+3+0=5.
        int numActions = actions.size();
        int numSuccessfulActions = 0, numSkippedActions = 0, numFailedActions = 0, numNotReachedActions = 0;
        int numSubActions = 0, numSkippedSubActions = 0, numSuccessfulSubActions = 0, numNotReachedSubActions = 0;
        
        // The container's own delay is applied once, before any child runs.
        if (this.delayBeforeInSec > 0) {
            SysOut.printlnDetailed(indentStr + "Starting to delay execution for '" + this.delayBeforeInSec + "' seconds");
            // An interrupt ends the wait early and is ignored, so execution continues.
            try { Thread.sleep(this.delayBeforeInSec * 1000); } catch (InterruptedException e) {}
            SysOut.printlnDetailed(indentStr + "Completed delaying execution for '" + this.delayBeforeInSec + "' seconds");
        }
        
        final int size = actions.size();
        for (int i=0; i<size; i++) {
            // action is reassigned later in the stop branch, so it is not final.
            IAction action = actions.get(i);
            long start = System.currentTimeMillis();
            final String baseActionText = getBaseText(action);
            
            if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "executeActions",
                    "---------------------------- Running Action   '" + baseActionText + "' ----------------------------");
            SysOut.println(indentStr + "---------------------------- Running Action   '" + baseActionText + "' ----------------------------");
            
            // Each child may ask for its own delay before it runs, in addition to the container
            // delay.
            final int delayBeforeInSec = action.getDelayBeforeInSec();
            if (delayBeforeInSec > 0) {
                SysOut.printlnDetailed(indentStr + "Starting to delay execution for '" + delayBeforeInSec + "' seconds");
                try { Thread.sleep(delayBeforeInSec * 1000); } catch (InterruptedException e) {}
                SysOut.printlnDetailed(indentStr + "Completed delaying execution for '" + delayBeforeInSec + "' seconds");
            }
            
            // Children run one after another at indent+1, and each receives the same globalContext
            // map.
            final AutomationActionResult result = action.run(debug, indent+1, localConfig, globalContext);
            
            /* status of action does not depend on any sub-actions only on whether action itself has failed or not */
            if (result.overallConfigActionStatus == AutomationActionStatus.SUCCESS) {
                // The statuses rank FAILURE over FAILUREANDSKIPREMAINING over SUCCESS over SKIP.
                // SUCCESS only replaces null or SKIP, so a later success never hides an earlier
                // failure. Example: SKIP, SUCCESS, FAILUREANDSKIPREMAINING gives
                // FAILUREANDSKIPREMAINING.
                if (overall == null || overall == AutomationActionStatus.SKIP) 
                    overall = AutomationActionStatus.SUCCESS;
                numSuccessfulActions++;
            } else if (result.overallConfigActionStatus == AutomationActionStatus.FAILURE) {
                // FAILURE always replaces the current status, whatever was seen before.
                overall = AutomationActionStatus.FAILURE;
                hasFailed = true;
                numFailedActions++;
            } else if (result.overallConfigActionStatus == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
                // Replaces every weaker status but not FAILURE.
                if (overall == null || overall == AutomationActionStatus.SKIP || overall == AutomationActionStatus.SUCCESS) 
                    overall = AutomationActionStatus.FAILUREANDSKIPREMAINING;
                // A child that failed while allowing the rest to go on sets hasFailed to false, so
                // the loop continues and the closing line reads "Completed".
                hasFailed = false;
                
                // Counts the child itself once when it reports no failed actions of its own;
                // otherwise it adds the child's failed count instead.
                if (result.numFailedActions == 0) numFailedActions++;
                else numFailedActions += result.numFailedActions;
                
            } else if (result.overallConfigActionStatus == AutomationActionStatus.SKIP) {
                // SKIP only becomes the status when nothing has been recorded yet, so it never
                // overrides a result from an earlier child.
                if (overall == null) overall = AutomationActionStatus.SKIP;
                numSkippedActions++;
            }
            
            // The child's counters are added on top of this container's counts, so the totals
            // include every nesting level.
            numActions += result.numActions;
            numSkippedActions += result.numSkippedActions;
            numSuccessfulActions += result.numSuccessfulActions;
            numNotReachedActions += result.numNotReachedActions;
            
            numSubActions += result.numSubActions;
            numSkippedSubActions += result.numSkippedSubActions;
            numSuccessfulSubActions += result.numSuccessfulSubActions;
            numNotReachedSubActions += result.numNotReachedSubActions;
            
            // The per-child delay after completion applies only to SUCCESS or SKIP; a failing
            // child goes straight to its summary.
            if (result.overallConfigActionStatus == AutomationActionStatus.SUCCESS || result.overallConfigActionStatus == AutomationActionStatus.SKIP) {
                final int delayAfterInSec = action.getDelayAfterInSec();
                if (delayAfterInSec > 0) {
                    SysOut.printlnDetailed(indentStr + "Starting to delay completion for '" + delayAfterInSec + "' seconds");
                    try { Thread.sleep(delayAfterInSec * 1000); } catch (InterruptedException e) {}
                    SysOut.printlnDetailed(indentStr + "Completed delaying completion for '" + delayAfterInSec + "' seconds");
                }
            }
            
            final String closingActionText = getClosingActionText(action);
            
            // The "Not attempted" part appears only when failIfActionFails is true and the child
            // reported unreached actions; the closing word depends on hasFailed at this point.
            if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "executeActions", System.currentTimeMillis() - start, 
                    "--------------------------------------------------------------------------------------------------------------------\nSummary: Result '" + result.overallConfigActionStatus.label + "' - " + 
                            "Sub actions: Successful '" + result.numSuccessfulSubActions + "/" + result.numSubActions + "', " +
                            "Skipped '" + result.numSkippedSubActions + "/" + result.numSubActions +
                            ((!failIfActionFails || result.numNotReachedActions <= 0) ? "" : ", Not attempted due to failure '" + result.numNotReachedActions + "/" + result.numSubActions + "'") + "\n" 
                            + "---------------------------- " + (!hasFailed ? "Completed " : "Failed ") + closingActionText + " - " + 
                            "Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true) + "' ----------------------------\n");
            // The same per-child summary goes to the console in both print styles; the detailed
            // form adds a separator line above it.
            SysOut.printlnNotDetailed(indentStr +
                    "Summary: Result '" + result.overallConfigActionStatus.label + "' - " + 
                    "Sub actions: Successful '" + result.numSuccessfulSubActions + "/" + result.numSubActions + "', " +
                    "Skipped '" + result.numSkippedSubActions + "/" + result.numSubActions + "'" +
                    ((!failIfActionFails || result.numNotReachedActions <= 0) ? "" : ", Not attempted due to failure '" + result.numNotReachedActions + "/" + result.numSubActions + "'") + "\n" +
                    indentStr + "---------------------------- " + (!hasFailed ? "Completed " : "Failed ") + closingActionText + " - " + 
                    "Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true) + "' ----------------------------\n");
            SysOut.printlnDetailed(indentStr + "---------------------------------------------------------------------------------------------------------\n" +
                    indentStr + "Summary: Result '" + result.overallConfigActionStatus.label + "' - " + 
                    "Sub actions: Successful '" + result.numSuccessfulSubActions + "/" + result.numSubActions + "', " +
                    "Skipped '" + result.numSkippedSubActions + "/" + result.numSubActions + "'" +
                    ((!failIfActionFails || result.numNotReachedActions <= 0) ? "" : ", Not attempted due to failure '" + result.numNotReachedActions + "/" + result.numSubActions + "'") + "\n" + 
                    indentStr + "---------------------------- " + (!hasFailed ? "Completed " : "Failed ") + closingActionText + " - " + 
                    "Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true) + "' ----------------------------\n");
            
            // Stops at the first hard failure when asked to and records the children that were
            // never run.
            if (hasFailed && failIfActionFails) {
                /* count all remaining actions and their sub actions as not reached */
                for (int j=i+1; j<size; j++) {
                    // The remaining children are asked for their sub-action counts without running
                    // them.
                    action = actions.get(j);
                    final int numAdditionalSubActions = action.getNumSubActions();
                    numNotReachedSubActions += numAdditionalSubActions;
                    // Added to the sub-action total as well, so the "Not attempted" count keeps
                    // the same denominator as the other sub-action figures.
                    numSubActions += numAdditionalSubActions;
                }
                // Example: with 5 children and a failure at i=1, the 3 children after it are not
                // reached; they are already in numActions through the initial size.
                numNotReachedActions += (size - i - 1);
                break;
            }
        }
        
        String label = null;
        // With no actions nothing ran, which counts as skipped.
        if (overall == null) overall = AutomationActionStatus.SKIP;
        
        // Example: numFailedActions 1 gives "1 action failed but processing continued as requested
        // and completed successfully"; 2 gives "2 actions ...".
        if (overall == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
            label = numFailedActions + " ";
            if (numFailedActions == 1) label += "action";
            else label += "actions";
            label += " failed but processing continued as requested and completed successfully";
        } else label = overall.label;
        
        // The container's own delay after completion is skipped only when the overall status is
        // FAILURE.
        if (overall == AutomationActionStatus.SUCCESS || overall == AutomationActionStatus.SKIP || overall == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
            if (this.delayAfterInSec > 0) {
                SysOut.printlnDetailed(indentStr + "Starting to delay completion for '" + this.delayAfterInSec + "' seconds");
                try { Thread.sleep(this.delayAfterInSec * 1000); } catch (InterruptedException e) {}
                SysOut.printlnDetailed(indentStr + "Completed delaying completion for '" + this.delayAfterInSec + "' seconds");
            }
        }
        
        // The elapsed time passed here is measured from globalStart, so it covers all children and
        // delays.
        if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "executeActions", System.currentTimeMillis() - globalStart,
                "---------------------------------------------------------------------------------------------------------\n" + (isContainerAction ? "Container" : "Overall") + " Summary - Result: " + label + "\n" +
                "Actions:" + " Successful '" + numSuccessfulActions + "/" + numActions + "', Failed '" + numFailedActions + "/" + numActions + "', Skipped '" + numSkippedActions + "/" + numActions + "'" +
                        ((!failIfActionFails || numNotReachedActions <= 0) ? "" : ", Not attempted due to failure '" + numNotReachedActions + "/" + numActions + "'") +                
                "\n" + 
                "Sub actions: Successful '" + numSuccessfulSubActions + "/" + numSubActions + "', Skipped '" + numSkippedSubActions + "/" + numSubActions + "'" +
                        ((!failIfActionFails || numNotReachedSubActions <= 0) ? "" : ", Not attempted due to failure '" + numNotReachedSubActions + "/" + numSubActions + "'") +                
                "\n" + "---------------------------------------------------------------------------------------------------------");
        // Console version of the final summary, indented to the container's level.
        SysOut.println("\n" + indentStr + "---------------------------------------------------------------------------------------------------------\n" +
                indentStr + (isContainerAction ? "Container" : "Overall") + " Summary - Result: " + label + "\n" +
                indentStr + "Actions:" + " Successful '" + numSuccessfulActions + "/" + numActions + "', Failed '" + numFailedActions + "/" + numActions + "', Skipped '" + numSkippedActions + "/" + numActions + "'" +
                        ((!failIfActionFails || numNotReachedActions <= 0) ? "" : ", Not attempted due to failure '" + numNotReachedActions + "/" + numActions + "'") +
                "\n" +              
                indentStr + "Sub actions: Successful '" + numSuccessfulSubActions + "/" + numSubActions + "', Skipped '" + numSkippedSubActions + "/" + numSubActions + "'" +
                        ((!failIfActionFails || numNotReachedSubActions <= 0) ? "" : ", Not attempted due to failure '" + numNotReachedSubActions + "/" + numSubActions + "'") +
                "\n" + indentStr + "---------------------------------------------------------------------------------------------------------");
        
        // hasFailed reflects only the failure state at the end of the loop, while overall keeps
        // the strongest status seen across all children.
        return new AutomationActionResult(hasFailed, numActions, numSuccessfulActions, numSkippedActions, numFailedActions, numNotReachedActions,
                numSubActions, numSkippedSubActions, numSuccessfulSubActions, numNotReachedSubActions, overall);
    }
}
