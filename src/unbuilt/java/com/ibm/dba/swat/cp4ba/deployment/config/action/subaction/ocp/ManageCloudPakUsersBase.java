/*
 * Onboards, updates and removes Cloud Pak platform users for a list of entities, calling the Zen
 * user-management utility for each step. run fetches the platform roles once and can copy roles
 * into an entity from a reference group or user. It then sends ADD entities to onboardUser and
 * UPDATE entities to updateUser, expanding enumeration entities into one generated entity per user
 * name, and handles DELETE inline. The helpers report back through AddUpdateResult, and any
 * non-null status in it makes run stop at once. An optional ConfigMap marks a finished run, so a
 * later call with the same name returns SKIP before doing any work.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ManageCloudPakUsersEntity;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.Group;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.Roles;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.SearchedUser;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.SearchedUsers;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.User;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.UserMgtManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods; every bit of state is passed in as a parameter or kept in run's
 * locals.
 */
public class ManageCloudPakUsersBase {
	
	/**
	 * Processes entities in list order and returns the first failure or skip status a step
	 * produces, leaving the later entities untouched. If no step stops the loop, it returns SKIP
	 * when nothing was added, updated or deleted, and SUCCESS otherwise. A null configMapName
	 * turns off both the early-exit check and the ConfigMap written at the end.
	 */
	public static AutomationActionStatus run(
			ILog debug, 
		String CLASSNAME,
			boolean isFineLoggable, AbstractActionSubActionBase.LogInfo logInfo,
			String indentStr, RetrievalConfig rConfig, 
			ILocalConfig localConfig, 
			boolean isSkipSubactionsOnFailure, 
			List<ManageCloudPakUsersEntity> entities, String configMapName)
	{
		// Assigned only when configMapName is non-null, and read again only under that same
		// condition at the end, so it can never be dereferenced while null.
		EnvironmentInformation envInfo = null;
		if (configMapName != null) {
			envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
			ConfigMap configMap = envInfo.getCP4BACluster().getConfigMap(configMapName);
			// A ConfigMap that already exists means an earlier run finished, so the method returns
			// SKIP with no calls to the user-management service.
			if (configMap != null) {
				SysOut.printlnDetailed(indentStr + "INFO - Found existing ConfigMap '"+configMapName.toLowerCase(Locale.US)+"' in namespace '"+configMap.getNamespace()+"' - Skipping onboarding of users - Delete it to avoid skipping execution of this sub action");
				return AutomationActionStatus.SKIP;
			}
		}
		
		// Becomes false as soon as any single user is added, updated or deleted; it decides
		// between SKIP and SUCCESS at the end.
		boolean skippedAll = true;
		// Fetched once and shared by every onboardUser and updateUser call, which check each
		// requested role against it and translate role names through it.
		Roles roles = UserMgtManagerUtil.getRoles(debug, rConfig);
		if (!roles.isSucess()) {
			AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", "Failed to determine available Zen roles - Error: "+roles.getErrorMessage());
			return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
		}
		
		// These four counters cover every entity and feed the summary message, which is also
		// stored in the ConfigMap. Only users handled without a stop status are counted, because a
		// stop status returns before any counter is incremented.
		int onboardGlobalOverall = 0;
		int onboardGlobalAdded = 0;
		int onboardGlobalUpdated = 0;
		int onboardGlobalDeleted = 0;
		
		for (ManageCloudPakUsersEntity entity : entities) {
			ACTION_ADD_DELETE_UPDATE_CLONE action = entity.getAction();
			// Overwrites entity.roles before the action runs, so the reference's roles replace any
			// roles the entity was configured with. The entity is changed in place, and for
			// enumerations the copied roles then reach every generated entity.
			if (entity.isCopyRolesFromReference()) {
				String roleCopySourceName = entity.getRoleCopySourceName();
				
				if (entity.isGroup != null && entity.isGroup) {
					Group group = UserMgtManagerUtil.getGroup(debug, rConfig, false, roleCopySourceName);
					if (!group.isSucess()) {
						// Enumeration entities have no single CN to report, so the message names
						// the user base instead.
						String userName = entity.isEnumeration() ? " for user base '"+entity.userBaseName+"'" : entity.getCN();
						AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", "Failed to add user '"+userName+"' to Cloud Pak Platform users - Error: "+group.getErrorMessage());
						return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
					}
					entity.roles = group.getRoleNames();
				}
				else {
					// A failed lookup of the reference user aborts the whole run, with the status
					// chosen by isSkipSubactionsOnFailure.
					User user = UserMgtManagerUtil.getUser(debug, rConfig, false, false, false, roleCopySourceName, null);
					if (!user.isSucess()) {
						AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", "Failed to add user '"+entity.getCN()+"' to Cloud Pak Platform users - Error: "+user.getErrorMessage());
						return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
					}
					entity.roles = user.userRoles;
				}
			}
			
			if (action == ACTION_ADD_DELETE_UPDATE_CLONE.ADD) {
				if (entity.isEnumeration()) {
					List<String> usernames = null;
					// The LDAP-derived list is used only when the entity asks for it and the
					// deployment is a Pak Deployer one. Otherwise the names come from the entity's
					// own generator.
					if (entity.deriveUsersFromLDAPIfAvailable != null && entity.deriveUsersFromLDAPIfAvailable && localConfig.isPakDeployerDeployment()) {
						LDIFManager ldapInfo = (LDIFManager) localConfig.getGlobalParamObj("LDAPInfo");
						// The LDIFManager is read from global parameters, so a deployment that
						// never stored it fails here and does not quietly fall back to generated
						// names.
						if (ldapInfo == null) {
							AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", "Failure to add user(s) - Reference to LDIFManager is not available");
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
						}
						usernames = ldapInfo.getAllNormalUsersCN();
					}
					else {
						usernames = entity.generateUserName();
					}
					
					int onboardOverall = 0;
					int onboardAdded = 0;
					long startOnboard = System.currentTimeMillis();
					for (String user : usernames) {
						// Each generated user inherits the parent's roles and flags, and its
						// action comes from action.transform(), so the per-user entity carries its
						// own action value rather than the enumeration one.
						ManageCloudPakUsersEntity generatedEntity = new ManageCloudPakUsersEntity(user, action.transform(), entity.getType(), entity.roles, entity.replaceExistingRoles, entity.skipIfFirstUserDoesNotExist);
						AddUpdateResult addResult = onboardUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, isSkipSubactionsOnFailure, roles, generatedEntity);
						
						// A non-null result covers failures and also the SKIP that onboardUser
						// returns when skipIfFirstUserDoesNotExist is set and the user is missing.
						// Either one ends run at once: later users and entities are not handled,
						// and no ConfigMap is written.
						if (addResult.result != null) {
							return addResult.result;
						}
						if (!addResult.skippedAll) {
							onboardGlobalAdded++;
							onboardAdded++;
							skippedAll = false;
						}
						
						onboardGlobalOverall++;
						onboardOverall++;
					}
					// The per-enumeration counts are local to this entity; the global counters
					// were incremented alongside them.
					AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Completed handling of '"+onboardOverall+"' users: Added '"+onboardAdded+"' - Took '"+DateUtil.convertMillisToString(System.currentTimeMillis()-startOnboard, true)+"'");
					// Jumps to the next entity so the single-user ADD path below does not also run
					// for the enumeration entity itself.
					continue;
				}
				
				AddUpdateResult addResult = onboardUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, isSkipSubactionsOnFailure, roles, entity);
				if (addResult.result != null) {
					return addResult.result;
				}
				if (!addResult.skippedAll) {
					onboardGlobalAdded++;
					skippedAll = false;
				}
				onboardGlobalOverall++;
				continue;
			}
			if (action == ACTION_ADD_DELETE_UPDATE_CLONE.UPDATE) {
				if (entity.isEnumeration()) {
					List<String> usernames = null;
					// Same source selection as the ADD branch, including the failure when the
					// LDIFManager is missing.
					if (entity.deriveUsersFromLDAPIfAvailable != null && entity.deriveUsersFromLDAPIfAvailable && localConfig.isPakDeployerDeployment()) {
						LDIFManager ldapInfo = (LDIFManager) localConfig.getGlobalParamObj("LDAPInfo");
						if (ldapInfo == null) {
							AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", "Failure to add user(s) - Reference to LDIFManager is not available");
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
						}
						usernames = ldapInfo.getAllNormalUsersCN();
					}
					else {
						usernames = entity.generateUserName();
					}
					
					int onboardOverall = 0;
					int onboardAdded = 0;
					int onboardUpdated = 0;
					long startOnboard = System.currentTimeMillis();
					for (String user : usernames) {
						ManageCloudPakUsersEntity generatedEntity = new ManageCloudPakUsersEntity(user, action.transform(), entity.getType(), entity.roles, entity.replaceExistingRoles, entity.skipIfFirstUserDoesNotExist);
						AddUpdateResult updateResult = updateUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, isSkipSubactionsOnFailure, roles, generatedEntity);
						if (updateResult.result != null) {
							return updateResult.result;
						}
						if (!updateResult.skippedAll) {
							// updateUser reports a user that had to be onboarded first as added,
							// so it is counted as added and not as updated.
							if (updateResult.added) {
								onboardGlobalAdded++;
								onboardAdded++;
							}
							else if (updateResult.updated) {
								onboardGlobalUpdated++;
								onboardUpdated++;
							}
							skippedAll = false;
						}
						
						onboardGlobalOverall++;
						onboardOverall++;
					}
					AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Completed handling of '"+onboardOverall+"' users: Added '"+onboardAdded+"', Updated '"+onboardUpdated+"' - Took '"+DateUtil.convertMillisToString(System.currentTimeMillis()-startOnboard, true)+"'");
					continue;
				}
				
				AddUpdateResult updateResult = updateUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, isSkipSubactionsOnFailure, roles, entity);
				if (updateResult.result != null) {
					return updateResult.result;
				}
				if (!updateResult.skippedAll) {
					if (updateResult.added) {
						onboardGlobalAdded++;
					}
					else {
						onboardGlobalUpdated++;
					}
					skippedAll = false;
				}
				onboardGlobalOverall++;
				continue;
			}
			// Entities whose action matches none of the three branches leave no trace and do not
			// affect the counters or skippedAll.
			if (action == ACTION_ADD_DELETE_UPDATE_CLONE.DELETE) {
				// A failed lookup is read as "user does not exist", so deleting a missing user is
				// not an error and counts toward nothing.
				User user = UserMgtManagerUtil.getUser(debug, rConfig, true, false, false, entity.getCN(), null);
				if (!user.isSucess()) {
					AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping removal of user '"+entity.getCN()+"' from Cloud Pack Platform users - User does not exist");
					continue;
				}
				
				User deletedUser = UserMgtManagerUtil.deleteUserFromCPP(debug, rConfig, entity.getCN());
				if (deletedUser.isSucess()) {
					AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted user '"+entity.getCN()+"' from Cloud Pack Platform users");
					onboardGlobalOverall++;
					onboardGlobalDeleted++;
					skippedAll = false;
				}
				else {
					AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", "Failed to delete user '"+entity.getCN()+"' from Cloud Pack Platform users - Error: "+deletedUser.getErrorMessage());
					return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
				}
				continue;
			}
		}
		
		String msg = "Overall completed handling of '"+onboardGlobalOverall+"' users: Added '"+onboardGlobalAdded+"', Updated '"+onboardGlobalUpdated+"', Deleted '"+onboardGlobalDeleted+"'";
		AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", msg);
		
		if (configMapName != null) {
			// The ConfigMap is written even when every user was skipped, so a run that changed
			// nothing still blocks later runs with the same name until the ConfigMap is deleted.
			ConfigMap configMap = envInfo.getCP4BACluster().createConfigMap(debug, configMapName, "message", msg, true);
			SysOut.printlnDetailed(indentStr + "INFO - Created ConfigMap '"+configMapName.toLowerCase(Locale.US)+"' in namespace '"+configMap.getNamespace()+"' to track completed execution of this sub action - Delete it to in the future avoid skipping already performed sub action");
		}
		
		if (skippedAll) {
			return AutomationActionStatus.SKIP;
		}
		return AutomationActionStatus.SUCCESS;
	}
	
	/**
	 * Turns an UPDATE into an add when the user is not yet a platform user. Otherwise it checks
	 * the requested roles and pushes them to the user, reporting added, updated, skipped-all or a
	 * stop status.
	 */
	private static AddUpdateResult updateUser(ILog debug,String CLASSNAME, boolean isFineLoggable, 
			AbstractActionSubActionBase.LogInfo logInfo, String indentStr, 
			RetrievalConfig rConfig, 
			ILocalConfig localConfig,
			boolean isSkipSubactionsOnFailure, Roles roles, ManageCloudPakUsersEntity entity)
	{
		User user = UserMgtManagerUtil.getUser(debug, rConfig, true, false, false, entity.getCN(), null);
		if (!user.isSucess()) {
			AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "updateUser", "User '"+entity.getCN()+"' does not exist as Cloud Pack Platform user. Attempting to add the user");
			
			// The onboarding outcome is mapped onto this method's result: a stop status passes
			// through unchanged, and a real add is reported as added so run counts it correctly.
			AddUpdateResult addResult = onboardUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, isSkipSubactionsOnFailure, roles, entity);
			if (addResult.result != null) {
				return addResult;
			}
			if (!addResult.skippedAll) {
				return AddUpdateResult.asNotSkippedAllAdded();
			}
			return AddUpdateResult.asSkippedAll();
		}
		
		// Unlike onboardUser, this check accepts role names only, not role IDs. The first unknown
		// role fails the update before any change is made.
		for (String role : entity.roles) {
			if (!roles.hasRoleByRoleName(role)) {
				AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "updateUser", "Failed to update Cloud Pak roles for user '"+entity.getCN()+"' - Role '"+role+"' is unknown");
				return (isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip() : AddUpdateResult.asFailure());
			}
		}
		
		// A null replaceExistingRoles is treated as false and passed on to the update call.
		User updatedUser = UserMgtManagerUtil.updateUserInCPP(debug, rConfig, user, roles.translateRolesByRoleName(entity.roles), (entity.replaceExistingRoles != null ? entity.replaceExistingRoles.booleanValue() : false));
		if (updatedUser.isFailure()) {
			AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "updateUser", "Failed to update Cloud Pak roles for user '"+entity.getCN()+"' - "+updatedUser.getErrorMessage());
			return (isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip() : AddUpdateResult.asFailure());
		}
		// A call that neither fails nor reports a change means the user already had the roles,
		// which ends in the skipped-all result below.
		if (updatedUser.isUpdated()) {
			AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "updateUser", "Successfully updated Cloud Pak roles for user '"+entity.getCN()+"'");
			return AddUpdateResult.asNotSkippedAllUpdated();
		}

		AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "updateUser", "Skipping updating Cloud Pak roles user '"+entity.getCN()+"' - User already has expected Cloud Pak roles");
		return AddUpdateResult.asSkippedAll();
	}
	
	/**
	 * Adds one user to the platform from its LDAP search result. It returns skipped-all when the
	 * user already exists, and SKIP or a failure status when the user is not in LDAP, with
	 * skipIfFirstUserDoesNotExist choosing between the two.
	 */
	private static AddUpdateResult onboardUser(ILog debug,String CLASSNAME, boolean isFineLoggable, 
			AbstractActionSubActionBase.LogInfo logInfo, String indentStr, 
			RetrievalConfig rConfig, 
			ILocalConfig localConfig,
			boolean isSkipSubactionsOnFailure, Roles roles, ManageCloudPakUsersEntity entity)
	{
		SearchedUsers searchedUsers = UserMgtManagerUtil.findLDAPUser(debug, rConfig, entity.getCN());
		// The details for the new platform user (username, display name, email, realm) come from
		// this LDAP hit, not from the entity.
		if (searchedUsers.isSucess() && searchedUsers.hasUser(entity.getCN())) {
			SearchedUser sUser = searchedUsers.getUser(entity.getCN());
			// A null entry is handled the same way as a failed or empty search at the end of the
			// method: SKIP if skipIfFirstUserDoesNotExist is set, otherwise a failure status.
			if (sUser == null) {
				if (entity.skipIfFirstUserDoesNotExist != null && entity.skipIfFirstUserDoesNotExist.booleanValue()) {
					AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "onboardUser", "Skipping to add user '"+entity.getCN()+"' to Cloud Pack Platform users - User does not exist in external LDAP");
					return AddUpdateResult.asSkip();
				}
				AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "onboardUser", "Failed to add user '"+entity.getCN()+"' to Cloud Pack Platform users - User does not exist in external LDAP");
				return (isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip() : AddUpdateResult.asFailure());
			}
			User user = UserMgtManagerUtil.getUser(debug, rConfig, true, false, false, entity.getCN(), null);
			// An existing platform user is left alone, because this path never changes roles;
			// UPDATE entities reach role changes through updateUser.
			if (user.isSucess()) {
				AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "onboardUser", "Skipping addition of user '"+entity.getCN()+"' to Cloud Pack Platform users - User already exist, updating roles only is not supported");
				return AddUpdateResult.asSkippedAll();
			}
			
			for (String role : entity.roles) {
				// A role passes this check if it matches either a role name or a role ID; the
				// roles are then translated by name when the user is added.
				if (!roles.hasRoleByRoleName(role) && !roles.hasRoleById(role)) {
					AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", "Failed to add user '"+entity.getCN()+"' to Cloud Pack Platform users - Role '"+role+"' is unknown");
					return (isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip() : AddUpdateResult.asFailure());
				}
			}
			
			User addedUser = UserMgtManagerUtil.addUserToCPP(debug, rConfig, sUser.username, sUser.displayName, sUser.email, sUser.realmName, roles.translateRolesByRoleName(entity.roles));
			if (addedUser.isSucess()) {
				AbstractActionSubActionBase.printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully added user '"+entity.getCN()+"' to Cloud Pack Platform users");
				return AddUpdateResult.asNotSkippedAllAdded();
			}
			
			AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "onboardUser", "Failed to add user '"+entity.getCN()+"' to Cloud Pak Platform users - Error: "+addedUser.getErrorMessage());
			return (isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip() : AddUpdateResult.asFailure());
		}
		
		if (entity.skipIfFirstUserDoesNotExist != null && entity.skipIfFirstUserDoesNotExist.booleanValue()) {
			AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "onboardUser", "Skipping to add user '"+entity.getCN()+"' to Cloud Pack Platform users - User does not exist in external LDAP");
			return AddUpdateResult.asSkip();
		}
		AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "onboardUser", "Failed to add user '"+entity.getCN()+"' to Cloud Pack Platform users - User does not exist in external LDAP");
		return (isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip() : AddUpdateResult.asFailure());
	}
	
	/**
	 * Carries the outcome of one user operation. When result is non-null, run returns it at once
	 * and the flags are ignored. When result is null, skippedAll, added and updated choose which
	 * counters run increments.
	 */
	private static class AddUpdateResult
	{
		/**
		 * Defaults to true, so results built around a status also count as skipped-all.
		 */
		private boolean skippedAll = true;
		private boolean added = false;
		private boolean updated = false;
		/**
		 * Set only by the status constructor: FAILURE, FAILUREANDSKIPREMAINING or SKIP through the
		 * factories below.
		 */
		private AutomationActionStatus result;
		
		private AddUpdateResult(AutomationActionStatus result) {
			this.result = result;
		}
		private AddUpdateResult(boolean skippedAll, boolean added, boolean updated) {
			this.skippedAll = skippedAll;
			this.added = added;
			this.updated = updated;
		}
		public static AddUpdateResult asNotSkippedAllAdded() {
			return new AddUpdateResult(false,true,false);
		}
		public static AddUpdateResult asNotSkippedAllUpdated() {
			return new AddUpdateResult(false,false,true);
		}
		public static AddUpdateResult asSkippedAll() {
			return new AddUpdateResult(true,false,false);
		}
		public static AddUpdateResult asFailure() {
			return new AddUpdateResult(AutomationActionStatus.FAILURE);
		}
		public static AddUpdateResult asFailureAndSkip() {
			return new AddUpdateResult(AutomationActionStatus.FAILUREANDSKIPREMAINING);
		}
		/**
		 * Unlike asSkippedAll, this carries a status, so run treats it as a stop and returns SKIP
		 * instead of going on to the next user.
		 */
		public static AddUpdateResult asSkip() {
			return new AddUpdateResult(AutomationActionStatus.SKIP);
		}
	}
}
