/*
 * Holds one Kubernetes ConfigMap read from JSON. parse turns one item's metadata and data into an
 * instance, setData and update change its string entries, and getPutData writes name, namespace
 * and data back out as a v1 ConfigMap JSON body. The modified flag is set only by setData, so
 * callers can check isModified before sending getPutData back to the cluster; update replaces the
 * data without setting it.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ConfigMap
{
	/**
	 * Becomes true on the first setData call and is never reset; update leaves it unchanged.
	 */
	private boolean modified;
	private String name;
	private String namespace;
	private String type;
	private Map<String,String> data;
	
	public static ConfigMap parse(JSONObject json, String namespaceFilter) 
	{
    	// An item without metadata gives null, which ConfigMaps.parse skips.
    	JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
    	if (metadata == null)
    		return null;
    	
    	String namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
    	// With a filter, items in another namespace or with no namespace at all are dropped; a
    	// null filter keeps every item.
    	if (namespaceFilter != null && !namespaceFilter.equals(namespace))
    		return null;
    	String name = metadata.has("name") ? metadata.getString("name") : null;
    	String type = json.has("type") ? json.getString("type") : null;
    	
    	Map<String,String> data = new HashMap<>();
    	JSONObject dataObj = json.has("data") ? json.getJSONObject("data") : null;
    	if (dataObj != null) {
    		Iterator<String> keyIter = dataObj.keys();
    		while (keyIter.hasNext()) {
    			// Keys keep the case they have in the JSON; only setData lower-cases a key, and
    			// only a new one.
    			String key = keyIter.next();
    	    	String value = dataObj.getString(key);
    	    	data.put(key, value);
    		}
    	}
    	return new ConfigMap(name, namespace, type, data);
	}
	
	public ConfigMap(String name, String namespace, String type, Map<String,String> data) 
	{
		this.name = name;
		this.namespace = namespace;
		this.type = type;
		this.data = data;
	}
	
	public void update(ConfigMap configMap)
	{
		// Copies the other object's map, so later setData calls on either object do not reach the
		// other.
		this.data = new HashMap<>(configMap.data);
	}
	
	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getType()
	{
		return type;
	}
	
	public boolean hasKey(String name)
	{
		return data.containsKey(name);
	}
	
	public String getData(String name)
	{
		return data.get(name);
	}
	
	/**
	 * A new key is stored lower-cased with the English locale, so "Foo" is written as "foo"; an
	 * existing key is kept exactly as given. hasKey and getData look keys up exactly as given.
	 */
	public void setData(String name, String value) {
		this.modified = true;
		String key = this.data.containsKey(name) ? name : name.toLowerCase(Locale.ENGLISH);
		this.data.put(key, value);
	}
	
	public boolean isModified() {
		return modified;
	}

	public String getPutData()
	{
		JSONObject metadata = new JSONObject();
		metadata.put("name", name);
		metadata.put("namespace", namespace);
		JSONObject data = new JSONObject();
		// The type field is not written; only name, namespace and data go into the body.
		for (Map.Entry<String, String> entry : this.data.entrySet())
			data.put(entry.getKey(), entry.getValue());
		
		JSONObject output = new JSONObject();
		output.put("kind", "ConfigMap");
		output.put("apiVersion", "v1");
		output.put("metadata", metadata);
		output.put("data", data);
		
		// The argument 1 makes toString indent each nesting level by one space.
		return output.toString(1);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// For example, a changed map named app-config in ns1 starts with "ConfigMap (modified)
		// 'app-config' (ns1)".
		sb.append("ConfigMap ").append(modified ? "(modified) " : "").append("'").append(name).append("' (").append(namespace).append(")\n");
		Iterator<Map.Entry<String, String>> iter = data.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			sb.append(entry.getKey()).append(":\n").append(entry.getValue()).append("\n");
		}
		sb.append("\n");
		return sb.toString();
	}
}
