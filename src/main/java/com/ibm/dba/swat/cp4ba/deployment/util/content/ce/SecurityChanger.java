/*
 * Grants a configured set of administrator names extra access rights across a FileNet object
 * store. It walks each kind of configuration object and merges rights into that object's access
 * permission list. The entry method setAcceesRightsForUserInObjectStore runs one step per object
 * kind in a fixed order, ending with the object store itself. Each step calls an iterateInto
 * method that fetches the objects, asks an OSSecurityModification whether their permissions
 * changed, and saves only those that did. Restrictions choose the kinds and the per-kind
 * exclusions, while Stats and CombinedStats count handled, changed, skipped and failed objects. An
 * optional ConfigMap keeps per-step 'done' or 'skipped' markers, so a later run with the same map
 * passes over steps that already have a marker.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.Action;
import com.filenet.api.events.Subscription;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.sweep.CmSweep;
import com.filenet.api.util.Id;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All members are static or nested types, so no instance of this class is needed to run a security
 * change.
 */
public class SecurityChanger {

	/**
	 * Object kinds a run can cover. label is the text users write in a comma-separated type list
	 * and is compared ignoring case; ALL stands for every other constant.
	 */
	public static enum TYPE {
		OBJECTSTORE("ObjectStore"),
		ACTIONHANDLERS("Actions"),
		CLASSDEFINITIONS("ClassDefinitions"),
		CLASSDEFINITIONINSTANCE("ClassDefinitionInstances"),
		ENTRYTEMPLATES("EntryTemplates"),
		FOLDERS("Folders"),
		PROPERTYTEMPLATES("PropertyTemplates"),
		CHOICELISTS("ChoiceLists"),
		SECURITYPOLICIES("SecurityPolicies"),
		STORAGEAREAS("StorageAreas"),
		STORAGEPOLICIES("StoragePolicies"),
		STOREDSEARCHES("StoredSearches"),
		SUBSCRIPTIONS("Subscriptions"),
		SWEEPS("Sweeps"),
		ALL("All");

		/**
		 * The expansion of 'All': every constant except ALL itself, 14 in all, in declaration
		 * order. parseStringList copies it, so its own '!' removals never touch this shared list.
		 */
		private static List<TYPE> ALLLIST = Arrays.asList(OBJECTSTORE, ACTIONHANDLERS, CLASSDEFINITIONS, CLASSDEFINITIONINSTANCE, ENTRYTEMPLATES ,FOLDERS,
				PROPERTYTEMPLATES , CHOICELISTS, SECURITYPOLICIES, STORAGEAREAS, STORAGEPOLICIES, STOREDSEARCHES, SUBSCRIPTIONS, SWEEPS);
		public final String label;

		private TYPE(String label) {
			this.label = label;
		}

		/**
		 * Trims the input and compares it against each label ignoring case, so ' folders ' yields
		 * FOLDERS. 'All' is not matched here; like any unknown or empty text it ends in
		 * IllegalArgumentException, so parseStringList handles 'All' itself before calling this.
		 */
		public static TYPE parseSingleValue(String value) {
			value = value.trim();
			if (OBJECTSTORE.label.equalsIgnoreCase(value)) {
				return OBJECTSTORE;
			} else if (ACTIONHANDLERS.label.equalsIgnoreCase(value)) {
				return ACTIONHANDLERS;
			} else if (CLASSDEFINITIONS.label.equalsIgnoreCase(value)) {
				return CLASSDEFINITIONS;
			} else if (CLASSDEFINITIONINSTANCE.label.equalsIgnoreCase(value)) {
				return CLASSDEFINITIONINSTANCE;
			} else if (ENTRYTEMPLATES.label.equalsIgnoreCase(value)) {
				return ENTRYTEMPLATES;
			} else if (FOLDERS.label.equalsIgnoreCase(value)) {
				return FOLDERS;
			} else if (PROPERTYTEMPLATES.label.equalsIgnoreCase(value)) {
				return PROPERTYTEMPLATES;
			} else if (CHOICELISTS.label.equalsIgnoreCase(value)) {
				return CHOICELISTS;
			} else if (SECURITYPOLICIES.label.equalsIgnoreCase(value)) {
				return SECURITYPOLICIES;
			} else if (STORAGEAREAS.label.equalsIgnoreCase(value)) {
				return STORAGEAREAS;
			} else if (STORAGEPOLICIES.label.equalsIgnoreCase(value)) {
				return STORAGEPOLICIES;
			} else if (STOREDSEARCHES.label.equalsIgnoreCase(value)) {
				return STOREDSEARCHES;
			} else if (SUBSCRIPTIONS.label.equalsIgnoreCase(value)) {
				return SUBSCRIPTIONS;
			} else if (SWEEPS.label.equalsIgnoreCase(value)) {
				return SWEEPS;
			}
			throw new IllegalArgumentException("'" + value + "' is not a known type");
		}

		/**
		 * Processes the entries left to right. 'All' replaces the whole result with a fresh copy
		 * of ALLLIST, '!X' removes X, and a plain name is appended once. Order matters:
		 * 'All,!Sweeps' gives 13 types without SWEEPS, while '!Sweeps,All' gives all 14, because
		 * the later 'All' discards the earlier removal.
		 */
		public static List<TYPE> parseStringList(String typeStr) {
			List<TYPE> result = new ArrayList<SecurityChanger.TYPE>();
			String[] types = typeStr.split(",");
			for (int i = 0, size = types.length; i < size; i++) {
				if(ALL.label.equalsIgnoreCase(types[i].trim())) {
					// A new ArrayList rather than ALLLIST itself, because later '!' entries call
					// remove on the result and a list from Arrays.asList does not support removal.
					result = new ArrayList<>( ALLLIST);
					continue;
				}
				String value = types[i].trim();
				// A name after '!' removes that type, and removing one that is not present leaves
				// the list unchanged. The name after '!' must still be a known label, or
				// parseSingleValue throws.
				if (value.startsWith("!")) {
					result.remove(parseSingleValue(value.substring(1, value.length())));
				} else {
					TYPE type = parseSingleValue(value);
					// The contains check keeps each type once, so 'Folders,folders' yields a
					// single FOLDERS.
					if (!result.contains(type)) {
						result.add(type);
					}
				}
			}
			return result;
		}

		/**
		 * Joins the labels with commas and no spaces, which is the same form parseStringList reads
		 * back. For example, [FOLDERS, SWEEPS] gives 'Folders,Sweeps'. A null or empty list gives
		 * an empty string.
		 */
		public static String toString(List<TYPE> types) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0, size = types != null ? types.size() : 0; i < size; i++) {
				sb.append(types.get(i).label);
				if (i < size - 1) {
					sb.append(",");
				}
			}
			return sb.toString();
		}

	}

	/**
	 * Source name passed to every ILog call made by the static methods of this class.
	 */
	public static final String CLASSNAME = SecurityChanger.class.getName();

	/**
	 * Progress interval: each iterate method prints a line when its Stats handled count is a
	 * multiple of this value, for example at 50, 100 and 150.
	 */
	private static int PRINTEVERY = 50;

	/**
	 * Bundles what a run covers. types lists the object kinds to process, and exclusions maps a
	 * kind to the names or paths of objects to leave alone. The constructor swaps a null map for
	 * an empty one, so lookups need no null check.
	 */
	public static class Restrictions {

		public List<TYPE> types;
		public Map<TYPE, List<String>> exclusions;
		public ACTION_DELETE_UPDATE optionalAction;

		public Restrictions(List<TYPE> types, Map<TYPE, List<String>> exclusions, ACTION_DELETE_UPDATE optionalAction) {
			this.types = types;
			this.exclusions = exclusions != null ? exclusions : new HashMap<SecurityChanger.TYPE, List<String>>();
			this.optionalAction = optionalAction;
		}

		/**
		 * Returns the stored list for the kind, or a new empty list when none was given, so
		 * callers can call contains and indexOf directly.
		 */
		public List<String> getExclusions(TYPE type) {
			List<String> exclusions = this.exclusions.get(type);
			return (exclusions != null) ? exclusions : new ArrayList<String>();
		}
	}

	/**
	 * Grants one set of administrator names a fixed mask per object kind. The masks are built once
	 * in the constructor. updateACE is then called once per object with a key such as 'FOLDER',
	 * and every call in this file passes one of the keys built here.
	 */
	public static class MakeAdminForObjectStore implements OSSecurityModification {
		public static final String CLASSNAME = MakeAdminForObjectStore.class.getName();

		/**
		 * Keyed by the classname strings that the iterate methods and the object store step pass
		 * to updateACE. Each value is the OR of the AccessRight bits named in its text.
		 */
		private HashMap<String, Integer> adminAccessRights = new HashMap<String, Integer>();
		/**
		 * Maps each lower-cased admin name to the name as given. Only the keys are read by
		 * updateACE, so names that differ only in case collapse into one entry, and the last one
		 * given wins.
		 */
		private Map<String, String> newAdminNames = new HashMap<String, String>();

		public MakeAdminForObjectStore(ILog log, List<String> newAdminNames) {
			// keyed by the lower-cased name
			for (String newAdminName : newAdminNames) {
				this.newAdminNames.put(newAdminName.toLowerCase(Locale.ENGLISH), newAdminName);
			}
			// Every mask is computed up front with one accessMask call per kind, so each later
			// per-object update only needs a map lookup.
			adminAccessRights.put("OBJECTSTORE", accessMask(log,
					"READ WRITE READ_ACL WRITE_ACL CONNECT STORE_OBJECTS MODIFY_OBJECTS REMOVE_OBJECTS PRIVILEGED_WRITE MODIFY_RETENTION"));
			adminAccessRights.put("ACTION", accessMask(log, "READ WRITE LINK CREATE_INSTANCE RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("CLASSDEFINITION", accessMask(log,
					"READ WRITE LINK CREATE_INSTANCE CREATE_CHILD DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			// This mask is for a class's default instance permissions. iterateIntoClass applies it
			// separately from the 'CLASSDEFINITION' mask used for the class's own permissions.
			adminAccessRights.put("CLASSDEFINITION|INSTANCE", accessMask(log,
					"READ WRITE MAJOR_VERSION LINK UNLINK MINOR_VERSION VIEW_CONTENT CREATE_INSTANCE CHANGE_STATE PUBLISH RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("ENTRYTEMPLATE", accessMask(log,
					"READ WRITE MAJOR_VERSION LINK UNLINK MINOR_VERSION VIEW_CONTENT CREATE_INSTANCE CHANGE_STATE PUBLISH RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("FOLDER", accessMask(log,
					"READ WRITE MAJOR_VERSION LINK UNLINK MINOR_VERSION VIEW_CONTENT CREATE_INSTANCE CREATE_CHILD CHANGE_STATE PUBLISH RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("PROPERTYTEMPLATE", accessMask(log,
					"READ WRITE CREATE_INSTANCE RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("CHOICELIST", accessMask(log, "READ WRITE CREATE_INSTANCE RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("SECURITYPOLICY",
					accessMask(log, "READ WRITE CREATE_INSTANCE RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("STORAGEAREA", accessMask(log, "READ WRITE CREATE_INSTANCE RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("STORAGEPOLICY",
					accessMask(log, "READ WRITE CREATE_INSTANCE RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("STOREDSEARCH", accessMask(log,
					"READ WRITE MAJOR_VERSION LINK UNLINK MINOR_VERSION VIEW_CONTENT CREATE_INSTANCE CHANGE_STATE PUBLISH RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("SUBSCRIPTION",
					accessMask(log, "READ WRITE LINK CREATE_INSTANCE RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
			adminAccessRights.put("SWEEP", accessMask(log, "READ WRITE LINK CREATE_INSTANCE RESERVED12 RESERVED13 DELETE READ_ACL WRITE_ACL WRITE_OWNER"));
		}

		/**
		 * Probes every bit of an int, starting at 1, asks AccessRight for the right with that
		 * single-bit value, and sets the bit when its name appears in the rights text. The text is
		 * padded with a space on each side, so 'READ' matches only a standalone READ and not the
		 * READ inside READ_ACL.
		 */
		private static Integer accessMask(ILog log, String rights) {
			String paddedRights = " " + rights + " "; // to fully qualify the keyname for the following search
			int right = 1;
			// Stop marker: shifting 1 left 31 times yields 1 << 31, which equals
			// Integer.MIN_VALUE. The loop therefore checks exactly 32 bits and ends after the sign
			// bit.
			int maxright = Integer.MIN_VALUE;
			int accessMask = 0;
			while (true) {
				String nameOfRight = null;
				try {
					// The looked-up right is turned into text and padded the same way as the
					// rights text. If the lookup throws EngineRuntimeException for a bit, the
					// empty catch leaves that bit out of the mask and the loop moves on.
					nameOfRight = " " + AccessRight.getInstanceFromInt(right) + " "; // as this is easy to find
					if (paddedRights.contains(nameOfRight)) {
						accessMask |= right;
					}
				} catch (EngineRuntimeException e) {
				}
				// The check comes before the shift. Without it, the next shift would turn
				// MIN_VALUE into 0, 0 would stay 0, and the loop would never end.
				if (right == maxright) {
					break;
				}
				right <<= 1; // shift one to the left (multiply by 2)
			}
			return accessMask;
		}

		/**
		 * Merges the mask for classname into the list in place. Existing ALLOW entries of the
		 * admins get the missing bits ORed in, and admins without such an entry get a new one. The
		 * callers use a true result to decide whether to save the object.
		 */
		@Override
		public boolean updateACE(AccessPermissionList apl, String classname, String identification) {
			// This has three states. Null means no ALLOW entry for any admin was seen. FALSE means
			// entries were seen but already held every desired right. TRUE means at least one mask
			// grew or an entry was added.
			Boolean modified = null;
			Set<String> adminsWithEntry = new HashSet<String>();
			Integer desiredRights = this.adminAccessRights.get(classname);
			// Find updates
			for (Iterator<AccessPermission> i = apl.iterator(); i.hasNext();) {
				AccessPermission ap = i.next();
				// Grantee names are lower-cased before they are looked up against the lower-cased
				// keys. DENY entries are never touched.
				if (this.newAdminNames.containsKey(ap.get_GranteeName().toLowerCase(Locale.ENGLISH)) && ap.get_AccessType() == AccessType.ALLOW) {
					// Recorded so the second loop knows which admins already have an ALLOW entry.
					// An admin with only a DENY entry still gets a new ALLOW entry appended.
					adminsWithEntry.add(ap.get_GranteeName().toLowerCase(Locale.ENGLISH));
					Integer currentAccess = ap.get_AccessMask();
					// Only OR is used, so rights are added but never removed. With a current mask
					// of READ only and a desired mask of READ|WRITE, the result is READ|WRITE and
					// the entry counts as changed. An entry that already holds both bits stays as
					// it is.
					Integer newAccess = currentAccess.intValue() | desiredRights.intValue();
					if (newAccess.intValue() != currentAccess.intValue()) {
						ap.set_AccessMask(newAccess);
						modified = Boolean.TRUE;
					} else if (modified == null) {
						modified = Boolean.FALSE;
					}
				}
			}
			// One new entry is appended per admin that has no ALLOW entry yet, using the
			// lower-cased name.
			for (Iterator<String> adminIter = this.newAdminNames.keySet().iterator(); adminIter.hasNext();) {
				String adminName = adminIter.next();
				if (adminsWithEntry.contains(adminName)) {
					continue;
				}
				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_GranteeName(adminName);
				ap.set_AccessMask(desiredRights);
				ap.set_AccessType(AccessType.ALLOW);
				// Depth 0 keeps the new entry on this object only, so it is not inherited by child
				// objects.
				ap.set_InheritableDepth(0);
				apl.add(ap);
				modified = Boolean.TRUE;
			}
			// modified stays null only when there are no admin names at all, because each admin
			// otherwise either had an entry or got one. Both null and FALSE return false, so
			// nothing is saved.
			return modified != null && modified; // Need to save this
		}

	}

	/**
	 * Run-wide totals. Each Stats adds itself to stats when it is created and forwards every
	 * counter change here, so the totals equal the sum over the per-kind entries. anyUpdateAttempt
	 * is set when at least one step ran.
	 */
	public static class CombinedStats {
		public boolean anyUpdateAttempt;
		public int handled;
		public int updated;
		public int failed;
		public int skipped;
		public List<Stats> stats = new ArrayList<Stats>();

		protected void add(Stats stat) {
			this.stats.add(stat);
		}

		protected void incHandled() {
			this.handled++;
		}

		protected void incUpdated() {
			this.updated++;
		}

		protected void incFailed() {
			this.failed++;
		}

		protected void incSkipped() {
			this.skipped++;
		}

		/**
		 * Prints the totals line first. With details, it adds one indented line per kind in the
		 * order the steps ran, followed by the failed names or ids when that kind had failures.
		 */
		public String toString(String indent, boolean withDetails) {
			StringBuilder sb = new StringBuilder();
			sb.append(indent).append("Overall: #handled ").append(this.handled).append(", #changed ").append(this.updated).append(", #skipped ").append(this.skipped)
					.append(", #failed ").append(this.failed);
			if (withDetails) {
				for (int i = 0, size = this.stats.size(); i < size; i++) {
					Stats stat = this.stats.get(i);
					sb.append("\n").append(indent).append("    ").append(stat.type).append(": #handled ").append(stat.handled).append(", #changed ")
							.append(stat.updated).append(", #skipped ").append(stat.skipped).append(", #failed ").append(stat.failed);
					if (stat.failed > 0) {
						sb.append(" - Failed objects ").append(stat.failedItems);
					}
				}
			}
			return sb.toString();
		}

	}

	/**
	 * Counters for one object kind. handled counts every object visited, including excluded ones,
	 * and updated counts saves. failedItems holds one name or id per object whose update threw,
	 * depending on the kind. allSkipped marks a kind whose step did not run at all.
	 */
	public static class Stats {
		public CombinedStats parent;
		public String type;
		public boolean allSkipped;
		public int handled;
		public int updated;
		public int failed;
		public int skipped;
		public List<String> failedItems = new ArrayList<String>();

		/**
		 * Registers itself in the parent right away, so creating a Stats is enough for the kind to
		 * appear in the combined report.
		 */
		public Stats(CombinedStats parent, String type) {
			this.parent = parent;
			this.type = type;
			this.allSkipped = false;
			parent.add(this);
		}

		public Stats(CombinedStats parent, String type, boolean skipped) {
			this.parent = parent;
			this.type = type;
			this.allSkipped = skipped;
			parent.add(this);
		}

		public void incHandled() {
			this.handled++;
			this.parent.incHandled();
		}

		public void incUpdated() {
			this.updated++;
			this.parent.incUpdated();
		}

		public void incSkipped() {
			this.skipped++;
			this.parent.incSkipped();
		}

		/**
		 * The item is kept as well as counted, and CombinedStats.toString lists these items after
		 * the counts.
		 */
		public void incFailed(String item) {
			this.failed++;
			this.failedItems.add(item);
			this.parent.incFailed();
		}

		@Override
		public String toString() {
			return this.type + "" + (this.allSkipped ? " - All skipped " : " - #handled '" + this.handled + "', #updated '" + this.updated + "'"
					+ "', #skipped '" + this.skipped + "'" + ((this.failed > 0) ? ", #failed '" + this.failed + "' " + this.failedItems : ""));
		}

	}

	/**
	 * Writes a step marker only when the key is absent or holds 'skipped', so a 'done' marker is
	 * never replaced; a step done in one run stays 'done' even if a later run skips it. Without a
	 * ConfigMap, the call does nothing.
	 */
	private static void updateConfigMap(ConfigMap configMap, String key, String value) {
		if (configMap == null) {
			return;
		}
		String currentValue = configMap.getData(key);
		if (currentValue == null || "skipped".equals(currentValue)) {
			configMap.setData(key, value);
		}
	}

	/**
	 * A step runs only when there is no ConfigMap or the key has no value yet. Any stored value,
	 * whether 'done' or 'skipped', makes this return false.
	 */
	private static boolean performStep(ConfigMap configMap, String key) {
		if (configMap == null) {
			return true;
		}
		if (configMap.getData(key) == null) {
			return true;
		}
		return false;

	}

	/**
	 * Runs the kinds in a fixed order: classes, folders, property templates, choice lists, action
	 * handlers, subscriptions, sweeps, storage policies, storage areas, security policies, stored
	 * searches, entry templates, and last the object store. Each step runs only if its type is in
	 * restrictions.types and performStep allows it. Otherwise an allSkipped Stats is added, except
	 * for the object store, and the marker becomes 'skipped' unless it is already 'done'.
	 */
	public static CombinedStats setAcceesRightsForUserInObjectStore(ILog log, String indentStr, ConfigMap configMap, CPEConnection cpeConnection,
			OSSecurityModification security, Restrictions restrictions) {
		CombinedStats combinedStats = new CombinedStats();
		// Fetched once here and shared by all steps before the object store step, which may fetch
		// it again.
		ObjectStore os = cpeConnection.getObjStore(true);
		final List<TYPE> types = restrictions.types;
		boolean anyUpdate = false;
		// =========== Class Definitions
		boolean performClassDefAsInc = types.contains(TYPE.CLASSDEFINITIONS);
		boolean performClassDefInstAsInc = types.contains(TYPE.CLASSDEFINITIONINSTANCE);
		boolean performClassDefAsNotDone = performStep(configMap, "class-definitions");
		boolean performClassDefInstAsNotDone = performStep(configMap, "class-definitions-instance");
		if ((performClassDefAsNotDone && performClassDefAsInc) || (performClassDefInstAsNotDone && performClassDefInstAsInc)) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'Classes'");
			Stats classesStats = new Stats(combinedStats, "Classes");
			// Each flag passed in is already the AND of 'included' and 'not marked', so a part
			// that is marked or not requested is visited but never changed during the walk.
			iterateIntoClasses(log, indentStr, classesStats, os, security, performClassDefAsNotDone && performClassDefAsInc,
					performClassDefInstAsNotDone && performClassDefInstAsInc, restrictions.getExclusions(TYPE.CLASSDEFINITIONS),
					restrictions.getExclusions(TYPE.CLASSDEFINITIONINSTANCE));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'Classes' (Handled '" + classesStats.handled + "', Updated '" + classesStats.updated
					+ "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			// anyUpdate records that some step ran, which causes a fresh object store fetch before
			// the last step.
			anyUpdate = true;
			// These markers follow inclusion rather than what actually ran: an included part gets
			// 'done' and a part left out gets 'skipped'. updateConfigMap keeps any earlier 'done'.
			updateConfigMap(configMap, "class-definitions", performClassDefAsInc ? "done" : "skipped");
			updateConfigMap(configMap, "class-definitions-instance", performClassDefInstAsInc ? "done" : "skipped");
		} else {
			// Neither class part runs here. Both markers become 'skipped' unless they are already
			// 'done', and an allSkipped Stats named 'Classes' is still added so the report lists
			// every kind.
			updateConfigMap(configMap, "class-definitions", "skipped");
			updateConfigMap(configMap, "class-definitions-instance", "skipped");
			if (!((performClassDefAsNotDone && performClassDefAsInc) || (performClassDefInstAsNotDone && performClassDefInstAsInc))) {
				SysOut.printlnDetailed(indentStr + "Skipped - Class definitions update (enabled '" + performClassDefAsInc + "', already done '" + !performClassDefAsNotDone
						+ "') and class definition instances update (enabled '" + performClassDefInstAsInc + "', already done '" + !performClassDefInstAsNotDone
						+ "') ");
			} else {
				if (performClassDefAsNotDone && performClassDefAsInc) {
					SysOut.printlnDetailed(indentStr + "Skipped - Class definitions update (enabled '" + performClassDefAsInc + "', already done '" + !performClassDefAsNotDone + "')");
				} else {
					SysOut.printlnDetailed(indentStr + "Skipped - Class definition instances update (enabled '" + performClassDefInstAsInc + "', already done '"
							+ !performClassDefInstAsNotDone + "')");
				}
			}
			new Stats(combinedStats, "Classes", true);
		}
		// ============ Folders
		boolean performFolderAsInc = types.contains(TYPE.FOLDERS);
		boolean performFolderAsNotDone = performStep(configMap, "folders");
		if (performFolderAsNotDone && performFolderAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'Folders'");
			Stats foldersStats = new Stats(combinedStats, "Folders");
			// Folder exclusions are full folder paths, not names, and iterateIntoFolders applies
			// them to whole subtrees.
			iterateIntoFolders(log, indentStr, foldersStats, os, security, restrictions.getExclusions(TYPE.FOLDERS));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'Folders' (Handled '" + foldersStats.handled + "', Updated '" + foldersStats.updated
					+ "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "folders", "done");
		} else {
			updateConfigMap(configMap, "folders", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - Folders update (enabled '" + performFolderAsInc + "', already done '" + !performFolderAsNotDone + "')");
			new Stats(combinedStats, "Folders", true);
		}
		// ============ Property Templates
		boolean performPropertyTemplateAsInc = types.contains(TYPE.PROPERTYTEMPLATES);
		boolean performPropertyTemplateAsNotDone = performStep(configMap, "property-templates");
		if (performPropertyTemplateAsNotDone && performPropertyTemplateAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'PropertyTemplates'");
			Stats propTemplatesStats = new Stats(combinedStats, "PropertyTemplates");
			// Property template exclusions are matched against symbolic names.
			iterateIntoPropertyTemplates(log, indentStr, propTemplatesStats, os, security, restrictions.getExclusions(TYPE.PROPERTYTEMPLATES));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'PropertyTemplates' (Handled '" + propTemplatesStats.handled + "', Updated '"
					+ propTemplatesStats.updated + "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "property-templates", "done");
		} else {
			updateConfigMap(configMap, "property-templates", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - PropertyTemplates update (enabled '" + performPropertyTemplateAsInc + "', already done '"
					+ !performPropertyTemplateAsNotDone + "')");
			new Stats(combinedStats, "PropertyTemplates", true);

		}
		// ============ Choice lists
		boolean performChoiceListAsInc = types.contains(TYPE.CHOICELISTS);
		boolean performChoiceListAsNotDone = performStep(configMap, "choice-lists");
		if (performChoiceListAsNotDone && performChoiceListAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'ChoiceLists'");
			Stats choiceListsStats = new Stats(combinedStats, "ChoiceLists");
			iterateIntoChoiceLists(log, indentStr, choiceListsStats, os, security, restrictions.getExclusions(TYPE.CHOICELISTS));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'ChoiceLists' (Handled '" + choiceListsStats.handled + "', Updated '" + choiceListsStats.updated
					+ "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "choice-lists", "done");
		} else {
			updateConfigMap(configMap, "choice-lists", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - ChoiceLists update (enabled '" + performChoiceListAsInc + "', already done '" + !performChoiceListAsNotDone + "')");
			new Stats(combinedStats, "ChoiceLists", true);
		}
		// ============ Actions handlers
		boolean performActionHandlerAsInc = types.contains(TYPE.ACTIONHANDLERS);
		boolean performActionHandlerAsNotDone = performStep(configMap, "action-handlers");
		if (performActionHandlerAsNotDone && performActionHandlerAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'ActionHandlers'");
			Stats actionHandlersStats = new Stats(combinedStats, "ActionHandlers");
			iterateIntoActionHandlers(log, indentStr, actionHandlersStats, os, security, restrictions.getExclusions(TYPE.ACTIONHANDLERS));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'ActionHandlers' (Handled '" + actionHandlersStats.handled + "', Updated '"
					+ actionHandlersStats.updated + "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "action-handlers", "done");
		} else {
			updateConfigMap(configMap, "action-handlers", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - ActionHandlers update (enabled '" + performActionHandlerAsInc + "', already done '"
					+ !performActionHandlerAsNotDone + "')");
			new Stats(combinedStats, "ActionHandlers", true);
		}
		// ================ Subscriptions
		boolean performSubscriptionAsInc = types.contains(TYPE.SUBSCRIPTIONS);
		// The key is written exactly as 'subsciptions' in all three uses in this step. Changing
		// one without the others would make the step look unmarked, so it would run again.
		boolean performSubscriptionAsNotDone = performStep(configMap, "subsciptions");
		if ( performSubscriptionAsNotDone && performSubscriptionAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'Subscriptions'");
			Stats subscriptionsStats = new Stats(combinedStats, "Subscriptions");
			iterateIntoSubscriptions(log, indentStr, subscriptionsStats, os, security, restrictions.getExclusions(TYPE.SUBSCRIPTIONS));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'Subscriptions' (Handled '" + subscriptionsStats.handled + "', Updated '"
					+ subscriptionsStats.updated + "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "subsciptions", "done");
		} else {
			updateConfigMap(configMap, "subsciptions", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - Subscriptions update (enabled '" + performSubscriptionAsInc + "', already done '"
					+ !performSubscriptionAsNotDone + "')");
			new Stats(combinedStats, "Subscriptions", true);
		}
		// ================ Sweeps
		boolean performSweepsAsInc = types.contains(TYPE.SWEEPS);
		boolean performSweepsAsNotDone = performStep(configMap, "sweeps");
		if ( performSweepsAsNotDone && performSweepsAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'Sweeps'");
			Stats sweepsStats = new Stats(combinedStats, "Sweeps");
			// Object stores without the CmSweep class end this step with zero handled, while the
			// marker is still set to 'done'.
			iterateIntoSweeps(log, indentStr, sweepsStats, os, security, restrictions.getExclusions(TYPE.SWEEPS));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'Sweeps' (Handled '" + sweepsStats.handled + "', Updated '" + sweepsStats.updated + "') - Took "
					+ DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "sweeps", "done");
		} else {
			updateConfigMap(configMap, "sweeps", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - Sweeps update (enabled '" + performSweepsAsInc + "', already done '" + !performSweepsAsNotDone + "')");
			new Stats(combinedStats, "Sweeps", true);
		}
		// ================ Storage Policies
		boolean performStoragePoliciesAsInc = types.contains(TYPE.STORAGEPOLICIES);
		boolean performStoragePoliciesAsNotDone = performStep(configMap, "storage-policies");
		if (performStoragePoliciesAsNotDone && performStoragePoliciesAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'StoragePolicies'");
			Stats storagePoliciesStats = new Stats(combinedStats, "StoragePolicies");
			iterateIntoStoragePolicies(log, indentStr, storagePoliciesStats, os, security, restrictions.getExclusions(TYPE.STORAGEPOLICIES));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'StoragePolicies' (Handled '" + storagePoliciesStats.handled + "', Updated '"
					+ storagePoliciesStats.updated + "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "storage-policies", "done");
		} else {
			updateConfigMap(configMap, "storage-policies", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - StoragePolicies update (enabled '" + performStoragePoliciesAsInc + "', already done '"
					+ !performStoragePoliciesAsNotDone + "')");
			new Stats(combinedStats, "StoragePolicies", true);
		}
		// ================ Storage Areas
		boolean performStorageAreasAsInc = types.contains(TYPE.STORAGEAREAS);
		boolean performStorageAreasAsNotDone = performStep(configMap, "storage-areas");
		if ( performStorageAreasAsNotDone && performStorageAreasAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'StorageAreas'");
			Stats storageAreasStats = new Stats(combinedStats, "StorageAreas");
			iterateIntoStorageAreas(log, indentStr, storageAreasStats, os, security, restrictions.getExclusions(TYPE.STORAGEAREAS));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'StorageAreas' (Handled '" + storageAreasStats.handled + "', Updated '"
					+ storageAreasStats.updated + "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "storage-areas", "done");
		} else {
			updateConfigMap(configMap, "storage-areas", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - StorageAreas update (enabled '" + performStorageAreasAsInc + "', already done '"
					+ !performStorageAreasAsNotDone + "')");
			new Stats(combinedStats, "StorageAreas", true);
		}
		// ================ Security Policies
		boolean performSecurityPoliciesAsInc = types.contains(TYPE.SECURITYPOLICIES);
		boolean performSecurityPoliciesAsNotDone = performStep(configMap, "security-policies");
		if (performSecurityPoliciesAsNotDone && performSecurityPoliciesAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'SecurityPolicies'");
			Stats securityPoliciesStats = new Stats(combinedStats, "SecurityPolicies");
			iterateIntoSecurityPolicies(log, indentStr, securityPoliciesStats, os, security, restrictions.getExclusions(TYPE.SECURITYPOLICIES));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'SecurityPolicies' (Handled '" + securityPoliciesStats.handled + "', Updated '"
					+ securityPoliciesStats.updated + "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "security-policies", "done");
		} else {
			updateConfigMap(configMap, "security-policies", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - SecurityPolicies update (enabled '" + performSecurityPoliciesAsInc + "', already done '"
					+ !performSecurityPoliciesAsNotDone + "')");
			new Stats(combinedStats, "SecurityPolicies", true);
		}
		// ================ Stored Searches
		boolean performStoredSearchesAsInc = types.contains(TYPE.STOREDSEARCHES);
		boolean performStoredSearchesAsNotDone = performStep(configMap, "stored-searches");
		if (performStoredSearchesAsNotDone && performStoredSearchesAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'StoredSearches'");
			Stats storedSearchesStats = new Stats(combinedStats, "StoredSearches");
			iterateIntoStoredSearches(log, indentStr, storedSearchesStats, os, security, restrictions.getExclusions(TYPE.STOREDSEARCHES));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'StoredSearches' (Handled '" + storedSearchesStats.handled + "', Updated '"
					+ storedSearchesStats.updated + "') - Tool " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "stored-searches", "done");
		} else {
			updateConfigMap(configMap, "stored-searches", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - StoredSearches update (enabled '" + performStoredSearchesAsInc + "', already done '"
					+ !performStoredSearchesAsNotDone + "')");
			new Stats(combinedStats, "StoredSearches", true);
		}
		// ================ Entry templates
		boolean performEntryTemplatesAsInc = types.contains(TYPE.ENTRYTEMPLATES);
		boolean performEntryTemplatesAsNotDone = performStep(configMap, "entry-templates");
		if (performEntryTemplatesAsNotDone && performEntryTemplatesAsInc) {
			long start = System.currentTimeMillis();
			SysOut.printlnDetailed(indentStr + "Starting handling security on 'EntryTemplates'");
			Stats entryTemplatesStats = new Stats(combinedStats, "EntryTemplates");
			// Entry templates are handled as Document objects, so ENTRYTEMPLATES exclusions match
			// document names.
			iterateIntoEntryTemplate(log, indentStr, entryTemplatesStats, os, security, restrictions.getExclusions(TYPE.ENTRYTEMPLATES));
			SysOut.printlnDetailed(indentStr + "Completed handling security on 'EntryTemplates' (Handled '" + entryTemplatesStats.handled + "', Updated '"
					+ entryTemplatesStats.updated + "') - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true));
			anyUpdate = true;
			updateConfigMap(configMap, "entry-templates", "done");
		} else {
			updateConfigMap(configMap, "entry-templates", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - EntryTemplates update (enabled '" + performEntryTemplatesAsInc + "', already done '"
					+ !performEntryTemplatesAsNotDone + "')");
			new Stats(combinedStats, "EntryTemplates", true);
		}
		/// =============== Object store
		if (anyUpdate) {
			combinedStats.anyUpdateAttempt = true;
			os = cpeConnection.getObjStore(true);
		}
		boolean performObjectStoreAsInc = types.contains(TYPE.OBJECTSTORE);
		boolean performObjectStoreAsNotDone = performStep(configMap, "object-store");
		if (performObjectStoreAsNotDone && performObjectStoreAsInc) {
			// The object store has no Stats entry. Its outcome shows only in the printed line and
			// the 'object-store' marker, which becomes 'skipped' when updateACE reports no change.
			if (security.updateACE(os.get_Permissions(), "OBJECTSTORE", os.get_Id().toString())) {
				// Saved only when updateACE changed the list. RefreshMode.REFRESH reloads the
				// saved object's properties from the server.
				os.save(RefreshMode.REFRESH);
				SysOut.printlnDetailed(indentStr + "Saved security changes to ObjectStore");
				updateConfigMap(configMap, "object-store", "done");
			} else
			{
				updateConfigMap(configMap, "object-store", "skipped");
				SysOut.printlnDetailed(indentStr + "Skipped - ObjectStore update (no change)");
			}
		} else {
			updateConfigMap(configMap, "object-store", "skipped");
			SysOut.printlnDetailed(indentStr + "Skipped - ObjectStore update (enabled '" + performObjectStoreAsInc + "', already done '" + !performObjectStoreAsNotDone + "')");
		}
		return combinedStats;
	}

	/**
	 * Finds the root class definitions, those with no superclass, through a query that returns
	 * only their ids. It then fetches each one and walks its subtree. A root's path starts as '/'
	 * plus its symbolic name, for example '/Document'.
	 */
	private static void iterateIntoClasses(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, boolean updateSecurity,
			boolean updateInstanceSecurity, List<String> exclusionSecurity, List<String> exclusionInstanceSecurity) {
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("T1.ID");
		// The true argument includes subclasses of ClassDefinition in the query's from clause.
		sqlObject.setFromClauseInitialValue("ClassDefinition", "T1", true);
		sqlObject.setWhereClause("[SuperclassDefinition] is null");

		SearchScope search = new SearchScope(os);
		// No page size or property filter is given. Boolean.TRUE asks for a continuable result, so
		// the iterator can page through many rows.
		RepositoryRowSet myRows = search.fetchRows(sqlObject, null, null, Boolean.TRUE);

		Iterator<RepositoryRow> iter = myRows.iterator();
		while (iter.hasNext()) {
			RepositoryRow row = iter.next();
			Id classId = row.getProperties().getIdValue("ID");
			ClassDefinition cd = Factory.ClassDefinition.fetchInstance(os, classId, null);
			iterateIntoClass(log, indentStr, stats, os, cd, security, "/" + cd.get_SymbolicName(), updateSecurity, updateInstanceSecurity, exclusionSecurity,
					exclusionInstanceSecurity);
		}
	}

	/**
	 * Updates one class, then recurses into its immediate subclasses and builds each child's path
	 * by appending '/' and the child's symbolic name. Own permissions and default instance
	 * permissions are decided independently. The class is saved at most once, when either list
	 * changed.
	 */
	private static void iterateIntoClass(ILog log, String indentStr, Stats stats, ObjectStore os, ClassDefinition objClassDef, OSSecurityModification security, String path,
			boolean updateSecurity, boolean updateInstanceSecurity, List<String> exclusionSecurity, List<String> exclusionInstanceSecurity) {
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		if (log.isDebugLoggable(CLASSNAME)) {
			log.logDebug(CLASSNAME, "iterateIntoClass", "Iterating into ClassDefintion '" + objClassDef.get_Name() + "'");
		}
		stats.incHandled();
		// handle self
		boolean skipClassSecurityTree = !updateSecurity || exclusionSecurity.indexOf(path + "/") != -1;
		boolean skipClassSecurity = skipClassSecurityTree || exclusionSecurity.indexOf(path) != -1;
		boolean skipClassInstanceSecurityTree = !updateInstanceSecurity || exclusionInstanceSecurity.indexOf(path + "/") != -1;
		boolean skipClassInstanceSecurity = skipClassInstanceSecurityTree || exclusionInstanceSecurity.indexOf(path) != -1;
		try {
			// look up class name exclusion
			String symbolicName = objClassDef.get_SymbolicName();
			boolean updatedSecurity = false;
			AccessPermissionList permissions = objClassDef.get_Permissions();
			if (updateSecurity && !skipClassSecurity && !exclusionSecurity.contains(symbolicName)) {
				updatedSecurity = security.updateACE(permissions, "CLASSDEFINITION", objClassDef.get_Id().toString());
			} else if (updateSecurity && isFinestLoggable) {
				log.logFinest(CLASSNAME, "iterateIntoClass", "Name '" + objClassDef.get_Name() + "', SymbolicName '" + symbolicName + "', path '" + path + "', skipClassSecurityTree '"
						+ skipClassSecurityTree + "', skipClassSecurity '" + skipClassSecurity + "', excludeByPathTree '" + exclusionSecurity.contains(path + "/") + "', excludeByPath '"
						+ exclusionSecurity.contains(path) + "' - Current security:\n" + CLASSACCESSRIGHT.parseSecurity(1, permissions));
			}
			boolean updatedInstanceSecurity = false;
			AccessPermissionList instancePermissions = objClassDef.get_DefaultInstancePermissions();
			if (updateInstanceSecurity && !skipClassInstanceSecurity && !exclusionInstanceSecurity.contains(symbolicName)) {
				updatedInstanceSecurity = security.updateACE(instancePermissions, "CLASSDEFINITION|INSTANCE", objClassDef.get_Id().toString());
			} else if (updateInstanceSecurity && isFinestLoggable) {
				log.logFinest(CLASSNAME, "iterateIntoClass",
						"Name '" + objClassDef.get_Name() + "', SymbolicName '" + symbolicName + "', path '" + path + "', skipClassInstanceSecurityTree '" + skipClassInstanceSecurityTree
								+ "', skipClassInstanceSecurity '" + skipClassInstanceSecurity + "', excludeByPathTree '" + exclusionInstanceSecurity.contains(path + "/")
								+ "', excludeByPath '" + exclusionInstanceSecurity.contains(path) + "' - Current instance security:\n"
								+ CLASSACCESSRIGHT.parseDefaultInstanceSecurity(1, instancePermissions));
			}
			// One save covers both lists, so a class whose own and instance permissions both
			// changed counts once in updated.
			if (updatedInstanceSecurity || updatedSecurity) {
				objClassDef.save(RefreshMode.REFRESH);
				stats.incUpdated();
			}
			// Progress is printed from inside the try, so a class whose update threw does not
			// print the line even at a multiple of 50.
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " classes");
			}
		} catch (EngineRuntimeException e) {
			// A failure is recorded by class name and does not stop the walk; the subclass
			// recursion below still runs.
			stats.incFailed(objClassDef.get_Name());
			log.logWarning(CLASSNAME, "iterateIntoClass", "Could not change security of ClassDefinition '" + objClassDef.get_Name() + "' - Error: '" + e.getMessage() + "'");
		}
		// Children are visited while at least one part is still active. A part cut off by a tree
		// rule or a false flag is passed down as false, so excluding '/Document/' for own
		// permissions still lets instance permissions of its subclasses be updated.
		if (!skipClassSecurityTree || !skipClassInstanceSecurityTree) {
			// iterate into children
			ClassDefinitionSet subclasses = objClassDef.get_ImmediateSubclassDefinitions();
			for (Iterator iter = subclasses.iterator(); iter.hasNext();) {
				ClassDefinition cd = (ClassDefinition) iter.next();
				iterateIntoClass(log, indentStr, stats, os, cd, security, path + "/" + cd.get_SymbolicName(), updateSecurity && !skipClassSecurityTree,
						updateInstanceSecurity && !skipClassInstanceSecurityTree, exclusionSecurity, exclusionInstanceSecurity);
			}
		}
	}

	/**
	 * Starts the folder walk at the root folder, which is fetched by the path '/'.
	 */
	private static void iterateIntoFolders(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		Folder rootFolder = Factory.Folder.fetchInstance(os, "/", null);
		iterateIntoFolders(log, indentStr, stats, os, security, exclusion, rootFolder);
	}

	/**
	 * Depth-first walk over subfolders that matches exclusions against each folder's full path. An
	 * entry '/Projects/' skips that folder and everything below it, while '/Projects' skips only
	 * that folder. Every visited folder counts as handled, including excluded ones.
	 */
	private static void iterateIntoFolders(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion, Folder objFolder) {
		if (log.isDebugLoggable(CLASSNAME)) {
			log.logDebug(CLASSNAME, "iterateIntoFolders", "Iterating into Folder '" + objFolder.get_PathName() + "' (" + objFolder.get_Id().toString() + ")");
		}
		boolean skipFolderTree = exclusion.indexOf(objFolder.get_PathName() + "/") != -1;
		boolean skipFolder = skipFolderTree || exclusion.indexOf(objFolder.get_PathName()) != -1;
		// handle self
		stats.incHandled();
		try {
			if (!skipFolder) {
				if (security.updateACE(objFolder.get_Permissions(), "FOLDER", objFolder.get_Id().toString())) {
					objFolder.save(RefreshMode.REFRESH);
					stats.incUpdated();
				}
			}
		} catch (EngineRuntimeException e) {
			// A failure is recorded by path name but logged by id. Recursion into the subfolders
			// still happens afterwards.
			stats.incFailed(objFolder.get_PathName());
			log.logWarning(CLASSNAME, "iterateIntoFolders", "Could not change security of Folder '" + objFolder.get_Id().toString() + "' - Error: '" + e.getMessage() + "'");
		}
		if (!skipFolderTree) {
			// iterate into child folders
			for (Iterator<Folder> i = objFolder.get_SubFolders().iterator(); i.hasNext();) {
				Folder subfolder = i.next();
				iterateIntoFolders(log, indentStr, stats, os, security, exclusion, subfolder);
				// Checked after each child returns, using the running total, which includes the
				// child's whole subtree.
				if (stats.handled % PRINTEVERY == 0) {
					SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " folders");
				}
			}
		}
	}

	/**
	 * Walks the object store's property template collection directly, with no query. Exclusions
	 * match the symbolic name. Each template counts as handled whether excluded or not, and a
	 * failed one is recorded by name.
	 */
	private static void iterateIntoPropertyTemplates(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		for (Iterator<PropertyTemplate> iter = os.get_PropertyTemplates().iterator(); iter.hasNext();) {
			PropertyTemplate pt = iter.next();
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoPropertyTemplates", "Iterating into Property Template '" + pt.get_Name() + "'");
			}
			stats.incHandled();
			try {
				if (!exclusion.contains(pt.get_SymbolicName())) {
					if (security.updateACE(pt.get_Permissions(), "PROPERTYTEMPLATE", pt.get_Id().toString())) {
						pt.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(pt.get_Name());
				log.logWarning(CLASSNAME, "iterateIntoPropertyTemplates",
						"Could not change security of PropertyTemplate '" + pt.get_Id().toString() + "' - Error: '" + e.getMessage() + "'");
			}
			// The progress check sits outside the try here, so objects whose update threw also
			// count toward the printed line.
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " property templates");
			}
		}
	}

	/**
	 * Walks the object store's choice list collection directly. Exclusions match get_Name, and a
	 * failed list is recorded by that name.
	 */
	private static void iterateIntoChoiceLists(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		for (Iterator<ChoiceList> iter = os.get_ChoiceLists().iterator(); iter.hasNext();) {
			ChoiceList cl = iter.next();
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoChoiceLists", "Iterating into Choice List '" + cl.get_Name() + "'");
			}
			stats.incHandled();
			try {
				if (!exclusion.contains(cl.get_Name())) {
					if (security.updateACE(cl.get_Permissions(), "CHOICELIST", cl.get_Id().toString())) {
						cl.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(cl.get_Name());
				log.logWarning(CLASSNAME, "iterateIntoChoiceLists", "Could not change security of Choice List '" + cl.get_Id().toString() + "' - Error: '" + e.getMessage() + "'");
			}
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " choice lists");
			}
		}
	}

	/**
	 * Queries the ids of Action objects, subclasses included, and fetches each one inside the try,
	 * so a failed fetch is also counted as a failure, recorded by id. Exclusions match the
	 * action's name.
	 */
	private static void iterateIntoActionHandlers(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("T1.ID");
		sqlObject.setFromClauseInitialValue("Action", "T1", true);
		SearchScope search = new SearchScope(os);
		RepositoryRowSet myRows = search.fetchRows(sqlObject, null, null, Boolean.TRUE);
		Iterator<RepositoryRow> iter = myRows.iterator();
		while (iter.hasNext()) {
			RepositoryRow row = iter.next();
			Id actionId = row.getProperties().getIdValue("ID");
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoActionHandlers", "Iterating into Action Handler '" + actionId.toString() + "'");
			}
			stats.incHandled();
			try {
				Action a = Factory.Action.fetchInstance(os, actionId, null);
				if (!exclusion.contains(a.get_Name())) {
					if (security.updateACE(a.get_Permissions(), "ACTION", actionId.toString())) {
						a.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(actionId.toString());
				log.logWarning(CLASSNAME, "iterateIntoActionHandlers", "Could not change security of Action Handler '" + actionId.toString() + "' - Error: '" + e.getMessage() + "'");
			}
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " action handlers");
			}
		}
	}

	/**
	 * Queries the ids of Subscription objects, subclasses included. Each subscription is fetched
	 * before the try, so only the exclusion check, update and save are guarded. Exclusions match
	 * the name, and failures are recorded by id.
	 */
	private static void iterateIntoSubscriptions(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("T1.ID");
		sqlObject.setFromClauseInitialValue("Subscription", "T1", true);
		SearchScope search = new SearchScope(os);
		RepositoryRowSet myRows = search.fetchRows(sqlObject, null, null, Boolean.TRUE);
		Iterator<RepositoryRow> iter = myRows.iterator();
		while (iter.hasNext()) {
			RepositoryRow row = iter.next();
			Id sId = row.getProperties().getIdValue("ID");
			Subscription s = Factory.Subscription.fetchInstance(os, sId, null);
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoSubscriptions", "Iterating into Subscription '" + sId.toString() + "'");
			}
			stats.incHandled();
			try {
				if (!exclusion.contains(s.get_Name())) {
					if (security.updateACE(s.get_Permissions(), "SUBSCRIPTION", s.get_Id().toString())) {
						s.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(sId.toString());
				log.logWarning(CLASSNAME, "iterateIntoSubscriptions", "Could not change security of Subscription '" + sId.toString() + "' - Error: '" + e.getMessage() + "'");
			}
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " subscriptions");
			}
		}
	}

	/**
	 * Runs only when the CmSweep class definition can be fetched. If fetching it throws, the
	 * method returns without counting anything.
	 */
	private static void iterateIntoSweeps(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		try {
			Factory.ClassDefinition.fetchInstance(os, "CmSweep", null);
		} catch (EngineRuntimeException e) {
			// sweep class not available in this object store
			return;
		}
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("T1.ID");
		// Queries sweep ids, subclasses included, and fetches each sweep before the try.
		// Exclusions match the sweep's display name, and failures are recorded by id.
		sqlObject.setFromClauseInitialValue("CmSweep", "T1", true);
		SearchScope search = new SearchScope(os);
		RepositoryRowSet myRows = search.fetchRows(sqlObject, null, null, Boolean.TRUE);
		Iterator<RepositoryRow> iter = myRows.iterator();
		while (iter.hasNext()) {
			RepositoryRow row = iter.next();
			Id sId = row.getProperties().getIdValue("ID");
			CmSweep s = Factory.CmSweep.fetchInstance(os, sId, null);
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoSweeps", "Iterating into Sweep '" + sId.toString() + "'");
			}
			stats.incHandled();
			try {
				if (!exclusion.contains(s.get_DisplayName())) {
					if (security.updateACE(s.get_Permissions(), "SWEEP", sId.toString())) {
						s.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(sId.toString());
				log.logWarning(CLASSNAME, "iterateIntoSweeps", "Could not change security of Sweep '" + sId.toString() + "' - Error: '" + e.getMessage() + "'");
			}
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " sweeps");
			}
		}
	}

	/**
	 * Queries storage policy ids, subclasses included, and fetches each policy before the try.
	 * Exclusions match the name, and failures are recorded by id.
	 */
	private static void iterateIntoStoragePolicies(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("T1.ID");
		sqlObject.setFromClauseInitialValue("StoragePolicy", "T1", true);
		SearchScope search = new SearchScope(os);
		RepositoryRowSet myRows = search.fetchRows(sqlObject, null, null, Boolean.TRUE);
		Iterator<RepositoryRow> iter = myRows.iterator();
		while (iter.hasNext()) {
			RepositoryRow row = iter.next();
			Id sId = row.getProperties().getIdValue("ID");
			StoragePolicy s = Factory.StoragePolicy.fetchInstance(os, sId, null);
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoStoragePolicies", "Iterating into Storage Policy '" + sId.toString() + "'");

			}
			stats.incHandled();
			try {
				if (!exclusion.contains(s.get_Name())) {
					if (security.updateACE(s.get_Permissions(), "STORAGEPOLICY", sId.toString())) {
						s.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(sId.toString());
				log.logWarning(CLASSNAME, "iterateIntoStoragePolicies",
						"Could not change security of Storage Policy '" + sId.toString() + "' - Error: '" + e.getMessage() + "'");
			}
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " storage policies");
			}
		}
	}

	/**
	 * Queries EntryTemplate ids, subclasses included, and fetches each one as a Document inside
	 * the try. Exclusions match the document name, and failures are recorded by id.
	 */
	private static void iterateIntoEntryTemplate(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("T1.ID");
		sqlObject.setFromClauseInitialValue("EntryTemplate", "T1", true);
		SearchScope search = new SearchScope(os);
		RepositoryRowSet myRows = search.fetchRows(sqlObject, null, null, Boolean.TRUE);
		Iterator<RepositoryRow> iter = myRows.iterator();
		while (iter.hasNext()) {
			RepositoryRow row = iter.next();
			Id sId = row.getProperties().getIdValue("ID");
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoEntryTemplate", "Iterating into Entry Template '" + sId.toString() + "'");
			}
			stats.incHandled();
			try {
				Document s = Factory.Document.fetchInstance(os, sId, null);
				if (!exclusion.contains(s.get_Name())) {
					if (security.updateACE(s.get_Permissions(), "ENTRYTEMPLATE", sId.toString())) {
						s.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(sId.toString());
				log.logWarning(CLASSNAME, "iterateIntoEntryTemplate",
						"Could not change security of Entry Template '" + sId.toString() + "' - Error: '" + e.getMessage() + "'");
			}
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " entry templates");
			}
		}
	}

	/**
	 * Queries StoredSearch ids, subclasses included, and fetches each one as a Document inside the
	 * try. Exclusions match the document name, and failures are recorded by id.
	 */
	private static void iterateIntoStoredSearches(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("T1.ID");
		sqlObject.setFromClauseInitialValue("StoredSearch", "T1", true);
		SearchScope search = new SearchScope(os);
		RepositoryRowSet myRows = search.fetchRows(sqlObject, null, null, Boolean.TRUE);
		Iterator<RepositoryRow> iter = myRows.iterator();
		while (iter.hasNext()) {
			RepositoryRow row = iter.next();
			Id sId = row.getProperties().getIdValue("ID");
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoStoredSearches", "Iterating into Stored Search '" + sId.toString() + "'");
			}
			stats.incHandled();
			try {
				Document s = Factory.Document.fetchInstance(os, sId, null);
				if (!exclusion.contains(s.get_Name())) {
					if (security.updateACE(s.get_Permissions(), "STOREDSEARCH", sId.toString())) {
						s.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(sId.toString());
				log.logWarning(CLASSNAME, "iterateIntoStoredSearches",
						"Could not change security of Stored Search '" + sId.toString() + "' - Error: '" + e.getMessage() + "'");
			}
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " stored searches");
			}
		}
	}

	/**
	 * Queries SecurityPolicy ids, subclasses included, and fetches each policy inside the try.
	 * Only the policy object's own permissions are updated, with the 'SECURITYPOLICY' mask.
	 * Exclusions match the name, and failures are recorded by id.
	 */
	private static void iterateIntoSecurityPolicies(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("T1.ID");
		sqlObject.setFromClauseInitialValue("SecurityPolicy", "T1", true);
		SearchScope search = new SearchScope(os);
		RepositoryRowSet myRows = search.fetchRows(sqlObject, null, null, Boolean.TRUE);
		Iterator<RepositoryRow> iter = myRows.iterator();
		while (iter.hasNext()) {
			RepositoryRow row = iter.next();
			Id sId = row.getProperties().getIdValue("ID");
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoSecurityPolicies", "Iterating into Security Policy " + sId.toString());
			}
			stats.incHandled();
			try {
				SecurityPolicy s = Factory.SecurityPolicy.fetchInstance(os, sId, null);
				if (!exclusion.contains(s.get_Name())) {
					if (security.updateACE(s.get_Permissions(), "SECURITYPOLICY", sId.toString())) {
						s.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(sId.toString());
				log.logWarning(CLASSNAME, "iterateIntoSecurityPolicies",
						"Could not change security of Security Policy '" + sId.toString() + "' - Error: '" + e.getMessage() + "'");
			}
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " security policies");
			}
		}
	}

	/**
	 * Queries StorageArea ids, subclasses included, and fetches each area inside the try.
	 * Exclusions match the display name rather than the name, and failures are recorded by id.
	 */
	private static void iterateIntoStorageAreas(ILog log, String indentStr, Stats stats, ObjectStore os, OSSecurityModification security, List<String> exclusion) {
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("T1.ID");
		sqlObject.setFromClauseInitialValue("StorageArea", "T1", true);
		SearchScope search = new SearchScope(os);
		RepositoryRowSet myRows = search.fetchRows(sqlObject, null, null, Boolean.TRUE);
		Iterator<RepositoryRow> iter = myRows.iterator();
		while (iter.hasNext()) {
			RepositoryRow row = iter.next();
			Id sId = row.getProperties().getIdValue("ID");
			if (log.isDebugLoggable(CLASSNAME)) {
				log.logDebug(CLASSNAME, "iterateIntoStorageAreas", "Iterating into Storage Area " + sId.toString());
			}
			stats.incHandled();
			try {
				StorageArea s = Factory.StorageArea.fetchInstance(os, sId, null);
				if (!exclusion.contains(s.get_DisplayName())) {
					if (security.updateACE(s.get_Permissions(), "STORAGEAREA", sId.toString())) {
						s.save(RefreshMode.REFRESH);
						stats.incUpdated();
					}
				}
			} catch (EngineRuntimeException e) {
				stats.incFailed(sId.toString());
				log.logWarning(CLASSNAME, "iterateIntoStorageAreas",
						"Could not change security of Storage Area '" + sId.toString() + "' - Error: '" + e.getMessage() + "'");
			}
			if (stats.handled % PRINTEVERY == 0) {
				SysOut.printlnDetailed(indentStr + "Handled security for " + stats.handled + " storage areas");
			}
		}
	}
}
