/*
 * Reads a Kubernetes Service item's name, namespace and metadata labels from JSON into a plain
 * holder. parse returns null when metadata is missing or the namespace differs from a non-null
 * filter; a missing name or namespace stays null, and missing labels give an empty map.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Service {

	public String name;
	public String namespace;
	public Map<String, String> labels;

	public static Service parse(JSONObject json, String namespaceFilter) {
		JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
		if (metadata == null) {
			return null;
		}

		String namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
		if (namespaceFilter != null && !namespaceFilter.equals(namespace)) {
			return null;
		}
		String name = metadata.has("name") ? metadata.getString("name") : null;

		Map<String, String> labels = new HashMap<>();
		// Labels are read from metadata.labels, not from the top level of the item.
		JSONObject labelsObj = metadata.has("labels") ? metadata.getJSONObject("labels") : null;
		if (labelsObj != null) {
			Iterator<String> keyIter = labelsObj.keys();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				String value = labelsObj.getString(key);
				labels.put(key, value);
			}
		}

		return new Service(name, namespace, labels);
	}

	public Service(String name, String namespace, Map<String, String> labels) {
		this.name = name;
		this.namespace = namespace;
		this.labels = labels;
	}
}
