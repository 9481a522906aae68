package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractResult;

/**
 * Outcome of managing a redaction reason; the reply's messages decide success.
 */
public class P8ManageRedactionReasonResult extends AbstractResult {

	public P8ManageRedactionReasonResult() {
	}
}
