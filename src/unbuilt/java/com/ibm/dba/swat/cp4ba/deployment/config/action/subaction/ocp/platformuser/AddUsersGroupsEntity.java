/*
 * Represents an LDAP user or group to add, with an enabled flag and role names on top of its
 * inherited attributes. fromJSON forces the action to ADD, lets the inherited parser read the
 * shared fields, then reads enabled and roles. toJSON reverses this and drops the action key,
 * because reading always resets the action anyway.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUsersGroupsEntity extends ModifyLocalLDAPEntity implements IAddUsersGroupsEntity {
  
  public static final String					ENABLED = "enabled";
  public static final String					ROLES = "roles";

  public boolean								enabled;
  /**
   * Starts empty so fromJSON can append to it. The public constructor replaces it with the
   * caller's list, which may be null.
   */
  public List<String>							roles = new ArrayList<String>();
  
  private AddUsersGroupsEntity() {
  }
  
  public AddUsersGroupsEntity(	boolean enabled, 
                                String dn,
                                String uid,
                                String cn,
                                String sn,
                                String displayName,
                                String userPwd,
                                String homeDirectory,
                                String mail,
                                Map<String, String> additionalAttributes,
                                List<MemberEntry> members,
                                List<String> roles) {
    super(ACTION_ADD_DELETE_UPDATE_CLONE.ADD, dn, uid, cn, sn, displayName, userPwd, homeDirectory, mail, additionalAttributes, members);
    this.enabled = enabled;
    this.roles = roles;
  }

  public static AddUsersGroupsEntity fromJSON(List<String> excludeUserAttributes, JSONObject json) {
    AddUsersGroupsEntity result = new AddUsersGroupsEntity();
    // This writes into the caller's JSON object, so whatever action it held is replaced by the ADD
    // label before parsing.
    json.put(ACTION_STR, ACTION_ADD_DELETE_UPDATE.ADD.label);
    fromJSON(result, excludeUserAttributes, json);    
    // A missing enabled key gives false, and a missing roles array leaves the role list empty.
    result.enabled = json.has(ENABLED) ? json.getBoolean(ENABLED) : false;
    JSONArray rolesArr = json.has(ROLES) ? json.getJSONArray(ROLES) : null;
    int len = rolesArr != null ? rolesArr.length() : 0;
    for (int i=0; i<len; i++) {
      result.roles.add(rolesArr.getString(i));
    }
    return result;
  }
  
  public JSONObject toJSON() {
    // The roles key is written only for a non-null list, while enabled is always written.
    JSONObject result = super.toJSON(false);
    result.remove(ACTION_STR);
    if (roles != null) {
      JSONArray rolesArr = new JSONArray();
      for (String role : roles) {
        rolesArr.put(role);
      }
      result.put(ROLES, rolesArr);
    }
    result.put(ENABLED, enabled);
    return result;
  }
  
  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public List<String> getRoles() {
    return roles;
  }
  
  @Override
  public boolean hasRoles() {
    // A null list and an empty list both count as having no roles.
    if (roles == null || roles.isEmpty()) {
      return false;
    }
    return true;
  }
  
  @Override
  public String toString() {
    return action.label + " - " + type.label + " dn '" + dn + "'";    
  }
  
}
