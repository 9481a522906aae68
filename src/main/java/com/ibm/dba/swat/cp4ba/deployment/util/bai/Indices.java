package com.ibm.dba.swat.cp4ba.deployment.util.bai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Elasticsearch indices, grouped by base name. The base name is the index name without its
 * trailing "-idx-..." part (rolled over indices share one base name).
 */
public class Indices {

	public static class Index {
		public final String name;
		public final String baseName;

		public Index(String name) {
			this.name = name;
			int pos = name.indexOf("-idx-");
			this.baseName = pos > 0 ? name.substring(0, pos) : name;
		}
	}

	public boolean success;
	public String outputMessage;
	public final Map<String, List<Index>> indexByBaseName = new HashMap<>();

	public Indices(String errorMessage) {
		this.success = false;
		this.outputMessage = errorMessage;
	}

	/**
	 * Reads the answer of "_cat/indices?format=json", an array of objects with an "index" entry.
	 */
	public Indices(JSONArray catIndices) {
		this.success = true;
		for (int i = 0; i < catIndices.length(); i++) {
			JSONObject entry = catIndices.getJSONObject(i);
			Index index = new Index(entry.getString("index"));
			indexByBaseName.computeIfAbsent(index.baseName, k -> new ArrayList<>()).add(index);
		}
	}

	@Override
	public String toString() {
		return "success '" + success + "'" + (outputMessage != null ? ", message '" + outputMessage + "'" : "") + ", indices " + indexByBaseName.keySet();
	}
}
