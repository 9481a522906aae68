/*
 * Builds a role either from a bare id string or from a JSON object in one of two shapes, telling
 * the shapes apart by whether a top-level role_name key exists.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.zen;

import org.json.JSONObject;

public class Role {

  public String id;
  public String key;
  public String roleName;
  public String description;

  public Role(String roleId) {
    this.id = roleId;
  }

  /**
   * In the full shape the name and description sit inside the nested doc object; without doc both
   * stay null and only id and key are filled.
   */
  public Role(JSONObject json) {

    if (json.has("role_name")) {
      // mini role
      this.roleName = json.getString("role_name");
      this.id = json.has("role_id") ? json.getString("role_id") : null;
    } else {
      // full role
      this.id = json.has("id") ? json.getString("id") : null;
      this.key = json.has("key") ? json.getString("key") : null;

      JSONObject doc = json.has("doc") ? json.getJSONObject("doc") : null;
      if (doc != null) {
        this.roleName = doc.has("role_name") ? doc.getString("role_name") : null;
        this.description = doc.has("description") ? doc.getString("description") : null;
      }
    }

  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("Role: ")
      .append(this.roleName)
      .append(" (id '")
      .append(this.id)
      .append("', key '")
      .append(this.key)
      .append("'), description '")
      .append(this.description)
      .append("'")
      .toString();
  }
}
