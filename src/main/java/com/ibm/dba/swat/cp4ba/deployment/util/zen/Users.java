/*
 * Parses the user_data array of a JSON response into User objects, keeping them in response order
 * and indexed by username and by display name. The combined lookups let callers pass either form
 * of a name, trying the username index first.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.zen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Users {

  private boolean success = true;
  private String errorMessage;
  private List<User> users = new ArrayList<User>();
  private Map<String, User> usersByName = new HashMap<String, User>();
  /**
   * Display names need not be unique; when two users share one, or several have none, the later
   * user wins in this map while the list keeps all of them.
   */
  private Map<String, User> usersByDisplayName = new HashMap<String, User>();

  public Users() {
  }

  public Users(String errorMessage) {
    this.success = false;
    this.errorMessage = errorMessage;
  }

  public void setContent(JSONObject json) {

    // A missing user_data key leaves all collections empty; each entry goes through the
    // one-argument User constructor.
    JSONArray usersArr = json.has("user_data") ? json.getJSONArray("user_data") : null;
    int size = usersArr != null ? usersArr.length() : 0;
    for (int i = 0; i < size; i++) {
      User user = new User(usersArr.getJSONObject(i));
      this.users.add(user);
      this.usersByName.put(user.username, user);
      this.usersByDisplayName.put(user.displayName, user);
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

  public User getUserByName(String name) {
    return this.usersByName.get(name);
  }

  public User getUserByDisplayName(String displayName) {
    return this.usersByDisplayName.get(displayName);
  }

  /**
   * A username match wins over a display-name match, so if one user's username equals another
   * user's display name the first is returned.
   */
  public User getUserByNameOrDisplayName(String value) {
    User result = getUserByName(value);
    if (result != null) {
      return result;
    }
    return getUserByDisplayName(value);
  }

  public boolean hasUserByName(String name) {
    return this.usersByName.containsKey(name);
  }

  public boolean hasUserByDisplayName(String displayName) {
    return this.usersByDisplayName.containsKey(displayName);
  }

  public boolean hasUserByNameOrDisplayName(String value) {
    if (hasUserByName(value) || hasUserByDisplayName(value)) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Users: \n");
    for (User user : this.users) {
      sb.append(user.toString()).append("\n");
    }
    return sb.toString();
  }
}
