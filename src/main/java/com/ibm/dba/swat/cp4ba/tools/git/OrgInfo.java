package com.ibm.dba.swat.cp4ba.tools.git;

import java.util.ArrayList;
import java.util.List;

/**
 * State of an organization after a lookup, creation or deletion; with a deletion of its
 * repositories, the outcome for each of them.
 */
public class OrgInfo {
	public final String name;
	public boolean doesExist;
	public boolean created;
	public boolean deleted;
	public String errorMessage;
	public final List<RepoInfo> deletedRepos = new ArrayList<RepoInfo>();

	public OrgInfo(String name) {
		this.name = name;
	}

	public boolean wasDeleted() {
		return deleted;
	}

	public boolean hasError() {
		return errorMessage != null;
	}

	public boolean hasDeletedReposMsg() {
		return !deletedRepos.isEmpty();
	}

	public String getDeletedReposMsg(int indent) {
		StringBuilder sb = new StringBuilder();
		for (RepoInfo repo : deletedRepos) {
			for (int i = 0; i < indent; i++) sb.append("  ");
			sb.append("Repository '").append(repo.name).append("' ")
				.append(repo.isDeleted ? "deleted" : "not deleted - Error '" + repo.errorMessage + "'").append("\n");
		}
		return sb.toString();
	}
}
