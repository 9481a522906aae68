package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractResult;

/**
 * Outcome of saving the repository-level redaction editors; the reply's messages decide success.
 */
public class P8UpdateRedactionPermissionsResult extends AbstractResult {

	public P8UpdateRedactionPermissionsResult() {
	}
}
