/*
 * Writes a GenAI service URL and access code into the configuration of one content engine object
 * store. createFromJSON builds the action from a JSON config and takes the object store name from
 * the config or from the parent action. It requires the three parameters only when not validating
 * and the sub-action is enabled. run opens a connection to the object store, resolves both values
 * against the run contexts, and passes them to CEManagerUtil.updateGenAIConfig. It then maps that
 * result to SUCCESS, SKIP or a failure status, and toJSON writes the same keys back.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.UpdateGenAIConfigResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConfgureGenAIAction extends AbstractActionSubActionBase implements ISubAction
{
    static public final String CLASSNAME = ConfgureGenAIAction.class.getName();
    static public final String IDENTIFIER = "CONFIGUREGENAI";

    /**
     * Config keys; the same strings are read in createFromJSON and written by toJSON, so renaming
     * one changes both directions.
     */
    private static final String OBJECTSTORENAME = "objectStoreName";
    private static final String GENAIACCESSCODE = "genAIAccessCode";
    private static final String GENAISERVICEURL = "genAIServiceURL";

    /**
     * objectStoreName may come from the parent action, so it is listed apart from the keys this
     * sub-action must define itself; both lists go to validateConfig.
     */
    private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] { OBJECTSTORENAME });
    private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[]
    {GENAISERVICEURL, GENAIACCESSCODE
    });

    private String objectStoreName;
    String genAIAccessCode;
    String genAIServiceURL;

    /**
     * The object store name is resolved at parse time, while the access code and URL are stored
     * unresolved and only resolved in run. When only validating, none of the required-parameter
     * checks run, so any value may still be null.
     */
    static public ConfgureGenAIAction createFromJSON(final ILog debug, final int indent, final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats, final JSONObject config)
    {
        CommonData commonData = getCommonData(debug, parent, localConfig, config);

        String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);

        if (localConfig.isOnlyValidation())
        {
            validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ConfgureGenAIAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
        }
        else
        {
            // A null result from isEnabled is treated like disabled, so the missing-parameter
            // checks below run only for an explicit true.
            Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
            if (isEnabled != null && isEnabled)
            {
                if (objectStoreName == null)
                {
                    throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
                }
                // Presence is tested with has, so a key that is present passes whatever its value;
                // the value itself is not checked here.
                if (!config.has(GENAIACCESSCODE))
                {
                    throw new IllegalArgumentException("Parameter '" + GENAIACCESSCODE + "' is missing");
                }
                if (!config.has(GENAISERVICEURL))
                {
                    throw new IllegalArgumentException("Parameter '" + GENAISERVICEURL + "' is missing");
                }
            }
        }

        // These reads run in every mode, including validation-only and disabled. A config without
        // either key yields null here.
        String genAIAccessCode = config.optString(GENAIACCESSCODE, null);
        String genAIServiceURL = config.optString(GENAISERVICEURL, null);

        return new ConfgureGenAIAction(commonData, objectStoreName, genAIAccessCode, genAIServiceURL);
    }

    public ConfgureGenAIAction(final CommonData commonData, final String objectStoreName, final String genAIAccessCode, final String genAIServiceURL)
    {
        super(commonData, false);
        this.objectStoreName = objectStoreName;
        this.genAIAccessCode = genAIAccessCode;
        this.genAIServiceURL = genAIServiceURL;
    }

    @Override
    public String getIdentifier()
    {
        return IDENTIFIER;
    }

    @Override
    public boolean isDownloadResourceSubAction()
    {
        return false;
    }

    @Override
    public boolean isTestConnectionSubAction()
    {
        return false;
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject result = toJSONCommon();
        result.put(OBJECTSTORENAME, this.objectStoreName);

        result.put(GENAIACCESSCODE, this.genAIAccessCode);
        result.put(GENAISERVICEURL, this.genAIServiceURL);
        return result;
    }

    @Override
    public AutomationActionStatus run(final ILog log, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext)
    {
        final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        final String indentStr = getIndent(indent);

        // Captured for printCompleteSubAction in the finally block, which reports timing from this
        // point.
        long start = System.currentTimeMillis();

        // A non-null status means the sub-action is disabled; it is returned before the start
        // message or any connection, and the finally block below is not reached.
        final AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
        if (disabledCheckResult != null)
        {
            return disabledCheckResult;
        }

        printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

        String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
        CPEConnection cpeConnection = null;
        try
        {
            try
            {
                cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, null, null, this.objectStoreName);
            }
            catch (RuntimeException e)
            {
                // Only a RuntimeException from the login becomes a failure status; cpeConnection
                // is still null, so the finally block does not try to close it.
                printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '" + this.objectStoreName + "' failed - " + e);
                // isSkipSubactionsOnFailure, from the base class, decides whether a failure also
                // stops the remaining sub-actions; every failure path here makes the same choice.
                return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
            }

            // A connection can come back without the object store attached, so this is checked
            // apart from a failed login.
            if (!cpeConnection.isConnectedToObjectStore())
            {
                printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure handling Persistent Text Exctracts - Object store '" + this.objectStoreName + "' does not exist");
                return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
            }

            // Resolved here rather than at parse time so resolution can use globalContext and
            // internalContext as they stand when this sub-action runs.
            String localGenAIAccessCode = resolve(log, localConfig, globalContext, internalContext, false, this.genAIAccessCode);
            String localGenAIServiceURL = resolve(log, localConfig, globalContext, internalContext, false, this.genAIServiceURL);

            UpdateGenAIConfigResult updateGenAIConfigResult = CEManagerUtil.updateGenAIConfig(log, cpeConnection, localGenAIAccessCode, localGenAIServiceURL);

            // Failure is checked before skipped, so a result reporting both counts as a failure.
            if (updateGenAIConfigResult.isFailure())
            {
                printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to update GenAI Configuration " + updateGenAIConfigResult.getErrorMessage());
                return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
            }

            if (updateGenAIConfigResult.isSkipped())
            {
                printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipped update of GenAI Configuration " + updateGenAIConfigResult.getMessages());
                return AutomationActionStatus.SKIP;
            }

            printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully updated GenAI Configuration " + updateGenAIConfigResult.getMessages());
            return AutomationActionStatus.SUCCESS;
        }
        finally
        {
            // Runs on every return after the disabled check, failures included, so an opened
            // connection is closed and the completion message is printed once per run.
            if (cpeConnection != null)
            {
                CEManagerUtil.closeCPEConnection(log, cpeConnection);
            }

            printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
        }
    }
}
