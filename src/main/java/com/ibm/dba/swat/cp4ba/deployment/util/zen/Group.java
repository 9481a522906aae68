/*
 * Holds one group read from a JSON object: its numeric id, name, description and attached roles.
 * It also carries a success flag and error message, so a failed lookup can be returned as a Group.
 * Parsing goes through setContent, which turns each roles entry into a Role, and the two list
 * helpers project those roles to their ids or names.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.zen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group {

  /**
   * Starts true; only the error constructor and setError turn it false, and nothing in this class
   * sets it back.
   */
  private boolean success = true;
  private String errorMessage;
  public Integer groupId;
  public String name;
  public String description;
  public List<Role> roles = new ArrayList<Role>();

  public Group() {
  }

  public Group(String errorMessage) {
    this.success = false;
    this.errorMessage = errorMessage;
  }

  public Group(JSONObject json) {
    setContent(json);
  }

  /**
   * Each absent key leaves its field null; roles are appended rather than replaced, so calling
   * this twice on one instance doubles the list.
   */
  public void setContent(JSONObject json) {

    this.groupId = json.has("group_id") ? json.getInt("group_id") : null;
    this.name = json.has("name") ? json.getString("name") : null;
    this.description = json.has("description") ? json.getString("description") : null;

    JSONArray rolesJSON = json.has("roles") ? json.getJSONArray("roles") : null;
    int len = rolesJSON != null ? rolesJSON.length() : 0;

    for (int i = 0; i < len; i++) {
      Object obj = rolesJSON.get(i);
      // Entries may be full role objects or bare strings; a bare string becomes a Role whose id is
      // that string and whose roleName stays null, so getRoleNames yields null for it.
      if (obj instanceof JSONObject) {
        roles.add(new Role(rolesJSON.getJSONObject(i)));
      } else {
        roles.add(new Role(rolesJSON.getString(i)));
      }
    }

  }

  public void setError(String errorMessage) {
    this.success = false;
    this.errorMessage = errorMessage;
  }

  public boolean isSucess() {
    return this.success;
  }

  public boolean isFailure() {
    return !this.success;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public List<String> getRoleIds() {
    List<String> result = new ArrayList<String>();
    for (Role role : this.roles) {
      result.add(role.id);
    }
    return result;
  }

  public List<String> getRoleNames() {
    List<String> result = new ArrayList<String>();
    for (Role role : this.roles) {
      result.add(role.roleName);
    }
    return result;
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("Group: ")
      .append(this.name)
      .append(" ('")
      .append(this.groupId)
      .append("'), description '")
      .append(this.description)
      .append("', roles ")
      .append(roles)
      .toString();
  }
}
