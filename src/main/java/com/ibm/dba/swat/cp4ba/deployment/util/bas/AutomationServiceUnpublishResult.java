package com.ibm.dba.swat.cp4ba.deployment.util.bas;

/**
 * Outcome of unpublishing the automation services of a solution snapshot.
 */
public class AutomationServiceUnpublishResult extends AutomationServicePublishResult {

	public AutomationServiceUnpublishResult(String solutionName, String snapshot) {
		super(solutionName, snapshot);
	}
}
