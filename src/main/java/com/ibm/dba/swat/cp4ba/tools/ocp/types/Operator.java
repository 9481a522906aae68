/*
 * Builds an operator summary from its JSON. The name comes from metadata, and namespace and
 * version come from the ClusterServiceVersion reference in status.components.refs.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An installed operator (operators.coreos.com/v1 Operator, named '<package>.<namespace>'). Namespace
 * and version come from the cluster service version among its components.
 */
public class Operator {
	public String name;
	public String namespace;
	public String version;

	public static Operator parse(JSONObject json) {
		JSONObject metadata = json.optJSONObject("metadata");
		// With no metadata there is nothing to identify the operator, so null is returned.
		if (metadata == null) return null;
		Operator operator = new Operator();
		operator.name = metadata.optString("name", null);
		JSONObject components = json.has("status") ? json.getJSONObject("status").optJSONObject("components") : null;
		JSONArray refs = components != null ? components.optJSONArray("refs") : null;
		// If several ClusterServiceVersion refs are present, the last one overwrites the earlier
		// values.
		for (int i = 0; refs != null && i < refs.length(); i++) {
			JSONObject ref = refs.getJSONObject(i);
			if ("ClusterServiceVersion".equals(ref.optString("kind"))) {
				operator.namespace = ref.optString("namespace", null);
				String csv = ref.optString("name", "");
				// The version is everything after the first ".v", e.g. CSV name "my-op.v1.2.3"
				// gives "1.2.3"; a name without ".v" leaves it null.
				operator.version = csv.contains(".v") ? csv.substring(csv.indexOf(".v") + 2) : null;
			}
		}
		return operator;
	}

	@Override
	public String toString() {
		return "Operator: '" + name + "' (" + namespace + ") version '" + version + "'";
	}
}
