/*
 * Reads a deployment status JSON into one record per project with its build result, and answers
 * per-name questions about deployment state. The constructor walks "projectsWithBuildResults". For
 * each element it copies the nested "buildResult" fields (pipeline, status, tag) and "project"
 * fields (name, path, design folder) into a record. That record goes into both a list and a map
 * keyed by project name. Each public query looks the name up in the map and delegates to an
 * overload taking the record, which returns false or null when no record exists. toString walks
 * the list and reuses the same overloads.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeploymentStatus {
	public List<ProjectsWithBuildResult>		projectsWithBuildResults = new ArrayList<ProjectsWithBuildResult>();
	/**
	 * Keyed by project name; a repeated name keeps only its last record here, and a record without
	 * a project object is stored under a null key.
	 */
	public Map<String, ProjectsWithBuildResult>	projectsWithBuildResultsByDSName = new HashMap<String, ProjectsWithBuildResult>();
	
	public static class ProjectsWithBuildResult {
		public String		deploymentStatus;
		public String		deploymentBuildPipeline;
		public String		deploymentTagName;
		public String 		projectName;
		public String		projectPath;
		public String		designProjectFolder;
	}
	
	public DeploymentStatus(JSONObject json) {
		if (json.has("projectsWithBuildResults")) {
			JSONArray projectsWithBuildResultsArr = json.getJSONArray("projectsWithBuildResults");
			for (int i=0; i<projectsWithBuildResultsArr.length(); i++) {
				JSONObject resultObj = projectsWithBuildResultsArr.getJSONObject(i);
				ProjectsWithBuildResult result = new ProjectsWithBuildResult();
				// Either nested object may be absent, and its fields then stay null; the status
				// checks below treat a null status as not deployed.
				if (resultObj.has("buildResult")) {
					JSONObject buildResultObj = resultObj.getJSONObject("buildResult");
					result.deploymentBuildPipeline = buildResultObj.has("buildPipeline")? buildResultObj.getString("buildPipeline") : null;
					result.deploymentStatus = buildResultObj.has("status")? buildResultObj.getString("status") : null;
					result.deploymentTagName = buildResultObj.has("tagName")? buildResultObj.getString("tagName") : null;
				}
				if (resultObj.has("project")) {
					JSONObject projectObj = resultObj.getJSONObject("project");
					result.projectName = projectObj.has("name")? projectObj.getString("name") : null;
					result.projectPath = projectObj.has("path")? projectObj.getString("path") : null;
					result.designProjectFolder = projectObj.has("designProjectFolder")? projectObj.getString("designProjectFolder") : null;
				}
				projectsWithBuildResults.add(result);
				// The same instance goes into the list and the map, so both views always agree on
				// its fields.
				projectsWithBuildResultsByDSName.put(result.projectName, result);
			}
		}
	}

	public boolean isFailed(String decisionServiceName) {
		return isFailed(this.projectsWithBuildResultsByDSName.get(decisionServiceName));
	}

	public boolean isDeployed(String decisionServiceName) {
		return isDeployed(this.projectsWithBuildResultsByDSName.get(decisionServiceName));
	}

	/**
	 * Decides in order. A FAILED status from "buildPipeline" (pipeline matched case-sensitively)
	 * is not deployed. Any status from an undeploy pipeline is not deployed. Any other non-null
	 * status counts as deployed, and a null status does not. For example, status "RUNNING" with
	 * pipeline "buildPipeline" gives true, and "SUCCESS" with "UNDEPLOY" gives false.
	 */
	private boolean isDeployed(ProjectsWithBuildResult result) {
		if (result!=null) {
			// a failed build pipeline means the decision service is not deployed
			if ("FAILED".equalsIgnoreCase(result.deploymentStatus) && "buildPipeline".equals(result.deploymentBuildPipeline)) {
				return false;
			}
			else if ((result.deploymentStatus!=null) && ("undeployPipeline".equalsIgnoreCase(result.deploymentBuildPipeline) || "UNDEPLOY".equalsIgnoreCase(result.deploymentBuildPipeline))) {
				return false;
			}
			else if (result.deploymentStatus!=null) {
				return true;
			}
			return false;
		}
		else {
			return false;
		}
	}

	private boolean isFailed(ProjectsWithBuildResult result) {
		// Only the status is checked, so a failure from any pipeline, deploy or undeploy, counts.
		if ((result!=null) && ("FAILED".equalsIgnoreCase(result.deploymentStatus))) {
			return true;
		}
		return false;
	}

	public boolean isSuccessfullyUndeployed(String decisionServiceName) {
		return isSuccessfullyUndeployed(this.projectsWithBuildResultsByDSName.get(decisionServiceName));
	}

	public boolean isSuccessfullyUndeployed(ProjectsWithBuildResult result) {
		if (result!=null) {
			// Both spellings of the undeploy pipeline are accepted, ignoring case.
			if ("SUCCESS".equalsIgnoreCase(result.deploymentStatus) && ("undeployPipeline".equalsIgnoreCase(result.deploymentBuildPipeline) || "UNDEPLOY".equalsIgnoreCase(result.deploymentBuildPipeline))) {
				return true;
			}
			return false;
		}
		else {
			return false;
		}
	}

	public boolean isSuccessfullyDeployed(String decisionServiceName) {
		return isSuccessfullyDeployed(this.projectsWithBuildResultsByDSName.get(decisionServiceName));
	}

	private boolean isSuccessfullyDeployed(ProjectsWithBuildResult result) {
		if (result!=null) {
			// Success from any pipeline other than the two undeploy names, including a null
			// pipeline, counts as a successful deploy.
			if ("SUCCESS".equalsIgnoreCase(result.deploymentStatus) && !"undeployPipeline".equalsIgnoreCase(result.deploymentBuildPipeline) && !"UNDEPLOY".equalsIgnoreCase(result.deploymentBuildPipeline)) {
				return true;
			}
			return false;
		}
		else {
			return false;
		}
	}

	public String getDeploymentStatus(String decisionServiceName) {
		return getDeploymentStatus(this.projectsWithBuildResultsByDSName.get(decisionServiceName));
	}

	/**
	 * Returns the raw status string unchanged, so callers see whatever case the service sent.
	 */
	private String getDeploymentStatus(ProjectsWithBuildResult result) {
		if (result!=null) {
			return result.deploymentStatus;
		}
		return null;
	}
	
	public String getProjectName(String decisionServiceName) {
		return getProjectName(this.projectsWithBuildResultsByDSName.get(decisionServiceName));
	}

	private String getProjectName(ProjectsWithBuildResult result) {
		if (result!=null) {
			return result.projectName;
		}
		return null;
	}
	
	public String getProjectPath(String decisionServiceName) {
		return getProjectPath(this.projectsWithBuildResultsByDSName.get(decisionServiceName));
	}

	private String getProjectPath(ProjectsWithBuildResult result) {
		if (result!=null) {
			return result.projectPath;
		}
		return null;
	}

	public String getDesignProjectFolder(String decisionServiceName) {
		return getDesignProjectFolder(this.projectsWithBuildResultsByDSName.get(decisionServiceName));
	}

	private String getDesignProjectFolder(ProjectsWithBuildResult result) {
		if (result!=null) {
			return result.designProjectFolder;
		}
		return null;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder("DeploymentStatus").append("\n");
		for (ProjectsWithBuildResult result : this.projectsWithBuildResults) {
			sb.append("isDeployed '").append(isDeployed(result)).append("', isSuccessfullyDeployed '").append(isSuccessfullyDeployed(result)).append("', deploymentStatus '").append(this.getDeploymentStatus(result)).append("', projectName '").append(this.getProjectName(result)).append("', projectPath '").append(this.getProjectPath(result)).append("', dsignProjectFolder '").append(this.getDesignProjectFolder(result)).append("'\n");
		}
		return sb.toString();
	}
}
