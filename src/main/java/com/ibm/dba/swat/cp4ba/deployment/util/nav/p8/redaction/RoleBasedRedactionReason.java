/*
 * Holds one redaction reason, read from the navigator's JSON or created in code, and records
 * whether setName or setDescription actually changed it, so the caller knows whether it needs
 * saving.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import org.json.JSONObject;

/**
 * A redaction reason (name and description), offered when redacting.
 */
public class RoleBasedRedactionReason {

	private String id;
	private String name;
	private String description;
	private boolean isModified;

	public RoleBasedRedactionReason(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public RoleBasedRedactionReason(JSONObject json) {
		this.id = json.optString("id", null);
		this.name = json.optString("name", null);
		this.description = json.optString("description", null);
	}

	public String getId() { return this.id; }
	public String getName() { return this.name; }

	/**
	 * Only a different value marks the reason modified. A null argument throws
	 * NullPointerException, because equals is called on it.
	 */
	public void setName(String name) {
		if (!name.equals(this.name)) {
			this.name = name;
			this.isModified = true;
		}
	}

	public void setDescription(String description) {
		if (!description.equals(this.description)) {
			this.description = description;
			this.isModified = true;
		}
	}

	public boolean isModified() {
		return this.isModified;
	}

	/**
	 * A null id or description leaves its key out, since JSONObject.put drops null values.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("id", this.id).put("name", this.name).put("description", this.description);
	}

	@Override
	public String toString() {
		return "Redaction reason '" + this.name + "' (" + this.id + ")";
	}
}
