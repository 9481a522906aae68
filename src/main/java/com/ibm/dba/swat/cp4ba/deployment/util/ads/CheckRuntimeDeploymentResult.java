/*
 * Result whose success-message setter also marks it successful, so both change together.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

public class CheckRuntimeDeploymentResult extends AbstractBaseResult {
	
	public void setSuccessMessage(String successMessage) {
		this.successMessage=successMessage;
		success=true;
	}
	
}
