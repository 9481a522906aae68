/*
 * Holds the outcome of a decision service import. setJSON reads the reply's imported project
 * names, warning messages and success file count into public fields. When a key is missing, it
 * instead marks the result failed and keeps the whole reply, indented, as the error text. toString
 * prints either that error or the three values.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportDecisionServiceResult extends AbstractBaseResult {
	public List<String> importedProjects = new ArrayList<>();
	public List<String> warningMsgs = new ArrayList<>();
	public int successFileCount;

	public ImportDecisionServiceResult() {
	}

	public ImportDecisionServiceResult(String errorMessage) {
		setError(errorMessage);
	}

	/**
	 * Needs importedProjects, successFileCount, and either warningMessage or warningMessages. A
	 * missing key stops parsing before any field changes. This method only ever sets success to
	 * false, on that failure path.
	 */
	public void setJSON(JSONObject json) {
		/*
		{
			  "importedProjects": [
			    "MyProject"
			  ],
			  "successFileCount": 1,
			  "warningMessages": []
		}*/
		if (!json.has("importedProjects") || (!json.has("warningMessage") && !json.has("warningMessages")) || !json.has("successFileCount")) {
			this.success = false;
			this.errorMessage = json.toString(1);
			return;
		}
		JSONArray importedProjectsArr = json.getJSONArray("importedProjects");
		this.importedProjects = arrayToList(importedProjectsArr);
		
		// When both spellings are present, warningMessage wins.
		JSONArray warningMessageArr = json.has("warningMessage") ? json.getJSONArray("warningMessage") : json.getJSONArray("warningMessages");
		this.warningMsgs = arrayToList(warningMessageArr);
		
		this.successFileCount = json.getInt("successFileCount");
	}

	private static List<String> arrayToList(JSONArray arr) {
		List<String> result = new ArrayList<>();
		// A null array gives an empty list rather than a failure.
		int len = arr != null ? arr.length() : 0;
		for (int i=0; i<len; ++i) {
			result.add(arr.getString(i));
		}
		return result;
	}
	
	public String toString() {
		if (!this.success) return "Error: " + getErrorMessage();
		
		StringBuilder sb = new StringBuilder("Import Decision Service Result:\n");
		sb.append("  Imported projects: ").append(this.importedProjects).append("\n");
		sb.append("  Warning messages: ").append(this.warningMsgs).append("\n");
		sb.append("  Success file count: ").append(this.successFileCount).append("\n");
		return sb.toString();
	}
}
