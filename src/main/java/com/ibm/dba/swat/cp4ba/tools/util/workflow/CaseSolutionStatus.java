/*
 * Records whether one case solution was found in a dos, with its prefix and whether it has
 * uncommitted changes, plus any messages.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Design state of one case solution in a design object store: whether it has changes that are
 * not committed yet.
 */
public class CaseSolutionStatus {

	public String dos;
	public String solutionName;
	public String solutionPrefix;
	public boolean found = false;
	public boolean hasUncommittedChanges = false;
	public List<String> messages = new ArrayList<String>();

	public CaseSolutionStatus(String dos, String solutionName) {
		this.dos = dos;
		this.solutionName = solutionName;
	}

	public void addMessage(String message) {
		// Unlike CaseSolutionDeploymentStatus.addMessage, this leaves found and the other flags
		// untouched.
		messages.add(message);
	}

	public void setSolutionStatus(JSONObject json) {
		// found turns true for any JSON passed in, even one without the keys read below; a missing
		// SolutionPrefix gives null and a missing HasUncommittedChanges gives false.
		this.found = true;
		this.solutionPrefix = json.optString("SolutionPrefix", null);
		this.hasUncommittedChanges = json.optBoolean("HasUncommittedChanges", false);
	}

	@Override
	public String toString() {
		return "CaseSolutionStatus '" + solutionName + "' (" + solutionPrefix + ") in DOS '" + dos + "' - found '" + found + "', uncommitted changes '" + hasUncommittedChanges + "'" + (messages.isEmpty() ? "" : " - Messages " + messages);
	}
}
