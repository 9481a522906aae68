/*
 * Studio project reported as BAS_PROJECT_TYPE.CONTENT. It can be built three ways: from an error
 * message, from explicit fields, or from the studio's JSON record through parse.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;

import org.json.JSONObject;

/**
 * Document processing project of the studio.
 */
public class ADP_PRJ extends BASTypeBaseImpl {

	public ADP_PRJ(String errorMessage) {
		super(errorMessage);
	}

	public ADP_PRJ(String displayName, String acronym, String id, String defaultBranchId, String defaultBranchName, String repoId) {
		super(displayName, acronym, id, defaultBranchId, defaultBranchName, repoId);
	}

	/**
	 * Private, so JSON records enter only through the static parse factory.
	 */
	private ADP_PRJ(JSONObject project) {
		super(project);
	}

	public static ADP_PRJ parse(JSONObject project) {
		return new ADP_PRJ(project);
	}

	public BAS_PROJECT_TYPE getType() {
		return BAS_PROJECT_TYPE.CONTENT;
	}
}
