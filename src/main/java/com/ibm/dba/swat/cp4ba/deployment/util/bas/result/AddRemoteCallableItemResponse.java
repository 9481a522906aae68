package com.ibm.dba.swat.cp4ba.deployment.util.bas.result;

import org.json.JSONObject;

/**
 * Answer of the studio to adding a remote callable item to a temp project: the acronym and
 * snapshot the automation service is published from.
 */
public class AddRemoteCallableItemResponse extends BasicResponse {
	public String project_acronym;
	public String snapshot_display_name;

	@Override
	public void parseData(JSONObject data) {
		super.parseData(data);
		JSONObject values = data.has("data") ? data.getJSONObject("data") : data;
		this.project_acronym = values.optString("project_acronym", null);
		this.snapshot_display_name = values.optString("snapshot_display_name", null);
	}
}
