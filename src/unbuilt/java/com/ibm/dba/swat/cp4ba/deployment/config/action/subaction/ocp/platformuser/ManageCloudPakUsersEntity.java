/*
 * Carries one role request for a user or group. It holds the roles, whether to replace existing
 * ones, an optional reference whose roles are copied, and optional settings for a numbered series
 * of users or users derived from LDAP. fromJSON and toJSON convert it to and from JSON, reading
 * and writing the name key in place of cn. isEnumeration, isCopyRolesFromReference and
 * generateUserName interpret the optional fields without looking at the action.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry.TYPE;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageCloudPakUsersEntity extends ModifyLocalLDAPEntity implements IManageCloudPakUsersEntity {

  private static final String				NAME = "name";
  private static final String				SKIPIFFIRSTUSERDOESNOTEXIST = "skipIfFirstUserDoesNotExist";
  /**
   * The field isGroup is stored under this key, not under a key named after the field.
   */
  private static final String				ISSOURCEAGROUP = "roleCopySourceIsGroup";
  private static final String				ROLECOPYSOURCENAME = "roleCopySourceName";
  private static final String				DERIVEFROMLDAP = "deriveUsersFromLDAPIfAvailable";
  private static final String				USERBASENAME = "userBaseName";
  private static final String				USERNUMBERINGFORMATTER = "userNumberingFormatter";
  private static final String				USERSTARTNUMBER = "userStartNumber";
  private static final String				USERTARGETNUMBER = "userTargetNumber";
  private static final String				ROLES = "roles";
  private static final String				REPLACEEXISTINGROLES = "replaceExistingRoles";
  
  /**
   * These settings stay null when their keys are missing from JSON, and toJSON leaves out every
   * null one, so their absence survives a round trip.
   */
  public Boolean							skipIfFirstUserDoesNotExist;
  public Boolean 							isGroup;
  private String							roleCopySourceName;
  public Boolean							deriveUsersFromLDAPIfAvailable;
  public String 							userBaseName;
  public String 							userNumberingFormatter;
  public Integer 							userStartNumber;
  public Integer 							userTargetNumber;
  public List<String>							roles = new ArrayList<String>();
  public Boolean								replaceExistingRoles;
   
  public ManageCloudPakUsersEntity() {
  }
  
  /**
   * Passes a null cn, so toJSON writes no name key unless cn is set later. The primitive
   * replaceExistingRoles is boxed, so it is never null after this constructor.
   */
  public ManageCloudPakUsersEntity(Boolean skipIfFirstUserDoesNotExist,
                                   Boolean 							isGroup,
                                   String							roleCopySourceName,
                                   Boolean							deriveUsersFromLDAPIfAvailable,
                                   String 							userBaseName,
                                   String 							userNumberingFormatter,
                                   Integer 						    userStartNumber,
                                   Integer 						    userTargetNumber,
                                   ACTION_ADD_DELETE_UPDATE 		action,
                                   TYPE 							type,
                                   List<String> 					roles,
                                   boolean 						replaceExistingRoles) {
    super(null, action, type);                                        
    this.roles = roles;
    this.replaceExistingRoles = replaceExistingRoles;
    this.skipIfFirstUserDoesNotExist = skipIfFirstUserDoesNotExist;
    this.isGroup = isGroup;
    this.roleCopySourceName = roleCopySourceName;
    this.deriveUsersFromLDAPIfAvailable = deriveUsersFromLDAPIfAvailable;
    this.userBaseName = userBaseName;
    this.userNumberingFormatter = userNumberingFormatter;
    this.userStartNumber = userStartNumber;
    this.userTargetNumber = userTargetNumber;
  }

  public ManageCloudPakUsersEntity(String cn, ACTION_ADD_DELETE_UPDATE action, TYPE type, List<String> roles, boolean replaceExistingRoles) {
    super(cn, action, type);
    this.roles = roles;
    this.replaceExistingRoles = replaceExistingRoles;
  }

  public ManageCloudPakUsersEntity(String cn, ACTION_ADD_DELETE_UPDATE action, TYPE type, List<String> roles, boolean replaceExistingRoles, boolean skipIfFirstUserDoesNotExist) {
    super(cn, action, type);
    this.roles = roles;
    this.replaceExistingRoles = replaceExistingRoles;
    this.skipIfFirstUserDoesNotExist = skipIfFirstUserDoesNotExist;
  }

  /**
   * Builds a DELETE request whose roles keep the empty default, so toJSON writes an empty roles
   * array.
   */
  public ManageCloudPakUsersEntity(String cn, TYPE type) {
    super(cn, ACTION_ADD_DELETE_UPDATE_CLONE.DELETE, type);
  }

  /**
   * Reads into a fresh entity. The caller's JSON object is changed only when it has name but no
   * cn, so a cn that is present wins over name.
   */
  static public ManageCloudPakUsersEntity fromJSON(JSONObject json) {
    ManageCloudPakUsersEntity result = new ManageCloudPakUsersEntity();
    if (json.has(NAME) && !json.has(CN)) {
      // 主体名称：做了字段名称改名操作，CN → NAME
      json.put(CN, json.get(NAME));
    }
    // The inherited parse reads action, type and the cn, possibly just copied from name, before
    // the role and enumeration fields are read.
    parse(json, result);
    JSONArray rolesArr = json.has(ROLES) ? json.getJSONArray(ROLES) : null;
    int len = rolesArr != null ? rolesArr.length() : 0;
    for (int i=0; i<len; i++) {
      result.roles.add(rolesArr.getString(i));
    }
    // Each optional field becomes null when its key is missing, and a present key of the wrong
    // kind makes the org.json getter throw JSONException.
    result.replaceExistingRoles = json.has(REPLACEEXISTINGROLES) ? json.getBoolean(REPLACEEXISTINGROLES) : null;
    result.skipIfFirstUserDoesNotExist = json.has(SKIPIFFIRSTUSERDOESNOTEXIST) ? json.getBoolean(SKIPIFFIRSTUSERDOESNOTEXIST) : null;
    result.isGroup = json.has(ISSOURCEAGROUP) ? json.getBoolean(ISSOURCEAGROUP) : null;
    result.roleCopySourceName = json.has(ROLECOPYSOURCENAME) ? json.getString(ROLECOPYSOURCENAME) : null;
    result.deriveUsersFromLDAPIfAvailable = json.has(DERIVEFROMLDAP) ? json.getBoolean(DERIVEFROMLDAP) : null;
    result.userBaseName = json.has(USERBASENAME) ? json.getString(USERBASENAME) : null;
    result.userNumberingFormatter = json.has(USERNUMBERINGFORMATTER) ? json.getString(USERNUMBERINGFORMATTER) : null;
    result.userStartNumber = json.has(USERSTARTNUMBER) ? json.getInt(USERSTARTNUMBER) : null;
    result.userTargetNumber = json.has(USERTARGETNUMBER) ? json.getInt(USERTARGETNUMBER) : null;
    return result;
  }
  
	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		// The inherited toJSON writes action, type and cn first, so the cn value can then be moved
		// under the name key.
		super.toJSON(result);		
		if (result.has(CN)){
		    // 主体名称：做了字段名改名，CN → NAME
			result.put(NAME, result.get(CN));
			result.remove(CN);
		}
		// The array is always created but written only for a non-null list, so an empty list gives
		// an empty roles array and a null list gives no key.
		JSONArray rolesArr = new JSONArray();
		if (roles != null) {
			for (String role : roles) {
				rolesArr.put(role);
			}
			result.put(ROLES, rolesArr);
		}
		if (replaceExistingRoles != null) {
			result.put(REPLACEEXISTINGROLES, replaceExistingRoles);
		}
		if (skipIfFirstUserDoesNotExist != null) {
			result.put(SKIPIFFIRSTUSERDOESNOTEXIST, skipIfFirstUserDoesNotExist);
		}
		if (isGroup != null) {
			result.put(ISSOURCEAGROUP, isGroup);
		}
		if (roleCopySourceName != null) {
			result.put(ROLECOPYSOURCENAME, roleCopySourceName);
		}
		if (deriveUsersFromLDAPIfAvailable != null) {
			result.put(DERIVEFROMLDAP, deriveUsersFromLDAPIfAvailable);
		}
		if (userBaseName != null) {
			result.put(USERBASENAME, userBaseName);
		}
		if (userNumberingFormatter != null) {
			result.put(USERNUMBERINGFORMATTER, userNumberingFormatter);
		}
		if (userStartNumber != null) {
			result.put(USERSTARTNUMBER, userStartNumber);
		}
		if (userTargetNumber != null) {
			result.put(USERTARGETNUMBER, userTargetNumber);
		}
		return result;
	}

  @Override
  public List<String> getRoles() {
    return roles;
  }
  
  @Override
  public Boolean isReplaceExistingRoles() {
    return replaceExistingRoles;
  }
  
  public boolean isEnumeration() {
    // True when all four numbering fields are set, or when deriveUsersFromLDAPIfAvailable is true,
    // with a null flag counting as false. For example, base name and formatter set but
    // userTargetNumber null, with the flag missing, gives false.
    if (	(userBaseName != null && userNumberingFormatter != null && userStartNumber != null && userTargetNumber != null)
         || (deriveUsersFromLDAPIfAvailable != null && deriveUsersFromLDAPIfAvailable)) {
      return true;
    }
    return false;
  }
  
  public boolean isCopyRolesFromReference() {
    // Tests the raw field, so both a full DN and a bare name count.
    if (roleCopySourceName != null) {
      return true;
    }
    return false;
  }

  public List<String> generateUserName() {
    List<String> result = new ArrayList<String>();
    // Any missing numbering field gives an empty list, and so does a start number above the
    // target.
    if (userBaseName == null || userNumberingFormatter == null || userStartNumber == null || userTargetNumber == null) {
      return result;
    }
    // Both ends are inclusive: base user, formatter %03d, start 1 and target 3 give user001,
    // user002 and user003. A formatter that does not fit an int argument makes String.format
    // throw.
    for (int i=userStartNumber; i<=userTargetNumber; i++) {
      result.add(userBaseName + String.format(userNumberingFormatter, i));
    }
    return result;
  }
  
  public String getRoleCopySourceName() {
    // Handle the case where a full dn is given (like "cn=user1,dc=...,...")
    if (roleCopySourceName != null) {
      // Returns the text between the first '=' and the first comma, so cn=user1,dc=example,dc=com
      // gives user1. A plain name, or a string whose first comma comes before its first '=', is
      // returned unchanged.
      int equalPos = roleCopySourceName.indexOf("=");
      int commaPos = roleCopySourceName.indexOf(",");
      if (equalPos != -1 && commaPos != -1 && equalPos < commaPos) {
        return roleCopySourceName.substring(equalPos+1, commaPos);
      }
    }
    return roleCopySourceName;
  }
  
  @Override
  public String toString() {
    // Roles are shown only for ADD and UPDATE, and replaceExistingRoles only for UPDATE, printed
    // as false when null.
    return action.label + " - '" + cn + "'"
                + ( (action == ACTION_ADD_DELETE_UPDATE_CLONE.ADD || action == ACTION_ADD_DELETE_UPDATE_CLONE.UPDATE) ? ", roles " + roles : "")
                + ( (action == ACTION_ADD_DELETE_UPDATE_CLONE.UPDATE) ? ", replaceExistingRoles '" + ( replaceExistingRoles != null ? replaceExistingRoles : "false") + "'" : "");
  }
  
}
