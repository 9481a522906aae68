package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import java.util.List;

/**
 * Object store maintenance helpers: granting object store admin rights and searching for or
 * deleting artifacts by creator.
 */
public class CEManagerUtil extends CPEJavaBase {

	public static final String CLASSNAME = CEManagerUtil.class.getName();

	/**
	 * Grants admin rights on the object store to newAdmins by passing a MakeAdminForObjectStore
	 * visitor to SecurityChanger. Returns the combined statistics of that run.
	 */
	public static SecurityChanger.CombinedStats makeGranteeAdminInObjectStore(ILog log, String indentStr,
			ConfigMap configMap, CPEConnection cpeConnection, List<String> newAdmins,
			SecurityChanger.Restrictions restrictions) {

		// The FINE check is made once, so the entry log and the exit log are either both written
		// or both skipped.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "makeGranteeAdminInObjectStore", "> Entering");
		}

		try {
			SecurityChanger.MakeAdminForObjectStore theVisitor = new SecurityChanger.MakeAdminForObjectStore(log, newAdmins);
			SecurityChanger.CombinedStats result = SecurityChanger.setAcceesRightsForUserInObjectStore(log,
					indentStr,configMap, cpeConnection, theVisitor, restrictions);
			return result;

		} finally {
			// The exit time is logged in finally, so it is also recorded when the security change
			// throws.
			if (isFineLoggable) {
				long time = System.currentTimeMillis() - start;
				log.log(LogLevel.FINE, CLASSNAME, "makeGranteeAdminInObjectStore", time, "< Exiting");
			}
		}

	}

	// Select statements contain the pattern %s, which is filled with the user to match the creator against
	public static void cleanupArtifacts(ILog log, boolean listOnly, CPEConnection cpeConnection, CleanupStats cleanupStats,
			List<CLEANUPRESOURCESTYPE> resourceTypes, String className, String exludeUserAsCreator,
			List<String> explicitUsers, String cutoffDateStr) {
		// A null list returns before className is checked, so no exception is raised in that case.
		if (resourceTypes == null) {
			return;
		}
		// className is accepted only when DOCUMENTS is the sole resource type (or when className
		// is null); any other mix throws below. An empty list with a className also throws,
		// because it does not contain DOCUMENTS.
		if (((resourceTypes.size() <= 1) && resourceTypes.contains(CLEANUPRESOURCESTYPE.DOCUMENTS))
				|| (className == null)) {
			String repository = cpeConnection.getObjectStoreName();

			// The cutoff is inserted as a raw predicate after the creator filter. The trailing
			// space keeps it apart from OPTIONS. Example: "X" becomes "AND X ", and null becomes
			// "" so the query has no date filter.
			String localCutOffDateStr = cutoffDateStr == null ? "" : "AND " + cutoffDateStr + " ";
			if (log.isFinestLoggable(CLASSNAME)) {
				log.log(LogLevel.FINEST, CLASSNAME, "cleanupArtifacts",
						"localCutOffDateStr '" + localCutOffDateStr + "'");
			}

			// Types are processed in this fixed order whatever the order of resourceTypes, and
			// each type is skipped unless listed.
			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.ENTRYTEMPLATES)) {
				// The exclusion query and the explicit-user queries both run when both inputs are
				// set. Objects of an explicit user other than the excluded one match both, so in
				// list-only mode they are reported twice.
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM [EntryTemplate] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Entry Template",
							"Entry Templates",
							repository, CLEANUPRESOURCESTYPE.ENTRYTEMPLATES, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM [EntryTemplate] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					// One query runs per listed user. A duplicate name runs the same query again,
					// and all results accumulate into the shared cleanupStats.
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Entry Template",
								"Entry Templates",
								repository, CLEANUPRESOURCESTYPE.ENTRYTEMPLATES, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SAVEDSEARCHES)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription], [Name] FROM [StoredSearch] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Saved Search",
							"Saved Searches",
							repository, CLEANUPRESOURCESTYPE.SAVEDSEARCHES, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription], [Name] FROM [StoredSearch] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Saved Search",
								"Saved Searches",
								repository, CLEANUPRESOURCESTYPE.SAVEDSEARCHES, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.DOCUMENTS)) {
				// Document will contain all derived classes as well
				String internalClassName = (className != null) ? className : "Document";

				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM ["
							+ internalClassName + "] WHERE [Creator] <> '%s' " + localCutOffDateStr
							+ "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Document", "Documents",
							repository, CLEANUPRESOURCESTYPE.DOCUMENTS, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM ["
							+ internalClassName + "] WHERE [Creator] = '%s' " + localCutOffDateStr
							+ "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Document", "Documents",
								repository, CLEANUPRESOURCESTYPE.DOCUMENTS, selectStmt, user, false);
					}
				} else if (exludeUserAsCreator == null) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM ["
							+ internalClassName + "] ";
					// The cutoff must become the first WHERE predicate here, so the 4-character
					// "AND " is dropped. For example, "AND X " becomes "WHERE X ". With no cutoff,
					// no WHERE clause is added at all.
					if ((localCutOffDateStr != null) && !localCutOffDateStr.isEmpty()
							&& localCutOffDateStr.startsWith("AND ")) {
						selectStmt += "WHERE " + localCutOffDateStr.substring(4);
					}
					selectStmt += "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";

					// The user is null because this query has no '%s'. This is the only call that
					// tolerates a missing class, which covers a caller-supplied className that may
					// not exist in the object store.
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Document", "Documents",
							repository, CLEANUPRESOURCESTYPE.DOCUMENTS, selectStmt, null, true);
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.FOLDERS)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [FolderName], [Id], [PathName] FROM [Folder] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Folder", "Folders", repository,
							CLEANUPRESOURCESTYPE.FOLDERS, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [FolderName], [Id], [PathName] FROM [Folder] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Folder", "Folders",
								repository, CLEANUPRESOURCESTYPE.FOLDERS, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.CLASSES)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [SymbolicName] FROM [DocumentClassDefinition] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Class", "Classes", repository,
							CLEANUPRESOURCESTYPE.CLASSES, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [SymbolicName] FROM [DocumentClassDefinition] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Class", "Classes",
								repository, CLEANUPRESOURCESTYPE.CLASSES, selectStmt, user, false);
					}
				}
			}
			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [SymbolicName] FROM [PropertyTemplate] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Property Template",
							"Property Templates",
							repository, CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES, selectStmt, exludeUserAsCreator,
							false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [SymbolicName] FROM [PropertyTemplate] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Property Template",
								"Property Templates",
								repository, CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.CHOICELISTS)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [Name] FROM [ChoiceList] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Choice List", "Choice Lists",
							repository, CLEANUPRESOURCESTYPE.CHOICELISTS, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [Name] FROM [ChoiceList] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Choice List", "Choice Lists",
								repository, CLEANUPRESOURCESTYPE.CHOICELISTS, selectStmt, user, false);
					}
				}
			}

			// Sweep jobs, subscriptions, event actions and audit events use COUNT_LIMIT 10000,
			// while the other types use 1000. Keep these limits distinct when editing the
			// statements.
			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SWEEPJOB)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id] FROM [CmSweepJob] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Sweep Job", "Sweep Jobs",
							repository, CLEANUPRESOURCESTYPE.SWEEPJOB, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id] FROM [CmSweepJob] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Sweep Job", "Sweep Jobs",
								repository, CLEANUPRESOURCESTYPE.SWEEPJOB, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SUBSCRIPTION)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id], [Name] FROM [Subscription] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Subscription", "Subscriptions",
							repository, CLEANUPRESOURCESTYPE.SUBSCRIPTION, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id], [Name] FROM [Subscription] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Subscription", "Subscriptions",
								repository, CLEANUPRESOURCESTYPE.SUBSCRIPTION, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.EVENTACTION)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id], [Name] FROM [EventAction] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Event Action", "Event Actions",
							repository, CLEANUPRESOURCESTYPE.EVENTACTION, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id], [Name] FROM [EventAction] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Event Action", "Event Actions",
								repository, CLEANUPRESOURCESTYPE.EVENTACTION, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.AUDITEVENTS)) {
				if (exludeUserAsCreator != null) {

					String selectStmt = "SELECT [This], [Creator], [ClassDescription], [Id], [Name] FROM [Event] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Audit Event", "Audit Events",
							repository, CLEANUPRESOURCESTYPE.AUDITEVENTS, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [ClassDescription], [Id], [Name] FROM [Event] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Audit Event", "Audit Events",
								repository, CLEANUPRESOURCESTYPE.AUDITEVENTS, selectStmt, user, false);
					}
				}
			}
		} else {
			// Reached when className is set together with any type list other than DOCUMENTS
			// alone.
			throw new IllegalArgumentException("ClassName is only allowed to be specified when only '"
					+ CLEANUPRESOURCESTYPE.DOCUMENTS + "' is defined as resource type to be cleaned up");
		}
	}

	/**
	 * Runs one search statement for one creator value (null for the unfiltered document query) and
	 * adds its results to result. listOnly is turned into the delete flag, so nothing is removed
	 * in list-only mode.
	 */
	private static void cleanupArtifacts(ILog log, boolean listOnly, CleanupStats result, CPEConnection cpeConnection,
			String labelSingular, String labelPlural, String osName,
			CLEANUPRESOURCESTYPE resourceType, String selectStmt, String user, boolean ignoreClassNotFoundError) {

		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFinestLoggable) {
			log.log(LogLevel.FINEST, CLASSNAME, "cleanupArtifacts", "> Entering");
		}

		try {
			// Deletion happens only when listOnly is false.
			boolean delete = !listOnly;

			searchForArtifactsByUser(log,labelPlural, cpeConnection, resourceType, selectStmt, user, result, delete,
					ignoreClassNotFoundError);

		} finally {
			if (isFinestLoggable) {
				long time = System.currentTimeMillis() - start;
				log.log(LogLevel.FINEST, CLASSNAME, "cleanupArtifacts", time, "< Exiting");
			}
		}
	}

}
