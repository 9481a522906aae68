/*
 * Reads a version's tag name and commit id from JSON, and success is true exactly when tagName is
 * present.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import org.json.JSONObject;

/**
 * A version (tag) of a decision project.
 */
public class Version {
	public boolean success;
	public String tagName;
	public String commitId;

	public Version(JSONObject json) {
		this.tagName = json.optString("tagName", null);
		this.commitId = json.optString("commitId", null);
		this.success = tagName != null;
	}
}
