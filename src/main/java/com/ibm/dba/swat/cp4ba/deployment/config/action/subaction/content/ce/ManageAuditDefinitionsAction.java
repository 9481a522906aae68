/*
 * Builds an audit-definition sub-action from JSON config and, when run, applies those definitions
 * to one object store. createFromJSON resolves the object store name and credentials from the
 * config or falls back to the parent action, checks the required keys only when the sub-action is
 * enabled outside validation mode, and stores the parsed definitions. run opens a connection
 * through CEManagerUtil, confirms the object store exists, applies the definitions, and maps the
 * outcome to FAILURE, SKIP or SUCCESS. A connection that was opened is closed in the finally block
 * on every exit path.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ApplyAuditDefinitionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEAuditDefinitions;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects to one object store and applies the configured audit definitions. Returns SKIP when
 * nothing had to change.
 */
public class ManageAuditDefinitionsAction extends AbstractActionSubActionBase implements ISubAction {
  /**
   * Used as the logger key for the isFineLoggable and isInfoLoggable checks and in failure
   * messages.
   */
  public static final String CLASSNAME = ManageAuditDefinitionsAction.class.getName();

  /**
   * Returned by getIdentifier.
   */
  public static final String IDENTIFIER = "MANAGEAUDITDEFINITIONS";

  public static final String OBJECTSTORENAME = "objectStoreName";
  /**
   * USERNAME and PASSWORD are in neither expected-parameter list, so validation treats them as
   * optional and they may resolve to null.
   */
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";
  public static final String ENABLEAUDITHISTORY = "enableObjectStoreAuditHistory";
  public static final String AUDITCONFIGDEFINITION = "auditConfigDefinition";

  /**
   * objectStoreName may be inherited from the parent action, so it need not appear in this config.
   */
  private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(
    OBJECTSTORENAME
  );

  /**
   * These two keys must appear in this config itself.
   */
  private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
    ENABLEAUDITHISTORY,
    AUDITCONFIGDEFINITION
  );

  private String objectStoreName;
  private String username;
  private String password;

  /**
   * Boxed, but the constructor takes a primitive boolean, so this field is never null once
   * constructed.
   */
  private Boolean enableAuditHistory;
  private CEAuditDefinitions ceAuditDefinitions;
  
  public ManageAuditDefinitionsAction(CommonData commonData, String objectStoreName, String username, String password, boolean enableAuditHistory, CEAuditDefinitions ceAuditDefinitions) {
    super(commonData, false);
    
    this.objectStoreName = objectStoreName;
    this.username = username;
    this.password = password;
    this.enableAuditHistory = enableAuditHistory;
    this.ceAuditDefinitions = ceAuditDefinitions;
  }

  @Override
  public String getIdentifier() {
    return IDENTIFIER;
  }

  @Override
  public boolean isDownloadResourceSubAction() {
    // Returning false here and in isTestConnectionSubAction marks this as an ordinary work
    // sub-action.
    return false;
  }

  @Override
  public boolean isTestConnectionSubAction() {
    return false;
  }
  
  /**
   * Object store name and credentials come from this config, after resolution, or from the parent.
   */
  public static ManageAuditDefinitionsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
    CommonData commonData = getCommonData(debug, parent, localConfig, config);
    
    // A value in this config goes through resolve with localConfig; when the key is absent the
    // parent's value is used unchanged and may be null.
    String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
    String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
    String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);

    // Validation does not return early, so the action is still built below from whatever keys are
    // present.
    if (localConfig.isOnlyValidation()) {
      // Validation mode - only validation, no retrieval of any resources
      validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ManageAuditDefinitionsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
    } else {
      // isEnabled can be null; the required-key checks run only when it is explicitly true, so a
      // disabled or undetermined sub-action may lack every key.
      Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
      if (isEnabled != null && isEnabled.booleanValue()) {
        // Example: enabled, with no objectStoreName here or in the parent, this throws before
        // enableObjectStoreAuditHistory is checked.
        if (objectStoreName == null) {
          throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
        }
        if (!config.has(ENABLEAUDITHISTORY)) {
          throw new IllegalArgumentException("Parameter '" + ENABLEAUDITHISTORY + "' is missing");
        }
        if (!config.has(AUDITCONFIGDEFINITION)) {
          throw new IllegalArgumentException("Parameter '" + AUDITCONFIGDEFINITION + "' is missing");
        }
      }
    }

    // These reads run in every mode, including validation and disabled. An absent key falls
    // back to false or an empty definition array.
    boolean enableAuditHistory = config.has(ENABLEAUDITHISTORY) ? config.getBoolean(ENABLEAUDITHISTORY) : false;
    // The audit-history flag is passed to the definitions and is also kept on the action.
    CEAuditDefinitions ceAuditDefinitions = CEAuditDefinitions.fromJSON(enableAuditHistory, config.has(AUDITCONFIGDEFINITION) ? config.getJSONArray(AUDITCONFIGDEFINITION) : new JSONArray());
    
    // The resolved values are stored as given; nothing here re-checks them for null.
    ManageAuditDefinitionsAction result = new ManageAuditDefinitionsAction(
      commonData,
      objectStoreName,
      username,
      password,
      enableAuditHistory,
      ceAuditDefinitions
    );

    return result;
  }

  @Override
  public JSONObject toJSON() {
    // The common fields come first, and the sub-action keys are added on top.
    JSONObject result = toJSONCommon();

    // With org.json, putting a null value removes the key, so a null object store name leaves the
    // key out.
    result.put(OBJECTSTORENAME, this.objectStoreName);
    if (this.username != null) {
      result.put(USERNAME, this.username);
    }
    if (this.password != null) {
      result.put(PASSWORD, this.password);
    }
    result.put(ENABLEAUDITHISTORY, this.enableAuditHistory);
    // Serialized back from the parsed definitions.
    result.put(AUDITCONFIGDEFINITION, this.ceAuditDefinitions.toJSON());

    return result;
  }
  
  @Override
  public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
    String indentStr = getIndent(indent);
    // Taken before the disabled check and passed to printCompleteSubAction in the finally block to
    // report elapsed time.
    long start = System.currentTimeMillis();

    String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
    
    // handle disabled
    AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
    if (disabledCheckResult != null) {
      return disabledCheckResult;
    }
    printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

    // Stays null until a connection succeeds, so the finally block closes only a connection that
    // was actually opened.
    CPEConnection cpeConnection = null;
    try {
      try {
        // Only RuntimeException is caught here. It is reported and mapped to a failure status.
        cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, this.username, this.password, this.objectStoreName);        
      } catch (RuntimeException e) {
        printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
          .append("Failure - Logging into object store")
          .append(" '")
          .append(this.objectStoreName)
          .append("'")
          .append(" failed - ")
          .append(e)
          .toString()
        );

        // isSkipSubactionsOnFailure comes from the base class and decides whether a failure also
        // stops the remaining sub-actions; the same choice is made on all three failure paths.
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
      }
          
      // Connecting can succeed even when the named object store does not exist.
      if (!cpeConnection.isConnectedToObjectStore()) {
        // The object store name is included so the log shows which store was missing.
        printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
          .append("Failure updatin class definition - Object store")
          .append(" '")
          .append(this.objectStoreName)
          .append("'")
          .append(" does not exist")
          .toString()
        );
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
      }

      // Receives the URL prefix and object store name and reports both failure and whether
      // anything was modified.
      ApplyAuditDefinitionResult result = CEManagerUtil.handleAuditDefinitions(log, rConfig, cpeUrlPrefix, this.objectStoreName, this.ceAuditDefinitions);
      if (result.isFailure()) {
        // The result's own output is indented one level deeper than this sub-action's messages.
        printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
          .append("Failed to manage audit definitions:\n")
          .append(result.getOutput(indent + 1))
          .toString()
        );

        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
      }

      // When no definition needed changing, the result is SKIP rather than SUCCESS.
      if (!result.isModified()) {
        // The skip is logged before returning so the log explains why nothing was changed.
        printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
          .append("Skipping managing audit definitions - ")
          .append("All audit definitions are already correct")
          .toString()
        );
        return AutomationActionStatus.SKIP;
      }

      // The detailed output is logged only on success and failure, not on skip.
      printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
        .append("Successfully managed audit definitions:\n")
        .append(result.getOutput(indent + 1))
        .toString()
      );
      return AutomationActionStatus.SUCCESS;
    } finally {
      // Runs on every path after connecting, including the early failure returns.
      if (cpeConnection != null) {
        // The connection is released before the completion message is printed.
        CEManagerUtil.closeCPEConnection(log, cpeConnection);
      }

      // Also runs on the connection-failure return, so every run that printed a start message
      // prints a completion message.
      printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
    }
  }
}
