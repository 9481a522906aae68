/*
 * Holds the data shared by all studio project types, while each subclass supplies getType. An
 * instance is either a project read from the studio or a failed request that carries only an error
 * message. The constructors chain down to the eight-argument one, which fills every data field but
 * the error message.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import org.json.JSONObject;

/**
 * Common data of a studio project. Built with an error message it stands for a failed request:
 * isSuccess() is false and getError() holds the message.
 */
public abstract class BASTypeBaseImpl implements BASType {
	public String displayName;
	public String acronym;
	public String id;
	public String defaultBranchId;
	public String defaultBranchName;
	public String repoId;
	public String lastModifiedFullUserName;
	public String lastModifiedUserName;
	public String snapshot;
	public String errorMessage;

	/**
	 * Only the message is set, so every data field stays null and isSuccess() returns false.
	 */
	public BASTypeBaseImpl(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public BASTypeBaseImpl(String displayName, String acronym, String id, String defaultBranchId, String defaultBranchName, String repoId) {
		// The last-modified user names are passed as null, so their getters return null for
		// projects built this way.
		this(displayName, acronym, id, defaultBranchId, defaultBranchName, repoId, null, null);
	}

	public BASTypeBaseImpl(String displayName, String acronym, String id, String defaultBranchId, String defaultBranchName, String repoId, String lastModifiedFullUserName, String lastModifiedUserName) {
		this.displayName = displayName;
		this.acronym = acronym;
		this.id = id;
		this.defaultBranchId = defaultBranchId;
		this.defaultBranchName = defaultBranchName;
		this.repoId = repoId;
		this.lastModifiedFullUserName = lastModifiedFullUserName;
		this.lastModifiedUserName = lastModifiedUserName;
	}

	/**
	 * Reads a project as the studio repository returns it.
	 */
	public BASTypeBaseImpl(JSONObject project) {
		// Maps the repository keys onto fields, and any missing key becomes null; for example
		// {"display_name":"Claims","name":"CLM","id":"p1"} gives displayName "Claims", acronym
		// "CLM", id "p1" and null for the rest.
		this(project.optString("display_name", null), project.optString("name", null), project.optString("id", null), project.optString("default_branch_id", null),
				project.optString("default_branch_name", null), project.optString("repo_id", null), project.optString("last_modified_user_full_name", null),
				project.optString("last_modified_user_name", null));
	}

	public String getDisplayName() { return displayName; }
	public String getAcronym() { return acronym; }
	public String getId() { return id; }
	public String getDefaultBranchId() { return defaultBranchId; }
	public String getDefaultBranchName() { return defaultBranchName; }
	public String getRepoId() { return repoId; }
	public String getLastModifiedFullUserName() { return lastModifiedFullUserName; }
	public String getLastModifiedUserName() { return lastModifiedUserName; }
	/**
	 * Success depends only on errorMessage, so a project built by a data constructor counts as
	 * successful even if all its fields are null.
	 */
	public boolean isSuccess() { return errorMessage == null; }
	public String getError() { return errorMessage; }

	@Override
	public String toString() {
		// Uses the subclass's type label; for example a failed request for a project named
		// "Claims" ends with ", error '...'" after id 'null'.
		return getType().label + " '" + displayName + "' (" + acronym + "), id '" + id + "'" + (errorMessage != null ? ", error '" + errorMessage + "'" : "");
	}
}
