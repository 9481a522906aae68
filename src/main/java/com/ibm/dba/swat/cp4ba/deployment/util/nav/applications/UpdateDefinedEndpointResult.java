package com.ibm.dba.swat.cp4ba.deployment.util.nav.applications;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractResult;

/**
 * Outcome of setting the defined endpoint of an automation service; the reply's messages decide
 * success.
 */
public class UpdateDefinedEndpointResult extends AbstractResult {

	public UpdateDefinedEndpointResult() {
	}
}
