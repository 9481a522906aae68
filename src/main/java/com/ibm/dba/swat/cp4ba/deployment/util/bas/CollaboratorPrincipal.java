/*
 * Models one user or group on a collaborator list, keeping typed fields and a backing JSON object
 * in step: each setter writes both. A CollaboratorPrincipalPermissions child reports its changes
 * back through permissionUpdated, so the JSON carries the child's latest state. getJSONForPost
 * derives the request body, areEqual compares the name and permission flags, and mergeLists uses
 * areEqual to pick which target principals still need to be sent.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CollaboratorPrincipal {
	/**
	 * The JSON constructor keeps the caller's object, so changes made here show up in it too.
	 */
	private JSONObject jsonObj;
	
	private String name;
	private String fullName;
	private String type;					//user/group
	private String description;
	
	private CollaboratorPrincipalPermissions permissions;
	
	public CollaboratorPrincipal(String name, String type) {
		this.jsonObj = new JSONObject();
		setName(name);
		setType(type);
	}

	public CollaboratorPrincipal(JSONObject jsonObj) {
		this.jsonObj = jsonObj;
		
		this.name = jsonObj.has("name") ? jsonObj.getString("name") : null;
		//name may be a DN: keep the value of its first attribute
		int equalIndex = this.name != null ? this.name.indexOf("=") : -1;
		// For example, cn=alpha,ou=x gives alpha, and uid=alpha with no comma also gives alpha.
		// The short name is written back into the JSON.
		if (this.name != null && equalIndex != -1) {
			int commaIndex = this.name.indexOf(",", equalIndex);
			this.name = this.name.substring(equalIndex+1, commaIndex != -1 ? commaIndex : this.name.length());
			jsonObj.put("name", this.name);
		}
		this.fullName = jsonObj.has("full_name") ? jsonObj.getString("full_name") : null;
		this.type = jsonObj.has("type") ? jsonObj.getString("type") : null;
		this.description = jsonObj.has("description") ? jsonObj.getString("description") : null;
		
		//permissions; a principal written by getJSONForPost (as toJSON writes it) has them as "permission_details"
		JSONObject permissionsObj = jsonObj.has("permissions") ? jsonObj.getJSONObject("permissions") : jsonObj.optJSONObject("permission_details");
		// Without either key, permissions stays null, which toString prints as -not set-.
		this.permissions = permissionsObj != null ? new CollaboratorPrincipalPermissions(this, permissionsObj) : null;
	}

	/**
	 * Called by the permissions child from each of its setters, so this principal's JSON picks up
	 * the new permission object.
	 */
	protected void permissionUpdated(CollaboratorPrincipalPermissions permissions) {
		this.permissions = permissions;
		this.jsonObj.put("permissions", permissions.getJSONObj());
	}
	
	//***

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
		this.jsonObj.put("name", name);
	}

	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
		this.jsonObj.put("full_name", fullName);
	}

	public boolean isUser() {
		return "user".equalsIgnoreCase(this.type);
	}
	public boolean isGroup() {
		return "group".equalsIgnoreCase(this.type);
	}
	public String getType() {
		return this.type;
	}
	public void setType(String type) {
		this.type = type;
		this.jsonObj.put("type", type);
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
		this.jsonObj.put("description", description);
	}

	public CollaboratorPrincipalPermissions getPermissions() {
		return permissions;
	}
	/**
	 * Also makes this principal the child's parent, so later changes to the child flow back
	 * through permissionUpdated.
	 */
	public void setPermissions(CollaboratorPrincipalPermissions permissions) {
		this.permissions = permissions;
		this.jsonObj.put("permissions", permissions.getJSONObj());
		permissions.setParent(this);
	}

	//***
	
	public JSONObject getJSON() {
		return this.jsonObj;
	}
	public JSONObject getJSONForPost() {
		//Remove "description" and "full_name" from the info we send; "permissions" is sent as "permission_details"
		
		JSONObject copy = new JSONObject(this.jsonObj.toString());
		if (copy.has("permissions")) {
			//add permission_details
			JSONObject permissions = copy.getJSONObject("permissions");
			copy.put("permission_details", permissions);
		}
		if (copy.has("full_name")) {
			copy.remove("full_name");
		}
		if (copy.has("description")) {
			copy.remove("description");
		}
		if (copy.has("permissions")) {
			copy.remove("permissions");
		}
		return copy;
	}

	//***

	public String toString() {
		return new StringBuilder("Name '").append(this.name).append("', Full name '").append(this.fullName).append("', Type '").append(this.type).append("', Description '").append(this.description).append("', Permissions: ").append(this.permissions!=null? this.permissions.toString() : "-not set-").toString();
	}

	/**
	 * Names are checked from both sides, so two null names match but a null name against a
	 * non-null one does not. Permissions compare only the read, write and admin flags, not the
	 * permission level.
	 */
	public boolean areEqual(CollaboratorPrincipal other, boolean isNonCaseSensative) {
		if (isNonCaseSensative) {
			if (this.name != null && !this.name.equalsIgnoreCase(other.name)) return false;
			if (other.name != null && !other.name.equalsIgnoreCase(this.name)) return false;
		}
		else {
			if (this.name != null && !this.name.equals(other.name)) return false;
			if (other.name != null && !other.name.equals(this.name)) return false;
		}
		
		if (this.permissions != null && !this.permissions.areEqual(other.permissions)) return false;
		if (other.permissions != null && !other.permissions.areEqual(this.permissions)) return false;
		return true;
	}
	
	//***
	
	public static List<CollaboratorPrincipal> mergeLists(List<CollaboratorPrincipal> current, List<CollaboratorPrincipal> target, boolean isNonCaseSensative) {
		List<CollaboratorPrincipal> result = new ArrayList<>();
		
		//make list of current
		Map<String/*name*/,CollaboratorPrincipal> lookupMap = new HashMap<>();
		for (CollaboratorPrincipal collab : current) {
			// Lowercasing with a fixed locale keeps case-insensitive keys stable whatever the
			// default locale is.
			String name = isNonCaseSensative ? collab.getName().toLowerCase(Locale.ENGLISH) : collab.getName(); 
			lookupMap.put(name, collab);
		}
		
		for (CollaboratorPrincipal collab : target) {
			String name = isNonCaseSensative ? collab.getName().toLowerCase(Locale.ENGLISH) : collab.getName();
			CollaboratorPrincipal collaborator = lookupMap.get(name);
			if (collaborator == null) {
				//add
				result.add(collab);
			}
			else {
				if (!collab.areEqual(collaborator, isNonCaseSensative)) {
					//not equal, so add
					result.add(collab);
				}

				//equal: ignore
			}
		}
		
		return result;
	}
}
