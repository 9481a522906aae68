package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.Group;
import com.filenet.api.security.Realm;
import com.filenet.api.security.User;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

/**
 * Utility for changing Content Engine object store security; CLASSNAME is the source name passed
 * to every log call.
 */
public class CEManagerUtil extends CPEJavaBase {
	
	public static final String CLASSNAME = CEManagerUtil.class.getName();
	
	
	/**
	 * Applies the given object store security changes (remove, update, atleast, add) to the
	 * access permission list of the object store. Existing entries are matched by grantee name,
	 * changes that could not be applied to an existing entry are added as new entries.
	 */
	private static void modifyObjectStoreSecurityEntryFromAccessPermissionList(ILog debug, CPEConnection cpeConnection, Realm domain, 
			ObjectStore objectStoreConfig, Boolean replaceSecurityEntries, Boolean ignoreUnknownGrantee, ObjectStoreChanges changes, 
			ObjectStoreChangeResult result) {

		// Checked once so the long message strings below are only built when FINE logging is on.
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

		// Read before the try so that the finally block can log the elapsed time on every exit,
		// including the early returns.
		final long startMillis = System.currentTimeMillis();

		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList",
				"> Entering");
		
		try {

			// check if we have anything to modify
			if (changes==null || changes.getModifications().isEmpty()) {
				
				// Null or empty changes return here, before the permission list is read, so the
				// object store is left untouched.
				result.setState(true, false);
				
				return;
				
			}
			
			result.setState(true, true);

			/*
			 * Load original access permission (ACL)
			 */		
			AccessPermissionList jobApl = objectStoreConfig.get_Permissions();
			
			boolean hasBeenModified = false;
			
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Handling updates to object store security for object store '" + objectStoreConfig.get_DisplayName() + "'");
			result.addMsg("Handling updates to object store security for object store '" + objectStoreConfig.get_DisplayName() + "'");
			
			// A null flag counts as false: existing entries are kept and matched against the
			// changes.
			if (replaceSecurityEntries==null || !replaceSecurityEntries) {

				// Starts at size() and is pre-decremented, so the first index visited is size()-1.
				// Walking backwards means remove(i) only shifts entries already visited, so no
				// entry is skipped.
				int i = jobApl.size();
				int accessMask;
				
				/*
				 * Handle existing entries by looping backwards through APL array (and remove entries from it)
				 */
				while (--i >= 0) {
					AccessPermission ap = (AccessPermission)jobApl.get(i);
					
					final String granteeName = ap.get_GranteeName();
					final ObjectStoreModification objectStoreModification = changes.getModificationByGrantee(granteeName);
					
					// check for modifications needed
					if (objectStoreModification==null || !objectStoreModification.applies(ap.get_GranteeType())) continue;
					
					if (objectStoreModification.action == SECURITYACTION.REMOVE) {
						
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Removing entry for principal '" + granteeName + "'");
						result.addMsg("Removing entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : ""));
						
						// remove from array
						jobApl.remove(i);
						
						objectStoreModification.applied = true;
						hasBeenModified = true;
						
					} else if (objectStoreModification.action == SECURITYACTION.ATLEAST) {
						
						accessMask = ap.get_AccessMask();
						
						// ATLEAST is satisfied when every requested bit is already set and the
						// depth matches. For example, existing 7 (0111) and requested 5 (0101)
						// give 7 & 5 = 5, so the entry is skipped.
						if (((accessMask & objectStoreModification.getAccessMask()) == objectStoreModification.getAccessMask())
								&& objectStoreModification.inheritableDepth.getInheritableDepth() == ap.get_InheritableDepth().intValue()) {
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Skipping updating (atleast) entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1() + " - Values already correctly specified");
							result.addMsg("Skipping updating (atleast) entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1() + " - Values already correctly specified");
							
							objectStoreModification.applied = true;
							
						} else {
							// OR keeps the bits that are already granted. For example, existing 3
							// (0011) and requested 5 (0101) give 7 (0111). The inheritable depth,
							// however, is overwritten below.
							int newAccessMask = accessMask | objectStoreModification.getAccessMask();
	
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1());
							result.addMsg("Updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1());
							
							ap.set_InheritableDepth(objectStoreModification.inheritableDepth.getInheritableDepth());
							ap.set_AccessMask(newAccessMask);
							
							objectStoreModification.applied = true;
							hasBeenModified = true;
							
						}
					} else if (objectStoreModification.action == SECURITYACTION.UPDATE) {
						
						// applied stays false here, so the second loop reports this modification
						// again and marks it applied there.
						if (objectStoreModification.accessRights==null || objectStoreModification.accessRights.isEmpty()) {
							
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Access mask for principal '" + ap.get_GranteeName() + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " is not specified - skipping");
							result.addMsg("Access mask for principal '" + ap.get_GranteeName() + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " is not specified - skipping");

						} else if ((objectStoreModification.getAccessMask() == ap.get_AccessMask().intValue())
								&& objectStoreModification.inheritableDepth.getInheritableDepth() == ap.get_InheritableDepth().intValue()) {
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Skipping updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1() + " - Values already correctly specified");
							result.addMsg("Skipping updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1() + " - Values already correctly specified");
							
							objectStoreModification.applied = true;
							
						} else {
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1());
							result.addMsg("Updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1());
							
							ap.set_InheritableDepth(objectStoreModification.inheritableDepth.getInheritableDepth());
							// The mask is replaced, not merged, so bits not requested are dropped.
							// The access type of an existing entry is never changed.
							ap.set_AccessMask(objectStoreModification.getAccessMask());
							
							objectStoreModification.applied = true;
							hasBeenModified = true;

						}
						
					} else if (objectStoreModification.action == SECURITYACTION.ADD) {
						// The existing entry is left as it is; marking it applied keeps the second
						// loop from adding a duplicate.
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Skipping adding principal '" + ap.get_GranteeName() + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " as it already exists");
						result.addMsg("Skipping adding principal '" + ap.get_GranteeName() + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " as it already exists");
						
						objectStoreModification.applied = true;
						
					}
				}
			} else {
				if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Clearing existing object store security entries");
				result.addMsg("Clearing existing object store security entries");
				
				// Clearing does not set hasBeenModified. If nothing is added afterwards,
				// set_Permissions is not called, so the cleared list is not written back. After
				// clearing, every modification goes through the loop below, and REMOVE entries are
				// only reported as not found.
				jobApl.clear();
			}
			
			/*
			 * Now - add users (by inserting them at the end of array)
			 */
			for (ObjectStoreModification objectStoreModification : changes.getModifications()) {
				
				// Skips modifications already handled against an existing entry, or already
				// reported.
				if (objectStoreModification.applied) continue;
				
				if (objectStoreModification.action == SECURITYACTION.ADD || objectStoreModification.action==SECURITYACTION.UPDATE || objectStoreModification.action == SECURITYACTION.ATLEAST) {
					// access rights must be provided
					if (objectStoreModification.accessRights==null || objectStoreModification.accessRights.isEmpty()) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Skipping adding entry '" + objectStoreModification.granteeName + "'"	+ (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " as no access mask is specified");
						result.addMsg("Skipping adding entry '" + objectStoreModification.granteeName + "'"	+ (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " as no access mask is specified");
						// Marked applied so that a missing mask is reported only once.
						objectStoreModification.applied = true;
						continue;
					}
						
					// A plain ADD is appended without looking up the grantee. Only the
					// UPDATE/ATLEAST fallbacks are checked against the directory.
					if (objectStoreModification.action!=SECURITYACTION.UPDATE && objectStoreModification.action!=SECURITYACTION.ATLEAST) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " with" + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ")");
						result.addMsg("Adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " with" + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ")");
					} else {
						// fallback to create when action is update or atleast
						Group group = null;
						User user = null;
						
						// find user or group in the repository for validation
						if (objectStoreModification.granteeType == GRANTEETYPE.GROUP) {
							group = findGroup(debug, cpeConnection, domain, objectStoreModification.granteeName);
						} else {
							user = findUser(debug, cpeConnection, domain, objectStoreModification.granteeName);
						}

						// abort if user / grantee does not exist (if allowed, just ignore if user /group cannot be found)
						if (group==null && user==null) {
							// A null flag counts as true, so unknown grantees are skipped by
							// default. The skipped modification is not marked applied.
							if (ignoreUnknownGrantee==null || ignoreUnknownGrantee==Boolean.TRUE) {
								if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "WARNING - Skipping adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								result.addMsg("WARNING - Skipping adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								continue;
							} else {
								if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Error adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								result.addMsg("Error adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								result.setError("Error adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								// Returns before set_Permissions and result.hasBeenModified are
								// called. Entries already changed or added in jobApl are not
								// passed back through set_Permissions.
								return;
							}
						}

						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " instead of "+(objectStoreModification.action == SECURITYACTION.UPDATE ? "updating it to" : "ensuring correct access rights") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") as original entry does not exist so far");
						result.addMsg("Adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " instead of "+(objectStoreModification.action == SECURITYACTION.UPDATE ? "updating it to" : "ensuring correct access rights") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") as original entry does not exist so far");
					}
					
					/*
					 * run ADD ACTION
					 */
					
					AccessPermission ap = Factory.AccessPermission.createInstance();
					// The access type is only set on new entries.
					ap.set_GranteeName(objectStoreModification.granteeName);
					ap.set_AccessType(objectStoreModification.accessType.getAccessType());
					ap.set_InheritableDepth(objectStoreModification.inheritableDepth.getInheritableDepth());
					ap.set_AccessMask(objectStoreModification.getAccessMask());
					
					// New entries are appended after all existing ones.
					jobApl.add(ap);
					
					objectStoreModification.applied = true;
				
					hasBeenModified = true;
				
				} else if (objectStoreModification.action == SECURITYACTION.REMOVE) {
					if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Principal '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to be removed not found - Ignoring");
					result.addMsg("Principal '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to be removed not found - Ignoring");
					// A REMOVE with no matching entry, or any REMOVE after clearing, is only
					// reported.
					objectStoreModification.applied = true;
				}
			}

			// The permissions property is only set when an entry was removed, changed or added.
			// This method does not save the object store itself.
			if (hasBeenModified) objectStoreConfig.set_Permissions(jobApl);
			
			result.hasBeenModified(hasBeenModified);
			
		} finally {
			
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList",
					System.currentTimeMillis() - startMillis, "< Exiting");
		}	
	}	

}
