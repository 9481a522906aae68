package com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractResult;

/**
 * Outcome of deleting a desktop; the reply's messages decide success.
 */
public class DesktopDeletionResult extends AbstractResult {

	public DesktopDeletionResult() {
	}

	public DesktopDeletionResult(String errorMessage) {
		setError(errorMessage);
	}
}
