package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import org.json.JSONObject;

/**
 * System configuration of the studio's artifact management.
 */
public class ArtmgtSystemConfig {
	public final JSONObject config;

	public ArtmgtSystemConfig(JSONObject config) {
		this.config = config;
	}
}
