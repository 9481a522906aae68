/*
 * Holds a list of access-control entries, either default instance security or instance security as
 * chosen at construction, indexed by id and by display name. setJSON loads entries from the acl
 * array of a response; addInstancePermission and removeInstancePermissionByDisplayName edit the
 * list and both maps together and set the modified flag, which only resetModified clears.
 * getPermissionsForEntryTemplateAttributesUpdate turns the current entries into a reduced JSON
 * array in list order.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class P8InstancePermissions extends AbstractBaseResult {
	
	/**
	 * Loading with setJSON leaves it unchanged; only add and remove calls that change the list set
	 * it.
	 */
	private boolean isModified;
	private boolean isDefaultInstancePermissions;
	
	private List<P8InstancePermission> defaultInstancePermissions = new ArrayList<P8InstancePermission>();
	private Map<String, P8InstancePermission> defaultInstancePermissionById = new HashMap<String, P8InstancePermission>();
	private Map<String, P8InstancePermission> defaultInstancePermissionByDisplayName = new HashMap<String, P8InstancePermission>();
	
	public P8InstancePermissions(boolean isDefaultInstancePermissions) {
		this.isDefaultInstancePermissions = isDefaultInstancePermissions;
	}
	
	public P8InstancePermissions(boolean isDefaultInstancePermissions, String errorMessage) {
		this.isDefaultInstancePermissions = isDefaultInstancePermissions;
		setError(errorMessage);
	}
	
	public void setJSON(JSONObject json) {
		if (!json.has("errors")) {
			// A response without acl gives an empty, successful list; an errors key marks failure
			// and keeps the response indented as the message.
			JSONArray defaultInstancePermissionsArr = json.has("acl") ? json.getJSONArray("acl") : null;
			int len = (defaultInstancePermissionsArr != null) ? defaultInstancePermissionsArr.length() : 0;
			for (int i=0; i<len; i++) {
				P8InstancePermission defaultInstancePermission = new P8InstancePermission(defaultInstancePermissionsArr.getJSONObject(i));
				defaultInstancePermissions.add(defaultInstancePermission);
				// Entries repeating an id or display name overwrite the earlier map entry while
				// the list keeps both; entries lacking the key share the null key.
				defaultInstancePermissionById.put(defaultInstancePermission.getId(), defaultInstancePermission);
				defaultInstancePermissionByDisplayName.put(defaultInstancePermission.getDisplayName(), defaultInstancePermission);
			}
		}
		else {
			success = false;
			errorMessage = json.toString(1);
			
		}
	}
	
	public boolean isModified() {
		return isModified;
	}
	
	public void resetModified() {
		this.isModified = false;
	}
	
	public boolean isDefaultInstancePermissions() {
		return isDefaultInstancePermissions;
	}

	public boolean hasInstancePermissionWithDisplayName(String displayName) {
		if (defaultInstancePermissionByDisplayName.get(displayName) != null) return true;
		return false;
	}
	
	public boolean hasInstancePermissionWithId(String id) {
		if (defaultInstancePermissionById.get(id) != null) return true;
		return false;
	}

	public P8InstancePermission getInstancePermissionByDisplayName(String displayName) {
		return defaultInstancePermissionByDisplayName.get(displayName);
	}
	
	public P8InstancePermission getInstancePermissionById(String id) {
		return defaultInstancePermissionById.get(id);
	}
	
	public void addInstancePermission(P8InstancePermission newPermission) {
		// Duplicates are judged by display name only; a permission with a new display name is
		// added even if its id is already present, replacing the id-map entry.
		if (!hasInstancePermissionWithDisplayName(newPermission.getDisplayName())) {
			defaultInstancePermissions.add(newPermission);
			defaultInstancePermissionById.put(newPermission.getId(), newPermission);
			defaultInstancePermissionByDisplayName.put(newPermission.getDisplayName(), newPermission);
			this.isModified = true;
		}
	}
	
	public void removeInstancePermissionByDisplayName(String displayName) {
		P8InstancePermission existingPermission = getInstancePermissionByDisplayName(displayName);
		if (existingPermission != null) {
			// List removal uses equals, which P8InstancePermission does not override, so the same
			// object found in the display-name map is removed.
			defaultInstancePermissions.remove(existingPermission);
			defaultInstancePermissionById.remove(existingPermission.getId());
			defaultInstancePermissionByDisplayName.remove(existingPermission.getDisplayName());
			this.isModified = true;
		}
	}
	
	public JSONArray getPermissionsForEntryTemplateAttributesUpdate() {
		JSONArray result = new JSONArray();
		// Keeps list order; missing integer fields come through as -1, and roleName is always a
		// JSON null.
		for (P8InstancePermission permission : this.defaultInstancePermissions) {
			JSONObject entry = new JSONObject();
			entry.put("granteeName", permission.getGranteeName());
			entry.put("accessType", permission.getAccessType());
			entry.put("accessMask", permission.getAccessMask());
			entry.put("granteeType", permission.getGranteeType());
			entry.put("inheritableDepth", permission.getInheritableDepth());
			entry.put("roleName", JSONObject.NULL);
			result.put(entry);
		}
		return result;
	}
	
	public String toString() {
		if (!success) return new StringBuilder("Error: ").append(getErrorMessage()).toString();
		// The heading follows the constructor flag: "Default instance security" or "Instance
		// security".
		StringBuilder sb = new StringBuilder(isDefaultInstancePermissions ? "Default instance" : "Instance");
		sb.append(" security:\n");
		int len = defaultInstancePermissions.size();
		for (int i=0; i<len; i++) {
			P8InstancePermission defaultInstancePermission = defaultInstancePermissions.get(i);
			sb.append("  ").append(defaultInstancePermission.toString());
			if (i<len-1) sb.append("\n");
		}
		return sb.toString();
	}
}
