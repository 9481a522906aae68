/*
 * Runs a configured list of database operations by calling a REST service exposed by a helper
 * workflow process application, installing that application first when it is absent.
 * createFromJSON turns the JSON configuration into SQLAction entries, and run walks them in order.
 * Optional ConfigMaps decide up front whether to skip, and the bundled TWX file supplies the
 * application's name, acronym and snapshot. Each action then becomes one POST through
 * AutomationServiceExecutor, whose reply is parsed into a Result; the first failing action ends
 * the run. On success a tracking ConfigMap can be created and another deleted, and a finally block
 * deletes the process application through BASManagerFacade whenever it was found or installed.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.DeleteProjectResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.WF_PA;
import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.exceptions.GatewayTimeoutException;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.AsyncStatus;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowRESTAPIBase;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds sub-action-level defaults for debug and trace level plus the ordered action
 * list; run lets each action's own debug and trace values override those defaults.
 */
public class ExecuteBPEDBAction extends AbstractWFSubAction implements ISubAction {

    /**
     * Enumeration of action supported
     */
    public enum ACTIONENUM {

        /**
         * Each constant carries the label matched by parse and written by SQLAction.toJSON, and
         * the command and subCommand sent in the request body. Every constant except
         * RETRIEVEVERSION uses command "executeSQL" and differs only in subCommand;
         * RETRIEVEVERSION has no subCommand, so its request carries an empty string instead.
         */
        RETRIEVEVERSION("RetrieveVersion",   "versionInfo"     , null), 
        CHECKTABLEEXISTS("CheckTableExists",    "executeSQL"      , "tableExists"),
        CREATETABLE("CreateTable",    "executeSQL"      , "createTable"),
        RECREATETABLE("RecreateTable",  "executeSQL"      , "recreateTable"),
        DROPTABLE("DropTable",       "executeSQL"      , "dropTable"),
        IMPORTCSV("ImportCSV",        "executeSQL"      , "importCSV"),
        IMPORTCSVCHECKCOUNT("ImportCSVCheckCount", "executeSQL"      , "importCSVCheckCount"),
        EXECUTEQUERY("ExecuteQuery", "executeSQL"      , "executeQuery"),
        EXECUTEUPDATE("ExecuteUpdate", "executeSQL"      , "executeUpdate"),
        GETTABLECONTENT("GetTableContent", "executeSQL"      , "getTableContent"),
        ; 
        
        /**
         * Configuration spelling of the action; parse compares it ignoring case, and toJSON writes
         * it back so a serialized action parses to the same constant.
         */
        private final String label;
        private final String command;
        private final String subCommand;
        
        private ACTIONENUM(String label, String command, String subCommand) {
            this.label = label;
            this.command = command;
            this.subCommand = subCommand;
        }
        
        /**
         * Tests the value against each label in turn, ignoring case, so "importcsv" and
         * "ImportCSV" both give IMPORTCSV. Because SQLAction.fromJSON calls this, one misspelled
         * action stops construction of the whole sub-action rather than being skipped.
         */
        public static ACTIONENUM parse(String value) {
            if (RETRIEVEVERSION.label.equalsIgnoreCase(value)) {
                return RETRIEVEVERSION;
            } else if (CHECKTABLEEXISTS.label.equalsIgnoreCase(value)) {
                return CHECKTABLEEXISTS;
            } else if (CREATETABLE.label.equalsIgnoreCase(value)) {
                return CREATETABLE;
            } else if (RECREATETABLE.label.equalsIgnoreCase(value)) {
                return RECREATETABLE;
            } else if (DROPTABLE.label.equalsIgnoreCase(value)) {
                return DROPTABLE;
            } else if (IMPORTCSV.label.equalsIgnoreCase(value)) {
                return IMPORTCSV;
            } else if (IMPORTCSVCHECKCOUNT.label.equalsIgnoreCase(value)) {
                return IMPORTCSVCHECKCOUNT;
            } else if (EXECUTEQUERY.label.equalsIgnoreCase(value)) {
                return EXECUTEQUERY;
            } else if (EXECUTEUPDATE.label.equalsIgnoreCase(value)) {
                return EXECUTEUPDATE;
            } else if (GETTABLECONTENT.label.equalsIgnoreCase(value)) {
                return GETTABLECONTENT;
            }
            // A null value matches no label and also ends here, producing the message "null is not
            // a known action"; "Foo" gives "Foo is not a known action".
            throw new IllegalArgumentException(value + " is not a known action");
        }
    };
    
    /**
     * Class name
     */
    static public final String CLASSNAME = ExecuteBPEDBAction.class.getName();

    /**
     * Name of TWX file installed containing process application
     */
    private static final String TWXFILE = "DBExecutionHelper.twx";

    /**
     * Identifier of this sub action
     */
    public static final String IDENTIFIER = "EXECUTESQL";
    
    /**
     * JSON configurations elements
     */
    protected static final String DEBUG = "debug";
    /**
     * Read both at sub-action level in createFromJSON and inside each action entry in
     * SQLAction.fromJSON; the per-action value wins in run.
     */
    private static final String TRACETOSYSTEMOUTLEVEL = "traceToSystemoutLevel";
    /**
     * The ConfigMap named here records completion: its "dbInitialized" entry, with any value,
     * makes later runs return early without touching the database.
     */
    protected static final String CONFIGMAPNAME = "configMapName";
    /**
     * Works the other way round: the run proceeds only if this ConfigMap exists, and it is deleted
     * after all actions succeed.
     */
    protected static final String REMOVECONFIGMAPNAME = "removeConfigMapName";
    protected static final String ACTIONS = "actions";
    protected static final String ACTION = "action";
    protected static final String TABLENAME = "tableName";
    protected static final String SQLSTMT = "sqlStatement";
    protected static final String CSVFILENAME = "csvFileName";
    
    /**
     * Mandatory and optional json configuration elements
     */
    private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
                                                                            ExecuteBPEDBAction.ACTION,
                                                                            ExecuteBPEDBAction.ACTIONS
                                                                          );
    /**
     * Never filled, so validateConfig receives an empty table of optional parameters.
     */
    private static final Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();
    
    /**
     * REST URL to invoke the dbmgtService
     */
    private static final String DBMGTSERVICE_INVOKE = "/automationservices/rest/%s/dbMgtService/invoke";

    
    /**
     * Details about one SQL execution action
     */
    public static class SQLAction {
        /**
         * Boxed so an absent key (null) differs from an explicit false; run then falls back to the
         * sub-action value and finally to false.
         */
        public Boolean debug;
        /**
         * Null means "not set"; if both levels leave it null the request sends 0.
         */
        public Integer traceToSystemoutLevel;
        /**
         * Null when the entry has no "action" key; run treats that as an unsupported action and
         * fails.
         */
        public ACTIONENUM action;
        /**
         * Sent as data1 for the table and CSV-import actions; unused by the query, update and
         * version actions.
         */
        public String tableName;
        /**
         * Sent as data1 only for ExecuteQuery and ExecuteUpdate.
         */
        public String sqlStatement;
        /**
         * Resolved against the parent action's resource folder and read whole, only for the two
         * CSV-import actions.
         */
        public String csvFileName;
        
        public SQLAction(Boolean debug,
                         Integer traceToSystemoutLevel,
                         ACTIONENUM action,
                         String tableName,
                         String sqlStatement,
                         String csvFileName) {
            this.debug                 = debug;
            this.traceToSystemoutLevel = traceToSystemoutLevel;
            this.action                = action;
            this.tableName             = tableName;
            this.sqlStatement          = sqlStatement;
            this.csvFileName           = csvFileName;
        }
        
        /**
         * A null array, as when the configuration has no "actions" key, yields an empty list
         * rather than null, so run's loop and toJSON need no null check. Every element must be a
         * JSON object, otherwise getJSONObject throws.
         */
        public static List<SQLAction> fromJSON(JSONArray json) {
            List<SQLAction> result = new ArrayList<ExecuteBPEDBAction.SQLAction>();

            if (json == null) {
                return (result);
            }
            
            int len = json.length();
            for (int i = 0; i < len; i++) {
                result.add(ExecuteBPEDBAction.SQLAction.fromJSON(json.getJSONObject(i)));
            }
            
            return (result);
        }
        
        /**
         * Every key is optional and becomes null when absent; a key present with the wrong type
         * makes the org.json getter throw, and an unknown action label makes parse throw.
         */
        public static SQLAction fromJSON(JSONObject json) {
            Boolean debug                 = json.has(DEBUG)                 == true ? json.getBoolean(DEBUG) : null;
            Integer traceToSystemoutLevel = json.has(TRACETOSYSTEMOUTLEVEL) == true ? json.getInt(TRACETOSYSTEMOUTLEVEL) : null;
            ACTIONENUM action             = json.has(ACTION)                == true ? ExecuteBPEDBAction.ACTIONENUM.parse(json.getString(ACTION)) : null;
            String tableName              = json.has(TABLENAME)             == true ? json.getString(TABLENAME) : null ;
            String sqlStatement           = json.has(SQLSTMT)               == true ? json.getString(SQLSTMT) : null ;
            String csvFileName            = json.has(CSVFILENAME)           == true ? json.getString(CSVFILENAME) : null ;

            return new ExecuteBPEDBAction.SQLAction(debug, traceToSystemoutLevel, action, tableName, sqlStatement, csvFileName);
        }
        
        /**
         * Writes only the non-null fields and the action's label, so the output fed back to
         * fromJSON(JSONObject) gives an equal action.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
    
            if (this.debug != null)                 {json.put(DEBUG, this.debug); }
            if (this.traceToSystemoutLevel != null) {json.put(TRACETOSYSTEMOUTLEVEL, this.traceToSystemoutLevel.intValue()); } 
            if (this.action != null)                {json.put(ACTION, this.action.label); } 
            if (this.tableName != null)             {json.put(TABLENAME, this.tableName); } 
            if (this.sqlStatement != null)          {json.put(SQLSTMT, this.sqlStatement); } 
            if (this.csvFileName != null)           {json.put(CSVFILENAME, this.csvFileName); } 

            return (json);
        }
    }
    
    /**
     * Structure containing the output details returned by the dbMgtService
     */
    private static class Result {
        /**
         * A non-null simpleMsg marks a reply that was not the expected nested JSON; toString then
         * prints just that text and ignores the flags and lists.
         */
        private String simpleMsg;
        private Boolean success;
        private Boolean skipped;
        /**
         * Stays -1 when the service sent no "count"; toString omits the Count line in that case.
         */
        private int count;
        private List<JSONObject> debugMsgs;
        private List<JSONObject> resultMsgs;
        
        /**
         * Expects an outer object whose "result" value is a string holding JSON text. There are
         * three outcomes: no "result" key gives a failure carrying the whole reply; parsable inner
         * JSON copies the flags, count and message arrays, with missing flags defaulting to false;
         * unparsable inner text is kept as a message and counted as success and skipped.
         */
        public Result(JSONObject result) {
            this.debugMsgs = new ArrayList<JSONObject>();
            this.resultMsgs = new ArrayList<JSONObject>();
            
            // Example: a reply of {"error":"x"} becomes a failure that is not skipped, and
            // toString prints {"error":"x"} verbatim.
            if (!result.has("result")) {
                 this.success   = false;
                 this.skipped   = false;
                 this.simpleMsg = result.toString();
                 return;
            }
            
            JSONObject innerResult = null;
            try {
                // The "result" value is JSON encoded as a string, so it is parsed a second time
                // here.
                innerResult = new JSONObject(result.getString("result"));
                this.success = innerResult.has("success") == true ? innerResult.getBoolean("success") : false;
                this.skipped = innerResult.has("skipped") == true ? innerResult.getBoolean("skipped") : false;
                this.count   = innerResult.has("count")   == true ? innerResult.getInt("count") : -1;
                
                // Each element of the inner "debug" and "result" arrays must be a JSON object to
                // be copied into the lists.
                JSONArray debugMsgsArr = innerResult.has("debug")  == true ? innerResult.getJSONArray("debug") : null;
                int size = debugMsgsArr != null ? debugMsgsArr.length() : 0;
                for (int i = 0; i < size; i++) {
                    this.debugMsgs.add(debugMsgsArr.getJSONObject(i));
                }
                
                JSONArray resultMsgsArr = innerResult.has("result") == true ? innerResult.getJSONArray("result") : null;
                size = resultMsgsArr != null ? resultMsgsArr.length() : 0;
                for (int i = 0; i < size; i++) {
                    this.resultMsgs.add(resultMsgsArr.getJSONObject(i));
                }
            } catch (Exception e) {
                // Example: {"result":"done"} cannot be parsed as an object, so the message is
                // "done" with success and skipped both true; in run such a reply does not clear
                // allSkipped.
                this.simpleMsg = result.getString("result");
                this.success   = true;
                this.skipped   = true;
            }
        }
        
        public Boolean isSuccess() {
            return (this.success);
        }
        
        /**
         * success is assigned on every constructor path, including the catch, so the negation
         * never meets a null.
         */
        public Boolean isFailure() {
            return (!this.success);
        }
        
        public Boolean isSkipped() {
            return (this.skipped);
        }
        
        public int getCount() {
            return (this.count);
        }
        
        public List<JSONObject> getDebugMsgs() {
            return (this.debugMsgs);
        }
        
        public List<JSONObject> getResultMsgs() {
            return (this.resultMsgs);
        }
        
        @Override
        public String toString() {
            return (toString(0));
        }
        
        public String toString(int indent) { 
            return (toString(indent, true));
        }
        
        /**
         * Prints success, skipped, the count when known, then each result message on its own line
         * one level deeper. The debug section is added only when printDebug is set; an empty list
         * prints "-None-". run passes false for the fine log and true for the finest log.
         */
        public String toString(int indent, boolean printDebug) {
            String indentStr = getIndent(indent);
            
            if (this.simpleMsg != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(indentStr).append(this.simpleMsg);
                
                return (sb.toString());
            }
        
            String indentStr2 = getIndent(indent + 1);
            
            StringBuilder sb = new StringBuilder();
            sb.append(indentStr).append("Success: ").append((this.success != null) ? this.success : "-undefined-").append("\n");
            sb.append(indentStr).append("Skipped: ").append((this.skipped != null) ? this.skipped : "-undefined-").append("\n");
            if (this.count != -1) {
                sb.append(indentStr).append("Count: " ).append(this.count).append("\n");
            }
            sb.append(indentStr).append("Result messages:\n");
            if (this.resultMsgs.size() != 0) {
                for (int i = 0; i < this.resultMsgs.size(); i++) {
                    sb.append(indentStr2).append(this.resultMsgs.get(i).toString()).append("\n");
                }
            } else {
                sb.append(indentStr2).append("-None-\n");
            }
            
            if (printDebug) {
                sb.append(indentStr).append("\nDebug messages:\n");
                if (this.debugMsgs.size() != 0) {
                    for (int i = 0; i < this.debugMsgs.size(); i++) {
                        sb.append(indentStr2).append(this.debugMsgs.get(i).toString()).append("\n");
                    }
                } else {
                    sb.append(indentStr2).append("-None-\n");
                }
            }
            
            return(sb.toString());
        }
    }
    
    /**
     * Class to execute the /dbMgtService/invoke REST service
     */
    private static class AutomationServiceExecutor extends WorkflowRESTAPIBase {

        /**
         * @param log
         * @param indent the indentation 
         * @param rConfig the configuration for retrieval of information over REST
         * @param bawRESTEndpointUrl
         * @param paAcronym
         * @param action
         * @param data1
         * @param data2
         * @param debug
         * @param traceToSystemoutLevel
         * @return the parsed output of the service if it returned 200 with a JSON body
         */
        private static Result executeAutomationService(ILog log, int indent, RetrievalConfig rConfig,
                                                             String bawRESTEndpointUrl,
                                                             String paAcronym,
                                                             ExecuteBPEDBAction.ACTIONENUM action,
                                                             String data1,
                                                             String data2,
                                                             boolean debug,
                                                             Integer traceToSystemoutLevel) {
            // Builds the request body, POSTs it through the inherited executeRESTPostRequest with
            // the AUTOMATIONSERVICE authentication target, and maps the status. A 200 with a JSON
            // body is parsed into a Result; 504 raises GatewayTimeoutException; any other outcome
            // raises a RuntimeException holding the code, reason phrase and body. The fine-logging
            // check is evaluated once and reused for the entry, response and exit messages.
            boolean isFineLoggable = log.isFineLoggable(CLASSNAME);

            long start = System.currentTimeMillis();
            if (isFineLoggable) {
                log.log(LogLevel.FINE, CLASSNAME, "executeAutomationService", "> Entering"); //$NON-NLS-1$
            }
            
            try {
                // For CHECKTABLEEXISTS on table T the body becomes
                // {"input":{"command":"executeSQL","subCommand":"tableExists","data1":"T","data2":"","debug":false,"traceToSystemoutLevel":0}}
                // when no debug or trace level is configured.
                JSONObject inputData = new JSONObject();
                inputData.put("command",    action.command);
                // RETRIEVEVERSION has no subCommand, so the key is still sent, with an empty
                // string, and the request shape stays the same for every action.
                if (action.subCommand != null) {
                    inputData.put("subCommand", action.subCommand);
                } else {
                    inputData.put("subCommand", "");
                }
                // org.json drops a key whose value is put as null, so an action without a table
                // name sends no data1 at all rather than an empty one.
                inputData.put("data1", data1);
                inputData.put("data2", data2);
                inputData.put(DEBUG,    debug);
                // A missing trace level is sent as 0 so the key is present in every request.
                inputData.put(TRACETOSYSTEMOUTLEVEL, (traceToSystemoutLevel == null) ? 0 : traceToSystemoutLevel.intValue());
                
                JSONObject body = new JSONObject();
                body.put("input",    inputData);
                
                // The acronym fills the %s; for acronym ABC the appended path is
                // "/automationservices/rest/ABC/dbMgtService/invoke". No separator is inserted
                // between the endpoint and that path.
                String url = bawRESTEndpointUrl + String.format(DBMGTSERVICE_INVOKE,  paAcronym);
                
                HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
                HTTPResponseWrapper response = executeRESTPostRequest(log, rConfig, url, null, AUTHTARGET.AUTOMATIONSERVICE, 
                                                                      "Execute SQL Command", null, httpEntity);
                
                // A 200 whose body is not JSON is not parsed; it falls through to the generic
                // RuntimeException below.
                if ((response.getResponseCode() == 200) && response.isJSON()) {
                    JSONObject respObj = response.getAsJSONObject();
                
                    if (isFineLoggable) {
                        log.log(LogLevel.FINE, CLASSNAME, "executeAutomationService", "REST service response:\n" + respObj.toString(1)); //$NON-NLS-1$
                    }
                   
                    return (new Result(respObj));
                } else if (response.getResponseCode() == 504) {
                    // Only RuntimeExceptions pass the catch below unchanged, so how the caller
                    // sees this exception depends on its type.
                    if (isFineLoggable) {
                        log.log(LogLevel.FINE, CLASSNAME, "executeAutomationService", "REST service response - status code 504 - Timeout throwing GatewayTimeoutException"); //$NON-NLS-1$
                    }
                    // throw a dedicated timeout exception
                    throw  new GatewayTimeoutException(response);
                }

                // Covers every status other than a JSON 200 and 504, with the body appended so the
                // service's own error text reaches the log.
                throw new RuntimeException("Unable to handle call to dbMgtService - Response: " + response.getResponseCode() +
                                            " - " + response.getReasonPhrase() + "\n" + response.getAsString());                
            } catch (Exception e) {
                // RuntimeExceptions thrown inside the try, including the one above, are rethrown
                // as they are; any checked exception from the REST call is wrapped with a message
                // prefix and kept as the cause.
                if (e instanceof RuntimeException) {
                    throw e;
                }
                throw new RuntimeException("Error executing dbMgtService GET request " + e, e);
            } finally {
                // Runs on every exit, return or throw, and logs the elapsed milliseconds since
                // entry.
                if (isFineLoggable) {
                    log.log(LogLevel.FINE, CLASSNAME, "executeAutomationService", System.currentTimeMillis() - start, "< Exiting"); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Creation method for an object from JSON
     * 
     * @param log
     * @param indent the indentation 
     * @param localConfig
     * @param parent
     * @param stats
     * @param config
     * @return
     */
    public static ExecuteBPEDBAction createFromJSON(ILog log,
                                                    int indent,
                                                    ILocalConfig localConfig,
                                                    IAction parent,
                                                    AutomationScriptValidationStats stats,
                                                    JSONObject config) {
        // Common data is read before validation so the returned object is built the same way in
        // validation and execution modes.
        AbstractActionSubActionBase.CommonData commonData = getCommonData(log, parent, localConfig, config);
        
        // In validation-only mode the configuration is checked and reported through stats, and the
        // object is still built from whatever keys are present.
        if (localConfig.isOnlyValidation()) {
            validateConfig(log.isInfoLoggable(CLASSNAME) ? log : null, indent, false, ExecuteBPEDBAction.class.getSimpleName(), 
                           localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, 
                           null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
        } else { 
            // isEnabled is tri-state; only an explicit true enforces the presence of "actions",
            // while null or false lets a configuration without actions through.
            Boolean isEnabled = isEnabled(log, parent, localConfig, config);
            if (isEnabled != null) {
                if (isEnabled) {
                    if (!config.has(ExecuteBPEDBAction.ACTIONS)) {
                        throw new IllegalArgumentException("Parameter '" + ExecuteBPEDBAction.ACTIONS + "' is missing");
                    }
                }
            }
        }
        
        // Sub-action-level defaults; each SQLAction may override debug and traceToSystemoutLevel
        // for itself.
        Boolean debug                 = config.has(DEBUG)                               == true ? config.getBoolean(DEBUG) : null;
        Integer traceToSystemoutLevel = config.has(TRACETOSYSTEMOUTLEVEL)               == true ? config.getInt(TRACETOSYSTEMOUTLEVEL) : null;
        String configMapName          = config.has(CONFIGMAPNAME)                       == true ? config.getString(CONFIGMAPNAME) : null;
        String removeConfigMapName    = config.has(REMOVECONFIGMAPNAME)                 == true ? config.getString(REMOVECONFIGMAPNAME) : null;
        // Stays null when the key is absent, which SQLAction.fromJSON turns into an empty list.
        JSONArray actionsArr          = config.has(ExecuteBPEDBAction.ACTIONS)          == true ? config.getJSONArray(ExecuteBPEDBAction.ACTIONS) : null;

        List<ExecuteBPEDBAction.SQLAction> sqlActions = ExecuteBPEDBAction.SQLAction.fromJSON(actionsArr);
        
        // An empty action list is accepted; run then executes no SQL and reports
        // success-considered-skipped.
        return (new ExecuteBPEDBAction(commonData, configMapName, removeConfigMapName, debug, traceToSystemoutLevel, sqlActions));
        
    }

    
    /**
     * Class members
     */
    private String configMapName;
    /**
     * Null disables the removal gate in run; otherwise the named ConfigMap must exist for the
     * actions to run.
     */
    private String removeConfigMapName;
    private Boolean debug;
    private Integer traceToSystemoutLevel;
    /**
     * Never null when built by createFromJSON; the order of the list is the order in which run
     * sends the requests.
     */
    private List<SQLAction> sqlActions;

    /**
     * Constructor
     * @param commonData
     * @param configMapName
     * @param removeConfigMapName
     * @param debug
     * @param traceToSystemoutLevel
     * @param sqlActions
     */
    public ExecuteBPEDBAction(AbstractActionSubActionBase.CommonData commonData,
                             String configMapName,
                             String removeConfigMapName,
                             Boolean debug,
                             Integer traceToSystemoutLevel,
                             List<SQLAction> sqlActions) {
        // The second argument to the base constructor is fixed at false for this sub-action type.
        super(commonData, false);
        this.configMapName = configMapName;
        this.removeConfigMapName = removeConfigMapName;
        this.debug = debug;
        this.traceToSystemoutLevel = traceToSystemoutLevel;
        this.sqlActions = sqlActions;
    }
    
    @Override
    public String getIdentifier() {
        return (IDENTIFIER);
    }

    @Override
    public boolean isDownloadResourceSubAction() {
        return (false);
    }

    @Override
    public boolean isTestConnectionSubAction() {
        return (false);
    }

    /**
     * Mirrors createFromJSON: optional values are written only when set, while "actions" is
     * written every time, as an empty array when the list is empty.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject result = toJSONCommon();
        if (configMapName != null) {result.put(CONFIGMAPNAME, configMapName);}
        if (removeConfigMapName != null) {result.put(REMOVECONFIGMAPNAME, removeConfigMapName);}
        if (debug != null) {result.put(DEBUG, debug);}
        if (traceToSystemoutLevel != null) {result.put(TRACETOSYSTEMOUTLEVEL, traceToSystemoutLevel);}
        // Each action serializes itself with its label, so the array can be parsed back by
        // SQLAction.fromJSON.
        JSONArray actionsArr = new JSONArray();
        for (SQLAction action : this.sqlActions) {
            actionsArr.put(action.toJSON());
        }
        result.put(ACTIONS, actionsArr);
        return (result);
    }

    /**
     * Returns SUCCESS when at least one action did real work and SUCCESSCONSIDERSKIPPED when
     * ConfigMaps or the service replies say nothing was needed. Failures return FAILURE, or
     * FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set. Exceptions from the REST
     * calls, such as a gateway timeout, leave the method after the finally block has run.
     */
    @Override
    public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
        boolean isFineLoggable = log.isFineLoggable(CLASSNAME);

        String indentStr = getIndent(indent);
        long start = System.currentTimeMillis();
        

        AutomationActionStatus result = null;
        // A disabled sub-action returns here, before the start message and before the try, so
        // neither the cleanup nor the completion message runs.
        if ((result = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext)) != null) {
            return(result);
        }
        printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
        
       // Cleared by any action whose Result is not skipped; with an empty action list it stays
       // true.
       boolean allSkipped = true;
        
        String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
        String basePath = localConfig.getResourcesBasePath();
        
        // Set only once the existence check or the install has succeeded, so the finally block
        // deletes the application only after that point; paName and paAcronym are kept outside the
        // try for the same block.
        boolean wfSolutionExists = false;
        String paName = null;
        String paSnapshot = null;
        String paAcronym = null;
        
        AsyncStatus installStatus = null;
        try {
            //---------------------------------------------------------------------
            // verify if the step should be skipped using a configmap
            //---------------------------------------------------------------------
            EnvironmentInformation envInfo = (EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv");
            // The cast requires the "OCPEnv" global parameter to hold an EnvironmentInformation,
            // and the lookup is made only when a tracking name is configured; the name is
            // lowercased first.
            ConfigMap configMap = (this.configMapName != null) ? envInfo.getCP4BACluster().getConfigMap(this.configMapName.toLowerCase(Locale.ENGLISH)) : null;
            // Any "dbInitialized" entry, whatever its value, counts as done. The early return
            // happens before the install, so the finally block only prints the completion message.
            if (this.configMapName != null) {
                SysOut.printlnDetailed(indentStr + "INFO - Using ConfigMap '" + this.configMapName.toLowerCase(Locale.US) + "' to track status of this sub action - Delete it to avoid skipping already performed steps");
                if (configMap != null) {
                    // Check for the trigger entry, to see if script was already succesfully completed
                    String trigger = configMap.getData("dbInitialized");
                    if (trigger != null) {
                        printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping execution of SQL commands - Step has already been done");
                        return (AutomationActionStatus.SUCCESSCONSIDERSKIPPED);
                    }
                }
            }
            
            // Lookup uses the lowercased name, so removeConfigMapName "My-Map" checks for
            // "my-map". When that ConfigMap is missing, the run skips as if its work were already
            // undone.
            ConfigMap removeConfigMap = (this.removeConfigMapName != null) ? envInfo.getCP4BACluster().getConfigMap(this.removeConfigMapName.toLowerCase(Locale.ENGLISH)) : null;
            if ((this.removeConfigMapName != null) && (removeConfigMap == null)) {
                SysOut.printlnDetailed(indentStr + "INFO - ConfigMap '" + this.removeConfigMapName.toLowerCase(Locale.US) + "' to track status of this sub action does not exist - Create it to avoid skipping execution of sub action");
                printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping execution of SQL commands - Steps have not been done or removal already done");
                return (AutomationActionStatus.SUCCESSCONSIDERSKIPPED);
            }

            //---------------------------------------------------------------------
            // Determine if DBExecutionHelper solution is installed
            //---------------------------------------------------------------------
            TWXFileHandler.ProjectInfo projectInfo = TWXFileHandler.extractProjectInfo(log, basePath + this.parent.getRelativeBasePath(), TWXFILE, null);

            // The acronym forms the service URL, the snapshot is used for the existence check, and
            // the name together with the acronym is used to find the project again for deletion.
            paName = projectInfo.projectName;
            paAcronym = projectInfo.projectAcronym;
            paSnapshot = projectInfo.snapshotAcronym;

            // One CSRF token is fetched and reused for both the existence check and the install.
            String csrfToken = WorkflowManagerUtil.getCsrfToken(log, rConfig, bawRESTEndpointUrl);

            wfSolutionExists = WorkflowManagerUtil.checkPAExistence(log, rConfig, bawRESTEndpointUrl, paAcronym, paSnapshot, csrfToken);
            //---------------------------------------------------------------------
            // DBExecutionHelper solution is not installed, install it
            //---------------------------------------------------------------------
            if ( wfSolutionExists == false ) {
                // Install path: the TWX bytes are read from the parent's resource folder; a
                // missing file ends the run with a failure status before any install is attempted.
                long startLoad = System.currentTimeMillis();
                printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                             "Starting to read TWX file from disk - '/" + this.parent.getRelativeBasePath() + "/" + TWXFILE + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                byte[] content = null;
                try {
                    content = FileUtil.readFileIntoByteArray(basePath + "/" + this.parent.getRelativeBasePath() + "/" + TWXFILE); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (FileNotFoundException e)  {
                    printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", //$NON-NLS-1$
                                        "Error installing TWX '" + TWXFILE + "'\nError: File '" + basePath + "/" + this.parent.getRelativeBasePath() + "/" + TWXFILE + "' not found"); //$NON-NLS-1$ //$NON-NLS-2$
                    // isSkipSubactionsOnFailure chooses between the two failure statuses here and
                    // at every other failure return in run.
                    return ((this.isSkipSubactionsOnFailure == true)  ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
                }
                
                printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                             "Completed to read TWX file from disk - '/" + this.parent.getRelativeBasePath() + "/" + TWXFILE + "' - Took '" 
                             + DateUtil.convertMillisToString(System.currentTimeMillis() - startLoad, true) + "'"); //$NON-NLS-1$ //$NON-NLS-2$

                long startDeployment = System.currentTimeMillis();
                printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                             "Starting to install TWX file - TWX '/" + this.parent.getRelativeBasePath() + "/" + TWXFILE +
                             "', Acronym '" + paAcronym + "', Snapshot '" + paSnapshot + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

                // The install result is inspected through installStatus rather than by an
                // exception; on failure its message is logged and the run stops with
                // wfSolutionExists still false.
                installStatus = WorkflowManagerUtil.installTWX(log, rConfig, bawRESTEndpointUrl, csrfToken, TWXFILE, content, 24, 5L);
                if (installStatus.isSuccessful() == false) {
                    printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                                        System.currentTimeMillis() - startDeployment,
                                        "Failure to install '" + TWXFILE +
                                        "', Acronym '" + paAcronym + "', Snapshot '" + paSnapshot +"'" +
                                        ", Message '" + installStatus.getMessage() +  "' - Took '" + 
                                        DateUtil.convertMillisToString(System.currentTimeMillis() - startDeployment, true) + "'"); //$NON-NLS-1$ //$NON-NLS-2$

                    return ((this.isSkipSubactionsOnFailure == true)  ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
                }
                printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                                    System.currentTimeMillis() - startDeployment,
                                    "Successfully installed '" + TWXFILE + "', Acronym '" + paAcronym + "', Snapshot '" + paSnapshot + "'" + 
                                    " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - startDeployment, true) + "'"); //$NON-NLS-1$ //$NON-NLS-2$

                // Set once the install succeeds so the finally block removes the application even
                // if a later SQL action fails or throws.
                wfSolutionExists = true;
            } else {
                // An application with the same acronym and snapshot is reused; since
                // wfSolutionExists is already true, the finally block deletes it at the end as
                // well.
                printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", //$NON-NLS-1$
                                 "Skipping installation of solution '" + TWXFILE + "' and snapshot '" + paSnapshot +
                                 "' - Same solution and snapshot is already installed");
            }
            
            //---------------------------------------------------------------------
            // execute the configured SQL actions using the dbMgtService
            //---------------------------------------------------------------------
            for (SQLAction sqlAction : this.sqlActions) {
                // Precedence runs from the action, to the sub-action, to false. Example: action
                // debug absent and sub-action debug true gives true; both absent gives false. The
                // trace level follows the same order but may stay null, which the executor sends
                // as 0.
                boolean outerDebug = sqlAction.debug != null ? sqlAction.debug.booleanValue() : this.debug != null ? this.debug.booleanValue() : false;
                Integer outerTraceToSystemoutLevel = sqlAction.traceToSystemoutLevel != null ? sqlAction.traceToSystemoutLevel : this.traceToSystemoutLevel;
                
                // Every branch below either assigns output or returns, so output is set when it is
                // checked after the chain.
                Result output = null;
                String label = null;
                // The table actions (check, create, drop, recreate) send the table name as data1
                // and an empty data2.
                if (sqlAction.action == ACTIONENUM.CHECKTABLEEXISTS) {
                    label = "check table exists";
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                                 "About to execute '" + label + "'"); //$NON-NLS-1$
                    output = AutomationServiceExecutor.executeAutomationService(log, indent, rConfig, bawRESTEndpointUrl, paAcronym, sqlAction.action, sqlAction.tableName, "", outerDebug, outerTraceToSystemoutLevel);
                } else if (sqlAction.action == ACTIONENUM.CREATETABLE) {
                    label = "create table";
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                                 "About to execute '" + label + "'"); //$NON-NLS-1$
                    output = AutomationServiceExecutor.executeAutomationService(log, indent, rConfig, bawRESTEndpointUrl, paAcronym, sqlAction.action, sqlAction.tableName, "", outerDebug, outerTraceToSystemoutLevel);
                } else if (sqlAction.action == ACTIONENUM.DROPTABLE) {
                    label = "drop table";
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                                 "About to execute '" + label + "'"); //$NON-NLS-1$
                    output = AutomationServiceExecutor.executeAutomationService(log, indent, rConfig, bawRESTEndpointUrl, paAcronym, sqlAction.action, sqlAction.tableName, "", outerDebug, outerTraceToSystemoutLevel);
                } else if (sqlAction.action == ACTIONENUM.RECREATETABLE) {
                    label = "recreate table";
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                                 "About to execute '" + label + "'"); //$NON-NLS-1$
                    output = AutomationServiceExecutor.executeAutomationService(log, indent, rConfig, bawRESTEndpointUrl, paAcronym, sqlAction.action, sqlAction.tableName, "", outerDebug, outerTraceToSystemoutLevel);
                } else if ((sqlAction.action == ACTIONENUM.IMPORTCSV) || (sqlAction.action == ACTIONENUM.IMPORTCSVCHECKCOUNT)) {
                    // IMPORTCSV and IMPORTCSVCHECKCOUNT share this branch and differ only in the
                    // subCommand taken from the enum; the whole CSV file is sent as a string in
                    // data2 with the table name as data1.
                    label = "import data from CSV";
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                                 "About to execute '" + label + "'"); //$NON-NLS-1$
                    // The file name is appended directly to the absolute form of the parent's
                    // resource folder.
                    String csvPath = FileUtil.ensureAbsolutePathForInput(basePath + this.parent.getRelativeBasePath(), true, true) + sqlAction.csvFileName;
                    String csvData = null;
                    try {
                        // A read error ends the run with a failure before any request is sent for
                        // this action; earlier actions have already been executed.
                        csvData = FileUtil.readFileToString(csvPath);
                    } catch (IOException e)  {
                        printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", //$NON-NLS-1$
                                            "CSV file '" + sqlAction.csvFileName + "' (" + csvPath + ") could not be read " + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        return ((this.isSkipSubactionsOnFailure == true)  ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
                    }
                    output = AutomationServiceExecutor.executeAutomationService(log, indent, rConfig, bawRESTEndpointUrl, paAcronym, sqlAction.action, sqlAction.tableName, csvData, outerDebug, outerTraceToSystemoutLevel);
                } else if ((sqlAction.action == ACTIONENUM.EXECUTEQUERY) || (sqlAction.action == ACTIONENUM.EXECUTEUPDATE)) {
                    label = "execute " + ((sqlAction.action == ACTIONENUM.EXECUTEQUERY) ? "query" : "update");
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                                 "About to execute '" + label + "'"); //$NON-NLS-1$
                    // The SQL text goes in data1; query and update share the branch and differ in
                    // subCommand and in the log label.
                    output = AutomationServiceExecutor.executeAutomationService(log, indent, rConfig, bawRESTEndpointUrl, paAcronym, sqlAction.action, sqlAction.sqlStatement, "", outerDebug, outerTraceToSystemoutLevel);
                } else if (sqlAction.action == ACTIONENUM.RETRIEVEVERSION) {
                    label = "retrieve version info";
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  //$NON-NLS-1$
                                 "About to execute '" + label + "'"); //$NON-NLS-1$
                    // The version request carries no data in either field.
                    output = AutomationServiceExecutor.executeAutomationService(log, indent, rConfig, bawRESTEndpointUrl, paAcronym, sqlAction.action, "", "", outerDebug, outerTraceToSystemoutLevel);
                } else {
                    // Reached by any action not matched above, which includes GETTABLECONTENT and
                    // an entry without an "action" key.
                    printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", //$NON-NLS-1$
                                        System.currentTimeMillis() - start, "Unsupported action '" + sqlAction.action + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                    return ((this.isSkipSubactionsOnFailure == true)  ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
                }
                
                // The first failing action stops the loop, so later actions are not sent and
                // neither ConfigMap is created or deleted.
                if (output.isFailure()) {
                    printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", //$NON-NLS-1$
                                        System.currentTimeMillis() - start, "Failure to " + label + "' - Output:\n" + output.toString(indent));
                    return ((this.isSkipSubactionsOnFailure == true)  ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
                } else {
                    // The fine log shows only result messages; the finest log repeats them with
                    // the debug messages included.
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Output from " + label.toString() + ":\n" + output.toString(indent + 1, false));
                    if (log.isFinestLoggable(CLASSNAME)) {
                        log.logFinest(CLASSNAME, "run", "Output from " + label.toString() + ":\n" + indentStr + "  " + output.toString(indent + 1, true));
                    }
                    
                    // A single non-skipped reply is enough for the whole run to report SUCCESS
                    // instead of success-considered-skipped.
                    if (output.isSkipped() == false) {
                        allSkipped = false;
                    }
                }
            }
            
            if (allSkipped) {
                printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping execution of SQL commands - Data is already correct");
            } else {
                printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start, "Successfully completed execution of SQL commands"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // Created only when it did not exist at the start, and even when every action was
            // skipped; its "dbInitialized" entry makes the next run return early at the ConfigMap
            // check.
            if ((configMap == null) && (this.configMapName != null)) {
                configMap = envInfo.getCP4BACluster().createConfigMap(log, this.configMapName.toLowerCase(Locale.ENGLISH), "dbInitialized", "true", true);
                SysOut.printlnDetailed(indentStr + "ConfigMap '" + this.configMapName.toLowerCase(Locale.ENGLISH) + "' created recording successful execution of sub action");
            }
            
            // Deletion happens only after every action succeeded, so a failed run leaves the
            // ConfigMap in place and the next run will try again.
            if (this.removeConfigMapName != null) {
                if (removeConfigMap != null) {
                    envInfo.getCP4BACluster().deleteConfigMap(log, this.removeConfigMapName.toLowerCase(Locale.ENGLISH));
                    SysOut.printlnDetailed(indentStr + "Removed configMap '" + this.removeConfigMapName.toLowerCase(Locale.ENGLISH) + "'");
                } else {
                    SysOut.printlnDetailed(indentStr + "Skipped removing configMap '" + this.removeConfigMapName.toLowerCase(Locale.ENGLISH) + "' - ConfigMap does not exist");
                }
            }
            
            // Reached only when no action failed; allSkipped picks between the two success
            // statuses.
            return ((allSkipped == true) ? AutomationActionStatus.SUCCESSCONSIDERSKIPPED: AutomationActionStatus.SUCCESS); 
        } finally {
            //---------------------------------------------------------------------
            // delete solution if applicable
            //---------------------------------------------------------------------
            if (wfSolutionExists) {
                // Cleanup looks the project up by name and acronym, then deletes it by repository
                // id, project id and type short name. Any error is caught and logged, so cleanup
                // never replaces run's own result or exception.
                try {
                    String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
                    WF_PA basProject = BASManagerFacade.searchForWFPA(log, rConfig, basRESTEndpointUrl, paName, paAcronym, 5);
                    long startDelete = System.currentTimeMillis();
                    DeleteProjectResult deleteProjectResult = BASManagerFacade.deleteProject(log, rConfig, basRESTEndpointUrl, basProject.getRepoId(), basProject.getId(), basProject.getType().shortName);
                    long endDelete = System.currentTimeMillis();
                    
                    // A delete that returns without throwing can still report failure; its result
                    // details are logged instead of being thrown.
                    if (deleteProjectResult.successful) {
                        printFineSuccessMsg(log, isFineLoggable,  indentStr, CLASSNAME, "run", System.currentTimeMillis() - start,  //$NON-NLS-1$
                                            "Successfully deleted " + basProject.getType().label + " '" + basProject.getDisplayName() + "' (" + basProject.getAcronym() +
                                            ") - Took '" + DateUtil.convertMillisToString((endDelete - startDelete), true) +  "'");   //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        printFineFailureMsg(log, isFineLoggable,  indentStr, CLASSNAME, "run", System.currentTimeMillis() - start,  //$NON-NLS-1$
                                            "Failure deleting " + basProject.getType().label + " '" + basProject.getDisplayName() + "' (" + basProject.getAcronym() +
                                            ")"  + "\n" + deleteProjectResult.toString());
                    }
                } catch (Exception e) {
                    // paName is logged as is; it is set because wfSolutionExists can only be true
                    // after the project info was read.
                    printFineFailureMsg(log, isFineLoggable,  indentStr, CLASSNAME, "run", System.currentTimeMillis() - start,  //$NON-NLS-1$
                                        "Failure to deleting '" + paName + "' - Error: " + e + "\n" + Util.getStacktrace(e));
                }
            }


            // Runs on every exit after the start message: success, failure, ConfigMap skips and
            // exceptions all print the completion with the total elapsed time.
            printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
        }
    }
}
