/*
 * Parses a content-class listing response into an inherited success/error state plus content-class
 * wrappers held three ways: an ordered list and maps by template name and by template label.
 * setJSON must run before the repository-level getters, which read the stored object directly. A
 * response with an errors key, or one lacking either the parentclass or the datastore object, is
 * marked failed and keeps the whole response, indented, as the error message. Parent-class and
 * datastore getters return null or false when either object or key is absent.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class P8ContentClasses extends AbstractBaseResult {
	
	/**
	 * Set by setJSON and read by getRepositoryId and getNumTemplates, which throw a
	 * NullPointerException if setJSON has not run.
	 */
	private JSONObject contentClassesObj;
	
	private JSONObject parentClass;
	private JSONObject dataStore;

	private List<P8ContentClass> contentClasses = new ArrayList<P8ContentClass>();
	private Map<String, P8ContentClass> contentClassesByName = new HashMap<String, P8ContentClass>();
	private Map<String, P8ContentClass> contentClassesByLabel = new HashMap<String, P8ContentClass>();
	
	public P8ContentClasses() {
	}
	
	public P8ContentClasses(String errorMessage) {
		setError(errorMessage);
	}
	
	/**
	 * Items accumulate: the list and maps are never cleared, so a second call adds to the entries
	 * from the first.
	 */
	public void setJSON(JSONObject json) {
		contentClassesObj = json;
		if (json.has("errors")) {
			success = false;
			errorMessage = json.toString(1);
		}
		else {
			parentClass = json.has("parentclass") ? json.getJSONObject("parentclass") : null;
			dataStore = json.has("datastore") ? json.getJSONObject("datastore") : null;
			if (parentClass == null || dataStore == null) {
				success = false;
				errorMessage = json.toString(1);
			}
			else {
				// A datastore without items leaves len at 0, giving a success with no content
				// classes.
				JSONArray contentClassesArr = dataStore.has("items") ? dataStore.getJSONArray("items") : null;
				int len = (contentClassesArr != null) ? contentClassesArr.length() : 0;
				for (int i=0; i<len; i++) {
					P8ContentClass contentClass = new P8ContentClass(contentClassesArr.getJSONObject(i));
					contentClasses.add(contentClass);
					// Duplicate names or labels overwrite earlier map entries, so lookups return
					// the last such item while the list keeps every item; items missing the key
					// are all stored under the null key.
					contentClassesByName.put(contentClass.getTemplateName(), contentClass);
					contentClassesByLabel.put(contentClass.getTemplateLabel(), contentClass);
				}
			}
		}
	}
	
	public String getRepositoryId() {
		return contentClassesObj.has("repositoryId") ? contentClassesObj.getString("repositoryId") : null;
	}
	
	public int getNumTemplates() {
		// Reports the response's own count, which is not checked against the number of parsed
		// items.
		return contentClassesObj.has("num_templates") ? contentClassesObj.getInt("num_templates") : 0;
	}
	
	public String getParentClassId() {
		return ((parentClass != null) && parentClass.has("repositoryId")) ? parentClass.getString("repositoryId") : null;
	}
	
	public String getParentClassName() {
		return ((parentClass != null) && parentClass.has("repositoryId")) ? parentClass.getString("repositoryId") : null;
	}
	
	public boolean isParentAllowsInstances() {
		return ((parentClass != null) && parentClass.has("allowsInstances")) ? parentClass.getBoolean("allowsInstances") : false;
	}
	
	public boolean isParentTextSearchable() {
		return ((parentClass != null) && parentClass.has("textSearchable")) ? parentClass.getBoolean("textSearchable") : false;
	}
	
	public String getIdentifier() {
		return ((dataStore != null) && dataStore.has("identifier")) ? dataStore.getString("identifier") : null;
	}
	
	public String getLabel() {
		return ((dataStore != null) && dataStore.has("label")) ? dataStore.getString("label") : null;
	}
	
	public boolean hasContentClassWithLabel(String label) {
		if (contentClassesByLabel.get(label) != null) return true;
		return false;
	}
	
	public boolean hasContentClassWithName(String name) {
		if (contentClassesByName.get(name) != null) return true;
		return false;
	}
	
	public P8ContentClass getContentClassByLabel(String label) {
		return contentClassesByLabel.get(label);
	}
	
	public P8ContentClass getContentClassByName(String name) {
		return contentClassesByName.get(name);
	}
	
	public String toString() {
		if (!success) return new StringBuilder("Error: ").append(getErrorMessage()).toString();
		StringBuilder sb = new StringBuilder("Content classes:\n");
		int len = contentClasses.size();
		for (int i=0; i<len; i++) {
			P8ContentClass contentClass = contentClasses.get(i);
			sb.append("  ").append(contentClass.toString());
			if (i<len-1) sb.append("\n");
		}
		return sb.toString();
	}
}
