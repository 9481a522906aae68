/*
 * Maps the action words "add", "delete" and "update" to constants, matching case-insensitively,
 * and converts each constant to the same-named ACTION_ADD_DELETE_UPDATE_CLONE constant.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common;

public enum ACTION_ADD_DELETE_UPDATE {
  ADD("add"),
  DELETE("delete"),
  UPDATE("update");
  
  public final String label;
  
  private ACTION_ADD_DELETE_UPDATE(final String label) {
    this.label = label;
  }
  
  public static ACTION_ADD_DELETE_UPDATE parse(final String value) {
    return parse(value, false);
  }
  
  public ACTION_ADD_DELETE_UPDATE_CLONE transform() {
    if (this == ADD) {
      return ACTION_ADD_DELETE_UPDATE_CLONE.ADD;
    } else if (this == DELETE) {
      return ACTION_ADD_DELETE_UPDATE_CLONE.DELETE;
    } else if (this == UPDATE) {
      return ACTION_ADD_DELETE_UPDATE_CLONE.UPDATE;
    } else {
      throw new IllegalArgumentException(label + " is not supported to be converted");
    }
  }
  
  /**
   * Each label is compared with equalsIgnoreCase, so "Add" or "ADD" give ADD; a null or unknown
   * value gives null when failSilent is set and otherwise throws, for example "null is not a known
   * action".
   */
  public static ACTION_ADD_DELETE_UPDATE parse(final String value, final boolean failSilent) {
    if(ADD.label.equalsIgnoreCase(value)) {
      return ADD;
    } else if (DELETE.label.equalsIgnoreCase(value)) {
      return DELETE;
    } else if (UPDATE.label.equalsIgnoreCase(value)) {
      return UPDATE;
    } else if(failSilent) {
      return null;
    } else {
      throw new IllegalArgumentException(value + " is not a known action");
    }
  }
}
