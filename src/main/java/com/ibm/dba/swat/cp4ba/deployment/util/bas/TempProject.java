package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.BasicResponse;

import org.json.JSONObject;

/**
 * Temporary project of the studio that automation services are built in.
 */
public class TempProject extends BasicResponse {
	public String container_id;
	public String project_id;

	@Override
	public void parseData(JSONObject data) {
		super.parseData(data);
		this.container_id = data.optString("container_id", this.container_id);
		this.project_id = data.optString("project_id", this.project_id);
	}
}
