package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.query.RepositoryRow;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CEManagerUtil extends CPEJavaBase {

	public static enum PERSISTENTTEXTEXTRACTSTATUS {
		TRUE, FALSE, INHERITED
	};

	/**
	 * Deletion counters for one cleanup run: a total, a per-type count and, per type, a map of
	 * user name to that user's stats. overall counts every counted deletion and cpeOverall only
	 * the repository ones; incSubscriptions, incEventAction and incAuditEvents raise both.
	 */
	public static class CleanupStats {
		public int overall;
		public int cpeOverall;
		public int icnSettings;
		
		/**
		 * TreeMap keeps user names in natural order, so per-type and per-user lists print
		 * alphabetically; a null user name makes put throw NullPointerException.
		 */
		public Map<String, UserStats> icnSettingsMap = new TreeMap<String, UserStats>();
		public int icnFavorites;
		public Map<String, UserStats> icnFavoritesMap = new TreeMap<String, UserStats>();
		public int entryTemplates;
		public Map<String, UserStats> entryTemplatesMap = new TreeMap<String, UserStats>();
		public int savedSearches;
		public Map<String, UserStats> savedSearchesMap = new TreeMap<String, UserStats>();
		public int documents;
		public Map<String, UserStats> documentsMap = new TreeMap<String, UserStats>();
		public int folders;
		public Map<String, UserStats> foldersMap = new TreeMap<String, UserStats>();
		public int propertyTemplates;
		public Map<String, UserStats> propertyTemplatesMap = new TreeMap<String, UserStats>();
		public int choiceLists;
		public Map<String, UserStats> choiceListsMap = new TreeMap<String, UserStats>();
		public int classes;
		public Map<String, UserStats> classesMap = new TreeMap<String, UserStats>();
		public int sweepJobs;
		public Map<String, UserStats> sweepJobsMap = new TreeMap<String, UserStats>();
		public int subscriptions;
		public Map<String, UserStats> subscriptionsMap = new TreeMap<String, UserStats>();
		public int eventActions;
		public Map<String, UserStats> eventActionsMap = new TreeMap<String, UserStats>();
		public int auditEvents;
		public Map<String, UserStats> auditEventsMap = new TreeMap<String, UserStats>();
		public int unknown;
		public Map<String, UserStats> unknownMap = new TreeMap<String, UserStats>();

		/**
		 * Holds one UserStats per user across all types. The per-type maps hold the object
		 * getUserStats returns for that user, and putting the same user again replaces the entry,
		 * so each user appears once per type.
		 */
		public Map<String, UserStats> userStats = new TreeMap<String, UserStats>();

		public void incSubscriptions(String user) {
			overall++;
			cpeOverall++;
			subscriptions++;
			UserStats userStats = getUserStats(user);
			userStats.incSubscriptions();
			subscriptionsMap.put(user, userStats);
		}

		public void incEventAction(String user) {
			overall++;
			cpeOverall++;
			eventActions++;
			UserStats userStats = getUserStats(user);
			userStats.incEventActions();
			eventActionsMap.put(user, userStats);
		}

		public void incAuditEvents(String user) {
			overall++;
			cpeOverall++;
			auditEvents++;
			UserStats userStats = getUserStats(user);
			userStats.incAuditEvents();
			auditEventsMap.put(user, userStats);
		}

		/**
		 * Unknown entries raise only their own counter and per-user entry, never overall or
		 * cpeOverall, so the Overall line leaves them out.
		 */
		public void incUnknown(String user) {
			unknown++;
			UserStats userStats = getUserStats(user);
			userStats.incUnknown();
			unknownMap.put(user, userStats);
		}

		/**
		 * Reports all types, ICN ones included; same as passing onlyCPE false.
		 */
		public String toString(String indent, List<CLEANUPRESOURCESTYPE> resourceTypes, boolean withDetails) {
			return toString(indent, resourceTypes, false, withDetails);
		}

		/**
		 * Joins "user: count" pairs with ", " and no trailing separator, for example "alice: 2,
		 * bob: 1". Each per-type helper below follows the same pattern and reads that type's field
		 * from the user's stats.
		 */
		private String getICNSettingsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = icnSettingsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().icnSettings);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getICNFavoritesUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = icnFavoritesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().icnFavorites);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getEntryTemplatesUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = entryTemplatesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().entryTemplates);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getSavedSearchesUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = savedSearchesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().savedSearches);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getDocumentsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = documentsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().documents);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getFoldersUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = foldersMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().folders);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getPropertyTemplatesUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = propertyTemplatesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().propertyTemplates);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getChoiceListsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = choiceListsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().choiceLists);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getClassesListsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = classesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().classes);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getSweepJobsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = sweepJobsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().sweepJobs);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getSubscriptionsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = subscriptionsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().subscriptions);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getEventActionsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = eventActionsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().eventActions);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getAuditEventsListUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> favIter = auditEventsMap.entrySet().iterator();
			while (favIter.hasNext()) {
				Map.Entry<String, UserStats> entry = favIter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().auditEvents);
				if (favIter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getUnknownListUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> favIter = unknownMap.entrySet().iterator();
			while (favIter.hasNext()) {
				Map.Entry<String, UserStats> entry = favIter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().unknown);
				if (favIter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		/**
		 * Builds the report. The first line is the overall total, or the repository-only total
		 * when onlyCPE is set. Per-type lines appear only with withDetails and only for types in
		 * resourceTypes. The user breakdown in parentheses is added only when that type's count is
		 * above 0.
		 */
		public String toString(String indent, List<CLEANUPRESOURCESTYPE> resourceTypes, boolean onlyCPE,
				boolean withDetails) {
			StringBuilder sb = new StringBuilder();
			if (onlyCPE) {
				sb.append(indent).append("Overall: #Deleted ").append(cpeOverall);
			} else {
				sb.append(indent).append("Overall: #Deleted ").append(overall);
			}
			if (withDetails) {
				sb.append("\n");
				// ICN settings and favorites are not repository objects, so they are left out when
				// onlyCPE is set, even if FAVORITES is requested.
				if (!onlyCPE && resourceTypes.contains(CLEANUPRESOURCESTYPE.FAVORITES)) {
					sb.append(indent).append("    ").append("#ICN Settings: ").append(icnSettings);
					if (icnSettings > 0) {
						sb.append(" (").append(getICNSettingsUserStats()).append(")");
					}
					sb.append("\n");
					sb.append(indent).append("    ").append("#ICN Favorites: ").append(icnFavorites);
					if (icnFavorites > 0) {
						sb.append(" (").append(getICNFavoritesUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.ENTRYTEMPLATES)) {
					sb.append(indent).append("    ").append("#Entry templates: ").append(entryTemplates);
					if (entryTemplates > 0) {
						sb.append(" (").append(getEntryTemplatesUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SAVEDSEARCHES)) {
					sb.append(indent).append("    ").append("#Saved searches: ").append(savedSearches);
					if (savedSearches > 0) {
						sb.append(" (").append(getSavedSearchesUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.DOCUMENTS)) {
					sb.append(indent).append("    ").append("#Documents: ").append(documents);
					if (documents > 0) {
						sb.append(" (").append(getDocumentsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.FOLDERS)) {
					sb.append(indent).append("    ").append("#Folders: ").append(folders);
					if (folders > 0) {
						sb.append(" (").append(getFoldersUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.CLASSES)) {
					sb.append(indent).append("    ").append("#Classes: ").append(classes);
					if (classes > 0) {
						sb.append(" (").append(getClassesListsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES)) {
					sb.append(indent).append("    ").append("#Property templates: ").append(propertyTemplates);
					if (propertyTemplates > 0) {
						sb.append(" (").append(getPropertyTemplatesUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.CHOICELISTS)) {
					sb.append(indent).append("    ").append("#Choice lists: ").append(choiceLists);
					if (choiceLists > 0) {
						sb.append(" (").append(getChoiceListsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SWEEPJOB)) {
					sb.append(indent).append("    ").append("#Sweep jobs: ").append(sweepJobs);
					if (sweepJobs > 0) {
						sb.append(" (").append(getSweepJobsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SUBSCRIPTION)) {
					sb.append(indent).append("    ").append("#Subscriptions: ").append(subscriptions);
					if (subscriptions > 0) {
						sb.append(" (").append(getSubscriptionsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.EVENTACTION)) {
					sb.append(indent).append("    ").append("#Event actions: ").append(eventActions);
					if (eventActions > 0) {
						sb.append(" (").append(getEventActionsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.AUDITEVENTS)) {
					sb.append(indent).append("    ").append("#Audit events: ").append(auditEvents);
					if (auditEvents > 0) {
						sb.append(" (").append(getAuditEventsListUserStats()).append(")");
					}
					sb.append("\n");
				}
				// Unknown entries are printed whenever there are any, whatever resourceTypes
				// holds, because they belong to no requested type.
				if (unknown > 0) {
					sb.append(indent).append("    ").append("#Unhandled/unkown: ").append(unknown).append(" (")
							.append(getUnknownListUserStats()).append(")\n");
				}

				// The "By User" header is written only when userStats has at least one entry.
				Iterator<Map.Entry<String, UserStats>> userStatsIter = userStats.entrySet().iterator();
				if (userStatsIter.hasNext()) {
					sb.append("\n").append(indent).append("By User:\n");
				}
				while (userStatsIter.hasNext()) {
					Map.Entry<String, UserStats> entry = userStatsIter.next();
					// With onlyCPE, users whose cpeOverall is 0 are skipped, so users with only
					// ICN deletions drop out of the per-user list.
					if(onlyCPE && entry.getValue().cpeOverall == 0) {
						continue;
					}
					// Per-user lines are indented by twice the indent given.
					sb.append(indent).append(indent)
							.append(entry.getValue().toString(resourceTypes, onlyCPE, entry.getKey())).append("\n");
				}
			}
			return sb.toString();
		}

	}

	/**
	 * One search result row flattened into fields. Known property names fill dedicated fields and
	 * every other property is kept as a string in otherProps.
	 */
	private static class InternalSearchResult {
		public Object thisObj;
		public String creator;
		public String id;
		public String title;
		public String classSymbolicName;
		public String classDisplayName;
		public Map<String, String> otherProps = new HashMap<String, String>();

		public InternalSearchResult(RepositoryRow row) {
			Properties props = row.getProperties();
			Iterator<Property> iter = props.iterator();
			while (iter.hasNext()) {
				Property prop = iter.next();
				String name = prop.getPropertyName();
				Object value = prop.getObjectValue();
				// The ClassDescription property value is cast directly, so a row must carry a
				// ClassDescription object under that name.
				if ("ClassDescription".equals(name)) {
					classSymbolicName = ((ClassDescription) value).get_SymbolicName();
					classDisplayName = ((ClassDescription) value).get_DisplayName();
					continue;
				} else if (name.equals("This")) {
					thisObj = value;
					continue;
				} else if (name.equals("Creator")) {
					creator = value.toString();
					continue;
				} else if (name.equals("DocumentTitle") || name.equals("FolderName") || name.equals("DisplayName")) {
					title = value.toString();
					continue;
				} else if (name.equals("Id")) {
					id = value.toString();
					continue;
				} else {
					otherProps.put(name, value.toString());
					continue;
				}
			}
			// When no title property was returned, the class display name stands in, so title is
			// non-null whenever the class description was present.
			if (title == null) {
				title = classDisplayName;
			}
		}

		public boolean isEntryTemplate() {
			return "EntryTemplate".equals(classSymbolicName);
		}

		public boolean isSavedSearch() {
			return "StoredSearch".equals(classSymbolicName);
		}

		public boolean isCodeModule() {
			return "CodeModule".equals(classSymbolicName);
		}

		/**
		 * A regular document has a known class that is none of entry template, saved search or
		 * code module. Rows without a class description are never regular documents.
		 */
		public boolean isRegularDocument() {
			if (classSymbolicName != null && !isEntryTemplate() && !isSavedSearch() && !isCodeModule()) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (title != null) {
				sb.append("Title '").append(title).append("', ");
			}
			sb.append("Creator '").append(creator).append("', Id '").append(id).append("'");
			if (classSymbolicName != null) {
				sb.append(", Class '").append(classSymbolicName).append("' (").append(classDisplayName).append(")");
			}
			// Shows the runtime class of the This object for diagnostics, or "-not available-"
			// when the row did not return it.
			sb.append(", This '").append(thisObj != null ? thisObj.getClass().getSimpleName() : "-not available-")
					.append("'");
			// getInterfaces lists only the interfaces the runtime class declares directly, not
			// those inherited from superclasses. An empty array keeps the parentheses out when
			// there is no This object.
			Class[] theInterfaces = thisObj != null ? thisObj.getClass().getInterfaces() : new Class[0];
			if (theInterfaces.length > 0) {
				sb.append(" (");
			}
			for (int i = 0; i < theInterfaces.length; i++) {
				String interfaceName = theInterfaces[i].getName();
				sb.append(interfaceName);
				if (i + 1 < theInterfaces.length) {
					sb.append(", ");
				}
			}
			if (theInterfaces.length > 0) {
				sb.append(")");
			}
			return sb.toString();
		}
	}

}
