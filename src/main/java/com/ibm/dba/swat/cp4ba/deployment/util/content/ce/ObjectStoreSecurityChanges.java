/*
 * Holds object store modifications both in insertion order and keyed by grantee name.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectStoreSecurityChanges {
	protected List<ObjectStoreModification> modifications=new ArrayList<>(); 
	protected Map<String, ObjectStoreModification> modificationsByGranteeName=new HashMap<>();

	public void addObjectStoreChange(ObjectStoreModification osModifications) {
		modifications.add(osModifications);
		// A repeated grantee name replaces its map entry but stays twice in the list, so lookup
		// returns the latest one added.
		modificationsByGranteeName.put(osModifications.granteeName, osModifications);
	}

	public List<ObjectStoreModification> getModifications() {
		return modifications;
	}
	
	public ObjectStoreModification getModificationByGrantee(String name) {
		return modificationsByGranteeName.get(name);
	}
}
