package com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractResult;

/**
 * Outcome of saving a copied or edited desktop; the reply's messages decide success.
 */
public class SaveDesktopResult extends AbstractResult {

	public SaveDesktopResult() {
	}

	public SaveDesktopResult(String errorMessage) {
		setError(errorMessage);
	}
}
