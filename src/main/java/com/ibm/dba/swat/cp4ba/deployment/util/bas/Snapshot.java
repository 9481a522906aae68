package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import org.json.JSONObject;

/**
 * Snapshot of a studio project branch; isPublished tells whether its automation services are
 * published.
 */
public class Snapshot {
	public String name;
	public String display_name;
	public boolean isPublished;

	public Snapshot(JSONObject json) {
		this.name = json.optString("name", null);
		this.display_name = json.optString("display_name", null);
		this.isPublished = json.optBoolean("published", false);
	}

	/**
	 * The tip is the branch's current state, not a snapshot.
	 */
	public static boolean isTip(JSONObject json) {
		return json.optBoolean("tip", false);
	}
}
