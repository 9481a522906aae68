/*
 * Applies a configured batch of user and group changes to the LDIF entries held by an LDIFManager.
 * Optional new passwords for the admin user and for all normal users are applied first. Then each
 * entity is processed in list order according to its action (add, delete, update or clone) and its
 * type (user or group). Entries from the manager are changed in place, and a single commit writes
 * them out at the end, but only if at least one step cleared the shared skippedAll flag. After a
 * successful commit the OpenLDAP pod can be restarted, unless the manager updates the LDAP server
 * directly.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import static com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.printFineFailureMsg;
import static com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.printFineMsg;
import static com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.printFineSkipMsg;
import static com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.printFineSuccessMsg;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.LogInfo;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ILocalLDAP;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.IModifyLocalLDAPEntity;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ModifyLocalLDAPEntity;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFCommitResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All four members are static: run is the entry point, and the other three methods are helpers
 * that only run calls.
 */
public class ModifyLocalLDAPBase implements ILocalLDAP {

	/**
	 * Returns SKIP when nothing changed and SUCCESS after a successful commit. Any failure returns
	 * FAILUREANDSKIPREMAINING if isSkipSubactionsOnFailure is set, otherwise FAILURE. Every
	 * failure inside the entity loop returns before the commit, so changes made earlier in this
	 * call are not committed by it. maxNumExecutionAttempts, sleepInSecBetweenAttempts and
	 * simulateOnly go to the commit; maxRepeat, sleepSeconds and delayAfterRestart go to the pod
	 * restart.
	 */
	public static AutomationActionStatus run(ILog log, String CLASSNAME, boolean isFineLoggable, LogInfo logInfo,
			String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext, LDIFManager ldapInfo, boolean isSkipSubactionsOnFailure,
			boolean restartPod, int maxRepeat, int sleepSeconds, int maxNumExecutionAttempts,
			int sleepInSecBetweenAttempts, boolean simulateOnly, int delayAfterRestart, final String adminPwd, final String allUsersPwd,
			List<IModifyLocalLDAPEntity> entities) {
		LDIFEntry group, user;
		String groupName;
		// Starts true and is set false by each step that changes an entry. At the end it decides
		// between committing and returning SKIP.
		boolean skippedAll = true;
		if (adminPwd != null) {
			// Cleared as soon as an admin password is given, even if it matches the stored one, so
			// a commit follows.
			skippedAll = false;
			// The admin is looked up by the fully qualified DN from the retrieval config, not by
			// the name used in the entity list.
			LDIFEntry adminUser = ldapInfo.getUserByDN(rConfig.cp4baAdminUserNameFullyQualified);
			if(adminUser == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", new StringBuilder().append("Failed to set password for admin user (")
						.append(rConfig.cp4baAdminUserNameFullyQualified).append(") - User not found").toString());
				// A missing admin user aborts before any password or entity change is made.
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			adminUser.setUserPwd(adminPwd);
			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Updated password for admin user '").append(adminUser.getCN()).append("'").toString());
		}
		
		if (allUsersPwd != null) {
			// Cleared before the loop, so an empty user list still leads to a commit.
			skippedAll = false;
			// Every entry returned here gets the same password. Admin handling above is separate
			// and is keyed only on the admin DN.
			List<LDIFEntry> users = ldapInfo.getAllNormalUsers();
			for(LDIFEntry normalUser : users) {
				normalUser.setUserPwd(allUsersPwd);
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Updated password for user '").append(normalUser.getCN()).append("'").toString());
			}
		}
		
		for (IModifyLocalLDAPEntity entity : entities) {
			// Gives the entity its log, config and contexts before any of its values are read
			// below.
			entity.setContext(log, localConfig, globalContext, internalContext);
			// resolve DN
			String dn = entity.getDN();
			// The resolved DN is written back into the entity, so every later getDN() call in this
			// iteration sees the resolved form.
			dn = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, false, dn);
			entity.setDN(dn);

			ACTION_ADD_DELETE_UPDATE_CLONE action = entity.getAction();
			LDIFEntry.TYPE type = entity.getType();

			// For ADD, an entry that already exists is skipped with continue and leaves skippedAll
			// unchanged, so repeating the same configuration produces no commit.
			if (action == ACTION_ADD_DELETE_UPDATE_CLONE.ADD) {
				if (type == LDIFEntry.TYPE.USER) {
					if (ldapInfo.hasUserByDN(entity.getDN())) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								new StringBuilder().append("Skipping addition of user '").append(entity.getCN())
										.append("' - User already exist").toString());
						continue;
					}
					// The entry returned by addUser is kept in user, so the group memberships
					// below can reference it.
					user = ldapInfo.addUser(entity.getDN(), entity.getUID(), entity.getCN(), entity.getSN(),
							entity.getDisplayName(), entity.getUserpwd(), entity.getHomeDirectory(), entity.getMail(),
							entity.getAdditionalAttributes());
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							new StringBuilder().append("Added user '").append(entity.getCN()).append("'").toString());

					// For a new user, only member entries marked ADD are applied; entries with any
					// other action are ignored.
					if (entity.getMembers() != null) {
						for (ModifyLocalLDAPEntity.MemberEntry m : entity.getMembers()) {
							if (m.action == ACTION_ADD_DELETE_UPDATE.ADD) {
								// Group DNs in member entries are resolved here with
								// AbstractActionSubActionBase.resolve, while the entity DN was
								// resolved with ReplacementVarResolver.
								groupName = AbstractActionSubActionBase.resolve(log, localConfig, globalContext,
										internalContext, true, m.dn);
								group = ldapInfo.getGroupByDN(groupName);
								if (group == null) {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
											new StringBuilder().append("Failed to add user '")
													.append((user.getCN() != null) ? user.getCN() : user.getDN())
													.append("' to group '").append(groupName)
													.append("' - Group does not exist").toString());
									// A missing target group aborts the whole run, and the user
									// just added is not committed.
									return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
											: AutomationActionStatus.FAILURE;
								}

								if (group.hasMember(user.getDN())) {
									printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
											new StringBuilder().append("Skipping addition of user '").append(groupName)
													.append("' to group '").append(group.getCN())
													.append("' - User is already member of group").toString());
									// This continue moves on to the next member entry, not to the
									// next entity.
									continue;
								}

								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
										new StringBuilder().append("Added user '").append(user.getCN())
												.append("' to group '").append(group.getCN()).append("'").toString());
								group.addMember(user);
							}
						}
					}
					// Cleared once the user is added, whether or not any group membership was
					// added.
					skippedAll = false;
				} else if (type == LDIFEntry.TYPE.GROUP) {
					if (ldapInfo.hasGroupByDN(entity.getDN())) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								new StringBuilder().append("Skipping addition of group '").append(entity.getCN())
										.append("' - Group already exist").toString());
						continue;
					}

					// The new group starts with the DNs of the entity's ADD and UPDATE member
					// entries; DELETE entries are dropped by getMembers.
					ldapInfo.addGroup(entity.getDN(), entity.getCN(), getMembers(entity.getMembers()));
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							new StringBuilder().append("Added group '").append(entity.getCN()).append("'").toString());
					skippedAll = false;
				}
			}

			else if (action == ACTION_ADD_DELETE_UPDATE_CLONE.DELETE) {
				// For DELETE, an entry that is already absent is logged and skipped rather than
				// treated as a failure. UPDATE treats the same case as a failure.
				if (type == LDIFEntry.TYPE.USER) {
					if (!ldapInfo.hasUserByDN(entity.getDN())) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								new StringBuilder().append("Skipping removal of user '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("' - User does not exist").toString());
						continue;
					}

					ldapInfo.removeUserByDN(entity.getDN());
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							new StringBuilder().append("Removed user '")
									.append((entity.getCN() != null) ? entity.getCN() : entity.getDN()).append("'")
									.toString());
					skippedAll = false;
				} else if (type == LDIFEntry.TYPE.GROUP) {
					if (!ldapInfo.hasGroupByDN(entity.getDN())) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								new StringBuilder().append("Skipping removal of group '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("' - Group does not exist").toString());
						continue;
					}

					ldapInfo.removeGroupByDN(entity.getDN());
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							new StringBuilder().append("Removed group '")
									.append((entity.getCN() != null) ? entity.getCN() : entity.getDN()).append("'")
									.toString());
					skippedAll = false;
				}
			}

			else if (action == ACTION_ADD_DELETE_UPDATE_CLONE.UPDATE) {
				if (type == LDIFEntry.TYPE.USER) {
					// For UPDATE, the user must already exist; otherwise the run fails.
					user = ldapInfo.getUserByDN(entity.getDN());
					if (user == null) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
								new StringBuilder().append("Failed to update user '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("' - User does not exist").toString());
						return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}

					// The password is changed only when the entity supplies one. An update
					// carrying only memberships leaves it untouched.
					if (entity.getUserpwd() != null) {
						user.setUserPwd(entity.getUserpwd());
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								new StringBuilder().append("Updated pwd for user '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("'").toString());
						skippedAll = false;
					}
					
					List<ModifyLocalLDAPEntity.MemberEntry> memberOf = entity.getMembers();
					// A null or empty member list means the update touches nothing beyond the
					// optional password.
					if(memberOf != null && memberOf.size() > 0) {
						for(ModifyLocalLDAPEntity.MemberEntry memberEntry : memberOf) {
							groupName = AbstractActionSubActionBase.resolve(log, localConfig, globalContext,
									internalContext, true, memberEntry.dn);
							// The group is looked up once, before branching on the member action,
							// so both branches share the result.
							group = ldapInfo.getGroupByDN(groupName);
							if(memberEntry.action == ACTION_ADD_DELETE_UPDATE.ADD) {
								// Adding to a missing group is a failure, while removing from a
								// missing group (below) is only skipped.
								if(group == null) {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run", new StringBuilder()
											.append("Failed to add user '").append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
											.append("' to group '").append(memberEntry.dn).append("' - Group")
											.append("does not exist").toString());
									return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
											: AutomationActionStatus.FAILURE;
								}
								// An existing membership means no change: neither addMember is
								// called nor is skippedAll cleared.
								if(group.hasMember(user.getDN())) {
									printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
											.append("Skipping added user '").append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
											.append("' to group '").append(memberEntry.dn).append("' - User is already a member")
											.toString());
									// no changes made -> just continue
								}
								else {
									group.addMember(user);
									printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
											.append("Added user '").append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
											.append("' to group '").append(memberEntry.dn).append("'")
											.toString());
									skippedAll = false;
								}
							}
							else if(memberEntry.action == ACTION_ADD_DELETE_UPDATE.DELETE) {
								if(group == null) {
									printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
											.append("Skipped removing user '").append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
											.append("' from group '").append(memberEntry.dn).append("' - Group does not exist")
											.toString());

								}
								else if(group.hasMember(user.getDN())) {
									group.removeMember(user);
									printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
											.append("Removed user '").append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
											.append("' from group '").append(memberEntry.dn).append("'")
											.toString());
									skippedAll = false;
								}
								else {
									printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
											.append("Skipping removing user '").append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
											.append("' from group '").append(memberEntry.dn).append("' - User is not a member")
											.toString());
								}
							}
						
						}
					}
				} else if (type == LDIFEntry.TYPE.GROUP) {
					// For a group UPDATE, member entries name users, and their DNs are used as
					// given, without the resolve step applied in the user UPDATE path.
					group = ldapInfo.getGroupByDN(entity.getDN());
					if (group == null) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
								new StringBuilder().append("Failed to update group '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("' - Group does not exist").toString());
						return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}

					// A null member list is treated as empty, so the group is only checked for
					// existence.
					for (ModifyLocalLDAPEntity.MemberEntry m : (entity.getMembers() != null) ? entity.getMembers() : new ArrayList<ModifyLocalLDAPEntity.MemberEntry>()) {
						if (m.action == ACTION_ADD_DELETE_UPDATE.DELETE) {
							// remove from group
							user = ldapInfo.getUserByDN(m.dn);
							// An unknown user is skipped when removing but is a failure when
							// adding (below).
							if (user == null) {
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
										.append("Skipping removal of user '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("' \u00b4from group '")
										.append(group.getCN()).append("' - User does not exist").toString());
								continue;
							}

							// Membership is tested with the raw DN from the member entry, not with
							// the DN read from the user entry.
							if (!group.hasMember(m.dn)) {
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
										.append("Skipping removal of user '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("' \u00b4from group '").append(group.getCN())
										.append("' - User is not member of the group").toString());
								continue;
							}

							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
									.append("Removed user '").append(user.getCN()).append("' from group '")
									.append(group.getCN()).append("'").toString());
							// The message is logged before the removal, and skippedAll is cleared
							// afterwards.
							group.removeMember(user);
							skippedAll = false;
						} else if (m.action == ACTION_ADD_DELETE_UPDATE.ADD) {
							// add to group
							user = ldapInfo.getUserByDN(m.dn);
							if (user == null) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
										new StringBuilder().append("Failed to add user '")
												.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
												.append("' to group '").append(group.getCN())
												.append("' - User does not exist").toString());
								// Adding a user that does not exist aborts the run, as in the
								// ADD-user path.
								return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
										: AutomationActionStatus.FAILURE;
							}

							if (group.hasMember(user.getDN())) {
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
										new StringBuilder().append("Skipping addition of user '").append(m.dn)
												.append("' to group '").append(group.getCN())
												.append("' - User is already member of group").toString());
								continue;
							}

							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
									new StringBuilder().append("Added user '").append(user.getCN())
											.append("' to group '").append(group.getCN()).append("'").toString());
							group.addMember(user);
							skippedAll = false;
						}
					}
				}
			}

			else if (action == ACTION_ADD_DELETE_UPDATE_CLONE.CLONE) {
				// CLONE is rejected for users, so any user entity with this action ends the run as
				// a failure.
				if (type == LDIFEntry.TYPE.USER) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
							new StringBuilder().append("Failed to clone user '")
									.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
									.append("' - Cloning is only supported for groups").toString());
					return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				} else if (type == LDIFEntry.TYPE.GROUP) {
					// The clone source DN is used as given, without the resolve step applied to
					// the entity DN.
					String cloneSourceDN = entity.getCloneSourceDN();
					LDIFEntry cloneSourceGroup = ldapInfo.getGroupByDN(cloneSourceDN);
					if (cloneSourceGroup == null) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
								new StringBuilder().append("Failed to create cloned group '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("' - Group '").append(cloneSourceDN)
										.append("' to be used for cloning does not exist").toString());
						return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}

					// If the target group already exists, its members are brought in line with the
					// source instead of creating a new group.
					group = ldapInfo.getGroupByDN(entity.getDN());
					if (group != null) {
						boolean membersModified = false;
						List<String> members = cloneSourceGroup.getMembers();	// add all missing members	
						// Example: source {a, b}, target {b, c}. This loop adds a, giving {b, c,
						// a}; the next loop removes c, leaving {b, a}, and membersModified becomes
						// true.
						for (String m : members) {
							if (!group.hasMember(m)) {
								// A member DN is taken as a user if a user with that DN exists;
								// otherwise it is looked up as a group.
								LDIFEntry newMember = ldapInfo.hasUserByDN(m) ? ldapInfo.getUserByDN(m) : ldapInfo.getGroupByDN(m);
								group.addMember(newMember);
								membersModified = true;
							}
						}
						
						members = group.getMembers();	// remove accidentally added members
						for (String m : members) {
							if (!cloneSourceGroup.hasMember(m)) {
								LDIFEntry nonMember = ldapInfo.hasUserByDN(m) ? ldapInfo.getUserByDN(m) : ldapInfo.getGroupByDN(m);
								group.removeMember(nonMember);
								membersModified = true;
							}
						}
						// Only when membership actually changed does processing go on to
						// skippedAll and the extra member entries. An already-matching clone takes
						// the continue below and skips both.
						if(membersModified) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
									.append("Skipping cloning of group '")
									.append((group.getCN() != null) ? group.getCN() : group.getDN())
									.append("' from group '").append(cloneSourceGroup.getCN())
									.append("' - Group already exists but updated members")
									.toString());
						}
						else {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
									.append("Skipping cloning of group '")
									.append((group.getCN() != null) ? group.getCN() : group.getDN())
									.append("' from group '").append(cloneSourceGroup.getCN())
									.append("' - Group already exists with correct members")
									.toString());
							continue;
						}
					} else {
						// first create clone group with members of source group
						group = cloneSourceGroup.cloneGroup(entity.getDN(), entity.getCN(),
								cloneSourceGroup.getMembers());
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
								.append("Successfully added group '")
								.append((group.getCN() != null) ? group.getCN() : group.getDN())
								.append("' using members of group '").append(cloneSourceGroup.getCN()).append("'")
								.toString());
					}
					// Cleared for both a newly created clone and an existing clone whose members
					// were synced.
					skippedAll = false;

					// Member entries from the entity are applied on top of the cloned membership.
					// They do not touch skippedAll, which is already false at this point.
					for (ModifyLocalLDAPEntity.MemberEntry m : (entity.getMembers() != null) ? entity.getMembers() : new ArrayList<ModifyLocalLDAPEntity.MemberEntry>()) {
						if (m.action == ACTION_ADD_DELETE_UPDATE.DELETE) {
							// remove from group
							user = ldapInfo.getUserByDN(m.dn);
							if (user == null) {
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
										.append("Skipping removal of user '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("' \u00b4from group '")
										.append(group.getCN()).append("' - User does not exist").toString());
								continue;
							}

							if (!group.hasMember(m.dn)) {
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
										.append("Skipping removal of user '")
										.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
										.append("' \u00b4from group '").append(group.getCN())
										.append("' - User is not member of the group").toString());
								continue;
							}

							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
									.append("Removed user '").append(user.getCN()).append("' from group '")
									.append(group.getCN()).append("'").toString());
							group.removeMember(user);
						} else if (m.action == ACTION_ADD_DELETE_UPDATE.ADD) {
							// add to group
							user = ldapInfo.getUserByDN(m.dn);
							if (user == null) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
										new StringBuilder().append("Failed to add user '")
												.append((entity.getCN() != null) ? entity.getCN() : entity.getDN())
												.append("' to group '").append(group.getCN())
												.append("' - User does not exist").toString());
								return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
										: AutomationActionStatus.FAILURE;
							}

							if (group.hasMember(user.getDN())) {
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
										new StringBuilder().append("Skipping addition of user '").append(m.dn)
												.append("' to group '").append(group.getCN())
												.append("' - User is already member of group").toString());
								continue;
							}

							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
									new StringBuilder().append("Added user '").append(user.getCN())
											.append("' to group '").append(group.getCN()).append("'").toString());
							group.addMember(user);
						}
					}
				}
			}
		} // end parsing entities

		// Commit runs only when some step changed an entry. Otherwise the else branch returns SKIP
		// without writing anything.
		if (!skippedAll) {
			try {
				// Attempts and the sleep between them are passed through to the manager.
				// simulateOnly is also forwarded to it.
				LDIFCommitResult result = ldapInfo.commit(maxNumExecutionAttempts, sleepInSecBetweenAttempts,
						simulateOnly);
				if (result.isSuccess()) {					
					// The flag is stored as the string "true" in the shared global context, and
					// only after a successful commit.
					globalContext.put("LDAPModified", Boolean.TRUE.toString());
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							new StringBuilder().append("Output from updating LDAP:\n")
									.append(convertMessagesToString(indentStr, result.getMessages())).toString());
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							new StringBuilder().append("Successfully updated ")
									.append(ldapInfo.isPakDeployerEnv() ? "LDAP server and " : "")
									.append("LDIF file with changes").toString());
				} else {
					// Commit messages are logged on failure too, before the failure line with the
					// error.
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							new StringBuilder().append("Output from updating LDAP:\n")
									.append(convertMessagesToString(indentStr, result.getMessages())).toString());
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
							new StringBuilder().append("Failed to update ")
									.append(ldapInfo.isPakDeployerEnv() ? "LDAP server and " : "").append("LDIF")
									.append(" - Error: ").append(result.getError()).toString());
					return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				}
			} catch (Exception e) {
				// An exception from commit is reported like a failed result, with the exception
				// text and its stack trace, and returns the same failure status.
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
						new StringBuilder().append("Failed to update ")
								.append(ldapInfo.isPakDeployerEnv() ? "LDAP server and " : "").append("LDIF")
								.append("\nError: ").append(e).append("\n").append(Util.getStacktrace(e)).toString());
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}

			// A restart is considered only when the manager does not update the LDAP server
			// directly, and it happens only if restartPod is set.
			if(!ldapInfo.isUpdateLDAPServerDirectly()) {
					if (restartPod) {
						restartLocalLDAP(log, CLASSNAME, isFineLoggable, indentStr, localConfig, globalContext, maxRepeat,
								sleepSeconds, delayAfterRestart);
					} else {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								"Skipping restart of OpenLDAP pod - Restart not requested");
					}
			}
			// SUCCESS is returned whether or not the pod was restarted.
			return AutomationActionStatus.SUCCESS;
		} 
		else {
			// The skip messages depend on the mode: in direct mode there is no pod restart to
			// mention.
			if(ldapInfo.isUpdateLDAPServerDirectly()) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
						"Skipping update of LDAP server and LDIF file with changes - No changes required");			
			}
			else {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
						"Skipping update of LDIF file with changes - No changes required");				
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, logInfo, "run",
						"Skipping restart of OpenLDAP pod - No changes to LDIF file were made");				
			}
			// SKIP means no commit was made and no restart was attempted.
			return AutomationActionStatus.SKIP;
		} // no changes were made
	}

	/**
	 * Prefixes each message with indent and ends it with a newline. Example: indent "  " and ["a",
	 * "b"] give "  a\n  b\n"; an empty list gives "".
	 */
	private static String convertMessagesToString(String indent, List<String> msgs) {
		StringBuilder sb = new StringBuilder();
		for (String msg : msgs) {
			sb.append(indent).append(msg).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Restarts the OpenLDAP pods through the EnvironmentInformation stored in the local config,
	 * logs how long that took, then optionally waits longer.
	 */
	protected static void restartLocalLDAP(ILog log, String CLASSNAME, boolean isFineLoggable, String indentStr,
			ILocalConfig localConfig, Map<String, Object> globalContext, int maxRepeat, int sleepSeconds, int delayAfterRestart) {
		// The start time is taken before the restart, so the logged duration covers only the
		// restart and not the optional delay.
		long startOpenLDAP = System.currentTimeMillis();
		// Expects the global parameter "OCPEnv" to hold an EnvironmentInformation; the cast would
		// fail for any other type.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
		printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Restarting OpenLDAP pod");
		// maxRepeat and sleepSeconds are passed straight through to the restart call.
		envInfo.restartOpenLDAPPods(maxRepeat, sleepSeconds);
		printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "restartLocalLDAP",
				new StringBuilder().append("Successfully restarted OpenLDAP pod in ")
						.append(DateUtil.convertMillisToString(System.currentTimeMillis() - startOpenLDAP, true))
						.toString());
		
		// A zero or negative delay skips the wait and both of its messages.
		if(delayAfterRestart > 0) {
			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "restartLocalLDAP", 
					new StringBuilder().append("Starting to wait additional '").append(delayAfterRestart).append("' seconds before continuing").toString());
			try {
				// The delay is given in seconds and converted to milliseconds here; for example,
				// 30 becomes 30000.
				Thread.sleep(delayAfterRestart * 1000);
			} catch (InterruptedException e) {
				// An interruption just ends the wait early, and the completion message below is
				// still logged.
				;
			}
			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "restartLocalLDAP", 
					new StringBuilder().append("Completed waiting additional '").append(delayAfterRestart).append("' seconds before continuing").toString());
		}
	}

	/**
	 * Collects the DNs of entries marked ADD or UPDATE and drops DELETE entries. A null list gives
	 * no members.
	 */
	protected static List<String> getMembers(List<ModifyLocalLDAPEntity.MemberEntry> members) {
		List<String> result = new ArrayList<String>();
		for (ModifyLocalLDAPEntity.MemberEntry entry : (members != null) ? members : new ArrayList<ModifyLocalLDAPEntity.MemberEntry>()) {
			// Example: entries (ADD a), (DELETE b), (UPDATE c) give [a, c], in input order.
			if (entry.action == ACTION_ADD_DELETE_UPDATE.ADD || entry.action == ACTION_ADD_DELETE_UPDATE.UPDATE) {
				result.add(entry.dn);
			}
		}
		return result;
	}
}
