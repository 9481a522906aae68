/*
 * Describes one LDAP entry to add, together with an enabled flag, roles and an optional numbering
 * template that expands into many entries. fromJSON and toJSON convert between this object and its
 * JSON form, reusing the inherited attribute parsing and forcing the action to ADD. When all five
 * template fields are set, generateUserEntries resolves the start and end numbers and builds one
 * name per number. It then copies this entry once per name, replacing every occurrence of
 * replacementText with that name. The copies carry no template fields, so they do not expand
 * again.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ResolveVariablesWrapper;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver.MODE;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUsersGroupsEntity extends ModifyLocalLDAPEntity implements IAddUsersGroupsEntity {
	
	/**
	 * JSON keys for the fields declared in this class.
	 */
	public static final String	ENABLED								= "enabled";
	public static final String	ROLES								= "roles";
	public static final String	REPLACEMENTTEXT						= "replacementText";
	public static final String	USERBASENAME						= "userBaseName";
	public static final String	USERNUMBERINGFORMATTER				= "userNumberingFormatter";
	public static final String	USERSTARTNUMBER						= "userStartNumber";
	public static final String	USERTARGETNUMBER					= "userTargetNumber";
	
	/**
	 * Resolved numbering settings: the start and end numbers are already parsed to integers,
	 * unlike the string fields of the enclosing class, which are passed through variable
	 * resolution first.
	 */
	public static class UserGenerationDefinition{
		
		public String	userBaseName;
		public String	userNumberingFormatter;
		public Integer	userStartNumber;
		public Integer	userTargetNumber;
		public UserGenerationDefinition(String userBaseName, String userNumberingFormatter, Integer userStartNumber, Integer userTargetNumber) {
			this.userBaseName = userBaseName;
			this.userNumberingFormatter = userNumberingFormatter;
			this.userStartNumber = userStartNumber;
			this.userTargetNumber = userTargetNumber;
		}
		
	}

	/**
	 * Defaults to false when the JSON has no "enabled" key.
	 */
	public boolean enabled;
	
	public String	replacementText;
	public String	userBaseName;
	public String	userNumberingFormatter;
	/**
	 * Kept as strings so they can hold replacement variables, which are resolved before
	 * Integer.valueOf parses them.
	 */
	public String	userStartNumber;
	public String	userTargetNumber;
	
	/**
	 * Starts empty for instances built by fromJSON; the public constructor replaces it with the
	 * caller's list, which may be null.
	 */
	public List<String> roles = new ArrayList<String>();

	/**
	 * Used only by fromJSON, which fills the fields afterwards.
	 */
	private AddUsersGroupsEntity() {
		super();
	}

	public AddUsersGroupsEntity(boolean enabled
			,String dn
			,String uid
			,String cn
			,String sn
			,String displayName
			,String userpwd 
			,Integer generatedUserpwdLength
			,String homeDirectory
			,String mail
			,Map<String, String> additionalAttributes
			,List<MemberEntry> members

			,String replacementText
			,String userBaseName
			,String userNumberingFormatter
			,String userStartNumber
			,String userTargetNumber
			
			,List<String> roles
		) {
		// The action is fixed to ADD whatever the input.
		super(ACTION_ADD_DELETE_UPDATE_CLONE.ADD, dn, uid, cn, sn, displayName, userpwd, generatedUserpwdLength, homeDirectory, mail, additionalAttributes, members);
		this.enabled = enabled;

		this.replacementText		=replacementText		;
		this.userBaseName			=userBaseName			;
		this.userNumberingFormatter	=userNumberingFormatter	;
		this.userStartNumber		=userStartNumber		;
		this.userTargetNumber		=userTargetNumber		;
		
		this.roles = roles;
		
	}

	public static AddUsersGroupsEntity fromJSON(ResolveVariablesWrapper resolver, List<String> excludeKeys, JSONObject json) {
		AddUsersGroupsEntity result = new AddUsersGroupsEntity();
		
		// Overwrites any "action" in the caller's JSON object, so the input is changed and the
		// inherited parser always sees ADD.
		json.put("action", ACTION_ADD_DELETE_UPDATE.ADD.label);
		fromJSON(resolver, result, excludeKeys, json);
		
		result.enabled= json.has(ENABLED)? json.getBoolean(ENABLED): false;
		// A missing "roles" key leaves the list empty rather than null.
		JSONArray rolesArr = json.has(ROLES)? json.getJSONArray(ROLES): null;
		int len = rolesArr!=null? rolesArr.length(): 0;
		for (int i = 0; i < len; i++) {
			result.roles.add(rolesArr.getString(i));
		}
		
		result.replacementText		= json.has(REPLACEMENTTEXT		)? json.getString(REPLACEMENTTEXT		): null;
		result.userBaseName			= json.has(USERBASENAME			)? json.getString(USERBASENAME			): null;
		result.userNumberingFormatter= json.has(USERNUMBERINGFORMATTER)? json.getString(USERNUMBERINGFORMATTER): null;
		// Start and target are read with getString, so they are stored unparsed and unresolved.
		result.userStartNumber		= json.has(USERSTARTNUMBER		)? json.getString(USERSTARTNUMBER		): null;
		result.userTargetNumber		= json.has(USERTARGETNUMBER		)? json.getString(USERTARGETNUMBER		): null;
		
		return result;
	}
	
	public JSONObject toJSON() {
		// Starts from the inherited attributes only; the fields of this class are added below.
		JSONObject result = super.toJSON(false);
		
		// Removed so the output has no action; fromJSON puts ADD back when reading it.
		result.remove("action");

		if (roles != null) {
			JSONArray rolesArr = new JSONArray();
			for (String role: roles) {
				rolesArr.put(role);
			}
			result.put(ROLES, rolesArr);
		}
		// Always written, unlike the fields below, which are left out when null.
		result.put(ENABLED, enabled);
		if (replacementText	!= null) {
			result.put(REPLACEMENTTEXT	, replacementText);
		}
		if (userBaseName			!= null) {
			result.put(USERBASENAME			, userBaseName);
		}
		if (userNumberingFormatter	!= null) {
			result.put(USERNUMBERINGFORMATTER, userNumberingFormatter);
		}
		if (userStartNumber		!= null) {
			result.put(USERSTARTNUMBER		, userStartNumber);
		}
		if (userTargetNumber		!= null) {
			result.put(USERTARGETNUMBER		, userTargetNumber);
		}
		
		return result;
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	@Override
	public List<String> getRoles(){
		return roles;
	}
	@Override
	public boolean hasRoles() {
		// Treats an empty list like a null one.
		if (roles == null || roles.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * True only when all five template fields are set; replacementText is required because
	 * generateUserEntries substitutes it in every copied attribute.
	 */
	public boolean isEnumeration() {
		if ((replacementText == null)
				|| (userBaseName == null)
				|| (userNumberingFormatter == null)
				|| (userStartNumber == null)
				|| (userTargetNumber == null)
				) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns null when the entry is not a template; otherwise packs the base name, the formatter
	 * and the two parsed numbers. The debug and rConfig parameters are not used here.
	 */
	public UserGenerationDefinition getUserGenerationDefinition(ILog debug, RetrievalConfig rConfig, ILocalConfig localConfig) {
		if (!isEnumeration()) {
			return null;
		}

		// Variables are resolved only when both localConfig and log are non-null; otherwise the
		// raw string is parsed, and a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		Integer userStartNumberLocal	= Integer.valueOf(localConfig!=null && log!=null? 
				ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, userStartNumber): 
				userStartNumber); 
		Integer userTargetNumberLocal	= Integer.valueOf(localConfig!=null && log!=null? 
				ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, userTargetNumber): 
				userTargetNumber); 

		if ((userBaseName != null)
				&& (userNumberingFormatter != null)
				&& (userStartNumber != null)
				&& (userTargetNumber != null)
				) {

				
			return new UserGenerationDefinition(userBaseName, userNumberingFormatter, userStartNumberLocal, userTargetNumberLocal);
			
		} else {
			return null;
		}

	}
	
	/**
	 * Returns null when not a template. Example: base "user", formatter "%02d", start "1", target
	 * "3" and replacementText "NAME" turn dn "uid=NAME,ou=people" into "uid=user01,ou=people",
	 * "uid=user02,ou=people" and "uid=user03,ou=people". The range is inclusive, and a start above
	 * the target yields an empty list.
	 */
	public List<AddUsersGroupsEntity> generateUserEntries(ILog debug, RetrievalConfig rConfig, ILocalConfig localConfig) {
		if (!isEnumeration()) {
			return null;
		}
		List<AddUsersGroupsEntity> result = new ArrayList<>();

		Integer userStartNumberLocal	= Integer.valueOf(localConfig!=null && log!=null? 
				ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, userStartNumber): 
				userStartNumber); 
		Integer userTargetNumberLocal	= Integer.valueOf(localConfig!=null && log!=null? 
				ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, false, userTargetNumber): 
				userTargetNumber); 

		if ((userBaseName != null)
				&& (userNumberingFormatter != null)
				&& (userStartNumber != null)
				&& (userTargetNumber != null)
				) {
			
			// These assignments change this instance: dn, mail and every member dn stay resolved
			// after the call. Only these get variable resolution; the other attributes get name
			// substitution alone.
			dn	= ReplacementVarResolver.resolve(debug, MODE.DYNAMICWITHSTATICUPDATE, localConfig, false, dn);
			mail= ReplacementVarResolver.resolve(debug, MODE.DYNAMICWITHSTATICUPDATE, localConfig, false, mail);

			List<MemberEntry> members = getMembers();
			for (MemberEntry member: members) {
				member.dn = ReplacementVarResolver.resolve(debug, MODE.DYNAMICWITHSTATICUPDATE, localConfig, false, member.dn);
			}
			
			// The bounds come from the resolved numbers, while the null checks above test the raw
			// strings.
			for (int i=userStartNumberLocal; i<=userTargetNumberLocal.intValue(); i++) {
				// String.format applies the formatter to the number, so "%03d" with 7 gives "007".
				String userName = userBaseName+String.format(userNumberingFormatter, i);
				// Every copy gets the same members and roles list objects and the unchanged
				// generated password length; the template fields are passed as null so
				// isEnumeration is false for the copy.
				result.add(new AddUsersGroupsEntity(enabled
					, replace(dn, userName)
					, replace(uid, userName)
					, replace(cn, userName)
					, replace(sn, userName)
					, replace(displayName, userName)
					, replace(userPwd, userName)
					, generatedUserPwdLen
					, replace(homeDirectory, userName)
					, replace(mail, userName)
					, replace(additionalAttributes, userName)
					, members

					,null //replacementText				
					,null //userBaseName			
					,null //userNumberingFormatter	
					,null //userStartNumber		
					,null //userTargetNumber		
					
					,roles
				));
			}
			return result;
			
		} else {
			return result;
		}

	}
	
	/**
	 * String.replace substitutes every literal occurrence, not a regular expression match.
	 */
	private String replace(String txt, String repl) {
		return txt.replace(replacementText, repl);
	}
	/**
	 * Builds a new map with the name substituted in both keys and values, so keys that become
	 * equal after substitution keep only one value.
	 */
	private	Map<String, String> replace(Map<String, String> map, String repl) {
		Map<String, String>	result= new HashMap<>();
		Iterator<Map.Entry<String, String> >iter= map.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, String> entry= iter.next();
			result.put(replace(entry.getKey(), repl), replace(entry.getValue(), repl));
		}
		return result;
	}
	
	@Override
	public String toString() {
		// Uses the inherited action, type and dn.
		return action.label+" - "+type.label+" dn '"+dn+"'";
	}
}
