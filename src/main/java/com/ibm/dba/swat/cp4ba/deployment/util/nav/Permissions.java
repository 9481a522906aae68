/*
 * Keeps application permissions keyed by name in insertion order, together with an action string.
 * The JSONArray constructor and parseJSON build the list from configuration or reply JSON, and
 * toJSON writes the action and the entries back in the same order. Adding an entry whose name is
 * already present replaces the earlier entry but keeps its original position.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of application permissions. As configured, "action" tells whether the list replaces the
 * current permissions ("replace") or is merged into them (anything else, default "update").
 */
public class Permissions {

	/**
	 * Free text. Only "replace", in any case, counts as replacing all permissions.
	 */
	private String action;
	/**
	 * A LinkedHashMap keeps names unique while toJSON and getPermissions return entries in
	 * first-insertion order.
	 */
	private Map<String, Permission> permissionsByName = new LinkedHashMap<String, Permission>();

	public Permissions(boolean isReplaceAll) {
		this.action = isReplaceAll ? "replace" : "update";
	}

	public Permissions(String action, JSONArray permissionsArr) {
		this.action = action;
		// A null array gives an empty list instead of an exception.
		int len = permissionsArr != null ? permissionsArr.length() : 0;
		for (int i = 0; i < len; i++) {
			addPermission(new Permission(permissionsArr.getJSONObject(i)));
		}
	}

	/**
	 * Reads "action" (default "update") and the "permissions" array of a sub-action config.
	 */
	public static Permissions parseJSON(JSONObject config) {
		return new Permissions(config.has("action") ? config.getString("action") : "update",
				config.has("permissions") ? config.getJSONArray("permissions") : null);
	}

	public boolean isReplaceAll() {
		return "replace".equalsIgnoreCase(this.action);
	}

	public List<Permission> getPermissions() {
		// Returns a new list, so changing it does not change this object.
		return new ArrayList<Permission>(permissionsByName.values());
	}

	/**
	 * Only entries whose action is "add" are kept. Entries read from the navigator without an
	 * action never appear here.
	 */
	public List<Permission> getAddPermissions() {
		List<Permission> result = new ArrayList<Permission>();
		for (Permission permission : permissionsByName.values()) {
			if (permission.isAdd()) result.add(permission);
		}
		return result;
	}

	public boolean hasPermission(String name) {
		return permissionsByName.containsKey(name);
	}

	public Permission getPermissionByName(String name) {
		return permissionsByName.get(name);
	}

	public void addPermission(Permission permission) {
		permissionsByName.put(permission.getName(), permission);
	}

	public void removePermission(Permission permission) {
		// Removes by name, so any entry with the same name is dropped, not only this object.
		permissionsByName.remove(permission.getName());
	}

	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		result.put("action", this.action);
		JSONArray arr = new JSONArray();
		for (Permission permission : permissionsByName.values()) {
			// Entries read from JSON write back their full original JSON, and configured entries
			// write just action and name.
			arr.put(permission.toJSON());
		}
		result.put("permissions", arr);
		return result;
	}

	@Override
	public String toString() {
		return "Permissions (" + this.action + "): " + permissionsByName.values();
	}
}
