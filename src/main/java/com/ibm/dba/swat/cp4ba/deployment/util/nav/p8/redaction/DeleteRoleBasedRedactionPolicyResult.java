package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractResult;

/**
 * Outcome of deleting a redaction policy; the reply's messages decide success.
 */
public class DeleteRoleBasedRedactionPolicyResult extends AbstractResult {

	public DeleteRoleBasedRedactionPolicyResult() {
	}
}
