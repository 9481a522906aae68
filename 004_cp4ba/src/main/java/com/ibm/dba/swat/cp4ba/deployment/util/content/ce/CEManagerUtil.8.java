package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.security.AccessPermission;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CEManagerUtil extends CPEJavaBase {

	public final static String CLASSNAME = CEManagerUtil.class.getName();

	public static ApplyPermissionResult applyClassPermissionChanges(ILog debug, RetrievalConfig rConfig, String cpeUrlPrefix, String username,
            String password, String repoId, DISSSecurityChanges changes) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChanges", "> Entering");
		
		ApplyPermissionResult result = new ApplyPermissionResult();
		
		Connection conn = null;
		try {
            // Explicit credentials are used only when both username and password are given.
            // Otherwise the connection is built from the configuration alone.
            if (username != null && password != null)
                conn = CEManagerUtil.getCEConnection(debug, rConfig, cpeUrlPrefix, username, password);
            else
                conn = CEManagerUtil.getCEConnection(debug, rConfig, cpeUrlPrefix);

            Domain domain = Factory.Domain.fetchInstance(conn, null, null);
            ObjectStore objStore = Factory.ObjectStore.fetchInstance(domain, repoId, null);
			
			if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "Fetched object store '" + repoId + "'");
			ClassDefinitionSet cds = objStore.get_RootClassDefinitions();
			Iterator<ClassDefinition> it = cds.iterator();
			while (it.hasNext()) {
				ClassDefinition cd = it.next();
				String symbolicName = cd.get_SymbolicName();
				// A null changes object means no filter, so every root class is visited. Otherwise
				// only root classes whose symbolic name is a key in secChangesByName are handled,
				// and a skipped class's whole subclass tree is skipped with it.
				DISSSecurityChanges.NavSegment navSegment = (changes != null) ? changes.secChangesByName.get( symbolicName ) : null;
				if (changes != null && navSegment == null) continue;
				// Marking the segment keeps the check after the loop from reporting it as not
				// found.
				if (navSegment != null) navSegment.handled = true;
				
				if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "Class name='" + cd.get_DisplayName() + "', ClassDisplayName='" + cd.get_DisplayName() + "', ClassName='"+ cd.get_Name() + "', ClassSymbolicName='" + symbolicName + "'");
				
				// A segment with both change maps empty serves only as a path to its subclasses,
				// and its own class security is left untouched.
				if (navSegment != null && (!navSegment.disMod.isEmpty() || !navSegment.sMod.isEmpty())) {
					// The current permissions are dumped only at FINEST, before any change is
					// applied, so the log shows the state before modification.
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "------ Default Instance Security ------");
						AccessPermissionList dis = cd.get_DefaultInstancePermissions();
						Iterator<AccessPermission> itdis = dis.iterator();
						while (itdis.hasNext()) {
							AccessPermission permission = itdis.next();
							debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type='" + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + "', Access mask='" + permission.get_AccessMask().toString() + "', Access rights " + CLASSACCESSRIGHT.parseDefaultInstanceSecurity(permission.get_AccessMask().intValue()));
						}
						
						debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "------ Direct Security ------");
						AccessPermissionList s = cd.get_Permissions();
						Iterator<AccessPermission> itdis1 = s.iterator();
						while (itdis1.hasNext()) {
							AccessPermission permission = itdis1.next();
							debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type= " + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + ", AccessMask='" + permission.get_AccessMask().toString() + "'," + ", Access rights " + CLASSACCESSRIGHT.parseSecurity(permission.get_AccessMask().intValue()));
						}
					}
					
					// The modify call sits before the || so it always runs. With
					// result.isModified() first, short-circuiting would skip every change once one
					// class had been modified.
					result.setModified(modifyDefaultInstanceSecurityEntryFromAccessPermissionList(debug, result.getMessages(), cd, navSegment) || result.isModified() );
					result.setModified(modifySecurityEntryFromAccessPermissionList(debug, result.getMessages(), cd, navSegment) || result.isModified() );
				}
				
				ClassDefinitionSet cds1 = cd.get_ImmediateSubclassDefinitions();
				if (!cds1.isEmpty()) {
					if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "-------- Children Class of '"+cd.getClassName()+"' ----------");
					// The segment's subClass map becomes the filter for the children. A null map
					// means the children are walked without a filter.
					result.setModified( applyClassPermissionChangesToChild(debug, result.getMessages(), cds1, navSegment != null ? navSegment.subClass : null) || result.isModified() );
				}
			}
		
			// validate we used all changes
			if (changes != null) {
				// Segments that matched no class only produce a warning in the log and in the
				// result messages. The run does not fail.
				for (DISSSecurityChanges.NavSegment navSegment : changes.secChangesByName.values()) {
					if (!navSegment.handled ) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", "WARNING - Segment='"+navSegment.name+"' as part of '"+navSegment.getPath()+"' in object class name was not found. All its changes and sub-segments will be ignored!"); 
						result.addMsg("WARNING - Segment='"+navSegment.name+"' as part of '"+navSegment.getPath()+"' in object class name was not found. All its changes and sub-segments will be ignored!");
					}
				}
			}
		}
		catch (Exception e) {
			// Every failure is rethrown as a RuntimeException. The finally block still releases
			// the connection.
			debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChanges", "Error applying security changes " + e + "\n" + Util.getStacktrace(e));
			throw new RuntimeException("Error applying security changes "+e, e);
		}
		finally
		{
			releaseCEConnection(debug, conn);
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChanges", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}

	/**
	 * Applies direct security changes to documents and folders already held in changes. No
	 * connection is opened here, and changes must not be null because its list is read at once.
	 */
	public static ApplyPermissionResult applyDocumentAndFolderSecurityChanges(ILog debug, RetrievalConfig rConfig, String cpeUrlPrefix, String repoId, SecurityChanges changes) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyDocumentAndFolderSecurityChanges", "> Entering");
		
		ApplyPermissionResult result = new ApplyPermissionResult();
		
		try {
			Iterator<SecurityChanges.Instance> iter = changes.secChanges.iterator();
			while (iter.hasNext()) {
				SecurityChanges.Instance instance = iter.next();
				
				if (isFinestLoggable) {
					debug.log(LogLevel.FINEST, CLASSNAME, "applyDocumentAndFolderSecurityChanges", "------ Security ------");
					// isFolder decides the cast. A mismatched object raises a ClassCastException,
					// which surfaces wrapped in the RuntimeException below.
					AccessPermissionList s = (instance.isFolder) ? ((Folder) instance.object).get_Permissions() : ((Document) instance.object).get_Permissions();
					Iterator<AccessPermission> itdis1 = s.iterator();
					while (itdis1.hasNext()) {
						AccessPermission permission = itdis1.next();
						debug.log(LogLevel.FINEST, CLASSNAME, "applyDocumentAndFolderSecurityChanges", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type= " + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + ", AccessMask='" + permission.get_AccessMask().toString() + "'," + ", Access rights " + CLASSACCESSRIGHT.parseSecurity(permission.get_AccessMask().intValue()));
					}
				}
			
				// The call comes before the || for the same reason as in the class variant: every
				// instance must be processed.
				result.setModified( modifySecurityEntryFromAccessPermissionList(debug, result.getMessages(), instance) || result.isModified() );
			}
		}
		catch (Exception e) {
			debug.log(LogLevel.FINE, CLASSNAME, "applyDocumentAndFolderSecurityChanges", "Error applying security changes " + e + "\n" + Util.getStacktrace(e));
			throw new RuntimeException("Error applying security changes "+e, e);
		}
		finally
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyDocumentAndFolderSecurityChanges", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}

	/**
	 * @param root is null if no filter was provided. otherwise that's the set of segments to restrict on
	 * @return whether any class security was modified
	 */
	private static boolean applyClassPermissionChangesToChild(ILog debug, List<String> messages, ClassDefinitionSet cds, Map<String, DISSSecurityChanges.NavSegment> root) throws IOException {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", "> Entering");
		boolean isModified = false;
		
		// There is no catch here. Failures, including those from recursive calls, propagate to the
		// caller, which wraps them.
		try {
			Iterator<ClassDefinition> it = cds.iterator();
			while (it.hasNext()) {
				ClassDefinition cd = it.next();
				String symbolicName = cd.get_SymbolicName();
				// This is the same filtering rule as at the root level, applied to this level's
				// segment map.
				DISSSecurityChanges.NavSegment navSegment = (root != null) ? root.get( symbolicName ) : null;
				if (root != null && navSegment == null) continue;
				if (navSegment != null) navSegment.handled = true;
				
				if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "Class name='" + cd.get_DisplayName() + "', ClassDisplayName='" + cd.get_DisplayName() + "', ClassName='"+ cd.get_Name() + "', ClassSymbolicName='" + symbolicName + "'");
				
				if (navSegment != null && (!navSegment.disMod.isEmpty() || !navSegment.sMod.isEmpty())) {
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "------ Default Instance Security ------");
						AccessPermissionList dis = cd.get_DefaultInstancePermissions();
						Iterator<AccessPermission> itdis = dis.iterator();
						while (itdis.hasNext()) {
							AccessPermission permission = itdis.next();
							debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type='" + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + "', Access mask='" + permission.get_AccessMask().toString() + "', Access rights " + CLASSACCESSRIGHT.parseDefaultInstanceSecurity(permission.get_AccessMask().intValue()));
						}
						
						debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "------ Direct Security ------");
						AccessPermissionList s = cd.get_Permissions();
						Iterator<AccessPermission> itdis1 = s.iterator();
						while (itdis1.hasNext()) {
							AccessPermission permission = itdis1.next();
							debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type= " + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + ", AccessMask='" + permission.get_AccessMask().toString() + "'," + ", Access rights " + CLASSACCESSRIGHT.parseSecurity(permission.get_AccessMask().intValue()));
						}
					}
					
					// Both results are computed into separate variables rather than joined with
					// ||. That way both lists are always updated before the single save below.
					boolean modifiedDefaultInstanceSecurity = modifyDefaultInstanceSecurityEntryFromAccessPermissionList(debug, messages, cd, navSegment);
					boolean modifiedSecurity = modifySecurityEntryFromAccessPermissionList(debug, messages, cd, navSegment);

					if (modifiedDefaultInstanceSecurity || modifiedSecurity) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", "Saving modified " + (modifiedDefaultInstanceSecurity ? "'Default Instance Security'" : "") + ((modifiedDefaultInstanceSecurity && modifiedSecurity) ? " and " : "") + (modifiedSecurity ?  "'Security'" : "") + " for class '" + cd.get_SymbolicName() + "'");
						messages.add("Applying modified " + (modifiedDefaultInstanceSecurity ? "'Saving Instance Security'" : "") + ((modifiedDefaultInstanceSecurity && modifiedSecurity) ? " and " : "") + (modifiedSecurity ?  "'Security'" : "") + " for class '" + cd.get_SymbolicName() + "'");
						isModified = true;
						// One save covers both default instance and direct security changes for
						// this class. It is only issued when something actually changed.
						cd.save(RefreshMode.REFRESH);
					}
				}

				ClassDefinitionSet cds1 = cd.get_ImmediateSubclassDefinitions();
				if (isFinestLoggable) debug.logFinest(CLASSNAME, "applyClassPermissionChangesToChild", "Sub classes for class '" + symbolicName +  "' empty '" + cds1.isEmpty() + "'");
				// Recursion follows the class hierarchy, so the depth equals the depth of the
				// subclass tree. The recursive call is placed before || isModified so it is never
				// skipped.
				if (!cds1.isEmpty()) isModified = applyClassPermissionChangesToChild(debug, messages, cds1, navSegment != null ? navSegment.subClass : null) || isModified;
			}
			// validate we used all changes
			if (root != null) {
				// Only this level's map is checked. Deeper maps are checked by their own recursive
				// calls, so sub-segments of a segment that was not found are never reported one by
				// one.
				for (DISSSecurityChanges.NavSegment navSegment : root.values()) {
					if (!navSegment.handled ) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", "WARNING - Segment='"+navSegment.name+"' as part of '"+navSegment.getPath()+"' in object class name was not found. All its changes and sub-segments will be ignored!"); 
						messages.add("WARNING - Segment='"+navSegment.name+"' as part of '"+navSegment.getPath()+"' in object class name was not found. All its changes and sub-segments will be ignored!");
					}
				}
			}
		}
		finally
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", System.currentTimeMillis()-start, "< Exiting");
		}
		return isModified;
	}

	/**
	 * Returns false without touching the class when the segment has no default instance entries.
	 * navSegment must not be null. Saving is left to the caller.
	 */
	private static boolean modifyDefaultInstanceSecurityEntryFromAccessPermissionList(ILog debug, List<String> messages, ClassDefinition classDefinition, DISSSecurityChanges.NavSegment navSegment) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyDefaultInstanceSecurityEntryFromAccessPermissionList", "> Entering");
		
		try {
			Map<String, DISSModification> entries = navSegment.disMod;
			if (entries == null || entries.isEmpty()) return false;
			
			AccessPermissionList apl = classDefinition.get_DefaultInstancePermissions();
			
			boolean modified = modifyEntryFromAccessPermissionList(
					debug, messages,
					"Handling updates to 'Default Instance Security' for class '" + classDefinition.get_SymbolicName() + "'",
					"Default Instance Security",
					true,
					apl, entries, navSegment.replaceInstanceSecurity );
			
			// The edited list is written back only when changed, so an unchanged class is not
			// marked dirty before a save.
			if (modified) classDefinition.set_DefaultInstancePermissions(apl);
			return modified;
		}
		finally
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyDefaultInstanceSecurityEntryFromAccessPermissionList", System.currentTimeMillis()-start, "< Exiting");
		}
	}

}
