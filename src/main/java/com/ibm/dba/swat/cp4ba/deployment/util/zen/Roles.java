/*
 * Parses the JSON rows array into Role objects and indexes each one three ways, by role name, id
 * and description, so callers can resolve a role from any of those values. The two translate
 * methods turn lists of role names or descriptions into role ids.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.zen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Roles {

  private boolean success = true;
  private String errorMessage;
  private List<Role> roles = new ArrayList<Role>();
  /**
   * All three maps share the same Role objects; a value that repeats keeps only the last role with
   * it, and roles missing a value all land under the null key.
   */
  private Map<String, Role> rolesByRoleName = new HashMap<String, Role>();
  private Map<String, Role> rolesById = new HashMap<String, Role>();
  private Map<String, Role> rolesByDescription = new HashMap<String, Role>();

  public Roles() {
  }

  public Roles(String errorMessage) {
    this.success = false;
    this.errorMessage = errorMessage;
  }

  public void setContent(JSONObject json) {

    JSONArray rolesArr = json.has("rows") ? json.getJSONArray("rows") : null;
    int size = rolesArr != null ? rolesArr.length() : 0;
    for (int i = 0; i < size; i++) {
      Role role = new Role(rolesArr.getJSONObject(i));
      this.roles.add(role);
      this.rolesByRoleName.put(role.roleName, role);
      this.rolesById.put(role.id, role);
      this.rolesByDescription.put(role.description, role);
    }

  }

  public void setError(String errorMessage) {
    this.success = false;
    this.errorMessage = errorMessage;
  }

  public boolean isSucess() {
    return this.success;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public Role getRoleByRoleName(String roleName) {
    return this.rolesByRoleName.get(roleName);
  }

  public Role getRoleById(String id) {
    return this.rolesById.get(id);
  }

  public Role getRoleByDescription(String description) {
    return this.rolesByDescription.get(description);
  }

  public boolean hasRoleByRoleName(String roleName) {
    return this.rolesByRoleName.containsKey(roleName);
  }

  public boolean hasRoleById(String id) {
    return this.rolesById.containsKey(id);
  }

  public boolean hasRoleByDescription(String description) {
    return this.rolesByDescription.containsKey(description);
  }

  /**
   * Each entry is tried as a role name first and then as an existing id; unmatched entries are
   * dropped and duplicates kept. Example: with a role named Admin whose id is r1, the input Admin,
   * r1, x gives r1, r1.
   */
  public List<String> translateRolesByRoleName(List<String> roles) {
    List<String> result = new ArrayList<String>();
    for (String roleStr : roles) {
      Role role = getRoleByRoleName(roleStr);
      if (role != null) {
        result.add(role.id);
      } else {
        Role roleById = getRoleById(roleStr);
        if (roleById != null) {
          result.add(roleStr);
        }
      }
    }
    return result;
  }

  /**
   * Unlike the name variant this has no fallback to ids, so an entry that is already an id is
   * dropped unless it also equals some description.
   */
  public List<String> translateRolesByDescription(List<String> roles) {
    List<String> result = new ArrayList<String>();
    for (String roleStr : roles) {
      Role role = getRoleByDescription(roleStr);
      if (role != null) {
        result.add(role.id);
      }
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Roles: \n");
    for (Role role : this.roles) {
      sb.append(role.toString()).append("\n");
    }
    return sb.toString();
  }
}
