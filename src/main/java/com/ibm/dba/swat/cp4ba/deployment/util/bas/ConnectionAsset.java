/*
 * Wraps a studio connection asset, pulling its id and name out of the JSON on top of the response
 * data that BasicResponse keeps.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.BasicResponse;

import org.json.JSONObject;

/**
 * Connection asset of the studio platform.
 */
public class ConnectionAsset extends BasicResponse {
	public String id;
	public String name;

	public ConnectionAsset() {
	}

	public ConnectionAsset(JSONObject json) {
		parseData(json);
	}

	@Override
	public void parseData(JSONObject data) {
		// The super call stores the whole JSON in data first, then id and name are read from it
		// and stay null when their keys are absent.
		super.parseData(data);
		this.id = data.optString("id", null);
		this.name = data.optString("name", null);
	}
}
