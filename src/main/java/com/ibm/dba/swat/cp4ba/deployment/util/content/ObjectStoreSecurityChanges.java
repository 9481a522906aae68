/*
 * Keeps object store modifications in insertion order and also looks them up by grantee name.
 * Adding a second entry for the same grantee keeps both in the list, but only the later one stays
 * in the map.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectStoreSecurityChanges
{
	protected List<ObjectStoreModification> modifications = new ArrayList<ObjectStoreModification>();
	protected Map<String, ObjectStoreModification> modificationsByGranteeName = new HashMap<String, ObjectStoreModification>();

	public void addObjectStoreChange(ObjectStoreModification osModifications)
	{
		modifications.add(osModifications);
		modificationsByGranteeName.put(osModifications.granteeName, osModifications);
	}

	/**
	 * Returns the internal list itself, so changes made by the caller affect this object.
	 */
	public List<ObjectStoreModification> getModifications()
	{
		return modifications;
	}

	public ObjectStoreModification getModificationByGrantee(String name)
	{
		return modificationsByGranteeName.get(name);
	}
}
