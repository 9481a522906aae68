/*
 * Adds role names, the replace-existing-roles choice and a no-argument toJSON to the common entity
 * accessors.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import java.util.List;

import org.json.JSONObject;

public interface IManageCloudPakUsersEntity extends IAbstractEntity {

  List<String> getRoles();

  Boolean isReplaceExistingRoles();

  JSONObject toJSON();
  
}
