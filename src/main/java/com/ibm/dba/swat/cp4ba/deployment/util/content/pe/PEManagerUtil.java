/*
 * Reconciles process engine configuration with a requested target. The list-based helpers read the
 * current state, walk the target entries in order, remove DELETE entries, add or update the
 * others, and can then remove anything the target did not mention. Each change is recorded with
 * setModified on the result, and the commit runs only when hasBeenModified() is true, so a state
 * that already matches causes no write. Queue and role helpers commit through the session's system
 * configuration, region and group helpers through the fetched VWSystemAdministration, and any
 * exception becomes an error result through handleError.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;

import filenet.vw.api.VWApplicationSpaceDefinition;
import filenet.vw.api.VWQueueDefinition;
import filenet.vw.api.VWRoleDefinition;
import filenet.vw.api.VWSecurityEntry;
import filenet.vw.api.VWSystemAdministration;
import filenet.vw.api.VWWebApplication;
import filenet.vw.api.VWWorkBasketColumnDefinition;
import filenet.vw.api.VWWorkBasketDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that bring process engine artifacts (queue security, exposed fields and work
 * baskets, application space security and roles, isolated region settings, workflow system
 * security groups) to the state given by a sub-action. Each helper reports its outcome in a
 * result object instead of throwing: skipped when nothing had to change.
 */
public class PEManagerUtil {

	/**
	 * Source name passed to the logger by handleError, so each severe entry names this class.
	 */
	public static final String CLASSNAME = PEManagerUtil.class.getName();

	/**
	 * Keys the queue's security entries by grantee name in a LinkedHashMap, which keeps the
	 * existing order: a replaced entry keeps its position and a new one is appended. Example:
	 * entries A(read, write) and B(read), target A(read only) with applyOnlyProvidedEntities: A is
	 * replaced, B is removed as unmentioned, and one commit writes both changes.
	 */
	public static ManageSecurityResult manageQueueSecurity(ILog debug, PESession peSession, VWQueueDefinition queueDef, AccessRights target) {
		ManageSecurityResult result = new ManageSecurityResult();
		try {
			Map<String, VWSecurityEntry> entries = new LinkedHashMap<String, VWSecurityEntry>();
			for (VWSecurityEntry entry : queueDef.getSecurityEntries()) {
				entries.put(entry.getName(), entry);
			}
			// Names that must stay. DELETE entries are not added here, and the target order
			// matters: a later non-DELETE entry for a deleted name puts it back.
			Set<String> mentioned = new LinkedHashSet<String>();
			for (AccessRights.EntityAccessRight right : target.allEntities) {
				VWSecurityEntry existing = entries.get(right.entityName);
				if (right.action == ACTION.DELETE) {
					if (existing != null) {
						entries.remove(right.entityName);
						result.setModified("Removed access of '" + right.entityName + "' from queue '" + queueDef.getName() + "'");
					}
					continue;
				}
				mentioned.add(right.entityName);
				// Only an exact match of both flags counts as in place; any difference replaces
				// the whole entry.
				if (existing != null && existing.canRead() == right.readAccess && existing.canWrite() == right.writeAccess) {
					result.addMsg("Access of '" + right.entityName + "' to queue '" + queueDef.getName() + "' already in place");
				} else {
					entries.put(right.entityName, new VWSecurityEntry(right.entityName, right.readAccess, right.writeAccess));
					result.setModified("Set access of '" + right.entityName + "' to queue '" + queueDef.getName() + "' (read=" + right.readAccess + ", write=" + right.writeAccess + ")");
				}
			}
			if (target.applyOnlyProvidedEntities) {
				// Iterates over a copy of the keys because entries is changed inside the loop.
				for (String name : new ArrayList<String>(entries.keySet())) {
					if (!mentioned.contains(name)) {
						entries.remove(name);
						result.setModified("Removed access of unmentioned '" + name + "' from queue '" + queueDef.getName() + "'");
					}
				}
			}
			// setSecurityEntries receives the full array in map order; nothing is written or
			// committed when every entry already matched.
			if (result.hasBeenModified()) {
				queueDef.setSecurityEntries(entries.values().toArray(new VWSecurityEntry[0]));
				peSession.getSystemConfiguration(false).commit();
			}
		} catch (Exception e) {
			handleError(debug, "manageQueueSecurity", result, "Error managing security of queue '" + queueDef.getName() + "'", e);
		}
		return result;
	}

	/**
	 * Same reconcile pattern as manageQueueSecurity, over the queue's exposed system field names.
	 * List.remove drops only the first occurrence of a name, and the contains checks are
	 * case-sensitive.
	 */
	public static ManageSystemFieldsForQueueResult manageQueueSystemFields(ILog debug, PESession peSession, VWQueueDefinition queueDef, SystemFields target) {
		ManageSystemFieldsForQueueResult result = new ManageSystemFieldsForQueueResult();
		try {
			List<String> exposed = new ArrayList<String>(Arrays.asList(queueDef.getExposedSystemFieldNames()));
			List<String> mentioned = new ArrayList<String>();
			for (SystemFields.SystemField field : target.systemFields) {
				if (field.action == ACTION.DELETE) {
					if (exposed.remove(field.name)) {
						result.setModified("Removed exposed system field '" + field.name + "' from queue '" + queueDef.getName() + "'");
					}
					continue;
				}
				mentioned.add(field.name);
				if (exposed.contains(field.name)) {
					result.addMsg("System field '" + field.name + "' already exposed on queue '" + queueDef.getName() + "'");
				} else {
					exposed.add(field.name);
					result.setModified("Exposed system field '" + field.name + "' on queue '" + queueDef.getName() + "'");
				}
			}
			// Every exposed name that no non-DELETE target entry named is dropped, including names
			// exposed before this call.
			if (target.onlySpecifiedOptionalSystemFields) {
				for (String name : new ArrayList<String>(exposed)) {
					if (!mentioned.contains(name)) {
						exposed.remove(name);
						result.setModified("Removed unmentioned exposed system field '" + name + "' from queue '" + queueDef.getName() + "'");
					}
				}
			}
			if (result.hasBeenModified()) {
				queueDef.setExposedSystemFieldNames(exposed.toArray(new String[0]));
				peSession.getSystemConfiguration(false).commit();
			}
		} catch (Exception e) {
			handleError(debug, "manageQueueSystemFields", result, "Error managing exposed system fields of queue '" + queueDef.getName() + "'", e);
		}
		return result;
	}

	/**
	 * Exact, case-sensitive name match returning the first work basket found, or null.
	 * manageAppSpaceRole also uses it to check that a referenced basket exists.
	 */
	private static VWWorkBasketDefinition findWorkBasket(VWQueueDefinition queueDef, String name) {
		for (VWWorkBasketDefinition workBasket : queueDef.getWorkBasketDefinitions()) {
			if (workBasket.getName().equals(name)) {
				return workBasket;
			}
		}
		return null;
	}

	/**
	 * Deletes one work basket of the queue, or creates it if needed and aligns it. Deleting an
	 * absent basket is not an error: the result stays skipped and gets two messages. Creation
	 * happens before the description and columns are compared, so a new basket goes through the
	 * same update steps as an existing one.
	 */
	public static ManageWorkBasketResult manageQueueWorkBasket(ILog debug, PESession peSession, VWQueueDefinition queueDef, WorkBaskets.WorkBasket target) {
		ManageWorkBasketResult result = new ManageWorkBasketResult();
		try {
			VWWorkBasketDefinition workBasket = findWorkBasket(queueDef, target.name);
			if (target.action == ACTION.DELETE) {
				if (workBasket == null) {
					result.addMsg("Work basket '" + target.name + "' does not exist in queue '" + queueDef.getName() + "'");
				} else {
					queueDef.deleteWorkBasketDefinition(target.name);
					result.setModified("Deleted work basket '" + target.name + "' from queue '" + queueDef.getName() + "'");
				}
			} else {
				if (workBasket == null) {
					workBasket = queueDef.createWorkBasketDefinition(target.name);
					result.setModified("Created work basket '" + target.name + "' in queue '" + queueDef.getName() + "'");
				}
				// A null description leaves the current one untouched.
				if (target.description != null && !target.description.equals(workBasket.getDescription())) {
					workBasket.setDescription(target.description);
					result.setModified("Set description of work basket '" + target.name + "'");
				}
				List<String> mentioned = new ArrayList<String>();
				for (SystemFields.SystemField column : target.wbColumns.systemFields) {
					// No break, so with duplicate column names the last match wins.
					VWWorkBasketColumnDefinition existing = null;
					for (VWWorkBasketColumnDefinition c : workBasket.getColumnDefinitions()) {
						if (c.getName().equals(column.name)) {
							existing = c;
						}
					}
					if (column.action == ACTION.DELETE) {
						if (existing != null) {
							workBasket.deleteColumnDefinition(column.name);
							result.setModified("Removed column '" + column.name + "' from work basket '" + target.name + "'");
						}
						continue;
					}
					mentioned.add(column.name);
					if (existing == null) {
						existing = workBasket.createColumnDefinition(column.name);
						result.setModified("Added column '" + column.name + "' to work basket '" + target.name + "'");
					}
					// The prompt is compared only when a label is given, but sortable is always
					// compared, so a column without a label still gets its sortable flag aligned.
					if ((column.columnLabel != null && !column.columnLabel.equals(existing.getPrompt())) || existing.isSortable() != column.isSortable) {
						if (column.columnLabel != null) {
							existing.setPrompt(column.columnLabel);
						}
						existing.setSortable(column.isSortable);
						result.setModified("Updated column '" + column.name + "' of work basket '" + target.name + "'");
					}
				}
				// Columns that no non-DELETE entry named are removed, including ones that existed
				// before this call.
				if (target.wbColumns.onlySpecifiedOptionalSystemFields) {
					for (VWWorkBasketColumnDefinition c : workBasket.getColumnDefinitions()) {
						if (!mentioned.contains(c.getName())) {
							workBasket.deleteColumnDefinition(c.getName());
							result.setModified("Removed unmentioned column '" + c.getName() + "' from work basket '" + target.name + "'");
						}
					}
				}
			}
			// One commit covers basket creation, deletion and column changes together.
			if (result.hasBeenModified()) {
				peSession.getSystemConfiguration(false).commit();
			} else {
				result.addMsg("Work basket '" + target.name + "' of queue '" + queueDef.getName() + "' already up to date");
			}
		} catch (Exception e) {
			handleError(debug, "manageQueueWorkBasket", result, "Error managing work basket '" + target.name + "' of queue '" + queueDef.getName() + "'", e);
		}
		return result;
	}

	/**
	 * Adds and removes names of a name list (application space users, role members) as the access
	 * rights ask; returns the new list, or null when nothing changed.
	 */
	private static String[] applyNames(AbstractPEResult result, String what, String[] current, AccessRights target) {
		// Works on a copy of current. The read and write flags are ignored, and any action other
		// than DELETE means the name must be present. Example: current [u1, u2], target ADD u3:
		// without applyOnlyProvidedEntities the result is [u1, u2, u3]; with it, u1 and u2 are
		// removed and the result is [u3].
		List<String> names = new ArrayList<String>(Arrays.asList(current));
		List<String> mentioned = new ArrayList<String>();
		// Kept apart from result.hasBeenModified() because the result may already hold changes
		// from earlier steps, as in manageAppSpaceRole; only this list's changes decide whether a
		// new array is returned.
		boolean changed = false;
		for (AccessRights.EntityAccessRight right : target.allEntities) {
			if (right.action == ACTION.DELETE) {
				if (names.remove(right.entityName)) {
					changed = true;
					result.setModified("Removed '" + right.entityName + "' from " + what);
				}
				continue;
			}
			mentioned.add(right.entityName);
			if (!names.contains(right.entityName)) {
				names.add(right.entityName);
				changed = true;
				result.setModified("Added '" + right.entityName + "' to " + what);
			}
		}
		if (target.applyOnlyProvidedEntities) {
			for (String name : new ArrayList<String>(names)) {
				if (!mentioned.contains(name)) {
					names.remove(name);
					changed = true;
					result.setModified("Removed unmentioned '" + name + "' from " + what);
				}
			}
		}
		// Null tells the caller to skip the setter.
		return changed ? names.toArray(new String[0]) : null;
	}

	public static ManageSecurityResult manageAppSpaceSecurity(ILog debug, PESession peSession, String appSpaceName, AccessRights target) {
		ManageSecurityResult result = new ManageSecurityResult();
		// A missing application space gives an error result rather than an exception; only a
		// changed user list leads to setAuthorizedUsers and a commit.
		try {
			VWApplicationSpaceDefinition appSpace = peSession.getSystemConfiguration(true).getApplicationSpaceDefinition(appSpaceName);
			if (appSpace == null) {
				result.setError("Application space '" + appSpaceName + "' does not exist");
				return result;
			}
			String[] users = applyNames(result, "application space '" + appSpaceName + "'", appSpace.getAuthorizedUsers(), target);
			if (users != null) {
				appSpace.setAuthorizedUsers(users);
				peSession.getSystemConfiguration(false).commit();
			}
		} catch (Exception e) {
			handleError(debug, "manageAppSpaceSecurity", result, "Error managing security of application space '" + appSpaceName + "'", e);
		}
		return result;
	}

	/**
	 * Deletes one role of the application space, or creates it if needed and aligns its
	 * description, home page URL, work basket references and members, then commits once. Work
	 * basket references are built from queueDef's name, so every basket in target.workBaskets is
	 * taken from that one queue.
	 */
	public static ManageRoleForAppSpaceResult manageAppSpaceRole(ILog debug, PESession peSession, VWQueueDefinition queueDef, String appSpaceName, Roles.Role target) {
		ManageRoleForAppSpaceResult result = new ManageRoleForAppSpaceResult();
		try {
			VWApplicationSpaceDefinition appSpace = peSession.getSystemConfiguration(false).getApplicationSpaceDefinition(appSpaceName);
			if (appSpace == null) {
				result.setError("Application space '" + appSpaceName + "' does not exist");
				return result;
			}
			VWRoleDefinition role = null;
			// No break, so the last role with a matching name is used.
			for (VWRoleDefinition r : appSpace.getRoleDefinitions()) {
				if (r.getName().equals(target.name)) {
					role = r;
				}
			}
			// DELETE commits right away and returns; an absent role leaves the result skipped with
			// no message.
			if (target.action == ACTION.DELETE) {
				if (role != null) {
					appSpace.deleteRoleDefinition(target.name);
					result.setModified("Deleted role '" + target.name + "' of application space '" + appSpaceName + "'");
					peSession.getSystemConfiguration(false).commit();
				}
				return result;
			}
			if (role == null) {
				role = appSpace.createRoleDefinition(target.name);
				result.setModified("Created role '" + target.name + "' in application space '" + appSpaceName + "'");
			}
			if (target.description != null && !target.description.equals(role.getDescription())) {
				role.setDescription(target.description);
				result.setModified("Set description of role '" + target.name + "'");
			}
			if (target.homePageURL != null && !target.homePageURL.equals(role.getHomePageURL())) {
				role.setHomePageURL(target.homePageURL);
				result.setModified("Set home page URL of role '" + target.name + "'");
			}
			// Work baskets are referenced as '<queue>.<work basket>'.
			List<String> workBaskets = new ArrayList<String>(Arrays.asList(role.getWorkBasketNames()));
			List<String> mentioned = new ArrayList<String>();
			for (WorkBaskets.WorkBasket wb : target.workBaskets.allWorkBaskets) {
				// Example: queue 'Inbox' and basket 'Open' give 'Inbox.Open'.
				String ref = queueDef.getName() + "." + wb.name;
				if (wb.action == ACTION.DELETE) {
					if (workBaskets.remove(ref)) {
						result.setModified("Removed work basket '" + ref + "' from role '" + target.name + "'");
					}
					continue;
				}
				mentioned.add(ref);
				// A non-DELETE reference to a basket missing from the queue ends the call with an
				// error before the commit below, so role changes made above are not committed by
				// this call.
				if (findWorkBasket(queueDef, wb.name) == null) {
					result.setError("Work basket '" + wb.name + "' does not exist in queue '" + queueDef.getName() + "'");
					return result;
				}
				if (!workBaskets.contains(ref)) {
					workBaskets.add(ref);
					result.setModified("Added work basket '" + ref + "' to role '" + target.name + "'");
				}
			}
			// mentioned only holds references to queueDef, so with applyOnlyProvidedWorkBaskets a
			// reference to another queue, such as 'Other.X', is removed too.
			if (target.workBaskets.applyOnlyProvidedWorkBaskets) {
				for (String ref : new ArrayList<String>(workBaskets)) {
					if (!mentioned.contains(ref)) {
						workBaskets.remove(ref);
						result.setModified("Removed unmentioned work basket '" + ref + "' from role '" + target.name + "'");
					}
				}
			}
			// Written back on every run; whether a commit follows depends only on the changes
			// recorded in result.
			role.setWorkBasketNames(workBaskets.toArray(new String[0]));
			// applyNames records its messages on the same result; its null return keeps the
			// current members.
			String[] members = applyNames(result, "role '" + target.name + "'", role.getMembers(), target.members);
			if (members != null) {
				role.setMembers(members);
			}
			if (result.hasBeenModified()) {
				peSession.getSystemConfiguration(false).commit();
			}
		} catch (Exception e) {
			handleError(debug, "manageAppSpaceRole", result, "Error managing role '" + target.name + "' of application space '" + appSpaceName + "'", e);
		}
		return result;
	}

	/**
	 * Reconciles the web application settings of the session's isolated region, matched by the
	 * WEBAPPTYPE label as the type string.
	 */
	public static ManageIsolatedRegionSettingsResult manageIsolatedRegionSettings(ILog debug, PESession peSession, IsolatedRegionSettings target) {
		ManageIsolatedRegionSettingsResult result = new ManageIsolatedRegionSettingsResult();
		try {
			VWSystemAdministration admin = peSession.getVWSession().fetchSystemAdministration();
			List<String> mentioned = new ArrayList<String>();
			for (IsolatedRegionSettings.WebAppSetting setting : target.webAppSettings) {
				String type = setting.webAppType.label;
				VWWebApplication webApp = null;
				// No break: when several entries share a type, the last one is updated.
				for (VWWebApplication w : admin.getWebApplications()) {
					if (w.getType().equals(type)) {
						webApp = w;
					}
				}
				// DELETE of an absent type does nothing and adds no message.
				if (setting.action == ACTION.DELETE) {
					if (webApp != null) {
						admin.deleteWebApplication(type);
						result.setModified("Removed web application setting '" + type + "'");
					}
					continue;
				}
				mentioned.add(type);
				if (webApp == null) {
					webApp = admin.createWebApplication(type);
					result.setModified("Added web application setting '" + type + "'");
				}
				// Null id and null URLs keep the current values, but isDefault is a primitive and
				// is always compared, so each non-DELETE setting also sets or clears the default
				// flag.
				if (setting.id != null && setting.id.intValue() != webApp.getId()) {
					webApp.setId(setting.id.intValue());
					result.setModified("Set id of web application '" + type + "' to " + setting.id);
				}
				if (setting.isDefault != webApp.isDefault()) {
					webApp.setDefault(setting.isDefault);
					result.setModified("Set default of web application '" + type + "' to " + setting.isDefault);
				}
				if (setting.serverBaseUrl != null && !setting.serverBaseUrl.equals(webApp.getServerBaseURL())) {
					webApp.setServerBaseURL(setting.serverBaseUrl);
					result.setModified("Set server base URL of web application '" + type + "' to '" + setting.serverBaseUrl + "'");
				}
				if (setting.lspURLTemplate != null && !setting.lspURLTemplate.equals(webApp.getLSPURLTemplate())) {
					webApp.setLSPURLTemplate(setting.lspURLTemplate);
					result.setModified("Set LSP URL template of web application '" + type + "'");
				}
				if (setting.spURLTemplate != null && !setting.spURLTemplate.equals(webApp.getSPURLTemplate())) {
					webApp.setSPURLTemplate(setting.spURLTemplate);
					result.setModified("Set SP URL template of web application '" + type + "'");
				}
			}
			// mentioned holds type labels, so any existing web application whose type no
			// non-DELETE setting named is removed here.
			if (target.applyOnlyProvidedWebAppSettings) {
				for (VWWebApplication w : admin.getWebApplications()) {
					if (!mentioned.contains(w.getType())) {
						admin.deleteWebApplication(w.getType());
						result.setModified("Removed unmentioned web application setting '" + w.getType() + "'");
					}
				}
			}
			if (result.hasBeenModified()) {
				admin.commit();
			}
		} catch (Exception e) {
			handleError(debug, "manageIsolatedRegionSettings", result, "Error managing settings of isolated region '" + peSession.getIsolatedRegionName() + "'", e);
		}
		return result;
	}

	/**
	 * A null group name leaves that group as it is.
	 */
	public static ManageWorkflowSystemSecurityGroupsResult manageWorkflowSystemSecurityGroups(ILog debug, PESession peSession, String adminGroupName, String configurationGroupName) {
		// Group names are compared with equals, so a difference in case counts as a change. With
		// both names null the result stays skipped with no message and nothing is committed.
		ManageWorkflowSystemSecurityGroupsResult result = new ManageWorkflowSystemSecurityGroupsResult();
		try {
			VWSystemAdministration admin = peSession.getVWSession().fetchSystemAdministration();
			if (adminGroupName != null) {
				if (adminGroupName.equals(admin.getSecurityAdminGroup())) {
					result.addMsg("Workflow system administration group already '" + adminGroupName + "'");
				} else {
					admin.setSecurityAdminGroup(adminGroupName);
					result.setModified("Set workflow system administration group to '" + adminGroupName + "'");
				}
			}
			if (configurationGroupName != null) {
				if (configurationGroupName.equals(admin.getSecurityConfigGroup())) {
					result.addMsg("Workflow system configuration group already '" + configurationGroupName + "'");
				} else {
					admin.setSecurityConfigGroup(configurationGroupName);
					result.setModified("Set workflow system configuration group to '" + configurationGroupName + "'");
				}
			}
			if (result.hasBeenModified()) {
				admin.commit();
			}
		} catch (Exception e) {
			handleError(debug, "manageWorkflowSystemSecurityGroups", result, "Error managing workflow system security groups", e);
		}
		return result;
	}

	/**
	 * Logs the message with the exception and its stack trace at SEVERE, then records the error
	 * and the exception on the result; the helpers still return the result instead of rethrowing.
	 */
	private static void handleError(ILog debug, String method, AbstractPEResult result, String msg, Exception e) {
		debug.log(LogLevel.SEVERE, CLASSNAME, method, msg + " - " + e + "\n" + Util.getStacktrace(e));
		result.setError(msg + " - " + e, e);
	}
}
