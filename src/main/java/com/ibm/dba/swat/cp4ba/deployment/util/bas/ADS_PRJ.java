/*
 * Studio project reported as BAS_PROJECT_TYPE.ADS that adds designerUrl to the fields the base
 * class holds. It can be built from an error message, from explicit fields, or from JSON through
 * parse.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;

import org.json.JSONObject;

/**
 * Decision project of the studio; designerUrl is where the decision designer serves it.
 */
public class ADS_PRJ extends BASTypeBaseImpl {
	public String designerUrl;

	public ADS_PRJ(String errorMessage) {
		super(errorMessage);
	}

	public ADS_PRJ(String displayName, String acronym, String id, String defaultBranchId, String defaultBranchName, String repoId, String designerUrl) {
		super(displayName, acronym, id, defaultBranchId, defaultBranchName, repoId);
		this.designerUrl = designerUrl;
	}

	private ADS_PRJ(JSONObject project) {
		super(project);
		// A record without a designerUrl entry leaves the field null rather than empty.
		this.designerUrl = project.optString("designerUrl", null);
	}

	public static ADS_PRJ parse(JSONObject project) {
		return new ADS_PRJ(project);
	}

	public BAS_PROJECT_TYPE getType() {
		return BAS_PROJECT_TYPE.ADS;
	}
}
