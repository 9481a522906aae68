package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import org.json.JSONObject;

/**
 * One permission entry of an application: a user or group name, and in a configuration whether it
 * is to be added or removed. Entries read from the navigator keep their full JSON, which is what
 * is sent back when permissions are set.
 */
public class Permission {

	private String action;
	private String name;
	private JSONObject json;

	public Permission(String action, String name) {
		this.action = action;
		this.name = name;
	}

	public Permission(JSONObject json) {
		this.json = json;
		this.action = json.has("action") ? json.getString("action") : null;
		this.name = json.has("name") ? json.getString("name") : null;
	}

	public String getName() {
		return this.name;
	}

	public boolean isAdd() {
		return "add".equalsIgnoreCase(this.action);
	}

	public boolean isRemove() {
		return "remove".equalsIgnoreCase(this.action);
	}

	public JSONObject toJSON() {
		if (this.json != null) {
			return this.json;
		}
		JSONObject result = new JSONObject();
		result.put("action", this.action);
		result.put("name", this.name);
		return result;
	}

	@Override
	public String toString() {
		return "Permission '" + this.name + "'" + (this.action != null ? " (" + this.action + ")" : "");
	}
}
