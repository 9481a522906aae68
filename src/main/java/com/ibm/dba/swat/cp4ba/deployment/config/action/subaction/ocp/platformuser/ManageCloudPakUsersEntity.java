/*
 * Describes one Cloud Pak user or group operation (add, update or delete) with optional roles, and
 * can expand into a list of user names. fromJSON and toJSON map between the object and JSON,
 * translating the JSON "name" key to the inherited "cn" attribute and back. generateUserName takes
 * names either from the LDAP members of the role copy source group or from a base name, a format
 * pattern and an inclusive number range. Nullable Boolean fields tell "not given" apart from
 * false, and isEnabled() treats a missing value as true.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.SearchedUser;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.SearchedUsers;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.UserMgtManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver.MODE;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageCloudPakUsersEntity extends ModifyLocalLDAPEntity implements IManageCloudPakUsersEntity {
	
	/**
	 * Private JSON keys; "name" is used in the JSON form in place of the inherited "cn" key.
	 */
	private static final String	NAME								= "name";
	private static final String	ISENABLED							= "enabled";
	private static final String	SKIPIFFIRSTUSERDOESNOTEXIST			= "skipIfFirstUserDoesNotExist";
	private static final String	ISSOURCEAGROUP						= "roleCopySourceIsGroup";
	private static final String	ROLECOPYSOURCENAME					= "roleCopySourceName";
	private static final String	DERIVEFROMLDAP						= "deriveUsersFromLDAPIfAvailable";
	private static final String	ONBOARDGROUPMEMBERS					= "onboardGroupMembers";
	private static final String	USERBASENAME						= "userBaseName";
	private static final String	USERNUMBERINGFORMATTER				= "userNumberingFormatter";
	private static final String	USERSTARTNUMBER						= "userStartNumber";
	private static final String	USERTARGETNUMBER					= "userTargetNumber";
	private static final String	ROLES								= "roles";
	private static final String	REPLACEEXISTINGROLES				= "replaceExistingRoles";

	
	/**
	 * Null means the key was absent, and toJSON then omits it.
	 */
	public Boolean isEnabled;
	public Boolean skipIfFirstUserDoesNotExist;
	public Boolean isGroup;
	
	/**
	 * May hold a full distinguished name; getRoleCopySourceName extracts the first value from it.
	 */
	private	String	roleCopySourceName;

	public Boolean deriveUsersFromLDAPIfAvailable;
	public Boolean onboardGroupMembers;
	
	public String	userBaseName;
	public String	userNumberingFormatter;
	public String	userStartNumber;
	public String	userTargetNumber;
	
	/**
	 * fromJSON appends to this list; the constructors taking roles replace it with the caller's
	 * list.
	 */
	public List<String> roles = new ArrayList<String>();
	public Boolean replaceExistingRoles;

	public ManageCloudPakUsersEntity() {
		super();
	}

	public ManageCloudPakUsersEntity(
			Boolean isEnabled 
		,	Boolean skipIfFirstUserDoesNotExist
		,	Boolean isGroup				
		,	String	roleCopySourceName			
		,	Boolean deriveUsersFromLDAPIfAvailable	
		,	Boolean onboardGroupMembers				
		,	String	userBaseName				
		,	String	userNumberingFormatter			
		,	String	userStartNumber					
		,	String	userTargetNumber				
		,ACTION_ADD_DELETE_UPDATE action, LDIFEntry.TYPE type
			, List<String> roles, boolean replaceExistingRoles) {
		// The first argument, which is the cn in the other constructors, is null here.
		super(null, action, type);
		
		this.isEnabled = isEnabled;
		this.roles = roles;
		this.replaceExistingRoles = replaceExistingRoles;

		this.skipIfFirstUserDoesNotExist = skipIfFirstUserDoesNotExist;
		this.isGroup				= isGroup;
		this.roleCopySourceName		= roleCopySourceName;
		this.deriveUsersFromLDAPIfAvailable= deriveUsersFromLDAPIfAvailable;
		this.onboardGroupMembers	= onboardGroupMembers;
		this.userBaseName			= userBaseName;
		this.userNumberingFormatter	= userNumberingFormatter;
		this.userStartNumber		= userStartNumber;
		this.userTargetNumber		= userTargetNumber;
	}

	public ManageCloudPakUsersEntity(Boolean isEnabled, String cn, ACTION_ADD_DELETE_UPDATE action, LDIFEntry.TYPE type, List<String> roles, boolean replaceExistingRoles) {
		super(cn, action, type);
		
		this.isEnabled = isEnabled;
		this.roles = roles;
		this.replaceExistingRoles = replaceExistingRoles;
	}
	public ManageCloudPakUsersEntity(Boolean isEnabled, String cn, ACTION_ADD_DELETE_UPDATE action, LDIFEntry.TYPE type, List<String> roles, boolean replaceExistingRoles, boolean skipIfFirstUserDoesNotExist) {
		super(cn, action, type);
		
		this.isEnabled = isEnabled;
		this.roles = roles;
		this.replaceExistingRoles = replaceExistingRoles;

		this.skipIfFirstUserDoesNotExist = skipIfFirstUserDoesNotExist;
	}
	/**
	 * Always builds a DELETE operation, so roles stay empty and replaceExistingRoles stays null.
	 */
	public ManageCloudPakUsersEntity(Boolean isEnabled, String cn, LDIFEntry.TYPE type) {
		super(cn, ACTION_ADD_DELETE_UPDATE_CLONE.DELETE, type);
		this.isEnabled = isEnabled;
	}

	public static ManageCloudPakUsersEntity fromJSON(JSONObject json) {
		ManageCloudPakUsersEntity result = new ManageCloudPakUsersEntity();
		// Copies "name" into "cn" before the inherited parse, so either key works and an explicit
		// "cn" wins. The caller's JSON object is modified.
		if (json.has(NAME) 
				&& !json.has("cn")) {
			json.put("cn", json.get(NAME));
		}
		parse(json, result);

		JSONArray rolesArr = json.has(ROLES)? json.getJSONArray(ROLES): null;
		int len = rolesArr!=null? rolesArr.length(): 0;
		for (int i = 0; i < len; i++) {
			result.roles.add(rolesArr.getString(i));
		}
		// Read as a string and converted with Boolean.valueOf, which gives true only for "true" in
		// any letter case; toJSON writes it back as a string to match. The other flags are read as
		// JSON booleans.
		result.isEnabled  = json.has(ISENABLED)?  Boolean.valueOf(json.getString(ISENABLED)): null;
		result.replaceExistingRoles  = json.has(REPLACEEXISTINGROLES)?  Boolean.valueOf(json.getBoolean(REPLACEEXISTINGROLES)): null;
		
		result.skipIfFirstUserDoesNotExist	= json.has(SKIPIFFIRSTUSERDOESNOTEXIST)? Boolean.valueOf(json.getBoolean(SKIPIFFIRSTUSERDOESNOTEXIST)): null;
		result.isGroup						= json.has(ISSOURCEAGROUP)			? Boolean.valueOf(json.getBoolean(ISSOURCEAGROUP)): null;
		result.roleCopySourceName			= json.has(ROLECOPYSOURCENAME)		? json.getString(ROLECOPYSOURCENAME): null;		
		result.deriveUsersFromLDAPIfAvailable= json.has(DERIVEFROMLDAP)			? Boolean.valueOf(json.getBoolean(DERIVEFROMLDAP)): null;
		result.onboardGroupMembers			= json.has(ONBOARDGROUPMEMBERS)		? Boolean.valueOf(json.getBoolean(ONBOARDGROUPMEMBERS)): null;
		result.userBaseName					= json.has(USERBASENAME)			? json.getString(USERBASENAME): null;			
		result.userNumberingFormatter		= json.has(USERNUMBERINGFORMATTER)	? json.getString(USERNUMBERINGFORMATTER): null;	
		result.userStartNumber				= json.has(USERSTARTNUMBER)			? json.getString(USERSTARTNUMBER): null;			
		result.userTargetNumber				= json.has(USERTARGETNUMBER)		? json.getString(USERTARGETNUMBER): null;		
		
		return result;
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();

		// Inherited attributes are written first; "cn" is then renamed to "name", reversing
		// fromJSON.
		toJSON(result);
		if (result.has("cn")) {
			result.put(NAME, result.get("cn"));
			result.remove("cn");
		}
		
		JSONArray rolesArr = new JSONArray();
		if (roles != null) {
			for (String role: roles) {
				rolesArr.put(role);
			}
			result.put(ROLES, rolesArr);
		}
		if (isEnabled != null) {
			result.put(ISENABLED, String.valueOf(isEnabled));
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
		if (onboardGroupMembers != null) {
			result.put(ONBOARDGROUPMEMBERS, onboardGroupMembers);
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
	
	public boolean isEnabled() {
		// A missing "enabled" value counts as enabled.
		return isEnabled!=null? isEnabled.booleanValue(): true;
	}
	@Override
	public List<String> getRoles(){
		return roles;
	}
	@Override
	public Boolean isReplaceExistingRoles() {
		return replaceExistingRoles;
	}
	
	/**
	 * && binds tighter than ||, so this is true when all four numbering fields are set or when
	 * deriveUsersFromLDAPIfAvailable is TRUE; the null check guards the unboxing.
	 */
	public boolean isEnumeration() {
		if ((userBaseName != null)
				&& (userNumberingFormatter != null)
				&& (userStartNumber != null)
				&& (userTargetNumber != null)
				|| (deriveUsersFromLDAPIfAvailable != null)
					&& deriveUsersFromLDAPIfAvailable
				) {				
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isCopyRolesFromReference() {
		if (roleCopySourceName != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * debug and rConfig are used only for the LDAP group search. Returns an empty list, never
	 * null, when neither branch yields names.
	 */
	public List<String> generateUserName(ILog debug, RetrievalConfig rConfig) {
		List<String> result = new ArrayList<>();

		// Group member onboarding needs onboardGroupMembers TRUE, isGroup TRUE and a role copy
		// source.
		if ((onboardGroupMembers != null) &&  onboardGroupMembers
			&& (isGroup != null) && isGroup
			&& isCopyRolesFromReference()
			) {
			SearchedUsers users= UserMgtManagerUtil.findLDAPUserForGroup(debug, rConfig, getRoleCopySourceName());
			// If the search does not succeed, control falls to the final return with an empty
			// list; the numbering fields are not tried instead.
			if (users.isSucess()) {
				for (SearchedUser user: users.users) {
					result.add(user.username);
				}
				return result;
			} 
		} else {

			// Bounds are resolved only when the localConfig and log fields are both non-null. A
			// null bound stays null, and the check below then skips the loop.
			Integer userStartNumberLocal	= userStartNumber == null? null: Integer.valueOf(localConfig!=null && log!=null? 
					ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, userStartNumber): 
					userStartNumber); 
			Integer userTargetNumberLocal	= userTargetNumber == null? null: Integer.valueOf(localConfig!=null && log!=null? 
					ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, userTargetNumber): 
					userTargetNumber); 
			
			if ((userBaseName != null)
					&& (userNumberingFormatter != null)
					&& (userStartNumber != null)
					&& (userTargetNumber != null)
					) {
				// Inclusive range: base "user", formatter "%03d", start "1" and target "2" give
				// "user001" and "user002"; a start above the target gives no names.
				for (int i=userStartNumberLocal; i<=userTargetNumberLocal.intValue(); i++) {
					result.add(userBaseName+String.format(userNumberingFormatter, i));
				}
				return result;
			}
		}

		return result;
	}
	/**
	 * Returns the text between the first '=' and the first ',' when '=' comes first, so
	 * "cn=admins,ou=groups" gives "admins". Otherwise the raw value is returned, possibly null.
	 */
	public String getRoleCopySourceName() {
		if (roleCopySourceName != null) {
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
		// Roles are shown only for ADD and UPDATE; replaceExistingRoles is shown only for UPDATE,
		// with null shown as false.
		return action.label+" (enabled '"+isEnabled+"') - '"+cn+"'"
				+ (action==ACTION_ADD_DELETE_UPDATE_CLONE.ADD || action==ACTION_ADD_DELETE_UPDATE_CLONE.UPDATE? ", roles "+roles: "")
				+ (action==ACTION_ADD_DELETE_UPDATE_CLONE.UPDATE? ", replaceExistingRoles '"+(replaceExistingRoles!=null? replaceExistingRoles: false)+"'": "")
				;
	}
	
}
