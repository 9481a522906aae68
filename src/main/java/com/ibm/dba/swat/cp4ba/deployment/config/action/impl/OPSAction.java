/*
 * Builds an OPS action from its configuration JSON and turns it back into JSON. The first
 * constructor resolves the description, name and base path through the local config. It then walks
 * the "subActions" array, passes each entry's body to the factory that matches the entry's single
 * key, and keeps the results in array order. The second constructor takes its values as given and
 * parses nothing. The key lookup methods answer for "name" and the skip-on-failure flag, and
 * toJSONObject writes the sub actions back in the same single-key wrapper shape the constructor
 * reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.DownloadResourcesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.PrintMessageAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OPS action that parses a list of typed sub-actions from JSON and keeps them in file
 * order. It also exposes "name" and the skip-on-failure flag through the key lookup methods.
 */
public class OPSAction extends AbstractActionBase {

  public static final String CLASSNAME = OPSAction.class.getName();
  public static final ACTIONS ACTION = ACTIONS.OPS;
  public static final String DEFAULTBASEPATH = "OPS";
  
  private String name;
  
  public OPSAction(ILog debug, int indent, IAction parent, ILocalConfig localConfig, AutomationScriptValidationStats stats, JSONObject config) {
    // A "relativeBasePath" value is resolved through localConfig first. Without it the path is
    // "OPS".
    super(getCommonData(debug, parent, localConfig, config), 
            (config.has("relativeBasePath")) ? resolve(debug, localConfig, config.getString("relativeBasePath")) : DEFAULTBASEPATH);
    // Sub action factories add their message counts here. The finally block merges them into the
    // caller's stats even when parsing throws, so partial counts still reach the caller.
    AutomationScriptValidationStats localStats = new AutomationScriptValidationStats(); 
    if(debug.isFineLoggable(CLASSNAME))debug.log(LogLevel.FINE, CLASSNAME, "OPSAction-Constructor", "Starting to load configuration for 'OPSAction'");
    if(localConfig.isOnlyValidation()) SysOut.println("\n"+getIndent(indent)+"Starting to load configuration for 'OPSAction'");
    try {
      isEnabled = isEnabled(debug, localConfig, config);
      isSkipSubactionsOnFailure = isFailAndSkipRemaining(debug, parent, config);
      description = (config.has("description")) ? resolve(debug, localConfig, config.getString("description")) : null;
      name = (config.has("name")) ? resolve(debug, localConfig, config.getString("name")) : null;
      
      // This local array hides the inherited subActions list, which is why parsed entries are
      // added through this.subActions below.
      JSONArray subActions = config.has("subActions") ? config.getJSONArray("subActions") : null;
      if(subActions!=null) {
        //parsing
        for(int i=0; i<subActions.length(); i++) {
          JSONObject subActionJSON = subActions.getJSONObject(i);
          // Each entry is expected to be an object such as {"PRINTMESSAGE": {...}}. Only the first
          // key its iterator yields is read, and an empty object makes next() throw
          // NoSuchElementException.
          String subActionType = subActionJSON.keys().next();
          ISubAction subAction = null;
          if("DOWNLOADRESOURCES".equals(subActionType)) subAction = DownloadResourcesAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
          else if("PRINTMESSAGE".equals(subActionType)) subAction = PrintMessageAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
          else {SysOut.println(getIndent(indent)+"Failure - Unknown OPS sub action of type '"+subActionType+"'");throw new IllegalArgumentException("Failure - Unknown OPS sub action of type '"+subActionType+"'");}
          // A factory that returns null leaves that entry out, so the kept list can be shorter
          // than the array.
          if(subAction!=null) this.subActions.add(subAction);
        }  
      }
    }catch(JSONException e) {
      // Only JSONException is caught here, logged with the whole config at indent 1 and rethrown.
      // The IllegalArgumentException for an unknown type passes through uncaught, though the
      // finally block still runs.
      debug.log(LogLevel.SEVERE, CLASSNAME, "OPSAction-Constructor","Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
      SysOut.println("OPSAction-Constructor"+" - "+"Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
      throw e;
    }finally {
      if(debug.isFineLoggable(CLASSNAME))debug.log(LogLevel.FINE, CLASSNAME, "OPSAction-Constructor", "Finished loading configuration for 'OPSAction' - "+localStats.toString());
      if(localConfig.isOnlyValidation())SysOut.println(getIndent(indent)+"Finished loading configuration for 'OPSAction' - "+localStats.toString());
      stats.add(localStats);
    }
  }
  
  /**
   * constructor with explicitly given values
   */
  public OPSAction(JSONObject config, 
          boolean isEnabled, boolean isSkipSubactionsOnFailure, 
          String description, String relativeBasePath,
          String name) {
    // No parent, local config or validation stats are involved, and relativeBasePath is stored as
    // given with no "OPS" default. Sub actions are added afterwards through addSubAction.
    super(new AbstractActionSubActionBase.CommonData(null, config, isEnabled, isSkipSubactionsOnFailure, null, description, 0, 0, null, null, false), relativeBasePath);
    this.name=name;
  }
  
  @Override
  public String getIdentifier() {return ACTION.id;}

  @Override
  public boolean hasKey(String key) {
    // Key matching ignores case. "name" counts as present only when a name was set, while the skip
    // flag is always reported as present.
    if("name".equalsIgnoreCase(key) && this.name != null) return true;
    if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return true;
    return false;
  }

  @Override
  public String getValue(String key) {
    if("name".equalsIgnoreCase(key)) return this.name;
    return null;
  }
  
  @Override
  public Boolean getValueBool(String key) {
    // Only the skip flag has a boolean value. Any other key, "name" included, throws
    // IllegalArgumentException.
    if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return this.isSkipSubactionsOnFailure;
    throw new IllegalArgumentException();
  }

  /**
   * Appends after any sub actions parsed from JSON, and toJSONObject writes them in this order.
   */
  public void addSubAction(ISubAction subAction) {
    this.subActions.add(subAction);
  }
  /**
   * returns the json representation
   */
  @Override
  public JSONObject toJSONObject() {
    JSONObject result=toJSONCommon();
    JSONArray arr = new JSONArray();
    for(ISubAction subAction:subActions) {
      JSONObject tmp = new JSONObject();
      // Wrapping each body under its identifier gives the same one-key shape the constructor
      // parses, so the output can be read in again.
      tmp.put(subAction.getIdentifier(), subAction.toJSON());
      arr.put(tmp);
    }
    // The path written is the value already resolved at construction (or "OPS"), not the raw
    // configuration text.
    result.put("relativeBasePath",relativeBasePath);
    // Passing a null name to org.json's put removes the key, so the output has no "name" entry
    // when the name is unset. The common keys (enabled, description, skip flag, delays) come
    // from toJSONCommon.
    result.put("name",name);
    result.put("subActions", arr);
    return result;
  }
}
