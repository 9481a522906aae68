/*
 * Holds one Kubernetes Secret read from JSON and keeps its data values Base64-encoded as received.
 * parse drops items without metadata or outside the namespace filter. getData and setData decode
 * and encode on access, and setData marks the secret modified until saved() clears the flag.
 * getPutData rebuilds a Secret JSON document from the name, namespace and stored encoded data.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class Secret {

	public String name;
	public String namespace;
	public String type;
	/**
	 * Key -> Base64-encoded value; getData decodes on read and setData encodes on write.
	 */
	public Map<String, String> data;

	/**
	 * Set by setData and cleared by saved; parse and the constructor leave it false.
	 */
	private boolean isModified;

	public static Secret parse(JSONObject json, String namespaceFilter) {
		JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
		if (metadata == null) {
			return null;
		}

		String namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
		// A null filter keeps secrets from every namespace, including items with no namespace
		// field.
		if (namespaceFilter != null && !namespaceFilter.equals(namespace)) {
			return null;
		}
		String name = metadata.has("name") ? metadata.getString("name") : null;
		String type = json.has("type") ? json.getString("type") : null;

		Map<String, String> data = new HashMap<>();
		JSONObject dataObj = json.has("data") ? json.getJSONObject("data") : null;
		if (dataObj != null) {
			Iterator<String> keyIter = dataObj.keys();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				String value = dataObj.getString(key);
				data.put(key, value);
			}
		}

		return new Secret(name, namespace, type, data);
	}

	public Secret(String name, String namespace, String type, Map<String, String> data) {
		this.name = name;
		this.namespace = namespace;
		this.type = type;
		this.data = data;
	}

	public boolean isModified() {
		return isModified;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getData(String key) {
		String value = data.get(key);
		// Decodes with the platform default charset; a missing key gives null, and a value that is
		// not valid Base64 makes the decoder throw IllegalArgumentException.
		return value != null ? new String(Base64.getDecoder().decode(value)) : null;
	}

	public void setData(String key, String value) {
		isModified = true;
		// Encodes with the platform default charset, so getData returns the same text while that
		// charset is unchanged; value must be non-null.
		data.put(key, new String(Base64.getEncoder().encode(value.getBytes())));
	}

	/**
	 * Writes only name, namespace and the encoded data; type is not included. The output is
	 * indented one space per level.
	 */
	public String getPutData() {
		JSONObject metadata = new JSONObject();
		metadata.put("name", name);
		metadata.put("namespace", namespace);

		JSONObject data = new JSONObject();
		Iterator<Entry<String, String>> iter = this.data.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			data.put(entry.getKey(), entry.getValue());
		}

		JSONObject output = new JSONObject();
		output.put("kind", "Secret");
		output.put("apiVersion", "v1");
		output.put("metadata", metadata);
		output.put("data", data);

		return output.toString(1);
	}

	protected void saved() {
		isModified = false;
	}

	public static String encodeData(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes());
	}

	public static String decodeData(String value) {
		return new String(Base64.getDecoder().decode(value));
	}

	@Override
	public String toString() {
		// The suffix is "ies" only for more than one entry, so zero or one entries print
		// "Property"; a comma separates entries, with none after the last.
		int size = data.size();
		int counter = 0;
		StringBuilder sb = new StringBuilder(
				"Secret: '" + name + "' (" + namespace + "), Propert" + (size > 1 ? "ies" : "y") + ": ");
		Iterator<Entry<String, String>> iter = data.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			++counter;
			sb.append("Key '").append(entry.getKey()).append("', Value '").append(getData(entry.getKey()))
					.append("'");
			if (counter < size) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
}
