/*
 * Result that carries whether a decision service exists, or an error message set through the
 * inherited error setter. toString reports one or the other according to the inherited success
 * flag.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

public class HasDecisionServiceResult extends AbstractBaseResult {
	public boolean		hasDecisionService;

	public HasDecisionServiceResult() {
	}

	public HasDecisionServiceResult(boolean hasDecisionService) {
		this.hasDecisionService=hasDecisionService;
	}

	public HasDecisionServiceResult(String errorMessage) {
		this.setError(errorMessage);
	}

	public String toString() {
		if (!this.success) {
			return "Error: " + this.getErrorMessage();
		}
		return "Has decision service '" + this.hasDecisionService + "'";
	}
}
