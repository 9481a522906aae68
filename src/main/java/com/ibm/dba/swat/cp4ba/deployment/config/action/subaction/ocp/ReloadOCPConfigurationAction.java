/*
 * Reloads the OCP configuration held by the local configuration as a sub-action step and turns the
 * outcome into an AutomationActionStatus. createFromJSON gathers the common data first. In
 * validation-only mode it then validates the config, passing null for the expected and optional
 * parameter lists, so only the common settings apply. run first checks whether the sub-action is
 * disabled, then reloads between start and completion messages. The completion message sits in a
 * finally block, so it is printed after both a successful and a failed reload.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

import org.json.JSONObject;

public class ReloadOCPConfigurationAction extends AbstractActionSubActionBase implements ISubAction{
    /**
     * Used as the logger key for the fine and info level checks and as the source name in every
     * message this class prints.
     */
    public static final String CLASSNAME = ReloadOCPConfigurationAction.class.getName();
    
    /**
     * Returned by getIdentifier as the type name of this sub-action.
     */
    public static final String IDENTIFIER = "RELOADOCPCONFIGURATION";
    
    // JSON ctor
    
    /**
     * Construct from JSON
     * @param log
     * @param indent
     * @param localConfig
     * @param parent
     * @param stats
     * @param config
     * @return
     */
    public static ReloadOCPConfigurationAction createFromJSON(ILog log, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
        // Built before the mode check so that the validation-only path and the normal path return
        // an action with the same common data.
        CommonData commonData = getCommonData(log, parent, localConfig, config);
        if (localConfig.isOnlyValidation()) {
            // The log is passed only when info logging is enabled for this class, otherwise null;
            // the null lists mean no action-specific parameters are expected.
            validateConfig(log.isInfoLoggable(CLASSNAME)?log:null, indent, false, ReloadOCPConfigurationAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, null, null, null);
        } else {
            Boolean isEnabled = isEnabled(log, parent, localConfig, config);
            if (isEnabled!=null) {
                boolean enabled = isEnabled==true;
                if (enabled) {
                    // no need to do anything
                }
            }
        }
        // An instance is returned in validation-only mode as well, not only when the action will
        // run.
        return new ReloadOCPConfigurationAction(commonData);
    }
    
    // regular ctor
    
    public ReloadOCPConfigurationAction(CommonData commonData) {
        super(commonData, false);
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }
    
    //////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean isDownloadResourceSubAction() {
        return false;
    }
    
    @Override
    public boolean isTestConnectionSubAction() {
        return false;
    }
    
    //////////////////////////////////////////////////////////////////////////

    // toJSON

    @Override
    public JSONObject toJSON() {
        // Only the common fields are written, because this action reads no parameters of its own.
        return toJSONCommon();
    }
    
    // run

    @Override
    public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String,Object> globalContext, Map<String,Object> internalContext) {
        boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        String indentStr = getIndent(indent);
        long start = System.currentTimeMillis();
        // A non-null status means the sub-action should not run; it is returned at once, so the
        // start and completion messages below are not printed.
        AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
        if (disabledCheckResult!=null) {
            return disabledCheckResult;
        }
        AutomationActionStatus result = null;
        printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
        try {
            printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting to reloaded OCP configuration for usage in deployment automation tool");
            // Kept apart from start, which times the whole sub-action for printCompleteSubAction,
            // so that the reported duration covers only the reload call.
            long startTime = System.currentTimeMillis();
            localConfig.reloadOCPConfiguration();
            printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis()-startTime, "Successfuly reloaded OCP configuration for usage in deployment automation tool - Took " + DateUtil.convertMillisToString(System.currentTimeMillis()-startTime, true));
            result = AutomationActionStatus.SUCCESS;
        } catch (RuntimeException e) {
            // failure
            printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to reload OCP configuration for usage in deployment automation tool - Error: " + e + "\n" + Util.getStacktrace(e));
            // Only RuntimeException is turned into a status; isSkipSubactionsOnFailure, from the
            // base class, decides whether the remaining sub-actions are skipped as well.
            result = isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
        } finally {
            printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
        }
        // Never null here: the try sets SUCCESS and the catch sets a failure status, while any
        // other Throwable propagates after the finally block.
        return result;        
    }
    
}
