/*
 * Defines a sub-action, identified as PRINTMESSAGE, that prints configured text during a run.
 * createFromJSON reads a "messages" array and an optional "debugMessages" array into string lists,
 * checking the config first in validation-only mode, and toJSON writes both lists back under the
 * same keys. run resolves each message through the inherited resolve method against the local
 * config and both context maps. It prints resolved messages to SysOut with the current indent and
 * logs them at INFO, while debug messages are only resolved and logged at FINEST. Start and
 * completion notices bracket the work, and a disabled sub-action returns early.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintMessageAction extends AbstractActionSubActionBase implements ISubAction {
    public static final String CLASSNAME = PrintMessageAction.class.getName();
    public static final String IDENTIFIER = "PRINTMESSAGE";

    private static final String MESSAGES = "messages";
    private static final String DEBUGMESSAGES = "debugMessages";
    /**
     * Required keys checked by validateConfig; only "messages" is mandatory.
     */
    private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(MESSAGES);
    private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();

    static {
        // Registers debugMessages as optional for validation, paired with the text "[]", which
        // matches the empty array used below when the key is absent.
        OPTIONALCONFIGPARAMS.put(DEBUGMESSAGES, new Optional(false, "[]"));
    }

    private List<String> messages;
    private List<String> debugMessages;

    /**
     * Builds the sub-action from its JSON config. "messages" must be a JSON array; when the key is
     * absent it is reported by validation or rejected for an enabled sub-action, and otherwise read
     * as empty. "debugMessages" is optional.
     */
    public static PrintMessageAction createFromJSON(ILog log, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
        final CommonData commonData = getCommonData(log, parent, localConfig, config);

        // validate
        if (localConfig.isOnlyValidation()){
            // In validation-only mode problems are reported through validateConfig and stats
            // rather than thrown, and the log is passed only when INFO is loggable; the parsing
            // below still runs afterwards.
            validateConfig(log.isInfoLoggable(CLASSNAME) ? log : null, indent, false, PrintMessageAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
        } else {
            Boolean isEnabled = isEnabled(log, parent, localConfig, config);

            // A null enabled flag counts as disabled, so this explicit missing-parameter check is
            // skipped. The array read below then treats a missing key as empty.
            if (isEnabled != null && isEnabled) {
                if (!config.has(MESSAGES)){
                    throw new IllegalArgumentException("Parameter '" + MESSAGES + "' is missing");
                }
            }
        }

        List<String> messages = new ArrayList<String>();
        // Example: {"messages":["a","b"]} yields the list [a, b]. A value that is not an array, or
        // an element that is not a string, makes org.json throw a JSONException.
        JSONArray msgArr = config.has(MESSAGES) ? config.getJSONArray(MESSAGES) : new JSONArray();
        for (int i = 0; i < msgArr.length(); i++){
            messages.add(msgArr.getString(i));
        }

        List<String> debugMessages = new ArrayList<String>();
        // Same parsing as for messages; an absent debugMessages key leaves the list empty.
        JSONArray debugMsgArr = config.has(DEBUGMESSAGES) ? config.getJSONArray(DEBUGMESSAGES) : new JSONArray();
        for (int i = 0; i < debugMsgArr.length(); i++){
            debugMessages.add(debugMsgArr.getString(i));
        }

        return new PrintMessageAction(commonData, messages, debugMessages);
    }

    public PrintMessageAction(CommonData commonData, List<String> messages, List<String> debugMessages) {
        // false is passed as the isAction flag of the shared base, marking this instance as a
        // sub-action.
        super(commonData, false);
        this.messages = messages;
        this.debugMessages = debugMessages;
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public boolean isDownloadResourceSubAction() {
        return true;
    }

    @Override
    public boolean isTestConnectionSubAction() {
        return false;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = toJSONCommon();

        JSONArray msgArr = new JSONArray();
        for (String message : messages){
            msgArr.put(message);
        }

        JSONArray debugMsgArr = new JSONArray();
        for (String message : debugMessages){
            debugMsgArr.put(message);
        }

        // Both lists are stored under the keys that createFromJSON reads, so the output carries
        // the same configuration it was built from.
        result.put(MESSAGES, messages);
        result.put(DEBUGMESSAGES, debugMessages);

        return result;
    }

    @Override
    public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,Map<String, Object> internalContext) {
        final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        final String indentStr = getIndent(indent);

        final long start = System.currentTimeMillis();

        // A non-null result ends the run here, before the start notice and before any message is
        // resolved.
        AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
        if (disabledCheckResult != null){
            return disabledCheckResult;
        }
        
        printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

        try {
            boolean isInfoLoggable = log != null && log.isInfoLoggable(CLASSNAME);
            boolean isFinestLoggable = log != null && log.isFinestLoggable(CLASSNAME);

            // Each resolved message is printed to SysOut whatever the log level; the INFO log
            // entry is an extra copy.
            for (String message : messages){
                String resolvedMessage = resolve(log, localConfig, globalContext, internalContext, false, message);
                if (isInfoLoggable){
                    log.log(LogLevel.INFO, CLASSNAME, "run", resolvedMessage);
                }
                SysOut.println(indentStr + resolvedMessage);
            }
            // Debug messages are resolved even when FINEST is off, and they are never printed to
            // SysOut.
            for (String message : debugMessages){
                String resolvedMessage = resolve(log, localConfig, globalContext, internalContext, false, message);
                if (isFinestLoggable){
                    log.log(LogLevel.FINEST, CLASSNAME, "run", resolvedMessage);
                }
            }

            // This status is returned whenever both loops finish; an exception from resolve
            // propagates instead.
            return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
        } finally {
            // Runs on success and on an exception, so printCompleteSubAction is always called with
            // the start time to report elapsed time.
            printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
        }

    }
}
