/*
 * Holds the grantee entries that PEManagerUtil walks in insertion order. Queue security reads the
 * read and write flags, while application space users and role members use only the name and the
 * action.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

import java.util.ArrayList;
import java.util.List;

/**
 * Target security of a process engine artifact (queue, application space, role members). With
 * applyOnlyProvidedEntities, grantees not listed are removed.
 */
public class AccessRights {

	public static class EntityAccessRight {
		public final ACTION action;
		public final String entityName;
		public final boolean readAccess;
		public final boolean writeAccess;

		/**
		 * For name lists where only membership counts; both flags are false.
		 */
		public EntityAccessRight(ACTION action, String entityName) {
			this(action, entityName, false, false);
		}

		public EntityAccessRight(ACTION action, String entityName, boolean readAccess, boolean writeAccess) {
			this.action = action;
			this.entityName = entityName;
			this.readAccess = readAccess;
			this.writeAccess = writeAccess;
		}
	}

	/**
	 * Read by PEManagerUtil after all entries are applied, to drop names no non-DELETE entry
	 * listed.
	 */
	public final boolean applyOnlyProvidedEntities;
	public final List<EntityAccessRight> allEntities = new ArrayList<EntityAccessRight>();

	public AccessRights(boolean applyOnlyProvidedEntities) {
		this.applyOnlyProvidedEntities = applyOnlyProvidedEntities;
	}

	public void addEntity(EntityAccessRight entity) {
		allEntities.add(entity);
	}
}
