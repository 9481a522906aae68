/*
 * Holds a user or group with its grantee type, distinguished name and display name, built either
 * from reply JSON or from a P8 user/group search hit. toString shows the type's label, the display
 * name and the name.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult;

import org.json.JSONObject;

/**
 * A user or group assigned to a project area; name is the distinguished name.
 */
public class UserGroup {
	public GRANTEETYPE type;
	public String name;
	public String displayName;

	public UserGroup(GRANTEETYPE type, JSONObject json) {
		this.type = type;
		this.name = json.has("name") && !json.isNull("name") ? json.getString("name") : null;
		// A missing or JSON-null displayName falls back to the name, so it is null only when the
		// name is too.
		this.displayName = json.has("displayName") && !json.isNull("displayName") ? json.getString("displayName") : this.name;
	}

	public UserGroup(P8UserGroupSearchResult.P8UserGroup userOrGroup) {
		this.type = userOrGroup.type;
		this.name = userOrGroup.distinguishedName;
		this.displayName = userOrGroup.displayName;
	}

	@Override
	public String toString() {
		return type.label + " '" + displayName + "' (" + name + ")";
	}
}
