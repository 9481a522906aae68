/*
 * Holds one pipeline's name and namespace and, when read with a GET action, its creation
 * timestamp, all taken from a resource's JSON metadata by parse.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

public class Pipeline extends AbstractSingleType {

	private String creationTimestamp;

	/**
	 * Returns null when metadata is missing or when a non-null filter differs from the namespace.
	 * Only a GET reads creationTimestamp, and that key must then be present or org.json throws
	 * JSONException.
	 */
	public static Pipeline parse(ACTION action, Pipeline pipeline, JSONObject json, String namespaceFilter) {

		JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
		if (metadata == null)
			return null;
		String namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
		if (namespaceFilter != null && !namespaceFilter.equals(namespace))
			return null;
		String name = metadata.has("name") ? metadata.getString("name") : null;
		pipeline = new Pipeline(action, name, namespace);
		if (action == ACTION.GET)
			pipeline.creationTimestamp = metadata.getString("creationTimestamp");
		return pipeline;
	}

	public Pipeline(ACTION action, String name, String namespace) {
		super(name, namespace, action);
	}

	public Pipeline(ACTION action, String name, String namespace, String errorMessage) {
		super(name, namespace, action, errorMessage);
	}

	/**
	 * Parses the stored text with ISO_DATE_TIME; any offset or trailing Z is read but dropped, so
	 * the result is the time as written, without a zone. Returns null when no timestamp was
	 * stored.
	 */
	public LocalDateTime getCreationDate() {
		return this.creationTimestamp != null
				? LocalDateTime.parse(this.creationTimestamp, DateTimeFormatter.ISO_DATE_TIME)
				: null;
	}

	public String getCreationDateStr() {
		return this.creationTimestamp;
	}

	/**
	 * Puts each set status flag in parentheses before the quoted name; a created pipeline p1 in
	 * namespace ns gives "Pipeline (created) 'p1' (ns)" followed by a newline.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Pipeline ").append(this.created ? "(created) " : "").append(this.updated ? "(updated) " : "")
				.append(this.deleted ? "(deleted) " : "").append(this.doesNotExist ? "(does not exist) " : "")
				.append(this.alreadyExists ? "(already exists) " : "").append("'").append(this.name).append("' (")
				.append(this.namespace).append(")\n");
		return sb.toString();
	}

}
