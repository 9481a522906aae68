package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.shared;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.PRINCIPLETYPE;

import java.util.List;

import org.json.JSONObject;

/**
 * A user or group of a navigator sub-action config with what to do with it (add / remove) and the
 * access it gets, e.g. {"action":"add","name":"alex","entityType":"user","permission":"allow"}.
 */
public class Entity {
	private static final String ACTION_KEY = "action";
	private static final String NAME = "name";
	private static final String ENTITYTYPE = "entityType";
	private static final String PERMISSION = "permission";

	public ACTION action;
	public String name;
	public PRINCIPLETYPE entityType;
	public ACCESSTYPE permission;

	public Entity(ACTION action, String name, PRINCIPLETYPE entityType, ACCESSTYPE permission) {
		this.action = action;
		this.name = name;
		this.entityType = entityType;
		this.permission = permission;
	}

	/**
	 * The permission must be one of the valid access types; "action" defaults to add.
	 */
	public Entity(List<ACCESSTYPE> validPermissions, JSONObject json) {
		this.action = json.has(ACTION_KEY) ? ACTION.parse(ACTION.ADD_REMOVE, json.getString(ACTION_KEY)) : ACTION.ADD;
		this.name = json.has(NAME) ? json.getString(NAME) : null;
		this.entityType = json.has(ENTITYTYPE) ? PRINCIPLETYPE.parse(json.getString(ENTITYTYPE)) : PRINCIPLETYPE.USER;
		this.permission = json.has(PERMISSION) ? ACCESSTYPE.parse(validPermissions, json.getString(PERMISSION)) : validPermissions.get(0);
	}

	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		result.put(ACTION_KEY, this.action.label);
		result.put(NAME, this.name);
		result.put(ENTITYTYPE, this.entityType.label);
		result.put(PERMISSION, this.permission.label);
		return result;
	}

	@Override
	public String toString() {
		return "Entity: " + this.action + " " + this.entityType + " '" + this.name + "' (" + this.permission + ")";
	}
}
