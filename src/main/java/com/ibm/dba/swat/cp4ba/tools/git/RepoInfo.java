package com.ibm.dba.swat.cp4ba.tools.git;

/**
 * State of a repository after a lookup or deletion.
 */
public class RepoInfo {
	public final String name;
	public boolean doesExist;
	public boolean isDeleted;
	public String errorMessage;

	public RepoInfo(String name) {
		this.name = name;
	}

	public boolean hasError() {
		return errorMessage != null;
	}
}
