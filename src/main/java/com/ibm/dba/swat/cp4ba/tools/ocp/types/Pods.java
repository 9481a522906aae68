/*
 * Indexes pods from a list document two ways: by namespace and name, and by namespace, label key
 * and label value. parse checks the document type, builds each item with Pod.parse using the same
 * namespace filter and incomplete-pod flag, and passes the non-null pods to addPod, which fills
 * both indexes together. Lookups without a namespace use the default namespace, which is the
 * filter given to parse, and throw when it is null. Label lookups take an exact value or, when the
 * value contains a star, a regular expression.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pods extends AbstractListType {

	public String defaultNamespace;
	/**
	 * Namespace to pod name to pod.
	 */
	public Map<String, Map<String, Pod>> podsPerNamespace = new HashMap<>();
	/**
	 * Namespace to label key to label value to the pods carrying that key and value.
	 */
	public Map<String, Map<String, Map<String, List<Pod>>>> podsByLabelInNamespace = new HashMap<>();

	public static Pods parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter,
			boolean includeIncompletePods) {
		String kind = json.has("kind") ? json.getString("kind") : null;
		String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
		// Throws only when the kind is not PodList and the apiVersion is not v1 as well.
		if (!"PodList".equals(kind) && !"v1".equals(version))
			throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");

		Pods pods = new Pods(cp4baversion, namespaceFilter);
		JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
		int size = arr != null ? arr.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject podJSON = arr.getJSONObject(i);
			Pod pod = Pod.parse(podJSON, namespaceFilter, includeIncompletePods);
			if (pod != null)
				pods.addPod(pod);
		}
		return pods;
	}

	public Pods(CP4BAVERSION cp4baversion, String defaultNamespace) {
		super(cp4baversion);
		this.defaultNamespace = defaultNamespace;
	}

	public Pods(CP4BAVERSION cp4baversion, String defaultNamespace, String errorMessage) {
		super(cp4baversion, errorMessage);
		this.defaultNamespace = defaultNamespace;
	}

	/**
	 * Both indexes must be filled here together, because label lookups never consult
	 * podsPerNamespace. A second pod with the same namespace and name replaces the first in the
	 * name index but is appended beside it in the label lists.
	 */
	private void addPod(Pod pod) {
		String podNS = pod.namespace;
		Map<String, Pod> podMapPerNamespace = this.podsPerNamespace.get(podNS);
		if (podMapPerNamespace == null) {
			podMapPerNamespace = new HashMap<String, Pod>();
			this.podsPerNamespace.put(podNS, podMapPerNamespace);
		}
		podMapPerNamespace.put(pod.name, pod);

		// The namespace entry is created even for a pod without labels, leaving an empty label
		// map.
		Map<String, Map<String, List<Pod>>> podsMapByLabelInNamespace = this.podsByLabelInNamespace.get(podNS);
		if (podsMapByLabelInNamespace == null) {
			podsMapByLabelInNamespace = new HashMap<>();
			this.podsByLabelInNamespace.put(podNS, podsMapByLabelInNamespace);
		}
		Iterator<Map.Entry<String, String>> labelsIter = pod.labels.entrySet().iterator();
		while (labelsIter.hasNext()) {
			Map.Entry<String, String> entry = labelsIter.next();
			Map<String, List<Pod>> podsPerLabel = podsMapByLabelInNamespace.get(entry.getKey());
			if (podsPerLabel == null) {
				podsPerLabel = new HashMap<>();
				podsMapByLabelInNamespace.put(entry.getKey(), podsPerLabel);
			}
			List<Pod> podsByLabelPerKeyAndLabel = podsPerLabel.get(entry.getValue());
			if (podsByLabelPerKeyAndLabel == null) {
				podsByLabelPerKeyAndLabel = new ArrayList<>(); 
				podsPerLabel.put(entry.getValue(), podsByLabelPerKeyAndLabel);
			}
			podsByLabelPerKeyAndLabel.add(pod);
		}
	}

	public Pod getPod(String namespace, String name) {
		Map<String, Pod> podInNamespace = this.podsPerNamespace.get(namespace);
		if (podInNamespace == null)
			return null;
		return podInNamespace.get(name);
	}

	public Pod getPod(String name) {
		if (this.defaultNamespace == null)
			throw new IllegalArgumentException("No default namespace defined");
		return getPod(this.defaultNamespace, name);
	}
	
	public List<Pod> getPods() {
		if (this.defaultNamespace == null)
			throw new IllegalArgumentException("No default namespace defined");
		return getPods(this.defaultNamespace);
	}

	/**
	 * Returns a new list in HashMap order, not sorted; an unknown namespace gives an empty list.
	 */
	public List<Pod> getPods(String namespace) {
		Map<String, Pod> podsInNamespace = this.podsPerNamespace.get(namespace);
		if (podsInNamespace == null)
			return new ArrayList<>();
		List<Pod> pods = new ArrayList<>();
		for (Pod pod: podsInNamespace.values())
			pods.add(pod);
		return pods;
	}

	public List<Pod> getPodsByLabel(String labelKey, String labelValue) {
		if (this.defaultNamespace == null)
			throw new IllegalArgumentException("No default namespace defined");
		return getPodsByLabel(this.defaultNamespace, labelKey, labelValue);
	}

	public List<Pod> getPodsByLabel(String namespace, String labelKey, String labelValue) {
		Map<String, Map<String, List<Pod>>> podsInNamespace = this.podsByLabelInNamespace.get(namespace);
		if (podsInNamespace == null)
			return new ArrayList<>();
		Map<String, List<Pod>> podsForKey = podsInNamespace.get(labelKey);
		if (podsForKey == null)
			return new ArrayList<>();
		
		// Example: with values cpe-server, my-cpe and ban under key app, the value cpe.* finds a
		// match in the first two and returns both their pods, while cpe-server without a star
		// returns only that value's list. A value that is not a valid pattern, such as one
		// starting with a star, makes compile throw PatternSyntaxException.
		List<Pod> pods = null;
		// A value containing "*" is compiled as a regular expression and tested with find(), so a
		// match anywhere in a label value counts. The pods of every matching value are returned.
		if (labelValue.contains("*")) {
			Pattern pattern = Pattern.compile(labelValue, Pattern.MULTILINE);
			pods = new ArrayList<>();
			Iterator<String> labels = podsForKey.keySet().iterator();
			while (labels.hasNext()) {
				String key = labels.next();
				Matcher matcher = pattern.matcher(key);
				if (matcher.find()) {
					pods.addAll(podsForKey.get(key));
				}
			}
		} else {
			pods = podsForKey.get(labelValue);
		} 
		if (pods == null)
			return new ArrayList<>();
		// For an exact value this is the indexed list itself rather than a copy, so changes to it
		// alter the index.
		return pods;
	}

	public boolean hasPod(String namespace, String name) {
		if (getPod(namespace, name) != null)
			return true;
		return false;
	}

	public boolean hasPod(String name) {
		if (getPod(name) != null)
			return true;
		return false;
	}

	/**
	 * Zero for a namespace with no pods.
	 */
	public int getPodCount(String namespace) {
		return this.podsPerNamespace.get(namespace) != null ? this.podsPerNamespace.get(namespace).size() : 0;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// With exactly one namespace its name appears once in the prefix; otherwise each group
		// gets its own label. Example: one namespace ns with pods a and b gives "Pods (ns): [a,
		// b]" in map order, and an empty index gives just "Pods: ".
		boolean singleNamespace = this.podsPerNamespace.size() == 1;
		if (singleNamespace)
			sb.append("Pods (").append(this.podsPerNamespace.keySet().iterator().next()).append("): ");
		else
			sb.append("Pods: ");
		Iterator<Map.Entry<String, Map<String, Pod>>> iter = this.podsPerNamespace.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Map<String, Pod>> entry = iter.next();
			if (!singleNamespace) 
				sb.append("Namespace '").append(entry.getKey()).append("':");
			boolean isFirst = true;
			sb.append("[");
			Iterator<String> keys = entry.getValue().keySet().iterator();
			while (keys.hasNext()) {
				if (!isFirst)
					sb.append(", ");
				isFirst = false;
				sb.append(keys.next());
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
	/**
	 * Asks every pod, with no early exit; an empty list gives true, and a pod whose areAllReady
	 * throws ends the check with that exception.
	 */
	public static boolean areAllReady(List<Pod> pods) {
		boolean allReady = true;
		for (Pod pod: pods)
			if (!pod.areAllReady())
				allReady = false;
		return allReady;
	}

}
