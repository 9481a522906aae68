/*
 * Turns an action name into one of four constants, ignoring case, through a strict and a lenient
 * parse. Unlike the clone variant it has no transform to the three-action enum, and DISPLAY takes
 * the place of CLONE.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common;

public enum ACTION_ADD_DELETE_UPDATE_DISPLAY {
  ADD("add"),
  DELETE("delete"),
  UPDATE("update"),
  DISPLAY("display");
  
  public final String label;
  
  private ACTION_ADD_DELETE_UPDATE_DISPLAY(final String label) {
    this.label = label;
  }
  
  /**
   * Delegates with failSilent false, so an unknown value such as "show" throws.
   */
  public static ACTION_ADD_DELETE_UPDATE_DISPLAY parse(final String value) {
    return parse(value, false);
  }
  
  /**
   * Returns null for an unknown or null value when failSilent is set, otherwise throws
   * IllegalArgumentException.
   */
  public static ACTION_ADD_DELETE_UPDATE_DISPLAY parse(final String value, final boolean failSilent) {
    if(ADD.label.equalsIgnoreCase(value)) {
      return ADD;
    } else if (DELETE.label.equalsIgnoreCase(value)) {
      return DELETE;
    } else if (UPDATE.label.equalsIgnoreCase(value)) {
      return UPDATE;
    } else if (DISPLAY.label.equalsIgnoreCase(value)) {
      return DISPLAY;
    } else if(failSilent) {
      return null;
    } else {
      throw new IllegalArgumentException(value + " is not a known action");
    }
  }
}
