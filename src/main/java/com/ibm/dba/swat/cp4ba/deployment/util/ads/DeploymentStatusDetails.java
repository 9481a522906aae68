/*
 * Interprets the log text of a deployment or undeployment job from an HTTP response. For a 200
 * JSON response it takes the "content" string and runs regular expressions on it to pull out the
 * decision service id and whether the job deployed or undeployed. Any other response keeps the raw
 * body and marks the result unsuccessful. Helpers then build an expected id prefix from project
 * data and cut the last path segment from the extracted id.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADS_PRJ;
import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeploymentStatusDetails {
	/**
	 * The greedy group stops at the last " on endpoint" in the line; because . does not match line
	 * breaks, a match never spans two lines.
	 */
	private static final String DEPLOYREGEX1 = "Deploy archive to the runtime with spaceId embedded.*decisionId (.*) on endpoint.*";
	private static final Pattern DEPLOYPATTERN1 = Pattern.compile(DEPLOYREGEX1, Pattern.MULTILINE);
	private static final String DEPLOYREGEX2 = "Deploy archive to the runtime with spaceId embedded.*decisionId (.*) with.*";
	private static final Pattern DEPLOYPATTERN2 = Pattern.compile(DEPLOYREGEX2, Pattern.MULTILINE);
	private static final String UNDEPLOYREGEX = "deleting embedded archive (.*) on endpoint.*";
	private static final Pattern UNDEPLOYPATTERN = Pattern.compile(UNDEPLOYREGEX, Pattern.MULTILINE);
	private static final String UNDEPLOYNOTDEPLOYEDREGEX = "Archive was not deployed in runtime, no need to delete it";
	private static final Pattern UNDEPLOYNOTDEPLOYEDPATTERN = Pattern.compile(UNDEPLOYNOTDEPLOYEDREGEX, Pattern.MULTILINE);

	public boolean				successful;
	public int					responseCode;
	public String				responsePhrase;
	public String				responseMessage;

	public String				decisionServiceId;
	/**
	 * True when an undeploy line was found but the "not deployed" message was absent;
	 * wasArchiveUndeploy returns this flag.
	 */
	public boolean				archiveNotUndeployed;
	public boolean				isDeploy;

	public DeploymentStatusDetails(HTTPResponseWrapper response) {
		responseCode = response.getResponseCode();
		responsePhrase = response.getReasonPhrase();
		if (responseCode==200 && response.isJSON()) {
			JSONObject respObj = response.getAsJSONObject();
			responseMessage = respObj.has("content")? respObj.getString("content") : "-none-";
			// The three patterns run in sequence and each match overwrites the id and the
			// direction, so an undeploy line wins over a deploy line in the same log.
			Matcher matcher = DEPLOYPATTERN1.matcher(responseMessage);
			if (matcher.find() && matcher.groupCount()>0) {
				decisionServiceId = matcher.group(1);
				isDeploy=true;
			}
			matcher = DEPLOYPATTERN2.matcher(responseMessage);
			if (matcher.find() && matcher.groupCount()>0) {
				decisionServiceId = matcher.group(1);
				isDeploy=true;
			}
			matcher = UNDEPLOYPATTERN.matcher(responseMessage);
			if (matcher.find() && matcher.groupCount()>0) {
				decisionServiceId = matcher.group(1);
				isDeploy=false;
				archiveNotUndeployed = true;
				matcher = UNDEPLOYNOTDEPLOYEDPATTERN.matcher(responseMessage);
				if (matcher.find()) {
					archiveNotUndeployed = false;
				}
			}
			// Marked successful whenever the response was 200 JSON, even if no pattern matched;
			// the id then stays null and isDeploy stays false.
			successful = true;
		}
		else {
			responseMessage=response.getAsString();
			successful=false;
		}
	}

	public String getDetailedOutput() {
		return responseMessage;
	}

    public String getDecisionServiceId() {
    	return decisionServiceId;
    }

    public String getDecisionServiceIdStart(ADS_PRJ prj, String decisionServiceName, DeploymentStatus deploymentStatus) {
    	// Lower-cases the project id joined by a slash to the project name, then replaces hyphens
    	// and spaces with underscores, so id "P1" and name "My-Service A" give "p1/my_service_a".
    	return (prj.id+"/"+deploymentStatus.getProjectName(decisionServiceName)).toLowerCase(Locale.ENGLISH).replaceAll("-", "_").replaceAll(" ", "_");
    }

    public String getDecisionServiceIdEnding() {
    	// Needs a non-null id, that is, one of the patterns matched; "abc/def/svc" yields "svc",
    	// and an id without a slash is returned whole.
    	int index = decisionServiceId.lastIndexOf("/");
    	if (index!=-1) {
    		return decisionServiceId.substring(index+1);
    	}
    	return decisionServiceId;
    }
    
    public boolean isDeploy() {
    	return isDeploy;
    }
    
    public boolean isUndeploy() {
    	// Just the negation of isDeploy, so it is also true when no pattern matched or the
    	// response failed.
    	return !isDeploy;
    }
    
    public boolean wasArchiveUndeploy() {
    	return archiveNotUndeployed;
    }

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DeploymentStatusDetails").append(" - Success '").append(successful).append("', Return Code '").append(responseCode).append("' ('").append(responsePhrase).append("')");
		if (!successful) {
			sb.append(", ResponseMessage:\n").append(responseMessage);
		}
		else {
			sb.append(", isDeploy '").append(this.isDeploy()).append("', isUndeploy '").append(this.isUndeploy()).append("'").append(this.isUndeploy()?", archiveSuccessfullyUndeployed '"+this.wasArchiveUndeploy()+"'":"").append(", decisionServiceId '").append(getDecisionServiceId()).append("'");
		}
		return sb.toString();
	}
}
