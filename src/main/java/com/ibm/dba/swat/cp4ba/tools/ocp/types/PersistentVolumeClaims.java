/*
 * Builds an index of persistent volume claims from a list document, grouped first by namespace and
 * then by claim name. parse checks the document type, turns each item into a claim through
 * PersistentVolumeClaim.parse with the same namespace filter, and stores every non-null result
 * with addPVC. The filter also becomes the default namespace, so the single-argument lookups work
 * only when parse was given a non-null filter.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistentVolumeClaims extends AbstractListType {

	public String defaultNamespace;
	public Map<String, Map<String, PersistentVolumeClaim>> pvcsPerNamespace = new HashMap<>();

	/**
	 * Rejects the document only when the kind is not PersistentVolumeClaimList and the apiVersion
	 * is not v1 as well; a match on either one lets it through. A missing items array gives an
	 * empty result rather than an error.
	 */
	public static PersistentVolumeClaims parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) {
		String kind = json.has("kind") ? json.getString("kind") : null;
		String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
		if (!"PersistentVolumeClaimList".equals(kind) && !"v1".equals(version))
			throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");

		PersistentVolumeClaims pvcs = new PersistentVolumeClaims(cp4baversion, namespaceFilter);
		JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
		int size = arr != null ? arr.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject pvcJSON = arr.getJSONObject(i);
			PersistentVolumeClaim pvc = PersistentVolumeClaim.parse(ACTION.GET, pvcJSON, namespaceFilter);
			if (pvc != null)
				pvcs.addPVC(pvc);
		}
		return pvcs;
	}

	public PersistentVolumeClaims(CP4BAVERSION cp4baversion, String defaultNamespace) {
		super(cp4baversion);
		this.defaultNamespace = defaultNamespace;

	}

	public PersistentVolumeClaims(CP4BAVERSION cp4baversion, String defaultNamespace, String errorMessage) {
		super(cp4baversion, errorMessage);
		this.defaultNamespace = defaultNamespace;
	}

	/**
	 * Creates the inner map for a namespace the first time a claim of that namespace arrives. A
	 * second claim with the same namespace and name replaces the first.
	 */
	private void addPVC(PersistentVolumeClaim pvc) {
		Map<String, PersistentVolumeClaim> pvcsMapPerNamespace = this.pvcsPerNamespace.get(pvc.namespace);
		if (pvcsMapPerNamespace == null) {
			pvcsMapPerNamespace = new HashMap<String, PersistentVolumeClaim>();
			this.pvcsPerNamespace.put(pvc.namespace, pvcsMapPerNamespace);
		}
		pvcsMapPerNamespace.put(pvc.name, pvc);
	}

	public PersistentVolumeClaim getPVC(String namespace, String name) {
		Map<String, PersistentVolumeClaim> pvcsInNamespace = pvcsPerNamespace.get(namespace);
		if (pvcsInNamespace == null) return null;
		return pvcsInNamespace.get(name);
	}

	/**
	 * Throws instead of returning null when no default namespace was set, so a missing claim can
	 * be told apart from a missing namespace setting.
	 */
	public PersistentVolumeClaim getPVC(String name) {
		if (defaultNamespace == null) throw new IllegalArgumentException("No default namespace defined");
		return getPVC(defaultNamespace, name);
	}

	public boolean hasPersistentVolumeClaim(String namespace, String name) {
		if (getPVC(namespace, name) != null) return true;
		return false;
	}

	public boolean hasPersistentVolumeClaim(String name) {
		if (getPVC(name) != null) return true;
		return false;
	}
}
