/*
 * Holds one user read from JSON, plus flags for success, creation and update so the same object
 * can report the outcome of a call. The three setUser overloads read three response shapes: a full
 * user record, a reply whose message code marks the account deleted, and a create or update reply
 * where the record sits in a one-element result array.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.zen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {

  private boolean success = true;
  /**
   * Set only by the five-argument setUser, which clears it again when the result reports failure.
   */
  private boolean created = false;
  private boolean updated = false;
  private String errorMessage;
  public String uid;
  public String username;
  public String displayName;
  public String email;
  public String approvalStatus;
  public String currentAccountStatus;
  public Boolean internalUser;
  public Boolean deletable;
  public List<String> userRoles = new ArrayList<String>();
  public List<String> permissions = new ArrayList<String>();

  public User() {
  }

  public User(JSONObject json) {
    setUser(json);
  }

  public User(String errorMessage) {
    this.success = false;
    this.errorMessage = errorMessage;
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

  public void setUpdated(boolean updated) {
    this.updated = updated;
  }

  public boolean isUpdated() {
    return this.updated;
  }

  public boolean isCreated() {
    return this.created;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public void setUser(JSONObject json) {
    // The uid is read through toString, so both numeric and string values become text.
    Object uidObj = json.has("uid") ? json.get("uid") : null;
    this.uid = uidObj != null ? uidObj.toString() : null;
    this.username = json.has("username") ? json.getString("username") : null;
    this.displayName = json.has("displayName") ? json.getString("displayName") : null;
    this.email = json.has("email") ? json.getString("email") : null;
    this.approvalStatus = json.has("approval_status") ? json.getString("approval_status") : null;
    this.currentAccountStatus = json.has("current_account_status") ? json.getString("current_account_status") : null;
    this.internalUser = json.has("internal_user") ? json.getBoolean("internal_user") : null;
    this.deletable = json.has("deletable") ? json.getBoolean("deletable") : null;

    // Roles and permissions are appended rather than replaced, so a second call on the same object
    // adds to the lists left by the first.
    JSONArray userRolesJSON = json.has("user_roles") ? json.getJSONArray("user_roles") : null;
    int len = userRolesJSON != null ? userRolesJSON.length() : 0;

    for (int i = 0; i < len; i++) {
      this.userRoles.add(userRolesJSON.getString(i));
    }

    JSONArray permissionsJSON = json.has("permissions") ? json.getJSONArray("permissions") : null;
    len = permissionsJSON != null ? permissionsJSON.length() : 0;

    for (int i = 0; i < len; i++) {
      this.permissions.add(permissionsJSON.getString(i));
    }
  }

  /**
   * Only uid and the given name are filled; the status becomes deleted when the message code
   * equals success exactly, case-sensitively, and -unknown- otherwise, while the success flag is
   * left unchanged.
   */
  public void setUser(JSONObject json, String userName) {
    Object uidObj = json.has("uid") ? json.get("uid") : null;
    this.uid = uidObj != null ? uidObj.toString() : null;
    this.username = userName;
    if (json.has("_messageCode_") && "success".equals(json.getString("_messageCode_"))) {
      this.currentAccountStatus = "deleted";
    } else {
      this.currentAccountStatus = "-unknown-";
    }
  }

  public void setUser(JSONObject json, boolean created, boolean updated, String email, List<String> userRoles) {
    this.created = created;
    this.updated = updated;

    // a single-element result array carries the user data including the uid;
    // otherwise only a message code and message are evaluated.

    JSONArray resultArr = json.has("result") ? json.getJSONArray("result") : null;
    // A result array of any other length, or none, falls through to the message-code check below.
    if ((resultArr != null) && (resultArr.length() == 1)) {
      JSONObject result = resultArr.getJSONObject(0);

      if ((result.has("success")) && ("false".equals(result.getString("success")))) {
        this.success = false;
        this.created = false;
        this.errorMessage = result.has("message") ? result.getString("message") : "unknown error";
      } else {
        // The reply supplies only uid, username and displayName, so email and roles come from the
        // caller's arguments and the remaining fields get fixed defaults.
        Object uidObj = result.has("uid") ? result.get("uid") : null;
        this.uid = uidObj != null ? uidObj.toString() : null;
        this.username = result.has("username") ? result.getString("username") : null;
        this.displayName = result.has("displayName") ? result.getString("displayName") : null;
        this.email = email;
        this.approvalStatus = "-unknown-";
        this.currentAccountStatus = "enabled";
        this.internalUser = false;
        this.deletable = true;
        this.userRoles = userRoles;
      }

    } else { // response cannot be analyzed: check success flag
      // The code is compared ignoring case, so Success or SUCCESS count; without the key the flag
      // keeps its previous value, true on a fresh object, and a success code sets it back to true
      // after an earlier setError.
      if (json.has("_messageCode_")) {
        String code = json.getString("_messageCode_");
        this.success = "success".equalsIgnoreCase(code);
      }

      if (!this.success) {
        this.errorMessage = json.has("message") ? json.getString("message") : "unknown error";
        this.updated = false;
      }

      // A null role list leaves the current roles in place instead of clearing them.
      if (userRoles != null) {
        this.userRoles = userRoles;
      }
    }
  }

  public boolean hasPermission(String permission) {
    if ((this.permissions != null) && (this.permissions.contains(permission))) {
      return true;
    }
    return false;
  }

  /**
   * userRoles can become null when the five-argument setUser copies a null argument in its result
   * branch; this then returns false.
   */
  public boolean hasRole(String role) {
    if ((this.userRoles != null) && (this.userRoles.contains(role))) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("User: ")
      .append(this.displayName)
      .append(" (name '")
      .append(this.username)
      .append("', id '")
      .append(this.uid)
      .append("', email '")
      .append(this.email)
      .append("'), approvalStatus '")
      .append(this.approvalStatus)
      .append("', currentAccountStatus '")
      .append(this.currentAccountStatus)
      .append("', internalUser '")
      .append(this.internalUser)
      .append("', deletable '")
      .append(this.deletable)
      .append("', userRoles ")
      .append(this.userRoles)
      .append("', permissions ")
      .append(this.permissions)
      .toString();
  }
}
