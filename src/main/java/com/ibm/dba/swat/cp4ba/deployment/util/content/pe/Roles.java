/*
 * Collects the roles wanted for an application space: a Roles object holds one flag and an ordered
 * list filled by addRole, and each Role bundles the action to take with the role's name,
 * description, home page URL, its work basket references and its member access rights.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

import java.util.ArrayList;
import java.util.List;

/**
 * Target roles of an application space. With removeUnmentionedRoles, roles not listed are removed.
 */
public class Roles {

	public static class Role {
		public final ACTION action;
		public final String name;
		public final String description;
		public final String homePageURL;
		public final WorkBaskets workBaskets;
		public final AccessRights members;

		public Role(ACTION action, String name, String description, String homePageURL, WorkBaskets workBaskets, AccessRights members) {
			this.action = action;
			this.name = name;
			this.description = description;
			this.homePageURL = homePageURL;
			this.workBaskets = workBaskets;
			this.members = members;
		}
	}

	public final boolean removeUnmentionedRoles;
	public final List<Role> roles = new ArrayList<Role>();

	public Roles(boolean removeUnmentionedRoles) {
		this.removeUnmentionedRoles = removeUnmentionedRoles;
	}

	/**
	 * Appends without any check for null or for a repeated role name, so the list keeps every
	 * entry in the order given.
	 */
	public void addRole(Role role) {
		roles.add(role);
	}
}
