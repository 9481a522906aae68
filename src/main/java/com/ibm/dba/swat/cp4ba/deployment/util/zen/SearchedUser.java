package com.ibm.dba.swat.cp4ba.deployment.util.zen;

import org.json.JSONObject;

/**
 * A user found by the platform's LDAP search, with what is needed to onboard it.
 */
public class SearchedUser {
	public String username;
	public String displayName;
	public String email;
	public String realmName;

	public SearchedUser(JSONObject json) {
		this.username = json.optString("username", null);
		this.displayName = json.optString("displayName", this.username);
		this.email = json.optString("email", null);
		this.realmName = json.optString("realm_name", null);
	}
}
