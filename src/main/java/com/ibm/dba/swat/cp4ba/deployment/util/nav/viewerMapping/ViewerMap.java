package com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping;

import org.json.JSONObject;

/**
 * One viewer map of the navigator: id, name, description and its mappings (viewer per server type
 * and file types), in the order the viewers are tried.
 */
public class ViewerMap {

	private JSONObject viewerMap;

	public ViewerMap(JSONObject viewerMap) {
		this.viewerMap = viewerMap;
	}

	public String getId() {
		return this.viewerMap.has("id") ? this.viewerMap.getString("id") : null;
	}

	public String getName() {
		return this.viewerMap.has("name") ? this.viewerMap.getString("name") : null;
	}

	public JSONObject getJSON() {
		return this.viewerMap;
	}

	@Override
	public String toString() {
		return "ViewerMap: '" + getName() + "' (id '" + getId() + "')";
	}
}
