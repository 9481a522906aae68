package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answer of the studio to deleting a project: on failure the error number (CWTBG0740E for a locked
 * project) and, for a project still used by others, the acronyms of the referencing projects.
 */
public class DeleteProjectResult {
	public boolean successful;
	public String errorNumber;
	public String errorMessage;
	public List<String> referencingAcronyms = new ArrayList<>();
	private final String response;

	public DeleteProjectResult(HTTPResponseWrapper response) {
		this.successful = response.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT || response.getResponseCode() == HttpURLConnection.HTTP_OK;
		this.response = response.toString(false);
		if (!successful && response.isJSON()) {
			JSONObject error = response.getAsJSONObject();
			this.errorNumber = error.optString("error_number", null);
			this.errorMessage = error.optString("error_message", null);
			JSONArray referencing = error.optJSONArray("referencing_projects");
			for (int i = 0; referencing != null && i < referencing.length(); i++) referencingAcronyms.add(referencing.getString(i));
		}
	}

	@Override
	public String toString() {
		return successful ? "successful" : "error '" + errorNumber + "' - " + (errorMessage != null ? errorMessage : response);
	}
}
