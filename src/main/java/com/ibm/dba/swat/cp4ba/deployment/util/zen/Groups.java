/*
 * Collects the groups listed under a JSON results array, keeping them in response order and in a
 * map keyed by group name for lookup. It uses the same success flag and error message pattern as a
 * single Group.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.zen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Groups {

  private boolean success = true;
  private String errorMessage;
  private List<Group> groups = new ArrayList<Group>();
  /**
   * Keyed by Group.name; when two groups share a name, or both lack one and map to the null key,
   * the later one replaces the earlier here while the list keeps both.
   */
  private Map<String, Group> groupsByName = new HashMap<String, Group>();

  public Groups() {
  }

  public Groups(String errorMessage) {
    this.success = false;
    this.errorMessage = errorMessage;
  }

  public void setContent(JSONObject json) {

    // A missing results key gives zero iterations, leaving both collections empty.
    JSONArray groupsArr = json.has("results") ? json.getJSONArray("results") : null;
    int size = groupsArr != null ? groupsArr.length() : 0;
    for (int i = 0; i < size; i++) {
      Group group = new Group(groupsArr.getJSONObject(i));
      this.groups.add(group);
      this.groupsByName.put(group.name, group);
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

  public Group getGroup(String name) {
    return this.groupsByName.get(name);
  }

  public boolean hasGroup(String name) {
    return this.groupsByName.containsKey(name);
  }

  public List<Group> getGroups() {
    return this.groups;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Groups: \n");
    for (Group group : this.groups) {
      sb.append(group.toString()).append("\n");
    }
    return sb.toString();
  }
}
