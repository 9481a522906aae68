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

/**
 * This is a complex type that represents a list of storage classes that are present in a cluster.
 * 
 */
public class StorageClasses extends AbstractListType {

	// Cache list of present storage classes
	public Map<String, StorageClass> storageClassesByName = new HashMap<String, StorageClass>();
	/**
	 * Two-level index from annotation key to annotation value to every class carrying that pair. A
	 * class annotated is-default-class 'true' is stored under
	 * ["storageclass.kubernetes.io/is-default-class"]["true"].
	 */
	public Map<String, Map <String, List<StorageClass> >> storageClassByAnnotation = new HashMap<String, Map <String, List<StorageClass> >>();
	
	public static StorageClasses parse(final CP4BAVERSION cp4baversion, final JSONObject json) {
		String kind    = json.has("kind")       ? json.getString("kind")       : null;
		String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
		// Rejects the input only when kind is not StorageClassList and apiVersion is also not v1.
		// Either one matching is enough to continue.
		if (!"StorageClassList".equals(kind) && !"v1".equals(version)) {
			throw new IllegalArgumentException("Unsupported kind '"+kind+"' and/or version '"+version+"'");
		}
		
		StorageClasses  storageClasses = new StorageClasses(cp4baversion);
		
		JSONArray arr  = json.has("items") ? json.getJSONArray("items") : null;
		int       size = arr!=null ? arr.length() : 0;
		for (int i=0; i<size; i++) {
			JSONObject storageClassJSON = arr.getJSONObject(i);
			// Items without metadata parse to null and are skipped below.
			StorageClass storageClass = StorageClass.parse(ACTION.GET, storageClassJSON);
			
			if (storageClass!=null) {
				storageClasses.addStorageClass(storageClass);
			}			
		}
		
		return storageClasses;
	}
	
	public StorageClasses(final CP4BAVERSION cp4baversion) {
		super(cp4baversion);
	}
	
	public StorageClasses(CP4BAVERSION cp4baversion, String errorMessage) {
		super(cp4baversion, errorMessage);
	}
	
	private void addStorageClass(final StorageClass storageClass) {
		
		// A second class with the same name replaces the first in this map. Both still stay in the
		// annotation index.
		this.storageClassesByName.put(storageClass.name, storageClass);
		
		
		// Relies on annotations being non-null, which StorageClass.parse ensures.
		Iterator<Map.Entry<String, String>> annotationsIter = storageClass.annotations.entrySet().iterator();
		while (annotationsIter.hasNext()) {
			Map.Entry<java.lang.String,java.lang.String> entry = annotationsIter.next();
			
			Map<String, List<StorageClass>>  storageClassPerAnnotation = this.storageClassByAnnotation.get(entry.getKey());
			if (storageClassPerAnnotation==null) {
				// no entries yet for this key -> so create list
				storageClassPerAnnotation = new HashMap<String, List<StorageClass>>();
				this.storageClassByAnnotation.put(entry.getKey(), storageClassPerAnnotation);
			}
			List<StorageClass> storageClassByAnnotationsPerKeyAndLabel = storageClassPerAnnotation.get(entry.getValue());
			if (storageClassByAnnotationsPerKeyAndLabel==null) {
				// no entries yet for this combination of key and value -> so create list
				storageClassByAnnotationsPerKeyAndLabel = new ArrayList<StorageClass>();
				storageClassPerAnnotation.put(entry.getValue(), storageClassByAnnotationsPerKeyAndLabel);
			}
			storageClassByAnnotationsPerKeyAndLabel.add(storageClass);
		}
		
	}
	
	public StorageClass getStorageClass(String name) {
		return this.storageClassesByName.get(name);
	}
	
	/**
	 * Returns a list of storage classes, potentially with pattern constraints
	 * @param namePattern a storage class name or, if it contains '*', a regular expression
	 * @return list of storage classes matching the name pattern.
	 */
	public List<StorageClass> getStorageClasses(String namePattern) {
		List<StorageClass> result = new ArrayList<StorageClass>();
		
		if (namePattern.contains("*")) {
			// Let's assume we have a pattern expression
			
			Pattern pattern = Pattern.compile(namePattern, Pattern.MULTILINE);
			
			Iterator<Map.Entry<java.lang.String,com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClass>> iter = this.storageClassesByName.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<java.lang.String,com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClass> entry = iter.next();
				// find() matches anywhere in the name, so the expression is unanchored unless it
				// uses ^ and $. For example, 'rbd.*' matches 'ocs-storagecluster-ceph-rbd'.
				Matcher matcher = pattern.matcher(entry.getKey());
				if(matcher.find()) {
				    result.add(entry.getValue());
				} 	
			}
			
		} else {
			StorageClass storageClass = getStorageClass(namePattern);
			if (storageClass!=null) {
				result.add(storageClass);
			}
		}
		
		return result;
	}
	
	public boolean hasStorageClass(String name) {
		if (this.getStorageClass(name)!=null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns storage class annotated with "storageclass.kubernetes.io/is-default-class: 'true'".
	 * Otherwise, returns null.
	 */
	public StorageClass getDefaultStorageClass() {
		// annotation [storageclass.kubernetes.io/is-default-class: 'true'], field 'is-default-class' , value 'true'
		Map<String, List<StorageClass>> storageClassesWithDefaultAnnotation = this.storageClassByAnnotation.get("storageclass.kubernetes.io/is-default-class");
		if (storageClassesWithDefaultAnnotation==null) {
			return null;
		} else {
			// The value must be exactly the string "true". Any other spelling is not treated as a
			// default.
			List<StorageClass> defaultStorageClasses = storageClassesWithDefaultAnnotation.get("true");
			if (defaultStorageClasses==null) {
				return null;
			}
			// Exactly one default is required. With two or more marked as default, none is chosen.
			if (defaultStorageClasses.size()==1) {
				return defaultStorageClasses.get(0);
			} else {
				// If more than one, then simply return none.
				return null;
			}
		}
		
	}
}
