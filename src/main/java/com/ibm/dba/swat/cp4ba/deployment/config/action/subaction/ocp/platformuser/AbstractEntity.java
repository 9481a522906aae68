/*
 * Holds the action, LDIF entry type and cn shared by the platform-user entities, and moves them to
 * and from JSON. The static parse fills any IAbstractEntity through its setters, and toJSON writes
 * the same three keys back, so the output of one can be read by the other.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry.TYPE;

import org.json.JSONObject;

public abstract class AbstractEntity implements IAbstractEntity {

  public static final String							ACTION_STR = "action";
  public static final String							TYPE_STR = "type";
  public static final String							CN = "cn";
  protected ACTION_ADD_DELETE_UPDATE_CLONE			action;
  protected String									cn;
  protected TYPE									type;
  
  public AbstractEntity() {
  }

  /**
   * Every field is set, so a key missing from json overwrites the current value with null. Action
   * and type strings go through their enums' parse methods.
   */
  static public void parse(JSONObject json, IAbstractEntity en) {
    en.setAction(json.has(ACTION_STR) ? ACTION_ADD_DELETE_UPDATE_CLONE.parse(json.getString(ACTION_STR)) : null);
    en.setType(json.has(TYPE_STR) ? TYPE.parse(json.getString(TYPE_STR)) : null);
    en.setCN(json.has(CN) ? json.getString(CN) : null);
  }
  
  /**
   * Writes only non-null values, using the enum labels, so an entity read from JSON without these
   * keys writes none of them back.
   */
  public void toJSON(JSONObject json) {

    if (action != null && action.label != null) {
      json.put(ACTION_STR, action.label);
    }
    
    if (type != null && type.label != null) {
      json.put(TYPE_STR, type.label);
    }
    
    if (cn != null) {
      json.put(CN, cn);
    }
  }
  
  public AbstractEntity(String cn, ACTION_ADD_DELETE_UPDATE_CLONE action, TYPE type) {
    this.cn = cn;
    this.action = action;
    this.type = type;
  }

  /**
   * The two-state action is converted with transform(), so a null action throws
   * NullPointerException here.
   */
  public AbstractEntity(String cn, ACTION_ADD_DELETE_UPDATE action, TYPE type) {
    this.cn = cn;
    this.action = action.transform();
    this.type = type;
  }

  @Override
  public ACTION_ADD_DELETE_UPDATE_CLONE getAction() {
    return action;
  }

  @Override
  public void setAction(ACTION_ADD_DELETE_UPDATE_CLONE action) {
    this.action = action;
  }

  @Override
  public String getCN() {
    return cn;
  }

  @Override
  public void setCN(String cn) {
    this.cn = cn;
  }

  @Override
  public TYPE getType() {
    return type;
  }

  @Override
  public void setType(TYPE type) {
    this.type = type;
  }
 
}
