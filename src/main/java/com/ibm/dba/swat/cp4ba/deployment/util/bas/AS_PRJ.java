/*
 * Studio project reported as BAS_PROJECT_TYPE.AS, built from explicit fields or straight from a
 * JSON record. The JSON constructor is public, and there is no parse factory or error constructor.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;

import org.json.JSONObject;

/**
 * Automation service project of the studio.
 */
public class AS_PRJ extends BASTypeBaseImpl {

	public AS_PRJ(String displayName, String acronym, String id, String defaultBranchId, String defaultBranchName, String repoId) {
		super(displayName, acronym, id, defaultBranchId, defaultBranchName, repoId);
	}

	public AS_PRJ(JSONObject project) {
		super(project);
	}

	public BAS_PROJECT_TYPE getType() {
		return BAS_PROJECT_TYPE.AS;
	}
}
