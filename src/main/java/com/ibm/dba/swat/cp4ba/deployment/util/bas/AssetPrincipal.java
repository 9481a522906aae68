package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import org.json.JSONObject;

/**
 * Default principal of the assets of a project, sent back as it came when publishing.
 */
public class AssetPrincipal {
	private final JSONObject json;

	public AssetPrincipal(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJSONForPublishing() {
		return new JSONObject(json.toString());
	}
}
