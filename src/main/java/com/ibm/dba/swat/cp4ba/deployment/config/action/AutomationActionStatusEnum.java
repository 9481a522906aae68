/*
 * Lists the outcomes with the label each one prints. FAILUREANDSKIP and FAILUREANDSKIPREMAINING
 * share one label, so printed text cannot tell them apart.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action;

public enum AutomationActionStatusEnum {
	SUCCESS("Successful"),
	SUCCESSCONSIDERSKIPPED("Successful - Considered skipped"),
	SKIP("Skipped"),
	FAILURE("Failure"),
	FAILUREANDSKIP("Failure - Skipping remaining sub actions"),
	FAILUREANDSKIPREMAINING("Failure - Skipping remaining sub actions"),
	FAILUREINTERNAL("Internal failure");

	public final String label;

	AutomationActionStatusEnum(String label) {
		this.label = label;
	}
}
