/*
 * Deletes the pods that match one label in a namespace and waits for them to restart. The work
 * goes through the EnvironmentInformation stored in the local configuration under the global
 * parameter "OCPEnv". createFromJSON requires namespace, labelName and labelValue only when it is
 * not in validation-only mode and the action is enabled. It keeps the three polling settings as
 * nullable Integers, so that keys missing from the config stay missing. run writes defaults of 10
 * polls and 10 seconds into those fields when they are null, and sleeps after the restart only for
 * a positive delay. toJSON writes each polling setting only when its field is non-null.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RestartPodsAction extends AbstractActionSubActionBase implements ISubAction{
    public static final String CLASSNAME = RestartPodsAction.class.getName();
    
    public static final String IDENTIFIER = "RESTARTPODS";
    
    // variables
    
    private static final String NAMESPACE = "namespace";
    private static final String LABELNAME = "labelName";
    private static final String LABELVALUE = "labelValue";
    /**
     * These three keys are the same strings RestartLocalLDAPAction reads, so both actions accept
     * the same polling settings.
     */
    private static final String RESTARTPOD_MAXPOLLS = "maximumNumPollsForRestart";
    private static final String RESTARTPOD_SLEEPSECONDS = "sleepBetweenPollsInSecondsForRestart";
    private static final String RESTARTPOD_DELAYAFTERRESTART = "delayInSecondsAfterRestart";
    
    /**
     * Passed to validation as the required parameters; createFromJSON checks the same three keys
     * itself when the action is enabled.
     */
    private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
            NAMESPACE,
            LABELNAME,
            LABELVALUE
            );
    /**
     * The defaults "10" and "10" match the values run fills in; "0" matches run's behaviour for a
     * null delay, which is not to wait.
     */
    private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
    static {
        OPTIONALCONFIGPARAMS.put(RESTARTPOD_MAXPOLLS, new Optional(true, "10"));
        OPTIONALCONFIGPARAMS.put(RESTARTPOD_SLEEPSECONDS, new Optional(true, "10"));
        OPTIONALCONFIGPARAMS.put(RESTARTPOD_DELAYAFTERRESTART, new Optional(true, "0"));
    }

    private String namespace;
    private String labelName;
    private String labelValue;
    /**
     * Null means the key was absent from the config. run replaces a null maxRepeat or sleepSeconds
     * with 10, which changes this instance.
     */
    private Integer maxRepeat;
    private Integer sleepSeconds;
    private Integer delayAfterRestart;
    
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
    public static RestartPodsAction createFromJSON(ILog log, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
        CommonData commonData = getCommonData(log, parent, localConfig, config);
        if (localConfig.isOnlyValidation()) {
            // Validation-only mode checks the parameters through validateConfig and does not throw
            // the missing-parameter exceptions below.
            validateConfig(log.isInfoLoggable(CLASSNAME)?log:null, indent, false, RestartPodsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
        } else {
            Boolean isEnabled = isEnabled(log, parent, localConfig, config);
            if (isEnabled!=null) {
                boolean enabled = isEnabled==true;
                if (enabled) {
                    // These exceptions are thrown only when isEnabled returns TRUE; a disabled
                    // action, or one whose enabled state is null, is built with the missing values
                    // left null.
                    if (!config.has(NAMESPACE)) {throw new IllegalArgumentException("Parameter '" + NAMESPACE + "' is missing");}
                    if (!config.has(LABELNAME)) {throw new IllegalArgumentException("Parameter '" + LABELNAME + "' is missing");}
                    if (!config.has(LABELVALUE)) {throw new IllegalArgumentException("Parameter '" + LABELVALUE + "' is missing");}
                }
            }
        }
        // An absent key gives null rather than an exception, which is what lets disabled actions
        // be built without these values.
        String namespace = (config.has(NAMESPACE)?config.getString(NAMESPACE):null);
        String labelName = (config.has(LABELNAME)?config.getString(LABELNAME):null);
        String labelValue = (config.has(LABELVALUE)?config.getString(LABELVALUE):null);
        // No default is applied here, so toJSON can omit keys that were not in the input.
        Integer maxRepeat = (config.has(RESTARTPOD_MAXPOLLS)?config.getInt(RESTARTPOD_MAXPOLLS):null);
        Integer sleepSeconds = (config.has(RESTARTPOD_SLEEPSECONDS)?config.getInt(RESTARTPOD_SLEEPSECONDS):null);
        Integer delayAfterRestart = (config.has(RESTARTPOD_DELAYAFTERRESTART)?config.getInt(RESTARTPOD_DELAYAFTERRESTART):null);
        return new RestartPodsAction(commonData, namespace, labelName, labelValue, maxRepeat, sleepSeconds, delayAfterRestart);
    }
    
    // regular ctor
    
    public RestartPodsAction(CommonData commonData, String namespace, String labelName, String labelValue, Integer maxRepeat, Integer sleepSeconds, Integer delayAfterRestart) {
        super(commonData, false);
        this.namespace = namespace;
        this.labelName = labelName;
        this.labelValue = labelValue;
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
        JSONObject result = toJSONCommon();
        // org.json's put removes the key when the value is null, so a missing namespace or label
        // is simply left out of the output.
        result.put(NAMESPACE, namespace);
        result.put(LABELNAME, labelName);
        result.put(LABELVALUE, labelValue);
        // This reads the current field, so once run has filled in the default of 10, toJSON writes
        // 10 even though the input had no such key.
        if (maxRepeat!=null) {
            result.put(RESTARTPOD_MAXPOLLS, maxRepeat);
        }
        if (sleepSeconds!=null) {
            result.put(RESTARTPOD_SLEEPSECONDS, sleepSeconds);
        }
        if (delayAfterRestart!=null) {
            result.put(RESTARTPOD_DELAYAFTERRESTART, delayAfterRestart);
        }
        return result;
    }
    
    // run

    @Override
    public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String,Object> globalContext, Map<String,Object> internalContext) {
        boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        String indentStr = getIndent(indent);
        long start = System.currentTimeMillis();
        AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
        if (disabledCheckResult!=null) {
            return disabledCheckResult;
        }
        AutomationActionStatus result = null;
        printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
        try {
            long restartPod = System.currentTimeMillis();
            // If no "OCPEnv" object is stored, the call below throws NullPointerException; an
            // object of another type throws ClassCastException here. Either one ends in the catch
            // as a failure status.
            EnvironmentInformation envInfo = ((EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv"));
            printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Restarting pod(s) with label '" + labelName + "=" + labelValue + "' in namespace '" + namespace + "'");
            // The default is stored in the field rather than in a local variable, so later runs
            // and toJSON see 10 instead of null.
            if (maxRepeat==null) {
                maxRepeat = 10;
            }
            if (sleepSeconds==null) {
                sleepSeconds = 10;
            }
            // The Integer values are unboxed here. They are never null at this point, because of
            // the defaults just applied.
            envInfo.deletePodsAndWaitForRestart(namespace, labelName, labelValue, maxRepeat, sleepSeconds);
            printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully restarted pod(s) with label " + labelName + "=" + labelValue + "' in namespace '" + namespace + "' - Took " + DateUtil.convertMillisToString(System.currentTimeMillis()-restartPod, true));
            // A null, zero or negative delay skips the wait. A delay of 30 sleeps for 30 * 1000 =
            // 30000 milliseconds.
            if ((delayAfterRestart!=null) && (delayAfterRestart.intValue()>0)) {
                printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting to wait additional '" + delayAfterRestart + "' seconds before continuing");
                try {
                    // An interrupt ends the wait early, and the action still goes on to report
                    // SUCCESS.
                    Thread.sleep(delayAfterRestart * 1000);
                } catch (InterruptedException ie) {
                    // nothing to do
                }
                printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Completed waiting additional '" + delayAfterRestart + "' seconds before continuing");
            }
            
            result = AutomationActionStatus.SUCCESS;
        } catch (RuntimeException e) {
            // failure
            printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to restart pod(s) with label '" + labelName + "=" + labelValue + "' in namespace '" + namespace + "' - Error: " + e + "\n" + Util.getStacktrace(e));
            // The failure message names the label and namespace; isSkipSubactionsOnFailure chooses
            // between the two failure statuses.
            result = isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
        } finally {
            printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
        }
        // The result is set on every path that reaches this line: SUCCESS from the try, or a
        // failure status from the catch.
        return result;        
    }
    
}
