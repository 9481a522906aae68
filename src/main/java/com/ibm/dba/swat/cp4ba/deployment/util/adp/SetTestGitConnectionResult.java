/*
 * Records the designer's answer to a Git connection test or set. The response code is always kept.
 * The four JSON fields are kept when the body is JSON, and otherwise the raw body becomes
 * apiErrorMessage.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.adp;

import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Answer of the document processing designer to testing or setting its Git server connection.
 */
public class SetTestGitConnectionResult {
	public int responseCode;
	public String status;
	public String message;
	public String apiStatus;
	public String apiErrorMessage;

	public SetTestGitConnectionResult(HTTPResponseWrapper response) {
		this.responseCode = response.getResponseCode();
		if (response.isJSON()) {
			JSONObject json = response.getAsJSONObject();
			this.status = json.optString("status", null);
			this.message = json.optString("message", null);
			this.apiStatus = json.optString("apiStatus", null);
			this.apiErrorMessage = json.optString("apiErrorMessage", null);
		} else {
			// A non-JSON body always counts as an error, so isSuccessfulCall is false even when
			// the code is 200.
			this.apiErrorMessage = response.getAsString();
		}
	}

	public boolean isSuccessfulCall() {
		// Needs both a 200 and no apiErrorMessage, so a JSON answer that lacks that key passes
		// however status reads.
		return responseCode == HttpURLConnection.HTTP_OK && apiErrorMessage == null;
	}

	@Override
	public String toString() {
		// The error part is appended only when apiErrorMessage is set. It shows apiStatus before
		// the message, and apiStatus may print as null.
		return "responseCode '" + responseCode + "', status '" + status + "', message '" + message + "'" + (apiErrorMessage != null ? ", error '" + apiStatus + ": " + apiErrorMessage + "'" : "");
	}
}
