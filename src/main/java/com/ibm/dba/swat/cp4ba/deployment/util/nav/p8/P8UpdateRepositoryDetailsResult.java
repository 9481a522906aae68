package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractResult;

/**
 * Outcome of saving P8 repository settings; the reply's messages decide success.
 */
public class P8UpdateRepositoryDetailsResult extends AbstractResult {

	public P8UpdateRepositoryDetailsResult() {
	}

	public P8UpdateRepositoryDetailsResult(String errorMessage) {
		setError(errorMessage);
	}
}
