/*
 * Defines the workflow project variant of BASTypeBaseImpl in three constructor forms: one for
 * errors, one with the project and branch fields, and one that also takes last-modified user
 * names.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;

/**
 * Workflow project type; passes every constructor argument through in the same order and always
 * reports BAS_PROJECT_TYPE.WF_PA.
 */
public class WF_PA extends BASTypeBaseImpl {
	
	/**
	 * Error-only form: the base class receives just the message and none of the project fields.
	 */
	public WF_PA(String errorMessage) {
		super(errorMessage);
	}
	public WF_PA(String displayName, String acronym, String id, String defaultBranchId, String defaultBranchName, String repoId) {
		super(displayName, acronym, id, defaultBranchId, defaultBranchName, repoId);
	}
	/**
	 * Extends the six-argument form with the two last-modified user names, placed after repoId.
	 */
	public WF_PA(String displayName, String acronym, String id, String defaultBranchId, String defaultBranchName, String repoId, String lastModifiedFullUserName, String lastModifiedUserName) {
		super(displayName, acronym, id, defaultBranchId, defaultBranchName, repoId, lastModifiedFullUserName, lastModifiedUserName);
	}
	
	public BAS_PROJECT_TYPE getType() {
		return BAS_PROJECT_TYPE.WF_PA;
	}
}
