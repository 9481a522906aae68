/*
 * Models a Kubernetes Secret. parse turns a JSON object from the API into a Secret with its type,
 * labels and data map, and the data values stay Base64-encoded as received. getData and
 * getOnlyValue decode on read, while setData encodes on write and sets the modified flag that
 * saved clears. getPutDataAsJSON and getPutData serialize the name, namespace and encoded data
 * back into a v1 Secret document. For a DELETE, parse instead reads the API's status reply and
 * rebuilds the Secret from the one passed in.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Secret extends AbstractSingleType {

	/**
	 * Starts as an empty map; the six-argument constructor replaces it with its argument, and the
	 * copy constructor leaves it empty.
	 */
	public Map<String, String> labels = new HashMap<String, String>();
	public String type;
	/**
	 * Values are the Base64 strings as stored in the Secret, not plain text; read them through
	 * getData to get them decoded.
	 */
	public Map<String, String> data;
	private boolean isModified;

	/**
	 * Returns null when the JSON has no metadata or when a non-null namespaceFilter differs from
	 * its namespace. For DELETE the passed secret must be non-null, because its name, namespace
	 * and type are reused.
	 */
	public static Secret parse(ACTION action, Secret secret, JSONObject json, String namespaceFilter) {

		if (action == ACTION.DELETE) {
			boolean success;
			// A delete counts as successful only for a reply whose kind is "Status" and whose
			// status is "Success"; a reply of any other shape yields false.
			success = json.has("kind") && "Status".equals(json.getString("kind")) && json.has("status")
					? "Success".equals(json.getString("status"))
					: false;

			secret = new Secret(action, secret.name, secret.namespace, secret.type, null, null);
			secret.success = success;
			// Inside this branch action is always DELETE, so both flags simply equal success.
			secret.alreadyExists = success && action == ACTION.DELETE;
			secret.deleted = success && action == ACTION.DELETE;
			secret.created = false;
			secret.updated = false;
			return secret;
		}

		JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
		if (metadata == null) {
			return null;
		}
		String namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
		if (namespaceFilter != null && !namespaceFilter.equals(namespace)) {
			return null;
		}

		String name = metadata.has("name") ? metadata.getString("name") : null;
		String type = json.has("type") ? json.getString("type") : null;

		Map<String, String> data = new HashMap<>();
		JSONObject dataObj = json.has("data") ? json.getJSONObject("data") : null;
		if (dataObj != null) {
			for (Iterator<String> keyIter = dataObj.keys(); keyIter.hasNext(); ) {
				String key = keyIter.next();
				// getString throws if a data value is not a string.
				String value = dataObj.getString(key);
				data.put(key, value);
			}
		}

		Map<String, String> labels = new HashMap<>();
		JSONObject labelsObj = metadata.has("labels") ? metadata.getJSONObject("labels") : null;
		if (labelsObj != null) {
			for (Iterator<String> keyIter = labelsObj.keys(); keyIter.hasNext(); ) {
				String key = keyIter.next();
				String value = labelsObj.getString(key);
				labels.put(key, value);
			}
		}

		// The six-argument constructor marks the result as already existing.
		secret = new Secret(action, name, namespace, type, labels, data);
		return secret;
	}

	/**
	 * Copies the source's type and data entries into a new map, so later setData calls on either
	 * object leave the other unchanged. Labels are not copied, and alreadyExists is false.
	 * secret.data must be non-null.
	 */
	public Secret(ACTION action, String name, String namespace, Secret secret) {
		super(name, namespace, action);
		alreadyExists = false;
		this.name = name;
		this.namespace = namespace;
		this.type = secret.type;

		Map<String, String> newData = new HashMap<>();
		for (Iterator<Map.Entry<String, String>> iter = secret.data.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<String, String> entry = iter.next();
			newData.put(entry.getKey(), entry.getValue());
		}

		this.data = newData;
	}

	public Secret(ACTION action, String name, String namespace, String type, Map<String, String> labels,
			Map<String, String> data) {
		super(name, namespace, action);
		alreadyExists = true;
		this.type = type;
		this.labels = labels;
		this.data = data;
	}

	public Secret(ACTION action, String name, String namespace, String errorMessage) {
		super(name, namespace, action, errorMessage);
	}

	public Secret(ACTION action, String name, String namespace, boolean notFound) {
		super(action, name, namespace, notFound);
	}

	public boolean isModified() {
		return isModified;
	}

	public List<String> getLabelKeys() {
		List<String> result = new ArrayList<>();
		for (Iterator<String> iter = labels.keySet().iterator(); iter.hasNext(); ) {
			result.add(iter.next());
		}
		return result;
	}

	public String getLabelValue(String key) {
		return labels.get(key);
	}

	public List<String> getKeys() {
		List<String> result = new ArrayList<>();
		for (Iterator<String> iter = data.keySet().iterator(); iter.hasNext(); ) {
			result.add(iter.next());
		}
		return result;
	}

	public String getData(String key) {
		String value = data.get(key);
		// Decodes with the platform default charset, which is the same charset setData encodes
		// with, so a round trip on one JVM returns the original text.
		return value != null ? new String(Base64.getDecoder().decode(value)) : null;
	}

	public void setData(String key, String value) {
		// Only saved clears this flag again.
		this.isModified = true;
		data.put(key, new String(Base64.getEncoder().encode(value.getBytes())));
	}

	/**
	 * returns the only key of the list. Null if there are none or more than 1
	 * keys.
	 */
	public String getOnlyKey() {

		if (data.size() != 1) {
			return null;
		}
		return data.keySet().iterator().next();
	}

	/**
	 * returns the only value of the list. Null if there are none or more than 1
	 * keys.
	 */
	public String getOnlyValue() {
		if (data.size() != 1) {
			return null;
		}
		String value = data.values().iterator().next();
		return value != null ? new String(Base64.getDecoder().decode(value)) : null;
	}

	/**
	 * Entries are copied verbatim, so the output carries the encoded values; type and labels are
	 * not included.
	 */
	public JSONObject getPutDataAsJSON() {

		JSONObject metadata = new JSONObject();
		metadata.put("name", name);
		metadata.put("namespace", namespace);

		JSONObject data = new JSONObject();
		for (Map.Entry<String, String> entry : this.data.entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}

		JSONObject output = new JSONObject();
		output.put("kind", "Secret");
		output.put("apiVersion", "v1");
		output.put("metadata", metadata);
		output.put("data", data);

		return output;
	}
	
	public String getPutData() {
		// An indent factor of 1 pretty-prints the JSON with one space per nesting level.
		return getPutDataAsJSON().toString(1);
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
	
	public String toString() {
		int size = data.size();
		int counter = 0;
		StringBuilder sb = new StringBuilder("Secret: '").append(name).append("' (").append(namespace).append("), Propert");
		// Zero or one entry gives "Property", and two or more give "Properties". For example,
		// entries k1=v1 and k2=v2 print as "Secret: 'a' (ns), Properties: Key 'k1', Value 'v1',
		// Key 'k2', Value 'v2'", in HashMap order.
		sb.append(size > 1 ? "ies" : "y").append(": ");
		for (Map.Entry<String, String> entry : data.entrySet()) {
			counter++;
			sb.append("Key '").append(entry.getKey()).append("', Value '").append(getData(entry.getKey())).append("'");
			// The counter keeps the separator off the last entry.
			if (counter < size) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

}
