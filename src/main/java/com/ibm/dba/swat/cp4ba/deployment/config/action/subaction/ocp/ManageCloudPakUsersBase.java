/*
 * Adds, updates and removes Cloud Pak Platform users described by a list of entities, through the
 * Zen user management utilities. run can first check for a tracking ConfigMap and skip everything
 * if it exists. It then loads the platform's roles once and, for each entity, may copy roles from
 * a reference group or user. It then routes ADD to onboardUser, UPDATE to updateUser (which falls
 * back to onboardUser for missing users), and handles DELETE inline. The helpers report back
 * through AddUpdateResult, which carries either a status that ends the run or flags that feed
 * run's counters and final SKIP or SUCCESS decision.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import static com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.printFineFailureMsg;
import static com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.printFineMsg;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.LogInfo;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ManageCloudPakUsersEntity;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.Group;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.Role;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static helpers and keeps no state between calls, so every call of run starts from
 * fresh counters and a freshly loaded role list.
 */
public class ManageCloudPakUsersBase {

	/**
	 * Returns SKIP when no entity caused an add, update or delete, and SUCCESS otherwise. Any
	 * failure returns at once as FAILURE, or as FAILUREANDSKIPREMAINING when
	 * isSkipSubactionsOnFailure is set. The entities' roles fields may be overwritten along the
	 * way when roles are copied from a reference.
	 */
	public static AutomationActionStatus run(ILog debug, final String CLASSNAME, boolean isFineLoggable,
			LogInfo logInfo, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig,
			boolean isSkipSubactionsOnFailure, List<ManageCloudPakUsersEntity> entities, String configMapName) {
		// envInfo is only assigned when configMapName is given; the ConfigMap creation near the
		// end runs under the same condition, so it never reads a null envInfo.
		EnvironmentInformation envInfo = null;
		// An existing ConfigMap with this name marks an earlier completed run, so the whole sub
		// action is skipped without contacting Zen.
		if (configMapName != null) {
			envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
			ConfigMap configMap = envInfo.getCP4BACluster().getConfigMap(configMapName);
			if (configMap != null) {
				SysOut.printlnDetailed(indentStr + "INFO - Found existing ConfigMap '"
						+ configMapName.toLowerCase(Locale.US) + "' in namespace '" + configMap.getNamespace()
						+ "' - Skipping onboarding of users - Delete it to avoid skipping execution of this sub action");
				return AutomationActionStatus.SKIP;
			}
		}

		// Becomes false as soon as any user is added, updated or deleted; disabled entities, SKIP
		// results and users that already have their roles leave it true.
		boolean skippedAll = true;

		// Loaded once and handed to onboardUser and updateUser, which use it both to validate role
		// names and to translate them for the add and update calls.
		Roles roles = UserMgtManagerUtil.getRoles(debug, rConfig);
		if (!roles.isSucess()) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
					"Failed to determine available Zen roles - Error: " + roles.getErrorMessage());
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
					: AutomationActionStatus.FAILURE;
		}

		// The overall counter includes skipped users. Deleting a user that does not exist counts
		// in none of these counters, because that path continues straight to the next entity.
		int onboardGlobalOverall = 0;
		int onboardGlobalAdded = 0;
		int onboardGlobalUpdated = 0;
		int onboardGlobalDeleted = 0;
		int onboardGlobalSkipped = 0;
		for (ManageCloudPakUsersEntity entity : entities) {
			ACTION_ADD_DELETE_UPDATE_CLONE action = entity.getAction();

			// A disabled entity is counted as skipped and never reaches the copy-roles or action
			// handling below.
			if (!entity.isEnabled()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
						"Skipping handling of user '" + entity.getCN() + "' - Entity is disabled");
				onboardGlobalSkipped++;
				onboardGlobalOverall++;
				continue;
			}

			// Copying replaces entity.roles before the action runs, so any roles configured
			// directly on the entity are discarded. A failed lookup of the reference ends the
			// whole run.
			if (entity.isCopyRolesFromReference()) {
				Group copySourceGroup = null;
				String roleCopySourceName = entity.getRoleCopySourceName();
				// A null isGroup is treated like false, so the reference is then looked up as a
				// user.
				if (entity.isGroup != null && entity.isGroup) {
					copySourceGroup = UserMgtManagerUtil.getGroup(debug, rConfig, false, roleCopySourceName, true);
					if (!copySourceGroup.isSucess()) {
						String userName = entity.isEnumeration()
								? " for user base '" + entity.userBaseName + "'"
								: entity.getCN();
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
								"Failed to add user '" + userName
										+ "' to Cloud Pak Platform users - Error: " + copySourceGroup.getErrorMessage());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// A role given by its id alone takes its name from the platform's roles.
					entity.roles = new ArrayList<String>();
					for (Role role : copySourceGroup.roles) {
						Role known = role.roleName == null ? roles.getRoleById(role.id) : role;
						// When a role id matches no platform role, the raw id is kept; onboardUser
						// accepts ids as well as names, but updateUser checks by name only.
						entity.roles.add(known != null ? known.roleName : role.id);
					}
				} else {
					User user = UserMgtManagerUtil.getUser(debug, rConfig, false, false, false, roleCopySourceName,
							null);
					if (!user.isSucess()) {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
								"Failed to add user '" + entity.getCN() + "' to Cloud Pak Platform users - Error: "
										+ user.getErrorMessage());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// For a user reference, its role list is taken over as is, with no name
					// resolution as in the group case.
					entity.roles = user.userRoles;
				}
			}

			if (action == ACTION_ADD_DELETE_UPDATE_CLONE.ADD) {
				// An enumeration entity expands into many user names, and each one is handled
				// through its own generated entity.
				if (entity.isEnumeration()) {
					List<String> usernames = null;
					// Names come from the LDIF data only when deriveUsersFromLDAPIfAvailable is
					// TRUE and this is a Pak deployer deployment; in that case a missing LDAPInfo
					// object is a failure rather than a fallback to generated names.
					if (Boolean.TRUE.equals(entity.deriveUsersFromLDAPIfAvailable) && localConfig.isPakDeployerDeployment()) {
						LDIFManager ldapInfo = (LDIFManager) localConfig
								.getGlobalParamObj("LDAPInfo");
						if (ldapInfo == null) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo,
									"run", "Failure to add user(s) - Reference to LDIFManager is not available");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
						usernames = ldapInfo.getAllNormalUsersCN();
					} else {
						// In the ADD path the entity receives its context before generating names.
						entity.setContext(debug, localConfig, null, null);
						usernames = entity.generateUserName(debug, rConfig);
					}
					int onboardOverall = 0;
					int onboardAdded = 0;
					int onboardSkipped = 0;
					long startOnboard = System.currentTimeMillis();
					for (int i = 0, count = usernames.size(); i < count; i++) {
						String user = usernames.get(i);

						// Every generated entity shares the parent's roles list object, not a
						// copy, along with its enabled, replaceExistingRoles and
						// skipIfFirstUserDoesNotExist settings.
						ManageCloudPakUsersEntity generatedEntity = new ManageCloudPakUsersEntity(
								Boolean.valueOf(entity.isEnabled()), user, action.transform(),
								entity.getType(), entity.roles,
								Boolean.TRUE.equals(entity.replaceExistingRoles), Boolean.TRUE.equals(entity.skipIfFirstUserDoesNotExist));
						AddUpdateResult addResult = onboardUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr,
								rConfig, localConfig, isSkipSubactionsOnFailure, roles, generatedEntity);
						// A null result means this user is done and the loop goes on; a non-null
						// result either stops the enumeration (SKIP) or ends the run.
						if (addResult.result == null) {
							if (!addResult.skippedAll) {
								onboardGlobalAdded++;
								onboardAdded++;
								skippedAll = false;
							}
							onboardGlobalOverall++;
							onboardOverall++;
						} else {
							// SKIP counts the current and all remaining names as skipped. For
							// example, with count 10 and SKIP at i = 3, 7 users are added to the
							// skipped and overall counters, so overall stays equal to the list
							// size.
							if (addResult.result == AutomationActionStatus.SKIP) {
								onboardGlobalSkipped += count - i;
								onboardSkipped += count - i;
								onboardGlobalOverall += count - i;
								onboardOverall += count - i;
								printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
										"Skipping handling all further users as this user was not found and config parameter 'skipIfFirstUserDoesNotExist' is set to true");
								break;
							}
							// Failure statuses return at once, so the per-enumeration and overall
							// summaries are never logged and no tracking ConfigMap is created.
							return addResult.result;
						}
					}
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Completed handling of '" + onboardOverall + "' users: Added '" + onboardAdded + "', Skipped '" + onboardSkipped + "' - Took '"
									+ DateUtil.convertMillisToString(System.currentTimeMillis() - startOnboard, true)
									+ "'");
				} else {
					// For a single entity, SKIP counts just this one user and the loop moves on to
					// the next entity instead of stopping.
					AddUpdateResult addResult = onboardUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr,
							rConfig, localConfig, isSkipSubactionsOnFailure, roles, entity);
					if (addResult.result == null) {
						if (!addResult.skippedAll) {
							onboardGlobalAdded++;
							skippedAll = false;
						}
						onboardGlobalOverall++;
					} else {
						if (addResult.result == AutomationActionStatus.SKIP) {
							onboardGlobalSkipped++;
							onboardGlobalOverall++;
						} else {
							return addResult.result;
						}
					}
				}
			} else if (action == ACTION_ADD_DELETE_UPDATE_CLONE.UPDATE) {
				if (entity.isEnumeration()) {
					List<String> usernames = null;
					if (Boolean.TRUE.equals(entity.deriveUsersFromLDAPIfAvailable) && localConfig.isPakDeployerDeployment()) {
						LDIFManager ldapInfo = (LDIFManager) localConfig
								.getGlobalParamObj("LDAPInfo");
						if (ldapInfo == null) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo,
									"run", "Failure to add user(s) - Reference to LDIFManager is not available");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
						usernames = ldapInfo.getAllNormalUsersCN();
					} else {
						// Unlike the ADD path, setContext is not called before generating the
						// names here.
						usernames = entity.generateUserName(debug, rConfig);
					}
					int onboardOverall = 0;
					int onboardAdded = 0;
					int onboardUpdated = 0;
					int onboardSkipped = 0;
					long startOnboard = System.currentTimeMillis();
					for (int i = 0, count = usernames.size(); i < count; i++) {
						String user = usernames.get(i);

						ManageCloudPakUsersEntity generatedEntity = new ManageCloudPakUsersEntity(
								Boolean.valueOf(entity.isEnabled()), user, action.transform(),
								entity.getType(), entity.roles,
								Boolean.TRUE.equals(entity.replaceExistingRoles), Boolean.TRUE.equals(entity.skipIfFirstUserDoesNotExist));
						AddUpdateResult updateResult = updateUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr,
								rConfig, localConfig, isSkipSubactionsOnFailure, roles, generatedEntity);
						// updateUser sets added when it had to create the user and updated when it
						// changed the roles. A result that is neither counts toward overall but
						// toward no other counter.
						if (updateResult.result == null) {
							if (!updateResult.skippedAll) {
								if (updateResult.added) {
									onboardGlobalAdded++;
									onboardAdded++;
								} else if (updateResult.updated) {
									onboardGlobalUpdated++;
									onboardUpdated++;
								}
								skippedAll = false;
							}
							onboardGlobalOverall++;
							onboardOverall++;
						} else {
							// The same tail-skip arithmetic as in the ADD enumeration applies
							// here.
							if (updateResult.result == AutomationActionStatus.SKIP) {
								onboardGlobalSkipped += count - i;
								onboardSkipped += count - i;
								onboardGlobalOverall += count - i;
								onboardOverall += count - i;
								printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
										"Skipping handling all further users as this user was not found and config parameter 'skipIfFirstUserDoesNotExist' is set to true");
								break;
							}
							return updateResult.result;
						}
					}
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Completed handling of '" + onboardOverall + "' users: Added '" + onboardAdded + "', Updated '" + onboardUpdated
									+ "', Skipped '" + onboardSkipped + "' - Took '"
									+ DateUtil.convertMillisToString(System.currentTimeMillis() - startOnboard, true)
									+ "'");
				} else {
					AddUpdateResult updateResult = updateUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr,
							rConfig, localConfig, isSkipSubactionsOnFailure, roles, entity);
					if (updateResult.result == null) {
						if (!updateResult.skippedAll) {
							if (updateResult.added) {
								onboardGlobalAdded++;
							} else {
								onboardGlobalUpdated++;
							}
							skippedAll = false;
						}
						onboardGlobalOverall++;
					} else {
						if (updateResult.result == AutomationActionStatus.SKIP) {
							onboardGlobalSkipped++;
							onboardGlobalOverall++;
						} else {
							return updateResult.result;
						}
					}
				}
			} else if (action == ACTION_ADD_DELETE_UPDATE_CLONE.DELETE) {
				// If the user lookup fails, the entity is treated as already removed and skipped
				// without counting.
				User user = UserMgtManagerUtil.getUser(debug, rConfig, true, false, false, entity.getCN(), null);
				if (!user.isSucess()) {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Skipping removal of user '" + entity.getCN()
									+ "' from Cloud Pack Platform users - User does not exist");
					continue;
				}

				// A failed delete ends the run, so entities after this one are never processed.
				User deletedUser = UserMgtManagerUtil.deleteUserFromCPP(debug, rConfig, entity.getCN());
				if (deletedUser.isSucess()) {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Successfully deleted user '" + entity.getCN() + "' from Cloud Pack Platform users");
					onboardGlobalOverall++;
					onboardGlobalDeleted++;
					skippedAll = false;
				} else {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
							"Failed to delete user '" + entity.getCN()
									+ "' from Cloud Pack Platform users - Error: " + deletedUser.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				}
			}
		}
		// The same summary text is logged and also stored as the ConfigMap's message value.
		String msg = "Overall completed handling of '" + onboardGlobalOverall + "' users: Added '" + onboardGlobalAdded + "', Updated '" + onboardGlobalUpdated
				+ "', Deleted '" + onboardGlobalDeleted + "', Skipped '" + onboardGlobalSkipped + "'";
		printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", msg);
		
		// Reached only when no entity failed, so a run that failed part way leaves no marker and
		// is attempted again next time.
		if (configMapName != null) {
			ConfigMap configMap = envInfo.getCP4BACluster().createConfigMap(debug, configMapName, "message", msg, true);
			SysOut.printlnDetailed(
					indentStr + "INFO - Created ConfigMap '" + configMapName.toLowerCase(Locale.US) + "' in namespace '"
							+ configMap.getNamespace()
							+ "' to track completed execution of this sub action - Delete it to in the future avoid skipping already performed sub action");
		}
		// An empty entity list, or one where every entity is disabled, also ends here with SKIP.
		if (skippedAll) {
			return AutomationActionStatus.SKIP;
		} else {
			return AutomationActionStatus.SUCCESS;
		}
	}

	/**
	 * If the user is missing from the platform, it is added through onboardUser and the result is
	 * reported as an add. Otherwise the user's roles are validated and replaced or merged. An
	 * update that leaves the roles unchanged is reported as skipped.
	 */
	private static AddUpdateResult updateUser(ILog debug, final String CLASSNAME, boolean isFineLoggable,
			LogInfo logInfo, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig,
			boolean isSkipSubactionsOnFailure, Roles roles, ManageCloudPakUsersEntity entity) {
		User user = UserMgtManagerUtil.getUser(debug, rConfig, true, false, false, entity.getCN(), null);
		if (!user.isSucess()) {
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "updateUser",
					"User '" + entity.getCN()
							+ "' does not exist as Cloud Pack Platform user. Attempting to add the user");
			AddUpdateResult addResult = onboardUser(debug, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig,
					localConfig, isSkipSubactionsOnFailure, roles, entity);
			// Status results, including SKIP when the user is not found in LDAP and
			// skipIfFirstUserDoesNotExist is set, pass through unchanged so the caller can stop an
			// enumeration.
			if (addResult.result != null) {
				return addResult;
			} else if (!addResult.skippedAll) {
				return AddUpdateResult.asNotSkippedAllAdded();
			} else {
				return AddUpdateResult.asSkippedAll();
			}
		}

		// Every role must be known by name before any change is sent, so one unknown role fails
		// the user without touching its existing roles.
		for (String role : entity.roles) {
			if (!roles.hasRoleByRoleName(role)) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "updateUser",
						"Failed to update Cloud Pak roles for user '" + entity.getCN() + "' - Role '" + role + "' is unknown");
				return isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip() : AddUpdateResult.asFailure();
			}
		}
		// A null replaceExistingRoles counts as false; updatedUser.isUpdated tells whether the
		// platform actually changed anything.
		User updatedUser = UserMgtManagerUtil.updateUserInCPP(debug, rConfig, user, roles.translateRolesByRoleName(entity.roles), entity.replaceExistingRoles != null ? entity.replaceExistingRoles : false);
		if (updatedUser.isFailure()) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "updateUser",
					"Failed to update Cloud Pak roles for user '" + entity.getCN() + "' - " + updatedUser.getErrorMessage());
			return isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip() : AddUpdateResult.asFailure();
		} else if (updatedUser.isUpdated()) {
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "updateUser",
					"Successfully updated Cloud Pak roles for user '" + entity.getCN() + "'");
			return AddUpdateResult.asNotSkippedAllUpdated();
		} else {
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "updateUser",
					"Skipping updating Cloud Pak roles user '" + entity.getCN() + "' - User already has expected Cloud Pak roles");
			return AddUpdateResult.asSkippedAll();
		}
	}

	/**
	 * Adds a user only if an LDAP search finds the name and the user is not yet on the platform.
	 * The name, display name, email and realm for the add come from the search hit. An existing
	 * platform user is skipped and its roles are left alone. A user missing from LDAP gives SKIP
	 * or a failure, depending on skipIfFirstUserDoesNotExist.
	 */
	private static AddUpdateResult onboardUser(ILog debug, final String CLASSNAME, boolean isFineLoggable,
			LogInfo logInfo, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig,
			boolean isSkipSubactionsOnFailure, Roles roles, ManageCloudPakUsersEntity entity) {
		SearchedUsers searchedUsers = UserMgtManagerUtil.findLDAPUser(debug, rConfig, entity.getCN());
		// A failed search is handled the same way as a search that does not contain this name.
		if (searchedUsers.isSucess() && searchedUsers.hasUser(entity.getCN())) {
			User user = UserMgtManagerUtil.getUser(debug, rConfig, true, false, false, entity.getCN(), null);
			if (user.isSucess()) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "onboardUser",
						"Skipping addition of user '" + entity.getCN()
								+ "' to Cloud Pack Platform users - User already exist, updating roles only is not supported");
				return AddUpdateResult.asSkippedAll();
			} else {
				for (String role : entity.roles) {
					// Roles here may be given by name or by id, but translateRolesByRoleName below
					// translates them by name.
					if (!roles.hasRoleByRoleName(role) && !roles.hasRoleById(role)) {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
								"Failed to add user '" + entity.getCN()
										+ "' to Cloud Pack Platform users - Role '" + role + "' is unknown");
						return isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip()
								: AddUpdateResult.asFailure();
					}
				}
				SearchedUser sUser = searchedUsers.getUser(entity.getCN());
				User addedUser = UserMgtManagerUtil.addUserToCPP(debug, rConfig,
						sUser.username, sUser.displayName, sUser.email, sUser.realmName,
						roles.translateRolesByRoleName(entity.roles));
				if (addedUser.isSucess()) {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Successfully added user '" + entity.getCN() + "' to Cloud Pack Platform users");
					return AddUpdateResult.asNotSkippedAllAdded();
				} else {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "onboardUser",
							"Failed to add user '" + entity.getCN()
									+ "' to Cloud Pak Platform users - Error: " + addedUser.getErrorMessage());
					return isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip()
							: AddUpdateResult.asFailure();
				}
			}
		} else {
			// SKIP is returned as a status rather than as skipped flags, which makes an
			// enumeration in run skip every remaining name.
			if (entity.skipIfFirstUserDoesNotExist != null && entity.skipIfFirstUserDoesNotExist) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "onboardUser",
						"Skipping to add user '" + entity.getCN()
								+ "' to Cloud Pack Platform users - User does not exist in external LDAP");
				return AddUpdateResult.asSkip();
			} else {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "onboardUser",
						"Failed to add user '" + entity.getCN()
								+ "' to Cloud Pack Platform users - User does not exist in external LDAP");
				return isSkipSubactionsOnFailure ? AddUpdateResult.asFailureAndSkip() : AddUpdateResult.asFailure();
			}
		}
	}

	/**
	 * Has two shapes: a non-null result is a final status the caller returns or acts on, while a
	 * null result carries the skippedAll, added and updated flags for counting.
	 */
	private static class AddUpdateResult {
		/**
		 * Defaults to true, so a status-only result never makes run treat the user as changed.
		 */
		private boolean skippedAll = true;
		private boolean added = false;
		private boolean updated = false;
		private AutomationActionStatus result;

		/**
		 * Leaves the flags at their defaults: skippedAll true, added and updated false.
		 */
		private AddUpdateResult(AutomationActionStatus result) {
			this.result = result;
		}

		/**
		 * Leaves result null, which run reads as "carry on with the next user".
		 */
		private AddUpdateResult(boolean skippedAll, boolean added, boolean updated) {
			this.skippedAll = skippedAll;
			this.added = added;
			this.updated = updated;
		}

		public static AddUpdateResult asNotSkippedAllAdded() {
			return new AddUpdateResult(false, true, false);
		}

		public static AddUpdateResult asNotSkippedAllUpdated() {
			return new AddUpdateResult(false, false, true);
		}

		/**
		 * Used both for existing platform users that are not re-added and for updates that changed
		 * no roles.
		 */
		public static AddUpdateResult asSkippedAll() {
			return new AddUpdateResult(true, false, false);
		}

		public static AddUpdateResult asFailure() {
			return new AddUpdateResult(AutomationActionStatus.FAILURE);
		}

		public static AddUpdateResult asFailureAndSkip() {
			return new AddUpdateResult(AutomationActionStatus.FAILUREANDSKIPREMAINING);
		}

		/**
		 * The only status result here that run does not return directly. Instead, run uses it to
		 * count the affected users as skipped and to stop an enumeration.
		 */
		public static AddUpdateResult asSkip() {
			return new AddUpdateResult(AutomationActionStatus.SKIP);
		}
	}
}
