/*
 * Parses an HTTP response from a project bootstrap call into flat public fields and sorts it into
 * ready, initializing or error. The constructor does all the work. It copies the status code,
 * reason phrase and raw body. From a JSON body with code 200 it reads the project details and
 * project status. From any other JSON body it reads the nested "error" and "status" objects. A
 * body that is not JSON only sets the error flag, and toString picks one summary branch from the
 * initializing and ready flags.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.adp;

import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADP_PRJ;
import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class BootstrapProjectResult {
	/**
	 * Set only from a 200 response whose project status is exactly "ready"; false in every other
	 * case.
	 */
	public boolean				ready;
	/**
	 * True only for a 200 response with status "initializing"; otherwise it keeps its default of
	 * false.
	 */
	public boolean				initializing;
	public boolean				error;
	public ADP_PRJ				adpPrj;
	
	public int					responseCode;
	public String				responsePhrase;
	public String				responseMessage;
	public String				projectTitle;
	public String				caProjectId;
	public String 				caProjectStatus;
	
	/**
	 * Filled from the "error" object of non-200 JSON responses; error_errorId and
	 * error_explanation are also filled from a 200 response with status "notInitialized".
	 */
	public String				error_action;
	public String 				error_errorId;
	public String 				error_explanation;

	/**
	 * Boxed so that null can show that the "status" object carried no code; toString relies on
	 * null to leave out the status part.
	 */
	public Integer 				status_code;
	public String 				status_messageId;
	public String 				status_message;

	/*
	 * Only filled if the response code is 200
	 */
	public JSONArray			enabledFeatures;
	public boolean				isODEnabled;
	public boolean				isNewProject;
	public boolean				isWDUDeployed;

	
	public BootstrapProjectResult(ADP_PRJ adpPrj, HTTPResponseWrapper response) {
		this.adpPrj=adpPrj;
		responseCode = response.getResponseCode();
		responsePhrase = response.getReasonPhrase();
		responseMessage = response.getAsString();
		if (response.isJSON()) {
			JSONObject respObj = response.getAsJSONObject();
			// A 200 JSON body is read as project data; a JSON body with any other code is read as
			// an error payload.
			if (response.getResponseCode()==200) {
				projectTitle = respObj.has("projectTitle")? respObj.getString("projectTitle") : null;
				caProjectId = respObj.has("caProjectId")? respObj.getString("caProjectId") : null;
				caProjectStatus = respObj.has("caProjectStatus")? respObj.getString("caProjectStatus") : null;
				enabledFeatures = respObj.has("enabledFeatures")? respObj.getJSONArray("enabledFeatures") : null;
				isNewProject = respObj.has("isNewProject")? respObj.getBoolean("isNewProject") : false;
				isODEnabled = respObj.has("isODEnabled")? respObj.getBoolean("isODEnabled") : false;
				isWDUDeployed = respObj.has("isWDUDeployed")? respObj.getBoolean("isWDUDeployed") : false;
				
				error = false;
				// The status comparison is exact and case-sensitive, so an unknown or missing
				// status leaves ready, initializing and error all false.
				ready = "ready".equals(caProjectStatus);
				initializing = "initializing".equals(caProjectStatus);
				
				if ("notInitialized".equals(caProjectStatus)) {
					error = true;
					String errorText = respObj.has("ba_caProjectError")? respObj.getString("ba_caProjectError") : null;
					// The error text is split at its first space into id and explanation, so "E1
					// Bad config" gives id "E1" and explanation "Bad config". With no space,
					// indexOf is -1, so the id becomes "-not set-" and the explanation is the
					// whole text.
					error_errorId = errorText!=null && errorText.indexOf(" ")>=0? errorText.substring(0, errorText.indexOf(" ")) : "-not set-";
					error_explanation = errorText!=null? errorText.substring(errorText.indexOf(" ")+1) : "-not set-";
				}
			}
			else {
				if (respObj.has("error")) {
					JSONObject errorObj = respObj.getJSONObject("error");
					error_action = errorObj.has("action")? errorObj.getString("action") : null;
					error_errorId = errorObj.has("errorId")? errorObj.getString("errorId") : null;
					error_explanation = errorObj.has("explanation")? errorObj.getString("explanation") : null;
				}
				if (respObj.has("status")) {
					JSONObject statusObj = respObj.getJSONObject("status");
					status_code = statusObj.has("code")? Integer.valueOf(statusObj.getInt("code")) : null;
					status_messageId = statusObj.has("messageId")? statusObj.getString("messageId") : null;
					status_message = statusObj.has("message")? statusObj.getString("message") : null;
				}
				error = true;
				ready = false;
			}
		}
		else { // response is not JSON
			error = true;
			ready = false;
		}
	}

	public String toString() {
		String result = "BootstrapProjectResult - Ready '" + ready +  "', Initializing '" + initializing + "', Error '" + error +  "', Return Code '" + responseCode + "' ('" + responsePhrase + "')";
		// Initializing is checked before ready, so an unfinished project never prints error
		// details.
		if (initializing) {
			result += " - Initialization not yet completed";
		}
		else if (!ready) {
			result += (status_code!=null ? " - Status: Code '" + status_code + "', message '" + status_messageId + ": " + status_message : "") + "' - Error: Message '" + error_errorId + ": " +  error_explanation +  (error_action!=null? "' (" + error_action + ")" : "'");
		}
		else {
			result += " - Project Title '" + projectTitle +  "' (CA Project Id '" + caProjectId +  "'), CA Project Status '" + caProjectStatus +  "', isNewProject '" + isNewProject +  "'";
		}
		return result;
	}
}
