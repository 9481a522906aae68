/*
 * Models a Kubernetes Service. parse pulls the name, namespace, labels and named ports out of an
 * API JSON object. The instance then answers port lookups by name and builds the in-cluster DNS
 * host name from the name and namespace.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Service extends AbstractSingleType {

	public Map<String, String> labels;
	
	public Map<String, Integer> portsByName = new HashMap<>();
	
	/**
	 * Returns null when metadata or spec is missing, or when a non-null namespaceFilter differs
	 * from the namespace. On success the labels are always a non-null map.
	 */
	public static Service parse(ACTION action, JSONObject json, String namespaceFilter) {

		JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
		JSONObject spec = json.has("spec") ? json.getJSONObject("spec") : null;
		if (metadata == null || spec == null) {
			return null;
		}
		
		String namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
		if (namespaceFilter != null && !namespaceFilter.equals(namespace)) {
			return null;
		}

		String name = metadata.has("name") ? metadata.getString("name") : null;

		Map<String, String> labels = new HashMap<>();
		JSONObject labelsObj = metadata.has("labels") ? metadata.getJSONObject("labels") : null;
		if (labelsObj != null) {
			for (Iterator<String> keyIter = labelsObj.keys(); keyIter.hasNext(); ) {
				String key = keyIter.next();
				String value = labelsObj.getString(key);
				labels.put(key, value);
			}
		}
		
		Map<String, Integer> portsByName = new HashMap<String, Integer>();
		JSONArray portsObj = spec.has("ports") ? spec.getJSONArray("ports") : null;
		if (portsObj != null) {
			for (int i=0; i<portsObj.length(); i++) {
				JSONObject portObj = portsObj.getJSONObject(i);
				// Unnamed ports are skipped because they can't be keyed, and a repeated name keeps
				// the last port. getInt throws if a named entry lacks "port".
				if (portObj.has("name")) {
					portsByName.put(portObj.getString("name"), portObj.getInt("port"));
				}
			}
		}
		

		return new Service(action, name, namespace, labels, portsByName);
	}
	
	public Service(ACTION action, String name, String namespace, Map<String, String> labels, Map<String, Integer> portsByName) {
		super(name, namespace, action);
		this.labels = labels;
		this.portsByName = portsByName;
	}
	
	/**
	 * With this constructor, labels stays null and portsByName keeps its empty initial map.
	 */
	public Service(ACTION action, String name, String namespace, String errorMessage) {
		super(name, namespace, action, errorMessage);
	}
	
	public Map<String, String> getLabels() {
		return labels;
	}
	
	public String getInternalHostName() {
		// For example, name "web" in namespace "ns" gives "web.ns.svc.cluster.local".
		return name + "." + namespace + ".svc.cluster.local";
	}
	
	public Integer getPortByName(String name) {
		return portsByName.get(name);
	}
	
	public String getNameOfOnlyPort() {
		// Throws for zero ports as well as for several, since any size other than 1 fails this
		// check.
		if (portsByName.size() != 1) {
			throw new IllegalArgumentException("Service has more than one port");
		}
		return portsByName.keySet().iterator().next();
	}
	
	public String toString() {
		return "Service '" + name + "' (" + namespace + ")";
	}
}
