/*
 * Wraps the platform's user-management REST endpoints in static helpers. Each helper builds a URL
 * or JSON body, calls an inherited executeREST*Request method against rConfig.cpdUrl with
 * COMMONSERVICES authentication, and turns the reply into a result object: SearchedUsers, Users,
 * User, Groups, Group or Roles. Every method that sends a request catches its exceptions and
 * treats any reply that is not a 200 with a JSON body as a failure, logging it and storing an
 * error message on the returned object. getUser and getGroup call getUsers and getGroups first and
 * then pick one entry from the result. getGroup can also fall back to scanning each group's
 * membership rules for a bound LDAP group.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.zen;

import com.ibm.dba.swat.cp4ba.deployment.util.AbstractManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The executeREST*Request and printFineMsg calls below are unqualified and have no static import,
 * so they come from AbstractManagerUtil.
 */
public class UserMgtManagerUtil extends AbstractManagerUtil {
    /**
     * Passed as the source class on every log call, and used to decide once per method whether
     * fine-level tracing is on.
     */
    public static final String CLASSNAME = UserMgtManagerUtil.class.getName();
    
    /**
     * The template ends in '?', so getUsers appends its joined parameters directly after it with
     * no separator.
     */
    private static final String USERSEARCHBASE = "/usermgmt/v1/usermgmt/users?";
    private static final String USERCREATE = "/usermgmt/v1/user/bulk";
    /**
     * The %s is filled by String.format with a user name; the PUT in updateUserInCPP and the
     * DELETE in deleteUserFromCPP share this path.
     */
    private static final String USERUPDATEDELETE = "/usermgmt/v1/user/%s";
    /**
     * String.format renders the boolean argument as the literal text true or false.
     */
    private static final String GETGROUPS = "/usermgmt/v2/groups?include_members=%s";
    /**
     * The %s receives Group.groupId from the caller's Group object.
     */
    private static final String GETGROUPMEMBERS = "/usermgmt/v2/groups/%s/members";
    /**
     * The %s receives the groupId of each group that findGroupByLDAPGroupName scans.
     */
    private static final String GETGROUPMEMBERSHIPRULES ="/usermgmt/v2/groups/%s/membership_rules";
    /**
     * A fixed query; getRoles sends it unchanged and has no parameters of its own.
     */
    private static final String GETROLES = "/usermgmt/v1/roles?include_platform_users_count=true&include_user_groups_count=true";
    /**
     * A POST endpoint whose JSON body carries search_field, search_string and an optional limit.
     */
    private static final String FINDLDAPUSER = "/usermgmt/v2/ldap/users";
    
	/**
	 * Searches on the ldap_group field with a cap of 1500 hits. The try/finally only makes sure
	 * the exit trace is written; findLDAPUsers already converts failures into an error on the
	 * result.
	 */
	public static SearchedUsers findLDAPUserForGroup(ILog debug, RetrievalConfig rConfig, String groupName) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	    printFineMsg(debug, isFineLoggable, CLASSNAME, "findLDAPUserForGroup", "> Entering");
	    try {
	    	return findLDAPUsers(debug, rConfig, "ldap_group", groupName, 1500);
	    } finally {
	    	printFineMsg(debug, isFineLoggable, CLASSNAME, "findLDAPUserForGroup", "< Exiting");
	    }
	}
	
	/**
	 * Searches across all fields with a cap of 100 hits, using the same request path as
	 * findLDAPUserForGroup.
	 */
	public static SearchedUsers findLDAPUser(ILog debug, RetrievalConfig rConfig, String userName) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		printFineMsg(debug, isFineLoggable, CLASSNAME, "findLDAPUser", "> Entering");
		try {
			return findLDAPUsers(debug, rConfig, "all", userName, 100);
		} finally {
			printFineMsg(debug, isFineLoggable, CLASSNAME, "findLDAPUser", "< Exiting");
		}
	}
	
	/**
	 * Example: findLDAPUser(..., "abc") produces the body
	 * {"search_field":"all","search_string":"abc","limit":100}. A null limit drops the key from
	 * the body. A success requires the reply to be a JSON array, which is handed to
	 * SearchedUsers.setUsers as is.
	 */
	private static SearchedUsers findLDAPUsers(ILog debug, RetrievalConfig rConfig, String searchField, String searchString, Integer limit) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        long start = System.currentTimeMillis();
        printFineMsg(debug, isFineLoggable, CLASSNAME, "findLDAPUsers", "> Entering");
        SearchedUsers result = new SearchedUsers();
        try {
    		JSONObject root = new JSONObject();
    		root.put("search_field", searchField);
    		root.put("search_string", searchString);
    		if (limit != null)
    			root.put("limit", limit);
    		// toString(1) indents the JSON by one space; the indentation only affects readability,
    		// not meaning.
    		HttpEntity httpEntity = new StringEntity(root.toString(1), ContentType.APPLICATION_JSON);
    		
    		HTTPResponseWrapper findResp = executeRESTPostRequest(debug, rConfig, rConfig.cpdUrl + FINDLDAPUSER, null, AUTHTARGET.COMMONSERVICES, "Find LDAP users", httpEntity);
    		if (findResp.getResponseCode() == 200 && findResp.isJSON()) {
            	// getAsJSONArray is only reached after isJSON() passes. The success branch expects
            	// an array here, unlike the object replies the other endpoints return.
            	JSONArray respObj = findResp.getAsJSONArray();
        		printFineMsg(debug, isFineLoggable, CLASSNAME, "findLDAPUsers", "Find LDAP users response:\n" + respObj.toString(1));
    		    result.setUsers(respObj);
            } else {
            	printFineMsg(debug, isFineLoggable, CLASSNAME, "findLDAPUsers", "Find LDAP users response '" + findResp.getPrettyFormatted() + "'");
            	result.setError("Unexpected response while finding LDAP users " + findResp.getPrettyFormatted());
            }
        } catch (Exception e) {
			// Logged at SEVERE whatever the fine setting, with the stack trace. The caller only
			// receives the exception's toString in the error text.
			debug.log(LogLevel.SEVERE, CLASSNAME, "findLDAPUsers", "Error finding LDAP users - " + e + "\n" + Util.getStacktrace(e));
			result.setError("Error retrieving LDAP users - " + e);
		} finally {
            // This overload also logs the elapsed milliseconds measured from start.
            printFineMsg(debug, isFineLoggable, CLASSNAME, "findLDAPUsers", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}
	
	/**
	 * Sends search_str and display_name as server-side filters, then requires an exact match of
	 * search_str against a user's name or display name in the result. A request failure and an
	 * unmatched name both come back as a User built from a message string.
	 */
	public static User getUser(ILog debug, RetrievalConfig rConfig, boolean includeAll, boolean include_groups, boolean include_session_info, String search_str, String display_name) {
		Users users = getUsers(debug, rConfig, includeAll, include_groups, include_session_info, search_str, display_name);
		if (users.isSucess()) {
			if (users.hasUserByNameOrDisplayName(search_str))
				return users.getUserByNameOrDisplayName(search_str);
			return new User("User with exact name '" + search_str + "' could not be found");
    	} else {
    		return new User(users.getErrorMessage());
    	}
	}
	
	/**
	 * Example: include_groups=false, includeAll=true, search_str="a b", display_name=null produces
	 * ...users?include_profile_picture=false&includeAll=true&include_users_count=true&search_str=a+b&include_session_info=true.
	 */
	public static Users getUsers(ILog debug, RetrievalConfig rConfig, boolean includeAll, boolean include_groups, boolean include_session_info, String search_str, String display_name) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        long start = System.currentTimeMillis();
        printFineMsg(debug, isFineLoggable, CLASSNAME, "getUsers", "> Entering");
        Users result = new Users();
        try {
        	// Parameters are collected first and joined afterwards, so no stray '&' appears
        	// whichever optional ones are present.
        	List<String> params = new ArrayList<>();
        	StringBuilder sb = new StringBuilder(rConfig.cpdUrl);
        	sb.append(USERSEARCHBASE);
        	// include_groups is only sent when true. A false value adds nothing rather than
        	// include_groups=false.
        	if (include_groups) {
        		params.add("include_groups=true");
        	}
        	params.add("include_profile_picture=false");
        	if (includeAll) {
        		params.add("includeAll=true");
        	} else {
        		params.add("includeAll=false");
        	}
        	params.add("include_users_count=true");
        	if (search_str != null) {
        		// URLEncoder turns spaces into '+' and escapes reserved characters. Its checked
        		// UnsupportedEncodingException is absorbed by the catch below.
        		params.add("search_str=" + URLEncoder.encode(search_str, "UTF-8"));
        	}
        	if (display_name != null) {
        		params.add("display_name=" + URLEncoder.encode(display_name, "UTF-8"));
        	}
    		// Session information is always requested; the include_session_info argument is not
    		// consulted when building the URL.
    		params.add("include_session_info=true");
    		int size = params.size();
    		// A '&' is appended after every parameter except the last.
    		for (int i=0; i<size; i++) {
    			sb.append(params.get(i));
    			if (i<size-1) {
    				sb.append("&");
    			}
    		}
    		HTTPResponseWrapper usersResp = executeRESTGetRequest(debug, rConfig, sb.toString(), null, AUTHTARGET.COMMONSERVICES, "Get Users");
            if (usersResp.getResponseCode() == 200 && usersResp.isJSON()) {
            	JSONObject respObj = usersResp.getAsJSONObject();
            	// The guard skips building the indented JSON string when fine tracing is off,
            	// since the response can hold many users.
            	if (isFineLoggable ) {
            		printFineMsg(debug, isFineLoggable, CLASSNAME, "getUsers", "Get users response:\n" + respObj.toString(1));
            	}
            	// The whole reply object is stored; Users handles interpreting it.
            	result.setContent(respObj);
            } else {
            	if (isFineLoggable ) {
            		printFineMsg(debug, isFineLoggable, CLASSNAME, "getUsers", "Get users response '" + usersResp.getPrettyFormatted() + "'");
            	}
            	result.setError("Unexpected response while getting users " + usersResp.getPrettyFormatted());
            }
        } catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getUsers", "Error retrieving users - " + e + "\n" + Util.getStacktrace(e));
			result.setError("Error retrieving users - " + e);
		} finally {
            printFineMsg(debug, isFineLoggable, CLASSNAME, "getUsers", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}
	
	/**
	 * Creates one externally authenticated user through the bulk endpoint with the given realm and
	 * roles. On success, the reply, email and roles are stored into a fresh User.
	 */
	public static User addUserToCPP(ILog debug, RetrievalConfig rConfig, String username, String displayName, String email, String realm_name, List<String> userRoles) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        long start = System.currentTimeMillis();
        printFineMsg(debug, isFineLoggable, CLASSNAME, "addUserToCPP", "> Entering");
        User result = new User();
        try {
        	// The bulk endpoint takes an array, so the single user object is wrapped as its only
        	// element.
        	JSONArray root = new JSONArray();
        	JSONArray userRolesArr = new JSONArray();
        	// A null userRoles list throws a NullPointerException here, which the catch turns into
        	// an error on the result.
        	for (String userRole : userRoles) {
        		userRolesArr.put(userRole);
        	}
        	JSONObject misc = new JSONObject();
        	misc.put("realm_name", realm_name);
        	// extAttributes is always sent as an empty object inside misc next to realm_name.
        	misc.put("extAttributes", new JSONObject());
    		JSONObject user = new JSONObject();
    		user.put("username", username);
    		user.put("displayName", displayName);
    		user.put("email", email);
    		user.put("authenticator", "external");
    		user.put("user_roles", userRoles);
    		user.put("misc", misc);
    		root.put(user);
    		HttpEntity httpEntity = new StringEntity(root.toString(1), ContentType.APPLICATION_JSON);
    		
    		HTTPResponseWrapper usersResp = executeRESTPostRequest(debug, rConfig, rConfig.cpdUrl + USERCREATE, null, AUTHTARGET.COMMONSERVICES, "Create User", httpEntity);
            // Only a 200 with a JSON object counts as created; any other status or body becomes an
            // error carrying the formatted response.
            if (usersResp.getResponseCode() == 200 && usersResp.isJSON()) {
            	JSONObject respObj = usersResp.getAsJSONObject();
        		printFineMsg(debug, isFineLoggable, CLASSNAME, "addUserToCPP", "Create user response:\n" + respObj.toString(1));
        		result.setUser(respObj, true, false, email, userRoles);
            } else {
            	printFineMsg(debug, isFineLoggable, CLASSNAME, "addUserToCPP", "Create user response '" + usersResp.getPrettyFormatted() + "'");
            	result.setError("Unexpected response while creating user " + usersResp.getPrettyFormatted());
            }
        } catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "addUserToCPP", "Error creating user - " + e + "\n" + Util.getStacktrace(e));
			result.setError("Error creating user - " + e);
		} finally {
            printFineMsg(debug, isFineLoggable, CLASSNAME, "addUserToCPP", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}
	
	/**
	 * When replaceExistingRoles is false, the user's current roles are kept and the requested ones
	 * are appended, skipping duplicates. When it is true, the list starts empty. No request is
	 * sent unless at least one role was added. Example: current [A,B], requested [B,C], keep
	 * existing, so [A,B,C] is sent. With requested [A] nothing is sent and the same User is
	 * returned marked not updated.
	 */
	public static User updateUserInCPP(ILog debug, RetrievalConfig rConfig, User user, List<String> userRoles, boolean replaceExistingRoles) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        long start = System.currentTimeMillis();
        printFineMsg(debug, isFineLoggable, CLASSNAME, "updateUserInCPP", "> Entering");
		try {
			boolean rolesUpdated = false;
			// resultRoles mirrors userRolesArr so contains() can de-duplicate; it is also what
			// gets stored on the user after success.
			List<String> resultRoles = new ArrayList<>();
        	JSONArray userRolesArr = new JSONArray();
        	if (!replaceExistingRoles) {
        		// user.userRoles must not be null on this path, or the loop throws and the catch
        		// returns an error User.
        		List<String> currentRoles = user.userRoles;
        		for (String userRole : currentRoles) {
        			userRolesArr.put(userRole);
        			resultRoles.add(userRole);
        		}
        	}
			// A role repeated in the request list is added only once, because resultRoles already
			// contains it the second time.
			for (String userRole : userRoles) {
				if (!resultRoles.contains(userRole)) {
					userRolesArr.put(userRole);
					resultRoles.add(userRole);
					rolesUpdated = true;
				}
			}
			// With replaceExistingRoles true and an empty request list, this branch is taken, so
			// existing roles stay on the server untouched.
			if (!rolesUpdated) {
				user.setUpdated(false);
				return user;
			} else {
        		// Name, display name and email are copied from the passed user, so the PUT body
        		// restates them alongside the new role list.
        		JSONObject userObj = new JSONObject();
        		userObj.put("username", user.username);
        		userObj.put("displayName", user.displayName);
        		userObj.put("email", user.email);
        		userObj.put("user_roles", userRolesArr);
        		HttpEntity httpEntity = new StringEntity(userObj.toString(1), ContentType.APPLICATION_JSON);
        		HTTPResponseWrapper usersResp = executeRESTPutRequest(debug, rConfig, rConfig.cpdUrl + String.format(USERUPDATEDELETE, user.username), null, AUTHTARGET.COMMONSERVICES, "Updating User", httpEntity);
        		if (usersResp.getResponseCode() == 200 && usersResp.isJSON()) {
        			JSONObject respObj = usersResp.getAsJSONObject();
        			printFineMsg(debug, isFineLoggable, CLASSNAME, "updateUserInCPP", "Update user response:\n" + respObj.toString(1));
        			// The caller's User instance is updated in place and returned. The failure
        			// branches instead return a new User, leaving the caller's object as it was.
        			user.setUser(respObj, false, true, user.email, resultRoles);
        			return user;
        		} else {
        			printFineMsg(debug, isFineLoggable, CLASSNAME, "updateUserInCPP", "Update user response '" + usersResp.getPrettyFormatted() + "'");
        			return new User("Unexpected response while updating user " + usersResp.getPrettyFormatted());
        		}
			}
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "updateUserInCPP", "Error updating user - " + e + "\n" + Util.getStacktrace(e));
			return new User("Error updating user - " + e);
		} finally {
            printFineMsg(debug, isFineLoggable, CLASSNAME, "updateUserInCPP", System.currentTimeMillis()-start, "< Exiting");
		}
	}
	
	/**
	 * Sends a DELETE with no body. A 200 JSON reply is recorded together with the user name on a
	 * fresh User; anything else becomes an error on it.
	 */
	public static User deleteUserFromCPP(ILog debug, RetrievalConfig rConfig, String userName) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        long start = System.currentTimeMillis();
        printFineMsg(debug, isFineLoggable, CLASSNAME, "deleteUserFromCPP", "> Entering");
        User result = new User();
        try {
    		HTTPResponseWrapper usersResp = executeRESTDeleteRequest(debug, rConfig, rConfig.cpdUrl + String.format(USERUPDATEDELETE, userName), null, AUTHTARGET.COMMONSERVICES, "Delete User", null);
            if (usersResp.getResponseCode() == 200 && usersResp.isJSON()) {
            	JSONObject respObj = usersResp.getAsJSONObject();
        		printFineMsg(debug, isFineLoggable, CLASSNAME, "deleteUserFromCPP", "Delete user response:\n" + respObj.toString(1));
        		result.setUser(respObj, userName);
            } else {
            	printFineMsg(debug, isFineLoggable, CLASSNAME, "deleteUserFromCPP", "Delete user response '" + usersResp.getPrettyFormatted() + "'");
            	result.setError("Unexpected response while deleting user " + usersResp.getPrettyFormatted());
            }
        } catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "deleteUserFromCPP", "Error deleting user - " + e + "\n" + Util.getStacktrace(e));
			result.setError("Error deleting user - " + e);
		} finally {
            printFineMsg(debug, isFineLoggable, CLASSNAME, "deleteUserFromCPP", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}
	
	/**
	 * Loads every group once with include_members passed through, then looks for an exact name
	 * match. Only when that fails and searchByLDAPGroupName is true does it fall back to the
	 * membership-rule scan, which reuses the already loaded groups.
	 */
	public static Group getGroup(ILog debug, RetrievalConfig rConfig, boolean include_members, String search_str, boolean searchByLDAPGroupName) {
		Groups groups = getGroups(debug, rConfig, include_members);
    	if (groups.isSucess()) {
    		if (groups.hasGroup(search_str))
    			return groups.getGroup(search_str);
    		if (searchByLDAPGroupName)
    			return findGroupByLDAPGroupName(debug, rConfig, groups, search_str);
    		return new Group("Group with exact name '" + search_str + "' could not be found");
    	} else {
    		return new Group(groups.getErrorMessage());
    	}
	}
	
    /**
     * Returns one Groups object holding the whole reply, or an error message if the request
     * failed.
     */
    public static Groups getGroups(ILog debug, RetrievalConfig rConfig, boolean include_members) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        long start = System.currentTimeMillis();
        printFineMsg(debug, isFineLoggable, CLASSNAME, "getGroups", "> Entering");
        Groups result = new Groups();
        try {
    		HTTPResponseWrapper groupsResp = executeRESTGetRequest(debug, rConfig, rConfig.cpdUrl + String.format(GETGROUPS, include_members) , null, AUTHTARGET.COMMONSERVICES, "Get Groups");
            if (groupsResp.getResponseCode() == 200 && groupsResp.isJSON()) {
            	JSONObject respObj = groupsResp.getAsJSONObject();
        		printFineMsg(debug, isFineLoggable, CLASSNAME, "getGroups", "Get groups response:\n" + respObj.toString(1));
        		result.setContent(respObj);
            } else {
            	printFineMsg(debug, isFineLoggable, CLASSNAME, "getGroups", "Get groups response '" + groupsResp.getPrettyFormatted() + "'");
            	result.setError("Unexpected response while getting groups " + groupsResp.getPrettyFormatted());
            }
        } catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getGroups", "Error retrieving groups - " + e + "\n" + Util.getStacktrace(e));
			result.setError("Error retrieving groups - " + e);
		} finally {
            printFineMsg(debug, isFineLoggable, CLASSNAME, "getGroups", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}
    
    /**
     * Sends one membership-rules GET per group, in list order, and returns the first group whose
     * rule names ldapGroupName, compared case-insensitively. The scan stops early with an error
     * Group on a non-200 or non-JSON reply, on a reply whose _messageCode_ is not "success", or on
     * an exception. The not-found error is only returned after every group has been checked.
     */
    private static Group findGroupByLDAPGroupName(ILog debug, RetrievalConfig rConfig, Groups groups, String ldapGroupName) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        long start = System.currentTimeMillis();
        printFineMsg(debug, isFineLoggable, CLASSNAME, "findGroupByLDAPGroupName", "> Entering");
    	for (Group group : groups.getGroups()) {
    		try {
        		String url = rConfig.cpdUrl + String.format(GETGROUPMEMBERSHIPRULES, group.groupId);
        		HTTPResponseWrapper roleResp = executeRESTGetRequest(debug, rConfig, url, null, AUTHTARGET.COMMONSERVICES, "Get Role Membership Rules");
        		if (roleResp.getResponseCode() == 200 && roleResp.isJSON()) {
                	JSONObject respObj = roleResp.getAsJSONObject();
            		printFineMsg(debug, isFineLoggable, CLASSNAME, "findGroupByLDAPGroupName", "Get role membership rules response:\n" + respObj.toString(1));
            		// A missing _messageCode_ is treated the same as a failed one and returns an
            		// error rather than moving on to the next group.
            		if (respObj.has("_messageCode_") && "success".equals(respObj.getString("_messageCode_"))) {
            			JSONArray results = respObj.getJSONArray("results");
            			for (int i=0; i<results.length(); i++) {
            				JSONObject result = results.getJSONObject(i);
            				if (result.has("ldap_group")) {
            					// ldap_group may be a plain string or an object. Values of any
            					// other type are skipped without matching.
            					Object ldapGroupObj = result.get("ldap_group");
            					if (ldapGroupObj instanceof String) {
            						if (ldapGroupName.equalsIgnoreCase(result.getString("ldap_group"))) {
                        				printFineMsg(debug, isFineLoggable, CLASSNAME, "findGroupByLDAPGroupName", "Get role membership rules response:\n" + result.toString(1));
            							return group;
            						}
            					} else if (ldapGroupObj instanceof JSONObject) {
            						JSONObject ldapGroupJSONObj = (JSONObject)ldapGroupObj;
            						// && binds tighter than ||, so this matches a present name
            						// equal to ldapGroupName or a present id equal to it. Example:
            						// "Admins" matches {"name":"admins"} and also {"id":"ADMINS"}.
            						if (ldapGroupJSONObj.has("name") && ldapGroupName.equalsIgnoreCase(ldapGroupJSONObj.getString("name")) ||
            							ldapGroupJSONObj.has("id") && ldapGroupName.equalsIgnoreCase(ldapGroupJSONObj.getString("id"))) {
                        				printFineMsg(debug, isFineLoggable, CLASSNAME, "findGroupByLDAPGroupName", "Get role membership rules response:\n" + result.toString(1));
            							return group;
            						}
            					}
            				}
            			}
            		} else {
            			return new Group("Unexpected response while getting role membership rules - request was unsuccessful");
            		}
                } else {
                	printFineMsg(debug, isFineLoggable, CLASSNAME, "findGroupByLDAPGroupName", "Get role membership rules response '" + roleResp.getPrettyFormatted() + "'");
                	return new Group("Unexpected response while getting role membership rules " + roleResp.getPrettyFormatted());
                }
    		} catch (Exception e) {
    			debug.log(LogLevel.SEVERE, CLASSNAME, "findGroupByLDAPGroupName", "Error retrieving group using its LDAP name - " + e + "\n" + Util.getStacktrace(e));
    			return new Group("Error retrieving roles - " + e + "\n" + Util.getStacktrace(e));
            } finally {
                // This finally belongs to the per-group try, so the exit trace and elapsed time
                // are written once for each group scanned, not once per call.
                printFineMsg(debug, isFineLoggable, CLASSNAME, "findGroupByLDAPGroupName", System.currentTimeMillis()-start, "< Exiting");
    		}
    	}
    	return new Group("No group found that is bound to LDAP group '" + ldapGroupName + "'");
    }
    
    /**
     * Reads only group.groupId from the argument. The members reply is stored on a new Group, and
     * the passed object is not changed.
     */
    public static Group getGroupMembers(ILog debug, RetrievalConfig rConfig, Group group) {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        long start = System.currentTimeMillis();
        printFineMsg(debug, isFineLoggable, CLASSNAME, "getGroupMembers", "> Entering");
        Group result = new Group();
        try {
    		HTTPResponseWrapper groupsResp = executeRESTGetRequest(debug, rConfig, rConfig.cpdUrl + String.format(GETGROUPMEMBERS, group.groupId), null, AUTHTARGET.COMMONSERVICES, "Get Group Members");
            if (groupsResp.getResponseCode() == 200 && groupsResp.isJSON()) {
            	JSONObject respObj = groupsResp.getAsJSONObject();
        		printFineMsg(debug, isFineLoggable, CLASSNAME, "getGroupMembers", "Get groups members response:\n" + respObj.toString(1));
        		result.setContent(respObj);
            } else {
            	printFineMsg(debug, isFineLoggable, CLASSNAME, "getGroupMembers", "Get groups members response '" + groupsResp.getPrettyFormatted() + "'");
            	result.setError("Unexpected response while getting group members " + groupsResp.getPrettyFormatted());
            }
        } catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getGroupMembers", "Error retrieving group members - " + e + "\n" + Util.getStacktrace(e));
			result.setError("Error retrieving group members - " + e);
		} finally {
            printFineMsg(debug, isFineLoggable, CLASSNAME, "getGroupMembers", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}
    
    /**
     * Fetches all roles together with user and group counts through the fixed GETROLES query.
     * Failures are reported through the error on the returned Roles.
     */
    public static Roles getRoles(ILog debug, RetrievalConfig rConfig) {
    	boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    	long start = System.currentTimeMillis();
    	printFineMsg(debug, isFineLoggable, CLASSNAME, "getRoles", "> Entering");
    	Roles result = new Roles();
    	try {
    		HTTPResponseWrapper rolesResp = executeRESTGetRequest(debug, rConfig, rConfig.cpdUrl + GETROLES , null, AUTHTARGET.COMMONSERVICES, "Get Roles");
    		if (rolesResp.getResponseCode() == 200 && rolesResp.isJSON()) {
    			JSONObject respObj = rolesResp.getAsJSONObject();
    			printFineMsg(debug, isFineLoggable, CLASSNAME, "getRoles", "Get roles response:\n" + respObj.toString(1));
    			result.setContent(respObj);
    		} else {
    			printFineMsg(debug, isFineLoggable, CLASSNAME, "getRoles", "Get roles response '" + rolesResp.getPrettyFormatted() + "'");
    			result.setError("Unexpected response while getting roles " + rolesResp.getPrettyFormatted());
    		}
    	} catch (Exception e) {
    		debug.log(LogLevel.SEVERE, CLASSNAME, "getRoles", "Error retrieving roles - " + e + "\n" + Util.getStacktrace(e));
    		result.setError("Error retrieving roles - " + e);
    	} finally {
    		printFineMsg(debug, isFineLoggable, CLASSNAME, "getRoles", System.currentTimeMillis()-start, "< Exiting");
    	}
    	return result;
    }

    public static void main(String[] args) {
    }
}
