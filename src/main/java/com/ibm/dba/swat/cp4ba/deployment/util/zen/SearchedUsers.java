/*
 * Collects the users an LDAP search returned, or the error it failed with; setError clears the
 * success flag, and lookups by name scan the collected list in order.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.zen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Result of the platform's LDAP user search.
 */
public class SearchedUsers {
	private boolean success = true;
	private String errorMessage;
	public List<SearchedUser> users = new ArrayList<SearchedUser>();

	/**
	 * Appends rather than replaces, so calling it twice keeps the users of both arrays.
	 */
	public void setUsers(JSONArray json) {
		for (int i = 0; i < json.length(); i++)
			users.add(new SearchedUser(json.getJSONObject(i)));
	}

	public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/** The user of exactly this name, or null. */
	public SearchedUser getUser(String username) {
		// The first exact, case-sensitive name match wins; users without a name never match, and a
		// null argument finds nobody.
		for (SearchedUser user : users)
			if (user.username != null && user.username.equals(username)) return user;
		return null;
	}

	public boolean hasUser(String username) {
		return getUser(username) != null;
	}
}
