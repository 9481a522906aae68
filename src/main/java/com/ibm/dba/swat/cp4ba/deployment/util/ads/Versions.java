/*
 * Holds either the versions parsed from a JSON array, with success true, or only an error message,
 * with success false and an empty list.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The versions of a decision project, or the error that kept them from being read.
 */
public class Versions {
	public boolean success;
	public String errorMessage;
	private final List<Version> versions = new ArrayList<>();

	public Versions(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Versions(JSONArray json) {
		this.success = true;
		// Each element must be a JSON object, or getJSONObject throws.
		for (int i = 0; i < json.length(); i++) versions.add(new Version(json.getJSONObject(i)));
	}

	public List<String> getVersionTagNames() {
		List<String> result = new ArrayList<>();
		for (Version version : versions) result.add(version.tagName);
		return result;
	}

	/**
	 * Rebuilds the whole tag list on every call. A version without tagName adds null, so
	 * hasVersion(null) can be true.
	 */
	public boolean hasVersion(String tagName) {
		return getVersionTagNames().contains(tagName);
	}
}
