/*
 * Builds one storage-class record from an item of a cluster's storage-class JSON list.
 * Provisioning fields come from the item's top level, while name, uid and annotations come from
 * its nested metadata object. The name is passed to the AbstractSingleType base and the rest are
 * kept in public fields here. StorageClasses indexes each parsed item by name and by every
 * annotation key/value pair.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is a complex type that represents a StorageClass in the list of storage classes that are present in a cluster.
 * 
 */
public class StorageClass extends AbstractSingleType {

	public String uid;
	public String volumeBindingMode;
	public String provisioner;
	public String reclaimPolicy;
	public Map<String, String> annotations;

	/**
	 * Returns null when the item has no metadata object, so callers must skip null results;
	 * StorageClasses.parse does.
	 */
	public static StorageClass parse(ACTION action, JSONObject json) {
		String volumeBindingMode = json.has("volumeBindingMode") ? json.getString("volumeBindingMode") : null;
		String provisioner = json.has("provisioner") ? json.getString("provisioner") : null;
		String reclaimPolicy = json.has("reclaimPolicy") ? json.getString("reclaimPolicy") : null;		
		JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
		if (metadata==null) {
			return null;
		}
		String name = metadata.has("name") ? metadata.getString("name") : null;
		String uid = metadata.has("uid") ? metadata.getString("uid") : null;
		// Always a fresh map, empty when there are no annotations, so a parsed instance never has
		// null annotations; StorageClasses iterates this map without a null check.
		Map<String, String> annotations = new HashMap<String, String>();
		JSONObject annotationsObj = metadata.has("annotations") ? metadata.getJSONObject("annotations") : null;
		if (annotationsObj!=null) {
			Iterator<String> keyIter = annotationsObj.keys();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				String value = annotationsObj.getString(key);
				annotations.put(key, value);
			}
		}
		
		return new StorageClass(action, name, uid, volumeBindingMode, provisioner, reclaimPolicy, annotations);
	}

	/**
	 * The base class receives null as its second argument.
	 */
	public StorageClass(ACTION action, String name, String uid, String volumeBindingMode, String provisioner, String reclaimPolicy, Map<String, String> annotations) {
		super(name, null, action);
		this.uid 			= uid;
		this.volumeBindingMode = volumeBindingMode;
		this.provisioner	= provisioner;
		this.reclaimPolicy 	= reclaimPolicy;
		this.annotations   	= annotations;
	}
	
	/**
	 * Leaves uid, the provisioning fields and annotations null, so such an instance must not be
	 * fed to StorageClasses' annotation indexing.
	 */
	public StorageClass(ACTION action, String name, boolean success, String errorMessage) {
		super(name, null, action, errorMessage);
		this.name = name;
	}

	@Override
	public String toString() {		
		// Example output: StorageClass: 'fast' (abc), volumeBindingMode Immediate, provisioner
		// 'p', reclaimPolicy 'Delete', annotations {k=v}.
		return new StringBuilder()
				.append("StorageClass: '").append(name).append("' (").append(uid).append("), volumeBindingMode ").append(volumeBindingMode).append(", provisioner '").append(provisioner).append("', reclaimPolicy '").append(reclaimPolicy)
				.append("', annotations ").append(annotations)
				.toString();
	}
	
}
