/*
 * Indexes a repository's redaction roles by name, in arrival order. The map is filled once from
 * the reply and then kept in step by the caller after each add, rename or delete.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8ConnectionConfigurationDetails;
import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The redaction roles of a repository from the reply's "list" array, by name; kept up to date by
 * the caller as it adds, renames and deletes roles.
 */
public class RoleBasedRedactionRoles extends AbstractBaseResult {

	private Map<String, RoleBasedRedactionRole> rolesByName = new LinkedHashMap<String, RoleBasedRedactionRole>();

	/**
	 * An "errors" key marks the result failed, with the whole reply as the message, and no roles
	 * are read. Every role gets the same conDetails, so adding an editor assignee later updates
	 * that repository's redaction editors.
	 */
	public void setJSON(JSONObject json, P8ConnectionConfigurationDetails conDetails) {
		if (json.has("errors")) {
			setError(json.toString(1));
			return;
		}
		JSONArray arr = json.has("list") ? json.getJSONArray("list") : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			RoleBasedRedactionRole role = new RoleBasedRedactionRole(arr.getJSONObject(i), conDetails);
			rolesByName.put(role.getName(), role);
		}
	}

	public RoleBasedRedactionRole getRoleByName(String name) {
		return rolesByName.get(name);
	}

	public void addAddedRole(RoleBasedRedactionRole role) {
		rolesByName.put(role.getName(), role);
	}

	/**
	 * oldName must be the key the role was stored under. For example, renaming "Legal" to "Legal2"
	 * removes "Legal" and stores the role under "Legal2"; passing the new name would leave the old
	 * key behind.
	 */
	public void updateUpdatedRole(String oldName, RoleBasedRedactionRole role) {
		rolesByName.remove(oldName);
		rolesByName.put(role.getName(), role);
	}

	/**
	 * Removes by the role's current name, so the role must still carry the name it is keyed under.
	 */
	public void removeDeletedRole(RoleBasedRedactionRole role) {
		rolesByName.remove(role.getName());
	}
}
