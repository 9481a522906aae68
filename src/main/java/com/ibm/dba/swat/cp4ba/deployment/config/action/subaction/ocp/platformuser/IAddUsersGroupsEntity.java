/*
 * Adds an enabled flag and role names to a local-LDAP entity that is to be added.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import java.util.List;

public interface IAddUsersGroupsEntity extends IModifyLocalLDAPEntity {
    
  boolean isEnabled();
  
  List<String> getRoles();  
  
  boolean hasRoles();

}
