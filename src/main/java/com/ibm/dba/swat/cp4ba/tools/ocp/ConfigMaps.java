/*
 * Indexes ConfigMaps from a ConfigMapList JSON response by namespace and then by name. parse
 * checks kind and apiVersion, lets ConfigMap.parse drop items outside the namespace filter, and
 * files the rest through addConfigMap. The filter also becomes the default namespace for the
 * single-argument getConfigMap.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigMaps
{
	private CP4BAVERSION cp4baversion;
    public String defaultNamespace;
    /**
     * The outer key is the namespace and the inner key the ConfigMap name; a null namespace or
     * name is stored as an ordinary HashMap key.
     */
    public Map<String,Map<String,ConfigMap>> configMapsPerNamespace = new HashMap<>();
    
    public static ConfigMaps parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) 
    {
        String kind = json.has("kind") ? json.getString("kind") : null;
        String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
        // Both checks must pass: a ConfigMapList with any apiVersion other than v1 is rejected.
        if (!"ConfigMapList".equals(kind) || !"v1".equals(version))
        	throw new IllegalArgumentException("Unsupported kind '"+kind+"' and/or version '"+version+"'");
        
        ConfigMaps configMaps = new ConfigMaps(cp4baversion, namespaceFilter);
        
        JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
        // A missing items array gives an empty index rather than an error.
        int size = arr != null ? arr.length() : 0;
        for (int i=0; i<size; i++)
        {
        	JSONObject configMapJSON = arr.getJSONObject(i);
        	
        	ConfigMap configMap = ConfigMap.parse(configMapJSON, namespaceFilter);
        	if (configMap != null)
        		configMaps.addConfigMap(configMap);
        }
		return configMaps;
    }
    
    public ConfigMaps(CP4BAVERSION cp4baversion, String defaultNamespace) 
    {
    	this.cp4baversion = cp4baversion;
    	this.defaultNamespace = defaultNamespace;
    }
	
	public void addConfigMap(ConfigMap configMap)
	{
		Map<String,ConfigMap> configMapMapPerNamespace = configMapsPerNamespace.get(configMap.getNamespace());
		if (configMapMapPerNamespace == null) {
			configMapMapPerNamespace = new HashMap<>();
			configMapsPerNamespace.put(configMap.getNamespace(), configMapMapPerNamespace);
		}
		// A second ConfigMap with the same namespace and name replaces the first.
		configMapMapPerNamespace.put(configMap.getName(), configMap);
	}
	
	public ConfigMap getConfigMap(String namespace, String name)
	{
		Map<String,ConfigMap> configMapsInNamespace = configMapsPerNamespace.get(namespace);
		if (configMapsInNamespace == null)
			return null;
		return configMapsInNamespace.get(name);
	}
	
	public ConfigMap getConfigMap(String name)
	{
		// When parse got no namespace filter, only the two-argument lookup can be used; this one
		// throws.
		if (defaultNamespace == null)
			throw new IllegalArgumentException("No default namespace defined");
		return getConfigMap(defaultNamespace, name);
	}
}
