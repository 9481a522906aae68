/*
 * Creates a named storage policy in a content engine object store and ties it to an existing
 * storage area. createFromJSON reads the parameters from JSON and resolves each through the local
 * config, taking the object store name from this config or else from the parent action. In
 * validation-only mode it only runs validateConfig; otherwise it rejects missing parameters when
 * the action is enabled. run connects to the object store and lists the existing policies,
 * skipping if the named policy is already there. It then looks up the storage area, creates the
 * policy against it, and closes the connection in a finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.StorageAreas;
import com.ibm.dba.swat.cp4ba.deployment.util.content.StoragePolicies;
import com.ibm.dba.swat.cp4ba.deployment.util.content.StoragePolicyCreationResult;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CreateStoragePolicyAction extends AbstractAction implements ISubAction {

  public static final String CLASSNAME = CreateStoragePolicyAction.class.getName();
  public static final String IDENTIFIER = "CREATESTORAGEPOLICY";
  
  /**
   * Parameters that may be supplied by the parent action instead of this config; createFromJSON
   * falls back to parent.getValue for objectStoreName.
   */
  private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName");
  /**
   * Parameters this action's config must carry; when the action is enabled outside validation-only
   * mode, a missing one raises IllegalArgumentException.
   */
  private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("storagePolicyName", "storageAreaName");
  /**
   * Optional parameters handed to validateConfig together with the expected lists; only the
   * description is registered here.
   */
  private static final Map<String,Optional> OPTIONALCONFIGPARAMS = new HashMap<String,Optional>();
  static {
    OPTIONALCONFIGPARAMS.put("storagePolicyDescription", new Optional(true, "-null-"));
  }
  
  private String objectStoreName;
  private String storagePolicyName;
  private String storagePolicyDescription;
  private String storageAreaName;
  
  /**
   * Missing-parameter exceptions are thrown only when not validating and isEnabled is true, so a
   * disabled action can still be built with null names. Absent values stay null in every mode,
   * because each value is resolved only when its key is present.
   */
  public static CreateStoragePolicyAction createFromJSON(final ILog debug, final int indent, final ILocalConfig localConfig, final IAction parent,
      final AutomationScriptValidationStats stats, final JSONObject config) {
    final CommonData commonData = getCommonData(debug, parent, config);
    String objectStoreName = null;
    // A value in this config wins over the parent's; for example, "objectStoreName" set to OS1
    // here ignores whatever the parent holds.
    if (config.has("objectStoreName")) {
      objectStoreName = resolve(localConfig, config.getString("objectStoreName"));
    } else {
      objectStoreName = parent.getValue("objectStoreName");
    }

    if (localConfig.isOnlyValidation()) {
      // The logger is passed on only when info logging is enabled for this class; otherwise
      // validateConfig receives null.
      final ILog log = debug.isInfoLoggable(CLASSNAME) ? debug : null;
      validateConfig(log, indent, false, CreateStoragePolicyAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
    }
    else if (isEnabled(debug, parent, config)) {
      // objectStoreName is checked for null rather than by key because it may have come from the
      // parent instead of this config.
      if (objectStoreName == null) throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");

      if (!config.has("storagePolicyName")) throw new IllegalArgumentException("Parameter 'storagePolicyName' is missing");
      if (!config.has("storageAreaName")) throw new IllegalArgumentException("Parameter 'storageAreaName' is missing");
    }

    // Resolved in every mode, so validation-only runs still produce an action object with whatever
    // values are present.
    final String storagePolicyName = config.has("storagePolicyName") ? resolve(localConfig, config.getString("storagePolicyName")) : null;
    String storagePolicyDescription = null;
    if (config.has("storagePolicyDescription")) {
      storagePolicyDescription = resolve(localConfig, config.getString("storagePolicyDescription"));
    }
    final String storageAreaName = config.has("storageAreaName") ? resolve(localConfig, config.getString("storageAreaName")) : null;
    
    
    return new CreateStoragePolicyAction(commonData, objectStoreName, storagePolicyName, storagePolicyDescription, storageAreaName);
  }
  
  /**
   * All four names may be null when built from a disabled or validation-only config; run assumes
   * they are set.
   */
  public CreateStoragePolicyAction(final CommonData commonData, final String objectStoreName, final String storagePolicyName, final String storagePolicyDescription, final String storageAreaName) {
    super(commonData, false);

    this.objectStoreName = objectStoreName;
    this.storagePolicyName = storagePolicyName;
    this.storagePolicyDescription = storagePolicyDescription;
    this.storageAreaName = storageAreaName;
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
  @Override
  public JSONObject toJSON() {
    // Starts from the shared fields and adds this action's four parameters; with org.json, putting
    // a null value removes the key, so a missing description is simply left out.
    final JSONObject result = toJSONCommon();

    result.put("objectStoreName", objectStoreName);
    
    result.put("storagePolicyName", storagePolicyName);
    result.put("storagePolicyDescription", storagePolicyDescription);
    result.put("storageAreaName", storageAreaName);
    
    return result;
  }

  @Override
  protected String getSubActionLabel(final Class clazz) {
    final String superLabel = super.getSubActionLabel(clazz);
    // Appends the policy name to the shared label, for example "<super label> -
    // StoragePolicy=POL1".
    return superLabel + " - StoragePolicy="+storagePolicyName;
  }
  
  @Override
  public AutomationActionStatus run(final ILog debug, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, final Map<String,String> globalContext, final Map<String,Object> internalContext) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final String indentStr = getIndent(indent);
    final long start = System.currentTimeMillis();
    final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
    
    // Any non-null result means the sub-action is disabled; SKIP is returned whatever that result
    // was. Returning here, outside the try, means no start or completion message is printed.
    final AutomationActionStatus disabledResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr);
    if (disabledResult != null) {
      return AutomationActionStatus.SKIP;
    }
    
    printStartSubAction(debug, isFineLoggable, getClass(), indentStr);
    // Declared outside the try so the finally block can tell whether a connection was actually
    // opened.
    CPEConnection cpeConnection = null;
    try {
      try {
        cpeConnection = CPEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, objectStoreName);
      } catch (final RuntimeException e) {
        if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure - Logging into object store '"+objectStoreName+"' failed - "+e);
        SysOut.println(indentStr + "Failure - Logging into object store '"+objectStoreName+"' failed - "+e);
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
      }

      final StoragePolicies storagePolicies = CPEManagerUtil.getStoragePolicies(debug, cpeConnection);

      // If the policy list cannot be read, there is no way to tell whether the policy exists, so
      // the run fails rather than risking a duplicate.
      if (!storagePolicies.isSucess()) {
        if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to check existing storage policies - Error: '"+storagePolicies.getErrorMessage()+"'");
        SysOut.println(indentStr + "Failure to check existing storage policies - Error: '"+storagePolicies.getErrorMessage()+"'");
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
      }

      // An existing policy with the same name is treated as already done, so rerunning the script
      // returns SKIP instead of failing.
      if (storagePolicies.hasStoragePolicy(storagePolicyName)) {
        if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping creation of storage policy '"+storagePolicyName+"' - Storage policy already exists");
        SysOut.println(indentStr + "Skipping creation of storage policy '"+storagePolicyName+"' - Storage policy already exists");
        return AutomationActionStatus.SKIP;
      }

      final StorageAreas storageAreas = CPEManagerUtil.getStorageAreas(debug, cpeConnection);

      if (!storageAreas.isSucess()) {
        if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to check existing storage areas - Error: '"+storageAreas.getErrorMessage()+"'");
        SysOut.println(indentStr + "Failure to check existing storage areas - Error: '"+storageAreas.getErrorMessage()+"'");
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
      }

      // The policy is created against the storage area object looked up by name, so an unknown
      // area name fails here before anything is created.
      if (!storageAreas.hasStorageArea(storageAreaName)) {
        if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to find storage area '"+storageAreaName+"'");
        SysOut.println(indentStr + "Failure to find storage area '"+storageAreaName+"'");
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
      }

      // Passes the StorageArea object taken from the fetched list, not its name.
      final StoragePolicyCreationResult result = CPEManagerUtil.createStoragePolicy(debug, cpeConnection, storagePolicyName, storagePolicyDescription, storageAreas.getStorageArea(storageAreaName));
      
      if (!result.isSucess()) {
        if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to create storage policy '"+storagePolicyName+"' - Error: '"+result.getErrorMessage()+"'");
        SysOut.println(indentStr + "Failure to create storage policy '"+storagePolicyName+"' - Error: '"+result.getErrorMessage()+"'");
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
      }
      // The Id logged is read from the policy object returned in the creation result.
      if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully created storage policy '"+storagePolicyName+"' with Storage Area '"+storageAreaName+"' - Id '"+result.getStoragePolicy().get_Id()+"'");
      SysOut.println(indentStr + "Successfully created storage policy '"+storagePolicyName+"' with Storage Area '"+storageAreaName+"' - Id '"+result.getStoragePolicy().get_Id()+"'");
      return AutomationActionStatus.SUCCESS;
      
    } finally {
      // Runs after every return inside the try, including the failure and skip paths. The
      // connection is closed only when the login succeeded.
      if (cpeConnection != null) {
        CPEManagerUtil.closeCPEConnection(debug, cpeConnection);
      }
      // The completion message uses the start time captured at the top of run and is printed on
      // every path that printed the start message.
      printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start);
    }
  }
}
