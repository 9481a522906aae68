package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONObject;

/**
 * Outcome of a logon to a P8 repository through the navigator. A reply with "errors" is a failure.
 */
public class P8LoginResult extends AbstractBaseResult {

	public P8LoginResult() {
	}

	public P8LoginResult(String errorMessage) {
		setError(errorMessage);
	}

	public void setJSON(JSONObject json) {
		if (json.has("errors")) {
			setError(json.toString(1));
		}
	}
}
