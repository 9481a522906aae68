/*
 * Accumulates the outcome of publishing a solution snapshot. success starts true, and every
 * setStatus or addAsyncStatusResult call overwrites it, while the message list only grows.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of publishing the automation services of a solution snapshot.
 */
public class AutomationServicePublishResult {
	public String solutionName;
	public String snapshot;
	public boolean success = true;
	public List<String> messages = new ArrayList<>();

	public AutomationServicePublishResult(String solutionName, String snapshot) {
		this.solutionName = solutionName;
		this.snapshot = snapshot;
	}

	public void setStatus(boolean success, String message) {
		this.success = success;
		// A null message changes only the flag.
		if (message != null) messages.add(message);
	}

	public void addAsyncStatusResult(AsyncStatusResult asyncStatusResult) {
		// Copies the polled flag as is, so a later successful poll clears an earlier failure.
		this.success = asyncStatusResult.success;
		messages.addAll(asyncStatusResult.messages);
	}

	@Override
	public String toString() {
		return "solution '" + solutionName + "', snapshot '" + snapshot + "', success '" + success + "'" + (messages.isEmpty() ? "" : ", messages " + messages);
	}
}
