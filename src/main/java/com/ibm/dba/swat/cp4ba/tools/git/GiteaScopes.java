package com.ibm.dba.swat.cp4ba.tools.git;

/**
 * Scopes of a Gitea access token.
 */
public enum GiteaScopes {
	SCOPE_ORG_ADMIN("admin:org"),
	SCOPE_REPO("repo"),
	SCOPE_REPO_DELETE("delete_repo");

	public final String label;

	GiteaScopes(String label) {
		this.label = label;
	}
}
