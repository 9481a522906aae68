/*
 * Runs a configured list of GraphQL statements against the content engine as one sub-action, with
 * per-statement enablement and expected-error handling. createFromJSON reads credentials, the
 * continue-on-failure flag and the statement list from the JSON config, and builds the action;
 * toJSON writes the same shape back. run resolves each statement's fields through
 * ReplacementVarResolver and executes it with ECMGraphQLHelper. It records a per-statement
 * pass/fail map that later statements' enabled expressions can see, and it folds the outcomes into
 * one AutomationActionStatus.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.graphql.ECMGraphQLHelper;
import com.ibm.dba.swat.cp4ba.tools.graphql.GraphQLExecutionResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecuteGraphQLStmtsAction extends AbstractActionSubActionBase implements ISubAction {
  public static final String CLASSNAME = ExecuteGraphQLStmtsAction.class.getName();

  public static final String IDENTIFIER = "EXECUTEGRAPHQL";

  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";
  private static final String CONTINUEONFAILURE = "continueOnFailure";
  private static final String STMTS = "stmts";

  private static final String ENABLED = "enabled";
  private static final String NAME = "name";
  private static final String EXPECTEDGRAPHQLSTATUSCODE = "expectedGraphQLErrorSatusCode";
  private static final String STMT = "stmt";
  private static final String VARIABLES = "variables";

  /**
   * Only the statement list is mandatory during validation; credentials and the failure flag fall
   * back to the defaults declared below.
   */
  private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
    STMTS
  );

  private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
  static {
    OPTIONALCONFIGPARAMS.put(USERNAME, new Optional(true, "-none-"));
    OPTIONALCONFIGPARAMS.put(PASSWORD, new Optional(true, "-none-"));
    OPTIONALCONFIGPARAMS.put(CONTINUEONFAILURE, new Optional(true, "false"));
  }

  /**
   * One statement entry; every field is kept as an unresolved string so replacement variables are
   * evaluated at run time, not at parse time.
   */
  public static class Stmt {
    private String enabled;
    private String name;
    private String expectedGraphQLSatusCode;
    private String stmt;
    private String variables;

    public Stmt(String enabled, String name, String expectedGraphQLSatusCode, String stmt, String variables) {
      this.enabled = enabled;
      this.name = name;
      this.expectedGraphQLSatusCode = expectedGraphQLSatusCode;
      this.stmt = stmt;
      this.variables = variables;
    }

    /**
     * A missing enabled key becomes the string "false", so an entry must opt in explicitly or it
     * is skipped; other missing keys stay null.
     */
    public static Stmt fromJSON(JSONObject json) {
      String enabled = json.has(ENABLED) ? json.getString(ENABLED) : "false";
      String name = json.has(NAME) ? json.getString(NAME) : null;
      String expectedGraphQLSatusCode = json.has(EXPECTEDGRAPHQLSTATUSCODE) ? json.getString(EXPECTEDGRAPHQLSTATUSCODE) : null;
      String stmt = json.has(STMT) ? json.getString(STMT) : null;
      String variables = json.has(VARIABLES) ? json.getString(VARIABLES) : null;

      return new Stmt(enabled, name, expectedGraphQLSatusCode, stmt, variables);
    }

    /**
     * The expected status code and variables are written only when set, so entries without them
     * round-trip without extra keys.
     */
    public JSONObject toJSON() {
      JSONObject result = new JSONObject();

      result.put(ENABLED, this.enabled);
      result.put(NAME, this.name);
      if (this.expectedGraphQLSatusCode != null) {
        result.put(EXPECTEDGRAPHQLSTATUSCODE, this.expectedGraphQLSatusCode);        
      }
      result.put(STMT, this.stmt);
      if (this.variables != null) {
        result.put(VARIABLES, this.variables);
      }

      return result;
    }
  }

  /**
   * Builds the action from its JSON config; credentials given in the config are resolved
   * immediately, otherwise the parent action's values are inherited.
   */
  public static ExecuteGraphQLStmtsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
    CommonData commonData = getCommonData(debug, parent, localConfig, config);

    String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
    String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);

    // In validation mode problems are reported into stats rather than thrown, and the statement
    // list is still parsed below.
    if (localConfig.isOnlyValidation()) {
      // Validation mode - only validation, no retrieval of any resources
      validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ExecuteGraphQLStmtsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
    } else {
      // Outside validation, a missing statement list is fatal only when the sub-action is enabled;
      // a disabled or undetermined one falls through and gets an empty list.
      Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
      if (isEnabled != null && isEnabled.booleanValue()) {
        if (!config.has(STMTS)) {
          throw new IllegalArgumentException("Parameter '" + STMTS + "' is missing");
        }
      }
    }

    // Defaults to false, so the first failed statement ends the run unless the config says
    // otherwise.
    boolean continueOnFailure = config.has(CONTINUEONFAILURE) ? config.getBoolean(CONTINUEONFAILURE) : false;

    List<Stmt> stmts = new ArrayList<Stmt>();
    JSONArray stmtsArr = config.has(STMTS) ? config.getJSONArray(STMTS) : null;
    int size = stmtsArr != null ? stmtsArr.length() : 0;
    for (int i = 0; i < size; i++) {
      stmts.add(Stmt.fromJSON(stmtsArr.getJSONObject(i)));
    }

    return new ExecuteGraphQLStmtsAction(commonData, username, password, continueOnFailure, stmts);
  }

  private String username;
  private String password;
  private boolean continueOnFailure;
  private List<Stmt> stmts;

  public ExecuteGraphQLStmtsAction(
    CommonData commonData,
    String username,
    String password,
    boolean continueOnFailure,
    List<Stmt> stmts
  ) {
    // The false flag is passed to the common base constructor; its meaning is defined there.
    super(commonData, false);

    this.username = username;
    this.password = password;
    this.continueOnFailure = continueOnFailure;
    this.stmts = stmts;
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

  /**
   * Credentials are written only when present; continueOnFailure and the statement array are
   * always written, an empty array included.
   */
  @Override
  public JSONObject toJSON() {
    JSONObject result = toJSONCommon();

    if (this.username != null) {
      result.put(USERNAME, this.username);
    }
    if (this.password != null) {
      result.put(PASSWORD, this.password);
    }
    result.put(CONTINUEONFAILURE, this.continueOnFailure);
    JSONArray stmtsArr = new JSONArray();
    for (Stmt stmt : this.stmts) {
      stmtsArr.put(stmt.toJSON());
    }
    result.put(STMTS, stmtsArr);

    return result;
  }

  @Override
  public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
    String indentStr = getIndent(indent);
    long start = System.currentTimeMillis();

    // handle disabled
    AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
    if (disabledCheckResult != null) {
      return disabledCheckResult;
    }
    printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

    // Stays SUCCESSCONSIDERSKIPPED unless at least one mutation counts as successful, so a run of
    // queries alone never reports plain SUCCESS.
    AutomationActionStatus actionResult = AutomationActionStatus.SUCCESSCONSIDERSKIPPED;

    try {
      // Maps each statement's raw, unresolved name to true or false and is passed only when
      // resolving enabled, letting a later statement's enablement depend on an earlier outcome.
      Map<String, Object> localExecutionResults = new HashMap<String, Object>();

      for (Stmt stmt : this.stmts) {
        // Boolean.valueOf yields true only for the text "true" in any case; null or any other
        // resolved value disables the statement.
        boolean localIsEnabled = Boolean.valueOf(ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, localExecutionResults, false, stmt.enabled));
        String localName = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, stmt.name);

        if (localIsEnabled) {
          String localStmt = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, stmt.stmt);
          String localVariables = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, stmt.variables);

          // The fifth argument is passed as null to the helper.
          GraphQLExecutionResult result = ECMGraphQLHelper.executeGraphQL(log, rConfig, this.username, this.password, null, localStmt, localVariables);
          if (result.isFailure()) {
            // A failure whose error status code equals the configured expected code counts as
            // success; a failure with a null or different code is a real failure.
            if ((stmt.expectedGraphQLSatusCode != null) && (stmt.expectedGraphQLSatusCode.equals(result.getErrorStatusCode()))) {
              printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
                .append("Executed GraphQL ")
                .append(result.isQuery() ? "Query" : "Mutation")
                .append(" '")
                .append(localName)
                .append("'\n with expected statusCode '")
                .append(stmt.expectedGraphQLSatusCode)
                .append("'")
                .append(" - Result:\n")
                .append(result)
                .toString()
              );
              // Keyed by the raw name, so two entries with the same name overwrite each other's
              // recorded outcome.
              localExecutionResults.put(stmt.name, true);

              if (result.isMutation()) {
                actionResult = AutomationActionStatus.SUCCESS;
              }
            } else {
              printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
                .append("Failure to execute GraphQL statement '")
                .append(localName)
                .append("'")
                .append(" - Error: '")
                .append(result.toString())
                .append("'")
                .toString()
              );
              localExecutionResults.put(stmt.name, false);

              if (!this.continueOnFailure) {
                // Stops at the first failure when continueOnFailure is off; the inherited skip
                // flag decides whether remaining sibling sub-actions are skipped too.
                return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
              }
            }
          } else {
            // When an expected error code is configured, a successful execution is treated as a
            // failure, because the statement was meant to be rejected.
            if (stmt.expectedGraphQLSatusCode != null) {
              printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
                .append("GraphQL statement '")
                .append(localName)
                .append("'")
                .append(" executed successfully but expected error with statusCode '")
                .append(stmt.expectedGraphQLSatusCode)
                .append("'")
                .toString()
              );
              localExecutionResults.put(stmt.name, false);

              if (!this.continueOnFailure) {
                return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
              }
            } else {
              printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
                .append("Successfully executed GraphQL ")
                .append(result.isQuery() ? "Query" : "Mutation")
                .append(" '")
                .append(localName)
                .append("'")
                .append("\nResult:\n")
                .append(result)
                .toString()
              );
              localExecutionResults.put(stmt.name, true);

              // Example: a query followed by a successful mutation ends as SUCCESS; the query
              // alone would leave SUCCESSCONSIDERSKIPPED.
              if (result.isMutation()) {
                actionResult = AutomationActionStatus.SUCCESS;
              }            
            }
          }
        } else {
          // A disabled statement is recorded as passed, so statements that depend on it are not
          // blocked by the skip.
          localExecutionResults.put(stmt.name, true);
          printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
            .append("Skipping execution of GraphQL statement ")
            .append(" '")
            .append(localName)
            .append("'")
            .append(" - Statement is disabled")
            .toString()
          );
        }
      }

      // With continueOnFailure on, failed statements are only logged and recorded; they do not
      // change the returned status.
      return actionResult;
    } finally {
      // Runs on both the normal return and the early failure returns, so the completion message
      // and elapsed time are always logged once the start message was printed.
      printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
    }
  }
}
