/*
 * Result of committing one case solution, named by solution name and prefix; success stays false
 * until setStatus sets it.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

public class CaseSolutionCommitResult {

	public String solutionName;
	public String solutionPrefix;
	public boolean success = false;
	public String message;

	public CaseSolutionCommitResult(String solutionName, String solutionPrefix) {
		this.solutionName = solutionName;
		this.solutionPrefix = solutionPrefix;
	}

	public void setStatus(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	@Override
	public String toString() {
		// The message part is left out when message is null.
		return "CaseSolutionCommitResult '" + solutionName + "' (" + solutionPrefix + ") - success '" + success + "'" + (message != null ? ", message '" + message + "'" : "");
	}
}
