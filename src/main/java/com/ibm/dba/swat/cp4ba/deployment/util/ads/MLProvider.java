package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import org.json.JSONObject;

/**
 * A machine learning provider connected to a decision project.
 */
public class MLProvider {
	public String name;
	public String displayName;

	public MLProvider(JSONObject json) {
		this.name = json.optString("name", null);
		this.displayName = json.optString("displayName", name);
	}
}
