/*
 * Tracks one case solution's deployment for a dos and tos, set either from a status JSON or
 * directly, with messages collected along the way.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Deployment state of one case solution in a target object store. It counts as deployed once the
 * deployment status is "Completed".
 */
public class CaseSolutionDeploymentStatus {

	public String dos;
	public String tos;
	public String solutionName;
	public boolean success = false;
	public String deploymentStatus;
	public boolean isSynchronized = false;
	public List<String> messages = new ArrayList<String>();

	public CaseSolutionDeploymentStatus(String dos, String tos, String solutionName) {
		this.dos = dos;
		this.tos = tos;
		this.solutionName = solutionName;
	}

	public void setStatus(JSONObject json) {
		// A missing DeploymentStatus gives null and a missing Synchronized gives false; success
		// then follows isDeployed, so only an exact, case-sensitive "Completed" counts.
		this.deploymentStatus = json.optString("DeploymentStatus", null);
		this.isSynchronized = json.optBoolean("Synchronized", false);
		this.success = isDeployed();
	}

	public void setStatus(boolean success, boolean isSynchronized, String message) {
		this.success = success;
		this.isSynchronized = isSynchronized;
		if (message != null)
			addMessage(message);
	}

	public void addMessage(String message) {
		messages.add(message);
		// Adding any message forces success to false, so setStatus(true, true, "note") ends with
		// success false.
		this.success = false;
	}

	public boolean isDeployed() {
		return "Completed".equals(deploymentStatus);
	}

	@Override
	public String toString() {
		return "CaseSolutionDeploymentStatus '" + solutionName + "' in TOS '" + tos + "' - success '" + success + "', status '" + deploymentStatus + "', synchronized '" + isSynchronized + "'" + (messages.isEmpty() ? "" : " - Messages " + messages);
	}
}
