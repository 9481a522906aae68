/*
 * Restarts the local LDAP by delegating to ModifyLocalLDAPBase.restartLocalLDAP, with polling and
 * delay settings taken from the JSON config. createFromJSON collects the common data. In
 * validation-only mode it validates against an empty required-parameter list and three optional
 * polling parameters. It then reads those parameters in both modes, falling back to 10 polls, 10
 * seconds between polls and no delay. run turns a missing local LDAP into an exception inside the
 * try, so that case gets the same failure status as a failed restart. toJSON writes the three
 * settings back under the same keys they were read from.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ILocalLDAP;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RestartLocalLDAPAction extends AbstractActionSubActionBase implements ILocalLDAP, ISubAction{
    public static final String CLASSNAME = RestartLocalLDAPAction.class.getName();
    
    public static final String IDENTIFIER = "RESTARTLOCALLDAP";
    
    // variables
    
    private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList();
    /**
     * The default strings here, "10", "10" and "0", match the literal fallbacks in createFromJSON;
     * change both together so that validation and execution agree on the defaults.
     */
    private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
    static {
        OPTIONALCONFIGPARAMS.put("maximumNumPollsForRestart", new Optional(true, "10"));
        OPTIONALCONFIGPARAMS.put("sleepBetweenPollsInSecondsForRestart", new Optional(true, "10"));
        OPTIONALCONFIGPARAMS.put("delayInSecondsAfterRestart", new Optional(true, "0"));
    }
    
    /**
     * The maximum number of polls handed to restartLocalLDAP while it waits for the restart.
     */
    private int maxRepeat;
    /**
     * The number of seconds between polls, handed to restartLocalLDAP.
     */
    private int sleepSeconds;
    /**
     * Extra seconds handed to restartLocalLDAP for after the restart; the default is 0.
     */
    private int delayAfterRestart;
    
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
    public static RestartLocalLDAPAction createFromJSON(ILog log, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
        CommonData commonData = getCommonData(log, parent, localConfig, config);
        if (localConfig.isOnlyValidation()) {
            // The empty required list and the optional map give validation the parameter names and
            // defaults that this action accepts.
            validateConfig(log.isInfoLoggable(CLASSNAME)?log:null, indent, false, RestartLocalLDAPAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
        } else {
            Boolean isEnabled = isEnabled(log, parent, localConfig, config);
            if (isEnabled!=null) {
                boolean enabled = isEnabled==true;
                if (enabled) {
                    // no need to do anything
                }
            }
        }
        // These reads run after the mode branch, so the fields are set in both modes. A missing
        // key takes the default. A present value that org.json cannot convert to an int makes
        // getInt throw JSONException. For example, {"maximumNumPollsForRestart":5} yields 5 polls,
        // 10 seconds between polls and a delay of 0.
        int maxRepeat = (config.has("maximumNumPollsForRestart")?config.getInt("maximumNumPollsForRestart"):10);
        int sleepSeconds = (config.has("sleepBetweenPollsInSecondsForRestart")?config.getInt("sleepBetweenPollsInSecondsForRestart"):10);
        int delayAfterRestart = (config.has("delayInSecondsAfterRestart")?config.getInt("delayInSecondsAfterRestart"):0);
        return new RestartLocalLDAPAction(commonData, maxRepeat, sleepSeconds, delayAfterRestart);
    }
    
    // regular ctor
    
    public RestartLocalLDAPAction(CommonData commonData, int maxRepeat, int sleepSeconds, int delayAfterRestart) {
        super(commonData, false);
        this.maxRepeat = maxRepeat;
        this.sleepSeconds = sleepSeconds;
        this.delayAfterRestart = delayAfterRestart;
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
        // All three settings are always written, even when they came from defaults; a config
        // without these keys serialises with 10, 10 and 0.
        JSONObject result = toJSONCommon();
        result.put("maximumNumPollsForRestart", maxRepeat);
        result.put("sleepBetweenPollsInSecondsForRestart", sleepSeconds);
        result.put("delayInSecondsAfterRestart", delayAfterRestart);
        return result;
    }
    
    // run

    @Override
    public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String,Object> globalContext, Map<String,Object> internalContext) {
        boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        String indentStr = getIndent(indent);
        long start = System.currentTimeMillis();
        // A non-null status stops the run before the LDAP check and before any start message.
        AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
        if (disabledCheckResult!=null) {
            return disabledCheckResult;
        }
        AutomationActionStatus result = null;
        printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
        try {
        	// The check is inside the try, so a missing local LDAP becomes FAILURE or
        	// FAILUREANDSKIPREMAINING through the catch instead of escaping from run.
        	if (!localConfig.isLocalLDAPAvailable()) {
        		throw new RuntimeException("This action is only supported in a Starter or Cloud Pak Deployer deployment");
        	}
        	// The polling, sleep and delay work all happens in the shared helper; this class only
        	// supplies the configured numbers and the global context.
        	ModifyLocalLDAPBase.restartLocalLDAP(log, CLASSNAME, isFineLoggable, indentStr, localConfig, globalContext, maxRepeat, sleepSeconds, delayAfterRestart);
            result = AutomationActionStatus.SUCCESS;
        } catch (RuntimeException e) {
            // failure
            printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to restart local LDAP - Error: " + e + "\n" + Util.getStacktrace(e));
            // isSkipSubactionsOnFailure chooses between stopping the remaining sub-actions and
            // only marking this one as failed.
            result = isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
        } finally {
            printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
        }
        return result;        
    }
}
