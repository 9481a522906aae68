/*
 * Holds one principal's read, write and admin flags plus an optional permission level, mirrored
 * into a JSON object that the parent principal embeds. Each setter enforces a hierarchy among the
 * flags, updates the JSON, and then notifies the parent, if one is set, through permissionUpdated.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import org.json.JSONObject;

public class CollaboratorPrincipalPermissions {
	/**
	 * Set by the parent-taking constructors or by setParent; while it is null, setters skip the
	 * notification.
	 */
	private CollaboratorPrincipal parent;
	private JSONObject jsonObj;
	
	private boolean read;
	private boolean write;					//removes admin, adds read
	private boolean admin;					//adds read, and write when set
	private String permissionLevel;
	
	
	public CollaboratorPrincipalPermissions() {
		this.jsonObj = new JSONObject();
	}
	public CollaboratorPrincipalPermissions(CollaboratorPrincipal parent, boolean read, boolean write, boolean admin, String permissionLevel) {
		this.parent = parent;
		init(read, write, admin, permissionLevel);
	}

	public CollaboratorPrincipalPermissions(boolean read, boolean write, boolean admin, String permissionLevel) {
		init(read, write, admin, permissionLevel);
	}
	
	/**
	 * Order matters here. setWrite and setAdmin both force read to true and setAdmin runs last, so
	 * read ends true whatever is passed, and admin true also makes write true. For example,
	 * (false, false, true) yields all three flags true.
	 */
	private void init(boolean read, boolean write, boolean admin, String permissionLevel) {
		this.jsonObj = new JSONObject();
		setRead(read);
		setWrite(write);
		setAdmin(admin);
		setPermissionLevel(permissionLevel);
	}

	public CollaboratorPrincipalPermissions(CollaboratorPrincipal parent, JSONObject jsonObj) {
		this.parent = parent;
		
		this.jsonObj = jsonObj;
		
		// Missing flags default to false and a missing level to null. The given JSON object is
		// kept, not copied.
		this.read = jsonObj.has("read") ? jsonObj.getBoolean("read") : false;
		this.write = jsonObj.has("write") ? jsonObj.getBoolean("write") : false;
		this.admin = jsonObj.has("administration") ? jsonObj.getBoolean("administration") : false;
		this.permissionLevel = jsonObj.has("permission_level") ? jsonObj.getString("permission_level") : null;
	}

	public void setParent(CollaboratorPrincipal parent) {
		this.parent = parent;
	}

	//***
	
	public boolean hasRead() {
		return read;
	}
	/**
	 * Setting read resets write and admin to false, whether read is true or false.
	 */
	public void setRead(boolean read) {
		this.read = read;
		this.jsonObj.put("read", read);
		
		this.write = false;
		this.jsonObj.put("write", false);
		
		this.admin = false;
		this.jsonObj.put("administration", false);
		
		if (parent != null) parent.permissionUpdated(this);
	}

	public boolean hasWrite() {
		return write;
	}
	public void setWrite(boolean write) {
		this.read = true;
		this.jsonObj.put("read", true);

		this.write = write;
		this.jsonObj.put("write", write);
		
		this.admin = false;
		this.jsonObj.put("administration", false);
		
		if (parent != null) parent.permissionUpdated(this);
	}

	public boolean hasAdmin() {
		return admin;
	}
	public void setAdmin(boolean admin) {
		// Clearing admin keeps the current write value, unlike setWrite and setRead, which both
		// clear admin.
		this.read = true;
		this.jsonObj.put("read", true);
		
		if (admin) {
			this.write = true;
			this.jsonObj.put("write", true);
		}
		
		this.admin = admin;
		this.jsonObj.put("administration", admin);

		if (parent != null) parent.permissionUpdated(this);
	}

	public String getPermissionLevel() {
		return permissionLevel;
	}
	public void setPermissionLevel(String permissionLevel) {
		this.permissionLevel = permissionLevel;
		// A null level removes the key rather than storing a JSON null.
		if (permissionLevel == null) {
			this.jsonObj.remove("permission_level");
		}
		else {
			this.jsonObj.put("permission_level", permissionLevel);
		}

		if (parent != null) parent.permissionUpdated(this);
	}

	//***

	public JSONObject getJSONObj() {
		return this.jsonObj;
	}
	public JSONObject getJSONObjForPost() {
		//remove permission_level
		JSONObject copy = new JSONObject(this.jsonObj.toString());
		if (copy.has("permission_level")) {
			copy.remove("permission_level");
		}
		return copy;
	}
	
	//***

	public boolean areEqual(CollaboratorPrincipalPermissions other) {
		if (this.read != other.read) return false;
		if (this.write != other.write) return false;
		if (this.admin != other.admin) return false;
		return true;
	}
	
	//***
	
	public String toString() {
		return new StringBuilder("Read '").append(this.read).append("', Write '").append(this.write).append("', Admin '").append(this.admin).append("', Permission level '").append(this.permissionLevel).append("'").toString();
	}
	public String toStringSimple() {
		// Reports the highest flag that is set, then falls back to the level text, then to
		// -Undefined- when nothing is set.
		if (this.admin) return "Admin";
		if (this.write) return "Edit";
		if (this.read) return "Read";
		if (this.permissionLevel != null) return this.permissionLevel;
		return "-Undefined-";
	}
}
