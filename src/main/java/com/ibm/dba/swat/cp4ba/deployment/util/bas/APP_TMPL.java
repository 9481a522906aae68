/*
 * Studio project reported as BAS_PROJECT_TYPE.BAA_TEMPLATE, built only from explicit fields; this
 * class offers no error or JSON constructor.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;

/**
 * Application template project of the studio.
 */
public class APP_TMPL extends BASTypeBaseImpl {

	public APP_TMPL(String displayName, String acronym, String id, String defaultBranchId, String defaultBranchName, String repoId) {
		super(displayName, acronym, id, defaultBranchId, defaultBranchName, repoId);
	}

	public BAS_PROJECT_TYPE getType() {
		return BAS_PROJECT_TYPE.BAA_TEMPLATE;
	}
}
