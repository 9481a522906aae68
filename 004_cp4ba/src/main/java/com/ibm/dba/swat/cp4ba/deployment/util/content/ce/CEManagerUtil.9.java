package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.security.AccessPermission;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers that merge or replace access permission entries on documents, folders and class
 * definitions, recording each step as a message.
 */
public class CEManagerUtil extends CPEJavaBase {
	public static final String CLASSNAME = CEManagerUtil.class.getName();


	/**
	 * Applies the security modifications of a document or folder to its permission list. The
	 * object is saved only if the list changed.
	 */
	private static boolean modifySecurityEntryFromAccessPermissionList(ILog debug, List<String> messages,
			SecurityChanges.Instance documentOrFolder) {

		// The FINE check is made once per call. The finally block logs the elapsed time even when
		// an exception leaves the method.
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList", "> Entering");
		}
		try {
			// The object must be a Folder when isFolder is true and a Document otherwise. A
			// mismatch throws ClassCastException at the cast.
			AccessPermissionList apl = documentOrFolder.isFolder
					? ((Folder) documentOrFolder.object).get_Permissions()
					: ((Document) documentOrFolder.object).get_Permissions();
			messages.add(new StringBuilder("Starting to handle ").append(documentOrFolder.isFolder ? "folder" : "document")
					.append(" '").append(documentOrFolder.name).append("'").toString());
			boolean modified = modifyEntryFromAccessPermissionList(debug, messages,
					new StringBuilder("Handling updates to 'Security' for ")
							.append(documentOrFolder.isFolder ? "folder" : "document").append(" '")
							.append(documentOrFolder.name).append("'").toString(),
					"Security", false, apl, documentOrFolder.sMod, documentOrFolder.replaceSecurity);
			// Permissions are written back and saved with REFRESH only when something changed. An
			// unchanged object is not saved.
			if (modified) {
				if (documentOrFolder.isFolder) {
					((Folder) documentOrFolder.object).set_Permissions(apl);
					((Folder) documentOrFolder.object).save(RefreshMode.REFRESH);
				} else {
					((Document) documentOrFolder.object).set_Permissions(apl);
					((Document) documentOrFolder.object).save(RefreshMode.REFRESH);
				}
			}
			return modified;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
						System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	/**
	 * Applies a nav segment's security modifications to a class definition. A null or empty
	 * modification map returns false without reading permissions.
	 */
	private static boolean modifySecurityEntryFromAccessPermissionList(ILog debug, List<String> messages,
			ClassDefinition classDefinition,
			DISSSecurityChanges.NavSegment navSegment) {

		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList", "> Entering");
		}
		try {
			Map<String, DISSModification> entries = navSegment.sMod;
			if (entries == null || entries.isEmpty()) {
				return false;
			}
			AccessPermissionList apl = classDefinition.get_Permissions();
			boolean modified = modifyEntryFromAccessPermissionList(debug, messages,
					new StringBuilder("Handling updates to 'Security' for class '")
							.append(classDefinition.get_SymbolicName()).append("'").toString(),
					"Security", false, apl, entries, navSegment.replaceSecurity);
			if (modified) {
				// This overload only sets the permissions on the class definition and does not
				// save it.
				classDefinition.set_Permissions(apl);
			}
			return modified;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
						System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	/**
	 * Applies the modifications in entries to apl in place and appends a progress line for each
	 * step to messages. Returns true only when apl's contents were changed.
	 */
	private static boolean modifyEntryFromAccessPermissionList(ILog debug, List<String> messages, String message,
			String label, boolean isDefaultInstanceList, AccessPermissionList apl,
			Map<String, DISSModification> entries, Boolean replaceSecurityEntries) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList", "> Entering");
		}
		try {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList", message);
			}
			// The heading is added to messages on every call, whether or not anything changes.
			messages.add(message);
			boolean modified = false;
			// A null replaceSecurityEntries means merge, the same as false.
			if (replaceSecurityEntries == null || !replaceSecurityEntries) {
				int size = apl.size();
				// Walk the list from the end so that apl.remove(i) only shifts entries already
				// visited and no index is skipped.
				for (int i = size - 1; i >= 0; i--) {
					AccessPermission permission = (AccessPermission) apl.get(i);
					String granteeName = permission.get_GranteeName();
					// Look up the exact grantee name first. The lower-cased name is tried only as
					// a fallback, and a hit there counts only when that entry is flagged
					// isNonCaseSensitive.
					DISSModification disMod = entries.get(granteeName);
					if (disMod == null) {
						disMod = entries.get(granteeName.toLowerCase(Locale.ENGLISH));
						if (disMod != null && !disMod.isNonCaseSensitive) {
							disMod = null;
						}
					}
					// A matching name is not enough. The entry must also accept this grantee type,
					// so a same-named principal of another type is left untouched.
					if (disMod != null && disMod.applies(permission.get_GranteeType())) {
						if (disMod.action == SECURITYACTION.REMOVE) {
							if (isFineLoggable) {

								debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
										new StringBuilder("Removing entry for principal '").append(granteeName)
												.append("'")
												.append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
												.toString());
							}
							messages.add(new StringBuilder("Removing entry for principal '").append(granteeName)
							.append("'").append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
							.toString());
							apl.remove(i);
							disMod.applied = true;
							modified = true;
						} else if (disMod.action == SECURITYACTION.UPDATE) {
							// An UPDATE without access rights leaves applied false. The second
							// pass therefore reports it again and does not add it.
							if (disMod.accessRights == null || disMod.accessRights.isEmpty()) {
								if (isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME,
											"modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Access mask for principal '")
													.append(permission.get_GranteeName()).append("'")
													.append(disMod.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" is not specified - skipping")
													.toString());
								}
								messages.add(new StringBuilder("Access mask for principal '")
								.append(permission.get_GranteeName()).append("'")
								.append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
								.append(" is not specified - skipping")
								.toString());
							} else {
								// If both the inheritable depth and the mask already match,
								// nothing is written and modified stays false. The entry is still
								// marked applied below, so the second pass does not add a
								// duplicate.
								if (permission.get_InheritableDepth()
										.intValue() == disMod.inhertiableDepth.getInheritableDepth()
										&& permission.get_AccessMask().intValue() == disMod.getAccessMask()) {
									if (isFineLoggable) {
										debug.log(LogLevel.FINE, CLASSNAME,
												"modifySecurityEntryFromAccessPermissionList",
												new StringBuilder("Skipping update of entry for principal '")
														.append(granteeName).append("'")
														.append(disMod.isNonCaseSensitive ? " (case-insensitive)" : "")
														.append(" to ").append(disMod.accessRights)
														.append(" (AccessMask: ").append(disMod.getAccessMask())
														.append(") - Values already correct")
														.toString());
									}
									messages.add(new StringBuilder("Skipping update of entry for principal '")
									.append(granteeName).append("'")
									.append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
									.append(" to ").append(disMod.accessRights)
									.append(" (AccessMask: ").append(disMod.getAccessMask())
									.append(") - Values already correct")
									.toString());
								} else {
									if (isFineLoggable) {
										debug.log(LogLevel.FINE, CLASSNAME,
												"modifySecurityEntryFromAccessPermissionList",
												new StringBuilder("Updating entry for principal '").append(granteeName)
														.append("' to ").append(disMod.accessRights)
														.append(" (AccessMask: ").append(disMod.getAccessMask())
														.append(")")
														.toString());
									}
									messages.add(new StringBuilder("Updating entry for principal '")
									.append(granteeName).append("'")
									.append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
									.append(" to ").append(disMod.accessRights)
									.append(" (AccessMask: ").append(disMod.getAccessMask())
									.append(")")
									.toString());
									// Only depth and mask change on an existing permission. Its
									// access type is kept as it is, unlike new entries built
									// below.
									permission
											.set_InheritableDepth(disMod.inhertiableDepth.getInheritableDepth());
									permission.set_AccessMask(disMod.getAccessMask());
									modified = true;
								}
								disMod.applied = true;
							}
						}
					}
				}

			} else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
							new StringBuilder("Clearing existing entries for '").append(label).append("'")
									.toString());
				}
				messages.add(new StringBuilder("Clearing existing entries for '").append(label).append("'")
				.toString());
				// Clearing makes the list empty, but modified is set only when the loop below adds
				// something. A clear followed by no additions returns false.
				apl.clear();
			}
			// Second pass over entries not matched above. ADD, and UPDATE with no existing entry,
			// create a new permission. REMOVE with no match is only reported. After a clear, every
			// entry reaches this loop.
			for (DISSModification entry : entries.values()) {
				if (!entry.applied) {
					if (entry.action == SECURITYACTION.ADD || entry.action == SECURITYACTION.UPDATE) {
						if (entry.accessRights == null || entry.accessRights.isEmpty()) {
							if (entry.action == SECURITYACTION.ADD) {
								if (isFineLoggable) {

									debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Skipping adding entry '").append(entry.granteeName)
													.append("'")
													.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" as no access mask is specified")
													.toString());
								}
								messages.add(new StringBuilder("Skipping adding entry '").append(entry.granteeName)
								.append("'")
								.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
								.append(" as no access mask is specified")
								.toString());
								

							} else {
								if (isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME,
											"modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Skipping updating entry '").append(entry.granteeName)
													.append("'")
													.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" as no access mask is specified")
													.toString());
								}
								messages.add(new StringBuilder("Skipping updating entry '").append(entry.granteeName)
								.append("'")
								.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
								.append(" as no access mask is specified")
								.toString());
							}
						} else {
							if (entry.action == SECURITYACTION.ADD) {
								if (isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME,
											"modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Adding principal '").append(entry.granteeName)
													.append("'")
													.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" with ").append(entry.accessRights).append(" (AccessMask: ")
													.append(entry.getAccessMask()).append(")")
													.toString());
								}
								
								messages.add(new StringBuilder("Adding principal '").append(entry.granteeName)
								.append("'")
								.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
								.append(" with ").append(entry.accessRights).append(" (AccessMask: ")
								.append(entry.getAccessMask()).append(")")
								.toString());
								
							} else {
								if (isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME,
											"modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Updating principal '").append(entry.granteeName)
													.append("'")
													.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" to ").append(entry.accessRights).append(" (AccessMask: ")
													.append(entry.getAccessMask()).append(") - Original entry not found")
													.toString());
								}

								messages.add(new StringBuilder("Updating principal '").append(entry.granteeName)
								.append("'")
								.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
								.append(" to ").append(entry.accessRights).append(" (AccessMask: ")
								.append(entry.getAccessMask()).append(") - Original entry not found")
								.toString());

							}
							// New permissions take access type, depth and mask from the
							// modification itself.
							final AccessPermission permission = Factory.AccessPermission.createInstance();
							permission.set_GranteeName(entry.granteeName);
							permission.set_AccessType(entry.accessType.getAccessType());
							permission.set_InheritableDepth(entry.inhertiableDepth.getInheritableDepth());
							permission.set_AccessMask(entry.getAccessMask());
							apl.add(permission);
							modified = true;
						}
					} else if (entry.action == SECURITYACTION.REMOVE) {
						if (isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
									new StringBuilder("Principal '").append(entry.granteeName).append("'")
											.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
											.append(" to be removed not found - Ignoring")
											.toString());
						}

						messages.add(new StringBuilder("Principal '").append(entry.granteeName).append("'")
						.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
						.append(" to be removed not found - Ignoring")
						.toString());

					} else {
						// Entries with any other action are left unapplied
						continue;
					}
					// The applied flags live on the caller's objects and are never reset here.
					// Passing the same map again skips entries already handled.
					entry.applied = true;
				}
			}
			return modified;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
						System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

}
