/*
 * Reads a list of user entries from JSON configuration and, when run, adds each listed LDAP user
 * to the platform user list with translated roles, or deletes it from there. createFromJSON checks
 * or validates the 'entities' parameter, builds Entity objects and hands them to the constructor.
 * run fetches the available roles once, then walks the entities in order and returns a failure
 * status at the first error, leaving later entities unprocessed. Adds for users who already exist
 * and deletes for users who don't exist are skipped, and the run reports SKIP when no entity
 * changed anything.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.Roles;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.SearchedUser;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.SearchedUsers;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.User;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.UserMgtManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageCPUsers extends AbstractAction implements ISubAction{

	public static final String CLASSNAME = ManageCPUsers.class.getName();
    public static final String IDENTIFIER = "PLATFORM_USERMGT";
	
	/**
	 * One requested change: the action, the user name it applies to, and the role descriptions to
	 * grant; roles are only used for ADD, both in run and in toString.
	 */
	public static class Entity {
		
		private static final String ACTION = "action";
		private static final String NAME = "name";
		private static final String ROLES = "roles";
	
		public Entity (ACTION_ADD_DELETE action, String name, List<String> roles) {
			this.action = action;
			this.name = name;
			this.roles = roles;
		}
		
		/**
		 * Missing keys leave action and name null and roles empty. The roles field initializer
		 * runs before this body, so the list exists before the loop adds to it. A null action
		 * matches neither branch in run, so such an entry is passed over there.
		 */
		public Entity(JSONObject jObj) {
			this.action = jObj.has(ACTION) ? ACTION_ADD_DELETE.parse(jObj.getString(ACTION)) : null;
			this.name = jObj.has(NAME) ? jObj.getString(NAME) : null;
			JSONArray rolesArr = jObj.has(ROLES) ? jObj.getJSONArray(ROLES) : null;
			int len = rolesArr != null?rolesArr.length(): 0;
			for(int i = 0; i < len; i++) {
				this.roles.add(rolesArr.getString(i));
			}
		}
		
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			JSONArray rolesArr = new JSONArray();
			for(String role : this.roles) {
				rolesArr.put(role);
			}
			// A null action is passed to put as null, which in org.json removes the key, so the
			// output has no 'action' key rather than a JSON null.
			json.put(ACTION, this.action != null ? this.action.label : null);
			json.put(NAME, this.name);
			json.put(ROLES, rolesArr);
			return json;
		}
		
		public ACTION_ADD_DELETE action;
		public String name;
		public List<String> roles = new ArrayList<String>();
		
		@Override
		public String toString() {
			// Example: an ADD for 'user1' with roles [A, B] prints the ADD label followed by " -
			// 'user1', roles [A, B]"; any other action leaves out the roles part.
			return new StringBuilder().append(this.action != null ? this.action.label : null).append(" - '").append(this.name).append("'")
					.append(this.action == ACTION_ADD_DELETE.ADD ? new StringBuilder().append(", roles ").append(this.roles).toString() : "").toString();
		}
	}
	

	private static final String ENTITIES = "entities";
	
	/**
	 * The only key this action expects; passed to validateConfig as the list of known parameters.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(ENTITIES);
	
	/**
	 * In validation-only mode the config is only validated, and a missing 'entities' key does not
	 * stop creation; otherwise an enabled action without 'entities' throws
	 * IllegalArgumentException. In both modes the entities are then parsed, with an empty array as
	 * the default, so a disabled action without the key gets an empty list. The logger is passed
	 * to validateConfig only when info logging is on.
	 */
	public static ManageCPUsers createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats,JSONObject config) {
		CommonData commonData = AbstractAction.getCommonData(debug, parent, config);
		if (localConfig.isOnlyValidation()) {			
			AbstractAction.validateConfig(debug.isInfoLoggable(CLASSNAME)?debug:null,indent,false, ManageCPUsers.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		}else {
			if (AbstractAction.isEnabled(debug, parent, config)) {
				if (!config.has(ENTITIES)) {
					throw new IllegalArgumentException("Parameter '"+ENTITIES+"' is missing");
				}
			}
		}
		List<Entity> entities = new ArrayList<Entity>();
		JSONArray entitiesArr = config.has(ENTITIES) ? config.getJSONArray("entities") : new JSONArray();
		int len = entitiesArr.length();
		for(int i = 0;  i < len; i++) {
			// Each array element must be a JSON object; getJSONObject throws JSONException
			// otherwise.
			JSONObject entityObj = entitiesArr.getJSONObject(i);
			entities.add(new Entity(entityObj));
		}
		return new ManageCPUsers(commonData,entities);
	}
	
	private List<Entity> entities;
	
	public ManageCPUsers(CommonData commonData, List<Entity> entities) {
		super(commonData,false);
		this.entities = entities;
	}
	
	

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	/**
	 * Writes the common fields via toJSONCommon, then adds the entities in list order under the
	 * same key that createFromJSON reads.
	 */
	@Override
	public JSONObject toJSON() {
		JSONArray entitiesArr = new JSONArray();
		for(Entity entity : this.entities) {
			entitiesArr.put(entity.toJSON());
		}
		JSONObject json = toJSONCommon();
		json.put(ENTITIES, entitiesArr);
		return json;
	}
	
	/**
	 * Returns FAILURE, or FAILUREANDSKIP when isSkipSubactionsOnFailure is set, on the first
	 * error. Returns SKIP when every entity was a no-op and SUCCESS when at least one user was
	 * added or deleted. Once the start message is printed, the finally block logs completion on
	 * every path, early returns included.
	 */
	@Override
	public AutomationActionStatus run(ILog debug,int indent, RetrievalConfig rConfig,ILocalConfig localConfig, Map<String, String> globalContext,Map<String, Object> internalContext) {
		boolean isDebugLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// Any non-null status from the disabled check ends the run as SKIP; this return comes
		// before the try, so no completion message is printed.
		AutomationActionStatus skip = AbstractAction.handleTestForDisabledSubAction(debug, isDebugLoggable, getClass(), indentStr);
		if (skip != null) {
			return AutomationActionStatus.SKIP;
		}
		AbstractAction.printStartSubAction(debug, isDebugLoggable, getClass(), indentStr);
		try {

		// Stays true until a user is actually added or deleted and decides SKIP versus SUCCESS at
		// the end; an empty entity list therefore yields SKIP.
		boolean skippedAll = true;

		// Roles are loaded once, before the loop; they are used both to check role descriptions
		// and to translate them for the add call.
		Roles roles = UserMgtManagerUtil.getRoles(debug, rConfig);
		if (!roles.isSucess()) {
			AbstractAction.printFineFailureMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Failed to determine available Zen roles - Error: "+roles.getErrorMessage());
			return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
		}
		
		
		for(Entity entity : this.entities) {
			if (entity.action == ACTION_ADD_DELETE.ADD) {
				// ADD requires the name to be found by the LDAP search first. The username,
				// display name, email and realm sent to addUserToCPP come from that search result,
				// not from the config.
				SearchedUsers searchedUsers = UserMgtManagerUtil.findLDAPUser(debug, rConfig, entity.name);
				// A failed search and a name absent from the results both end in the same "does
				// not exist in external LDAP" failure.
				if (searchedUsers.isSucess() && searchedUsers.hasUser(entity.name)){
					SearchedUser sUser = searchedUsers.getUser(entity.name);
					if (sUser == null) {
						AbstractAction.printFineFailureMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Failed to add user '"+entity.name+"' to Cloud Pack Platform users - User does not exist in external LDAP");
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;						
					}
					// An existing platform user is left untouched, even if its roles differ from
					// the configured ones.
					User user = UserMgtManagerUtil.getUser(debug, rConfig, true, false, false, entity.name, null);
					if (user.isSucess()) {
						AbstractAction.printFineMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Skipping addition of user '"+entity.name+"' to Cloud Pack Platform users - User already exist");
					}else {
						// Every role is checked before the add, so an unknown description stops
						// the run without a partial add. Example: with roles [X, Y] and Y unknown,
						// the loop fails on Y and addUserToCPP is never called.
						for(String role : entity.roles) {
							if (!roles.hasRoleByDescription(role)) {
								AbstractAction.printFineFailureMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Failed to add user '"+entity.name+"' to Cloud Pack Platform users - Role '"+role+"' is unknown");
								return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
							}
						}
						User addedUser = UserMgtManagerUtil.addUserToCPP(debug, rConfig, sUser.username, sUser.displayName, sUser.email, sUser.realmName, roles.translateRoles(entity.roles));
						if (addedUser.isSucess()) {
							AbstractAction.printFineMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Successfully added user '"+entity.name+"' to Cloud Pack Platform users");
							skippedAll = false;
						}else {
							AbstractAction.printFineFailureMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Failed to add user '"+entity.name+"' to CP users - Error: "+addedUser.getErrorMessage());
							return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
						}
					}
				}else {
					AbstractAction.printFineFailureMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Failed to add user '"+entity.name+"' to Cloud Pack Platform users - User does not exist in external LDAP");
					return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
				}
			}else if (entity.action == ACTION_ADD_DELETE.DELETE) {
				User user = UserMgtManagerUtil.getUser(debug, rConfig, true, false, false, entity.name, null);
				if (user.isSucess()) {
					User deletedUser = UserMgtManagerUtil.deleteUserFromCPP(debug, rConfig, entity.name);
					if (deletedUser.isSucess()) {
						AbstractAction.printFineMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Successfully deleted user '"+entity.name+"' from Cloud Pack Platform users");
						skippedAll = false;
					}else {
						AbstractAction.printFineFailureMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Failed to delete user '"+entity.name+"' from Cloud Pack Platform users - Error: "+deletedUser.getErrorMessage());
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
					}
				}else {
					AbstractAction.printFineMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Skipping removal of user '"+entity.name+"' from Cloud Pack Platform users - User does not exist");
				}
			}
		}
		return skippedAll ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;		
		}catch(RuntimeException e) {
			AbstractAction.printFineFailureMsg(debug, isDebugLoggable,indentStr, CLASSNAME, "run", "Failed to update Cloud Pak Platform access control - Error: "+e+"\n"+Util.getStacktrace(e));
			return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
		}finally {
			AbstractAction.printCompleteSubAction(debug, isDebugLoggable, getClass(), indentStr, start);
		}
	}

}
