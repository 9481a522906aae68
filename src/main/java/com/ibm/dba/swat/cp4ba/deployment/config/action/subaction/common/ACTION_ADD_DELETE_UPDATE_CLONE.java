/*
 * Turns an action name from text into one of four constants, ignoring case, and maps a constant
 * back to the three-action ACTION_ADD_DELETE_UPDATE through transform.
 * ACTION_ADD_DELETE_UPDATE.transform maps the other way, so ADD, DELETE and UPDATE round-trip
 * between the two enums.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common;

public enum ACTION_ADD_DELETE_UPDATE_CLONE {
  ADD("add"),
  DELETE("delete"),
  UPDATE("update"),
  CLONE("clone");
  
  /**
   * Lowercase text that parse compares against, so changing it changes which input strings are
   * accepted.
   */
  public final String label;
  
  private ACTION_ADD_DELETE_UPDATE_CLONE(final String label) {
    this.label = label;
  }
  
  /**
   * CLONE has no counterpart in ACTION_ADD_DELETE_UPDATE and always ends in the
   * IllegalArgumentException.
   */
  public ACTION_ADD_DELETE_UPDATE transform() {
    if (this == ADD) {
      return ACTION_ADD_DELETE_UPDATE.ADD;
    } else if (this == DELETE) {
      return ACTION_ADD_DELETE_UPDATE.DELETE;
    } else if (this == UPDATE) {
      return ACTION_ADD_DELETE_UPDATE.UPDATE;
    } else {
      throw new IllegalArgumentException(label + " is not supported to be converted");
    }
  }
  
  /**
   * Strict form: an unrecognised value throws rather than returning null.
   */
  public static ACTION_ADD_DELETE_UPDATE_CLONE parse(final String value) {
    return parse(value, false);
  }
  
  /**
   * A null value matches no label. It gives null with failSilent, otherwise an exception naming
   * "null".
   */
  public static ACTION_ADD_DELETE_UPDATE_CLONE parse(final String value, final boolean failSilent) {
    // Labels are compared ignoring case, so "Clone" and "CLONE" both give CLONE.
    if(ADD.label.equalsIgnoreCase(value)) {
      return ADD;
    } else if (DELETE.label.equalsIgnoreCase(value)) {
      return DELETE;
    } else if (UPDATE.label.equalsIgnoreCase(value)) {
      return UPDATE;
    } else if (CLONE.label.equalsIgnoreCase(value)) {
      return CLONE;
    } else if(failSilent) {
      return null;
    } else {
      throw new IllegalArgumentException(value + " is not a known action");
    }
  }
}
