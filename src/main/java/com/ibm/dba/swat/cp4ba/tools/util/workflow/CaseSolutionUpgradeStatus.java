package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONObject;

public class CaseSolutionUpgradeStatus extends AbstractBaseResult {

	public JSONObject json;

	/** The upgrade response; a "statusCode" other than "0" marks a failed upgrade. */
	public void setJSON(JSONObject json) {
		this.json = json;
		if (!"0".equals(json.optString("statusCode", null)))
			setError("Upgrade failed:\n" + json.toString(1));
	}

	@Override
	public String toString() {
		return "CaseSolutionUpgradeStatus - " + super.toString();
	}
}
