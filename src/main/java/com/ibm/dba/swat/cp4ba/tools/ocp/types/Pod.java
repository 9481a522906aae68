/*
 * Reads one pod from its JSON resource: identity and labels from metadata, container names from
 * spec, and phase plus per-container readiness from status. parse returns null for anything it
 * can't use, and the includeIncompletePods flag decides whether a pod without container statuses
 * is kept. The same flag is stored on the pod, so areAllReady later answers false instead of
 * throwing for such pods. The nested status types wrap the status entries and supply the readiness
 * check and the indented text used by toString.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.util.Util;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pod {

	public String uid;
	public ZonedDateTime creationTimestamp;
	public String name;
	public String generateName;
	public String namespace;
	public String phase;
	public Map<String, String> labels;
	public ContainerStatuses containerStatuses;
	public List<String> containerNames;
	public boolean acceptIncompletePods;

	/**
	 * Takes the whole status object and reads its containerStatuses array; a missing array gives
	 * an empty list.
	 */
	public static class ContainerStatuses {

		private List<ContainerStatus> containerStatuses = new ArrayList<>();

		public ContainerStatuses(JSONObject json) {
			JSONArray statuses = json.has("containerStatuses") ? json.getJSONArray("containerStatuses") : null;
			int len = statuses != null ? statuses.length() : 0;
			for (int i = 0; i < len; i++)
				containerStatuses.add(new ContainerStatus(statuses.getJSONObject(i)));
		}

		/**
		 * Checks every status without stopping early; an empty list counts as all ready and
		 * returns true.
		 */
		public boolean areAllReady() {
			boolean allReady = true;
			for (ContainerStatus status : containerStatuses)
				if (!status.ready)
					allReady = false;
			return allReady;
		}

		public String toString() {
			return toString(0);
		}

		public String toString(int indent) {
			String indentStr = Util.indent(indent);
			StringBuilder sb = new StringBuilder();
			for (ContainerStatus status : containerStatuses)
				sb.append(indentStr).append(status).append("\n");
			return sb.toString();
		}

	}

	public static class ContainerStatus {

		public final String name;

		public final boolean started;

		public final boolean ready;

		public final int restartCount;

		/**
		 * Missing keys default to a null name, false flags and zero restarts, so a status lacking
		 * ready counts as not ready.
		 */
		public ContainerStatus(JSONObject json) {
			this.name = json.has("name") ? json.getString("name") : null;
			this.started = json.has("started") ? json.getBoolean("started") : false;
			this.ready = json.has("ready") ? json.getBoolean("ready") : false;
			this.restartCount = json.has("restartCount") ? json.getInt("restartCount") : 0;
		}

		public String toString() {
			return "Container: " + this.name + ", started '" + this.started + "', ready '" + this.ready
					+ "', restarts '" + this.restartCount + "'";
		}
	}

	/**
	 * Returns null when metadata, spec, the containers array or status is missing, or when a
	 * non-null filter differs from the namespace. Label values must be strings, since org.json
	 * getString throws JSONException on other types. The creation timestamp needs a zone or offset
	 * for ZonedDateTime.parse, which otherwise throws DateTimeParseException.
	 */
	public static Pod parse(JSONObject json, String namespaceFilter, boolean includeIncompletePods) {
		JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
		if (metadata == null)
			return null;
		String namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
		if (namespaceFilter != null && !namespaceFilter.equals(namespace))
			return null;
		String name = metadata.has("name") ? metadata.getString("name") : null;
		String generateName = metadata.has("generateName") ? metadata.getString("generateName") : null;
		Map<String, String> labels = new HashMap<>();
		JSONObject labelsObj = metadata.has("labels") ? metadata.getJSONObject("labels") : null;
		if (labelsObj != null) {
			Iterator<String> keyIter = labelsObj.keys();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				String value = labelsObj.getString(key);
				labels.put(key, value);
			}
		}
		String uid = metadata.has("uid") ? metadata.getString("uid") : null;
		String creationTimestampStr = metadata.has("creationTimestamp") ? metadata.getString("creationTimestamp")
				: null;
		ZonedDateTime creationTimestamp = creationTimestampStr != null ? ZonedDateTime.parse(creationTimestampStr)
				: null;
		JSONObject spec = json.has("spec") ? json.getJSONObject("spec") : null;
		if (spec == null)
			return null;
		JSONArray containers = spec.has("containers") ? spec.getJSONArray("containers") : null;
		if (containers == null)
			return null;
		int size = containers.length();
		List<String> containerNames = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			// Containers without a name key are skipped, so containerNames can be shorter than the
			// array.
			JSONObject container = containers.getJSONObject(i);
			if (container.has("name"))
				containerNames.add(container.getString("name"));
		}
		JSONObject status = json.has("status") ? json.getJSONObject("status") : null;
		if (status == null)
			return null;
		String phase = status.has("phase") ? status.getString("phase") : null;
		// A status without the containerStatuses key yields null here, which drops the pod unless
		// incomplete pods are included; an empty array still yields an empty, non-null set.
		ContainerStatuses containerStatuses = status.has("containerStatuses") ? new ContainerStatuses(status) : null;
		if (containerStatuses == null && !includeIncompletePods)
			return null;
		return new Pod(uid, name, generateName, namespace, creationTimestamp, labels, phase, containerNames,
				containerStatuses, includeIncompletePods);
	}

	public Pod(String uid, String name, String generateName, String namespace, ZonedDateTime creationTimestamp,
			Map<String, String> labels, String phase, List<String> containerNames, ContainerStatuses containerStatuses,
			boolean acceptIncompletePods) {
		this.uid = uid;
		this.name = name;
		this.generateName = generateName;
		this.namespace = namespace;
		this.creationTimestamp = creationTimestamp;
		this.labels = labels;
		this.phase = phase;
		this.containerNames = containerNames;
		this.containerStatuses = containerStatuses;
		this.acceptIncompletePods = acceptIncompletePods;
	}

	/**
	 * Returns the first named container in spec order; throws when none had a name.
	 */
	public String getFirstContainerName() {
		if (this.containerNames.isEmpty())
			throw new IllegalArgumentException("No containers defined for pod");
		return this.containerNames.get(0);
	}

	/**
	 * Without statuses it returns false for pods that accept incomplete data and throws otherwise;
	 * parse never produces the throwing case, only a direct constructor call with null statuses
	 * and the flag off does.
	 */
	public boolean areAllReady() {
		if (this.containerStatuses != null)
			return this.containerStatuses.areAllReady();
		else if (this.acceptIncompletePods)
			return false;
		else
			throw new IllegalArgumentException("ContainerStatuses not available");
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * The pod line uses the given indent and the container lines one level deeper; a pod without
	 * statuses prints its own line alone.
	 */
	public String toString(int indent) {
		return Util.indent(indent) + "Pod '" + this.name + "' (" + this.namespace + ") - Phase '" + this.phase + "'\n"
				+ (containerStatuses != null ? containerStatuses.toString(indent + 1) : "");
	}

}
