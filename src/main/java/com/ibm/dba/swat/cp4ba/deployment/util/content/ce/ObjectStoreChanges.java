/*
 * Collects requested object store changes: the text search flag, the default indexing language and
 * per-grantee security modifications. Each modification is kept both in a list, in the order
 * added, and in a map by grantee name for lookup.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectStoreChanges {
	
	protected Boolean textSearchEnabled;
	protected String defaultTextSearchIndexingLanguage;
	protected List<ObjectStoreModification> securityModifications = new ArrayList<ObjectStoreModification>();
	protected Map<String, ObjectStoreModification> securityModificationsByGranteeName = new HashMap<String, ObjectStoreModification>();
	
	/**
	 * A second modification with the same grantee name stays in the list but replaces the first in
	 * the map, so lookups see only the latest.
	 */
	public void addObjectStoreChange(ObjectStoreModification osModifications) {
		securityModifications.add(osModifications);
		securityModificationsByGranteeName.put(osModifications.granteeName, osModifications);
	}
	
	
	public void setDefaultTextSearchIndexingLanguage(String newDefaultTextSearchIndexingLanguage) {
		defaultTextSearchIndexingLanguage = newDefaultTextSearchIndexingLanguage;
	}
	
	public String getDefaultTextSearchIndexingLanguage() {
		return defaultTextSearchIndexingLanguage;
	}
	
	public void setTextSearchEnabled(boolean isTextSearchEnabled) {
		textSearchEnabled = isTextSearchEnabled;
	}
	
	public Boolean getTextSearchEnabled() {
		return textSearchEnabled;
	}
	
	public List<ObjectStoreModification> getModifications() {
		return securityModifications;
	}

	/**
	 * Tries the exact name first, then the lowercased name, accepting the second hit only if that
	 * entry allows case-insensitive matching. E.g. a flagged entry stored as "admins" is found for
	 * "Admins", but an entry stored as "Admins" is never found for "ADMINS".
	 */
	public ObjectStoreModification getModificationByGrantee(String granteeName) {
		ObjectStoreModification rc = securityModificationsByGranteeName.get(granteeName);
		if ( rc != null ) return rc;
		rc = securityModificationsByGranteeName.get(granteeName.toLowerCase());
		if (rc != null && rc.caseInsenstivegranteeName)
			return rc;
		return null;
	}
	
}
