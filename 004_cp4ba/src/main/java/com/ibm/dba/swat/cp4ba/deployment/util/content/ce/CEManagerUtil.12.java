package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CEManagerUtil extends CPEJavaBase {

	public final static String CLASSNAME = CEManagerUtil.class.getName();

	/**
	 * Always passes delete=false, so this entry point only searches and counts.
	 */
	public static List<InternalSearchResult> searchForArtifactsByUser(ILog log, String label,CPEConnection cpeConnection, CLEANUPRESOURCESTYPE resourceType, String searchStr, String userId, CleanupStats stats, boolean ignoreClassNotFoundError) {
		return searchForArtifactsByUser(log, label, cpeConnection, resourceType, searchStr, userId, stats, false, ignoreClassNotFoundError);
	}
	
	/**
	 * Runs the query and keeps only rows matching resourceType. Each kept row is counted per
	 * creator in stats and returned, and is deleted when delete is true. Documents, entry
	 * templates, saved searches and the remaining types are deleted while the rows are read.
	 * Folders and classes are collected first and deleted after the loop so their order can be
	 * controlled.
	 */
	private static List<InternalSearchResult> searchForArtifactsByUser(ILog log, String label,CPEConnection cpeConnection, CLEANUPRESOURCESTYPE resourceType, String searchStr, String userId, CleanupStats stats, boolean delete, boolean ignoreClassNotFoundError) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", "> Entering");
		// When userId is set, searchStr is a format string for it, e.g. "... WHERE Creator = '%s'"
		// with "user1" becomes "... WHERE Creator = 'user1'". With userId null, searchStr runs
		// unchanged and is not passed through String.format.
		String cpeSql = userId != null ? String.format(searchStr, userId): searchStr;

		SearchScope search = new SearchScope(cpeConnection.getObjStore());
		

		SearchSQL searchSQL = new SearchSQL(cpeSql);
		List<InternalSearchResult> result = new ArrayList<InternalSearchResult>();

		if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Searching for '").append(label).append("' with search query '").append(cpeSql).append("'").toString());
		try {
			RepositoryRowSet results = search.fetchRows(searchSQL, 50 /* page size */, null /* returnCountHint */,Boolean.FALSE);
			int rowCount = 0;
			int filteredRowCount = 0;

			// Reverse path order, so that subfolders are deleted before their parents
			Map<String, InternalSearchResult> foldersMap = resourceType == CLEANUPRESOURCESTYPE.FOLDERS ? new TreeMap<String, InternalSearchResult>(Collections.reverseOrder()): null ;	
			// Class id -> (class definition, still to be deleted)
			Map<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>> classesMap = resourceType == CLEANUPRESOURCESTYPE.CLASSES ? new HashMap<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>>() : null ;
			
			// Iteration pulls further pages of 50 rows from the server as needed, so a failure can
			// surface here as well as in fetchRows.
			for (@SuppressWarnings("rawtypes")  Iterator it = results.iterator(); it.hasNext() ;) {
		    	Object obj = it.next();
		        com.filenet.api.query.RepositoryRow objT = (com.filenet.api.query.RepositoryRow) obj;
				rowCount++;
				InternalSearchResult row = new InternalSearchResult(objT);

				if (resourceType == CLEANUPRESOURCESTYPE.DOCUMENTS) {
					if (row.isRegularDocument()) {
						filteredRowCount++;
						result.add(row);
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());
						if (delete) {
							// A row whose object could not be resolved is still counted and
							// returned; only the delete is skipped.
							if (row.thisObj == null) {
								log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());							
							} else {
								((com.filenet.api.core.Document)row.thisObj).delete();
								((com.filenet.api.core.Document)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
							}
						}
						stats.incDocuments(row.creator);
					}
					else {
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Skipping (no regular document) ").append(row.toString()).toString());
					}
				} else if (resourceType == CLEANUPRESOURCESTYPE.ENTRYTEMPLATES) {
					if (row.isEntryTemplate()) {
						filteredRowCount++;
						result.add(row);
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());
						if (delete) {								
							if (row.thisObj == null) {
								log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());
							} else {	
								((com.filenet.api.core.Document)row.thisObj).delete();
								((com.filenet.api.core.Document)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
							}
						}
						stats.incEntryTemplates(row.creator);
					} else {
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Skipping (no entry template) ").append(row.toString()).toString());
					}
				} else if (resourceType == CLEANUPRESOURCESTYPE.SAVEDSEARCHES) {
					if (row.isSavedSearch()) {
						filteredRowCount++;
						result.add(row);
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());
						if (delete) {
							if (row.thisObj == null) {
								log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());								
							} else {
								((com.filenet.api.query.StoredSearch)row.thisObj).delete();
								((com.filenet.api.query.StoredSearch)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
							}
						}
						stats.incSavedSearches(row.creator);
					} else {
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Skipping (no saved search) ").append(row.toString()).toString());
					}
				} else if (resourceType == CLEANUPRESOURCESTYPE.FOLDERS) {
					// Unlike documents, a folder row without an object is neither counted nor
					// returned.
					if (row.thisObj == null) {
						log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());
					} else {
						if (row.thisObj instanceof com.filenet.api.core.Folder) {
							filteredRowCount++;
							result.add(row);
							
							// Keyed by path, so two rows with the same PathName keep only the
							// later one in the map and it is deleted once, while both are counted
							// and returned.
							foldersMap.put(row.otherProps.get("PathName"), row);
							stats.incFolders(row.creator);
						} else {
							if (log.isWarningLoggable(CLASSNAME)) log.log(LogLevel.WARNING, CLASSNAME, "cleanupArtifacts", new StringBuilder("Unknown class '").append(row.thisObj.getClass().getSimpleName()).append("'").toString());
							stats.incUnknown(row.creator);
						}
					} 
				} else if (resourceType == CLEANUPRESOURCESTYPE.CLASSES) {
					if (row.thisObj == null) {
						log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());
					} else {
						if (row.thisObj instanceof com.filenet.api.admin.DocumentClassDefinition) {
							filteredRowCount++;
							result.add(row);
							
							// Keyed by row.id. This must match get_Id().toString() as used in
							// deleteClassWithSubclasses, or the "still to be deleted" flag is
							// never cleared and a class already removed as a subclass is visited
							// again.
							classesMap.put(row.id, new AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>((com.filenet.api.admin.DocumentClassDefinition)row.thisObj, true));
							stats.incClasses(row.creator);
						} else {
							if (log.isWarningLoggable(CLASSNAME)) log.log(LogLevel.WARNING, CLASSNAME, "cleanupArtifacts", new StringBuilder("Unknown class '").append(row.thisObj.getClass().getSimpleName()).append("'").toString());
							stats.incUnknown(row.creator);
						}
					} 
				} else {
					// Every row is counted and returned before its type is checked, including rows
					// without an object and of unknown class.
					filteredRowCount++;
					result.add(row);
					if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());
					if (row.thisObj == null) {
						log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateString) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateString)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateString)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateId) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateId)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateId)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateBoolean) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateBoolean)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateBoolean)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateInteger32) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateInteger32)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateInteger32)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateObject) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateObject)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateObject)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateDateTime) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateDateTime)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateDateTime)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateBinary) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateBinary)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateBinary)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);							
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateFloat64) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateFloat64)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateFloat64)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.ChoiceList) {
						if (delete) {
							((com.filenet.api.admin.ChoiceList)row.thisObj).delete();
							((com.filenet.api.admin.ChoiceList)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incChoiceLists(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.sweep.CmBulkMoveContentJob) {
						if (delete) {
							((com.filenet.api.sweep.CmBulkMoveContentJob)row.thisObj).delete();
							((com.filenet.api.sweep.CmBulkMoveContentJob)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incSweepJobs(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.events.ClassSubscription) {
						if (delete) {
							((com.filenet.api.events.ClassSubscription)row.thisObj).delete();
							((com.filenet.api.events.ClassSubscription)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incSubscriptions(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.events.EventAction) {
						if (delete) {
							((com.filenet.api.events.EventAction)row.thisObj).delete();
							((com.filenet.api.events.EventAction)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incEventAction(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.events.Event) {
						// Audit configuration events are never deleted and not counted in stats,
						// although they remain in the result and in filteredRowCount.
						if (!(row.thisObj instanceof com.filenet.api.events.AuditConfigurationEvent)) {
							if (delete) {
								((com.filenet.api.events.Event)row.thisObj).delete();
								((com.filenet.api.events.Event)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
							}
							stats.incAuditEvents(row.creator);
						}
					} else {
						if (log.isWarningLoggable(CLASSNAME)) log.log(LogLevel.WARNING, CLASSNAME, "cleanupArtifacts", new StringBuilder("Unknown class '").append(row.thisObj.getClass().getSimpleName()).append("'").toString());
						stats.incUnknown(row.creator);
					}
				}
			}
			
			// Runs only after all rows are read, so the reverse-sorted map is complete. E.g. "/A",
			// "/A/B", "/A/C" are visited as "/A/C", "/A/B", "/A".
			if (delete && resourceType == CLEANUPRESOURCESTYPE.FOLDERS) {
				Map.Entry<String, InternalSearchResult> entry;
				for (Iterator<Map.Entry<String, InternalSearchResult>> iter = foldersMap.entrySet().iterator(); iter.hasNext(); ) {
					entry = iter.next();
					InternalSearchResult row = entry.getValue();
					if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());						
					// The folder is refreshed before delete because subfolders removed earlier in
					// this loop change its server-side state after it was fetched.
					if (row.thisObj == null) {
						log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());							
					} else {
						
						((com.filenet.api.core.Folder)row.thisObj).refresh();
						((com.filenet.api.core.Folder)row.thisObj).delete();
						((com.filenet.api.core.Folder)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
					}	
				}
			} else if (delete && resourceType == CLEANUPRESOURCESTYPE.CLASSES) {
				Map.Entry<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>> clsEntry;				
				// HashMap order is arbitrary, so a found subclass may come before or after its
				// found parent. The flag checked below keeps either order from deleting a class
				// twice.
				for (Iterator<Map.Entry<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>>> iter = classesMap.entrySet().iterator(); iter.hasNext(); ) {
					clsEntry = iter.next();
					AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean> entryVal = clsEntry.getValue();
					// Skip classes already deleted as subclasses of another found class
					if (entryVal.getValue()) {
						deleteClassWithSubclasses(log, isFinestLoggable, classesMap, entryVal.getKey());
					}
				}				
			}

			if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Found ").append(delete ? "and deleted " : "").append("'").append(filteredRowCount).append("'").append(filteredRowCount != rowCount ? new StringBuilder(" (unfiltered '").append(rowCount).append("')").toString(): "").append(" row").append( filteredRowCount > 1 ? "s": "").toString());
		} catch (com.filenet.api.exception.EngineRuntimeException e) {
			// With ignoreClassNotFoundError, an unknown class in the query is only logged. The
			// method then returns whatever rows were collected before the exception, which is an
			// empty list if fetchRows itself failed.
			if (ignoreClassNotFoundError && "E_BAD_CLASSID".equals(e.getExceptionCode().getKey())) {
				log.log(LogLevel.FINE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Received ").append(e).append(" ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - Situation is ignored").toString());					
			} else {
				log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Error ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - ").append(e).append("\n").append(Util.getStacktrace(e)).toString());
				throw new RuntimeException(new StringBuilder("Error ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - ").append(e).toString(),e);		
			}
		} catch (Exception e) {
			// Any other failure is logged with its stack trace and rethrown unchecked, so rows
			// deleted before the failure stay deleted.
			log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Error ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - ").append(e).append("\n").append(Util.getStacktrace(e)).toString());
			throw new RuntimeException(new StringBuilder("Error ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - ").append(e).toString(),e);
		} finally {
			// Runs on every exit, including the rethrow paths, and logs the elapsed milliseconds.
			if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", System.currentTimeMillis() - start, "< Exiting");
		}
		return result;
	}
	
	// Deletes the subclasses first, then the class itself, and marks it as deleted in classesMap
	private static void deleteClassWithSubclasses(ILog log, boolean isFinestLoggable, 
			Map<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>> classesMap,
			DocumentClassDefinition classToDelete) {
		
		Iterator<DocumentClassDefinition> subIter;		
		
		// Recurses depth-first, so the deepest subclasses are deleted before their parents. All
		// immediate subclasses are deleted, whether or not the search found them.
		ClassDefinitionSet subClasses = classToDelete.get_ImmediateSubclassDefinitions();
		subIter = subClasses.iterator();
		for (; subIter.hasNext() ;) {
			DocumentClassDefinition subClass = subIter.next();
			deleteClassWithSubclasses(log, isFinestLoggable, classesMap, subClass);
		}
		
		if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", classDefinitionToString(classToDelete));
		
		// Refreshed because deleting its subclasses just above changed the class on the server.
		classToDelete.refresh();
		classToDelete.delete();
		classToDelete.save(com.filenet.api.constants.RefreshMode.REFRESH);
		// Subclasses that the search did not find have no entry here and are simply not marked.
		AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean> classEntry = classesMap.get(classToDelete.get_Id().toString());
		// Clears the flag so the caller's loop skips this class if it reaches it later.
		if (classEntry != null)	classEntry.setValue(false);					
	}

}
