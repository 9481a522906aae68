package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import org.json.JSONObject;

/**
 * One case solution of a connection definition as the case REST service lists it.
 */
public class CaseSolutionInfo {

	public String solutionName;
	public String solutionPrefix;
	public String description;
	public String iconURI;

	public CaseSolutionInfo(JSONObject json) {
		this.solutionName = json.optString("SolutionName", null);
		this.solutionPrefix = json.optString("SolutionPrefix", null);
		this.description = json.optString("Description", "");
		this.iconURI = json.optString("IconURI", "");
	}

	@Override
	public String toString() {
		return "CaseSolutionInfo '" + solutionName + "' (" + solutionPrefix + ")";
	}
}
