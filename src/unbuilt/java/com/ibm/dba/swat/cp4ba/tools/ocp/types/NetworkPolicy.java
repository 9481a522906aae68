/*
 * Holds one network policy, either as read from a cluster (name, namespace and spec) or as the
 * outcome of an action, carrying success and state flags plus an error message. parse builds the
 * read form from a JSON item's metadata and spec, and returns null for items it cannot use or that
 * the namespace filter excludes.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import org.json.JSONObject;

public class NetworkPolicy {

	public enum NETWORKPOLICY {
		ADSMONGOBAW,;
	}
	
	/**
	 * An explicit namespace argument overrides the metadata namespace. Returns null when metadata
	 * is missing or when a filter is set and differs from the resolved namespace. Example: with
	 * filter "ns1" and metadata namespace "ns2", the result is null.
	 */
	public static NetworkPolicy parse(ACTION action, JSONObject json, String namespace, String namespaceFilter) {
		JSONObject metadata = json.has("metadata")?json.getJSONObject("metadata"):null;
		if (metadata == null) {
			return null;
		}
		String name = metadata.has("name")?metadata.getString("name"):null;
		if (namespace == null) {
			namespace = metadata.has("namespace")?metadata.getString("namespace"):null;
		}
		// only keep policies of the filtered namespace, if a filter is given
		if (namespaceFilter!=null && !namespaceFilter.equals(namespace)) {
			return null;
		}
		
		// A missing spec is kept as null; getSpec then returns null.
		JSONObject spec = json.has("spec")?json.getJSONObject("spec"):null;

		return new NetworkPolicy(action, name, namespace, spec);
	}

	public NetworkPolicy(ACTION action, String name, String namespace, JSONObject spec) {
		this.action = action;
		this.name = name;
		this.namespace = namespace;
		this.spec = spec;
	}

	/**
	 * Outcome form; spec stays null and the flags record what the action did.
	 */
	public NetworkPolicy(ACTION action, String name, String namespace, boolean success, boolean alreadyExists, 
			boolean doesNotExist, boolean created, boolean updated, boolean deleted, String errorMessage) {
		this.action = action;
		this.name = name;
		this.namespace = namespace;
		this.success = success;
		this.alreadyExists = alreadyExists;
		this.doesNotExist = doesNotExist;
		this.created = created;
		this.updated = updated;
		this.deleted = deleted;
		this.errorMessage = errorMessage;
	}

	public ACTION action;
	public String name;
	public String namespace;
	public JSONObject spec;
	public boolean success;
	public boolean alreadyExists;
	public boolean doesNotExist;
	public boolean created;
	public boolean updated;
	public boolean deleted;
	public String errorMessage;

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Plain negation of success, so a policy built by the first constructor, where success stays
	 * false by default, reports failure.
	 */
	public boolean isFailure() {
		return !success;
	}

	
	public JSONObject getSpec() {
		return spec;
	}
}
