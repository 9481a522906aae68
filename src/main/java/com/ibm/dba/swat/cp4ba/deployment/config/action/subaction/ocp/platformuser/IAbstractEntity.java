/*
 * Declares the accessors for the action, LDIF entry type and cn that AbstractEntity stores and
 * that its static parse fills through these setters.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry.TYPE;

public interface IAbstractEntity {

 ACTION_ADD_DELETE_UPDATE_CLONE getAction();
 
 void setAction(ACTION_ADD_DELETE_UPDATE_CLONE action);

 
  String getCN();
  
  void setCN(String cn);

  TYPE getType();
  
  void setType(TYPE type);
  
}
