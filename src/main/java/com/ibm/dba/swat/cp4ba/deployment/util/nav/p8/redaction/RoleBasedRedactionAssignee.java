/*
 * Holds one principal (user or group) with an allow or deny permission. It is built either from a
 * directory search hit or from the navigator's assignee JSON, and toJSON writes it back in the
 * same "isGroup"/"deny" flag shape that the JSON constructor reads. The nested REDACTION enum
 * parses the two permission kinds strictly, whereas PRINCIPLETYPE.parse returns null for an
 * unknown label.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.PRINCIPLETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult.P8UserGroup;

import org.json.JSONObject;

/**
 * A user or group assigned to a redaction role, or given the right to edit redactions (REDACTION)
 * or redaction policies (POLICY), with allow or deny.
 */
public class RoleBasedRedactionAssignee {

	public enum REDACTION {
		REDACTION("redaction"),
		POLICY("policy");

		public final String label;

		private REDACTION(String label) {
			this.label = label;
		}

		/**
		 * Matches the label ignoring case. Null or any other string throws
		 * IllegalArgumentException, so a caller never gets null back.
		 */
		public static REDACTION parse(String value) {
			for (REDACTION type : values()) {
				if (type.label.equalsIgnoreCase(value)) return type;
			}
			throw new IllegalArgumentException(value + " is not a valid redaction permission type. Valid are [redaction, policy]");
		}
	}

	private ACCESSTYPE permission;
	private PRINCIPLETYPE principleType;
	private String name;
	private String displayName;
	private String shortName;
	private String distinguishedName;
	private String id;

	public RoleBasedRedactionAssignee(ACCESSTYPE permission, P8UserGroup userOrGroup) {
		this.permission = permission;
		// The principal type comes from isGroup() of the search hit, and the remaining fields are
		// read from the hit's public fields.
		this.principleType = userOrGroup.isGroup() ? PRINCIPLETYPE.GROUP : PRINCIPLETYPE.USER;
		this.name = userOrGroup.name;
		this.displayName = userOrGroup.displayName;
		this.shortName = userOrGroup.shortName;
		this.distinguishedName = userOrGroup.distinguishedName;
		this.id = userOrGroup.id;
	}

	/**
	 * An assignee as the navigator lists it in a role ("isGroup", "deny" flags).
	 */
	public RoleBasedRedactionAssignee(JSONObject json) {
		// optBoolean falls back to false, so a missing "deny" gives ALLOW and a missing "isGroup"
		// gives USER.
		this.permission = json.optBoolean("deny") ? ACCESSTYPE.DENY : ACCESSTYPE.ALLOW;
		this.principleType = json.optBoolean("isGroup") ? PRINCIPLETYPE.GROUP : PRINCIPLETYPE.USER;
		this.name = json.optString("name", null);
		this.displayName = json.optString("displayName", null);
		this.shortName = json.optString("shortName", null);
		// A missing "distinguishedName" falls back to the name. For example, {"name":"jdoe"} gives
		// distinguishedName "jdoe", which lets hasAssigneeByName in RoleBasedRedactionRole match
		// on either field.
		this.distinguishedName = json.optString("distinguishedName", this.name);
		this.id = json.optString("id", null);
	}

	public static RoleBasedRedactionAssignee getAllowAssignee(P8UserGroup userOrGroup) {
		return new RoleBasedRedactionAssignee(ACCESSTYPE.ALLOW, userOrGroup);
	}

	public ACCESSTYPE getPermission() { return this.permission; }
	public PRINCIPLETYPE getPrincipleType() { return this.principleType; }
	public String getName() { return this.name; }
	public String getDisplayName() { return this.displayName; }
	public String getShortName() { return this.shortName; }
	public String getDistinguishedName() { return this.distinguishedName; }
	public String getId() { return this.id; }

	/**
	 * JSONObject.put with a null value removes the key, so unset name fields are left out of the
	 * output instead of being written as null.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("name", this.name).put("displayName", this.displayName).put("shortName", this.shortName)
				.put("distinguishedName", this.distinguishedName).put("id", this.id)
				.put("isGroup", this.principleType == PRINCIPLETYPE.GROUP).put("deny", this.permission == ACCESSTYPE.DENY);
	}

	@Override
	public String toString() {
		return "Assignee: " + this.principleType.label + " '" + this.displayName + "' (" + this.name + ", " + this.permission.label + ")";
	}
}
