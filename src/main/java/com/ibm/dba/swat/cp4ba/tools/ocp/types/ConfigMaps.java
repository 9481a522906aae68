package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ConfigMaps grouped by namespace and then by name. Both levels are TreeMaps, so iteration is
 * sorted.
 */
public class ConfigMaps extends AbstractListType {
  
  // - FACTORY ----------------------------------------------------------
  
  public static ConfigMaps parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) {
    // make sure it has has the right type and kind
    String kind = json.has("kind") ? json.getString("kind") : null;
    String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
    // Parses every item as a GET, so each item must carry a creationTimestamp.
    if (!"ConfigMapList".equals(kind) || !"v1".equals(version)) {
      throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");
    }

    // parse the items in the list
    ConfigMaps configMaps = new ConfigMaps(cp4baversion, namespaceFilter);
    JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
    int size = arr != null ? arr.length() : 0;
    for (int i = 0; i < size; i++) {
      JSONObject configMapJSON = arr.getJSONObject(i);
      ConfigMap configMap = ConfigMap.parse(ACTION.GET, null, configMapJSON, namespaceFilter);
      if (configMap != null) {
        configMaps.addConfigMap(configMap);
      }
    }
    
    return configMaps;
  }

  // - IMPLEMENTATION ---------------------------------------------------

  public String defaultNamespace;
  /**
   * A TreeMap rejects null keys, so every added ConfigMap needs a non-null namespace and name.
   */
  public Map<String, Map<String, ConfigMap>> configMapsPerNamespace = new TreeMap<String, Map<String, ConfigMap>>();
  

  // - CONSTRUCTION -----------------------------------------------------
  
  /**
   * Constructor
   * @param defaultNamespace
   */
  public ConfigMaps(CP4BAVERSION cp4baversion, String defaultNamespace) {
    super(cp4baversion);
    this.defaultNamespace = defaultNamespace;
  }
  
  /**
   * Constructor
   * @param defaultNamespace
   */
  public ConfigMaps(CP4BAVERSION cp4baversion, String defaultNamespace, String errorMessage) {
    // just use the super class
    super(cp4baversion, errorMessage);
    
    // store the default namespace
    this.defaultNamespace = defaultNamespace;
  }
  
  public void setCP4BACVersion(CP4BAVERSION cp4baVersoin) {
    this.cp4baversion = cp4baVersoin;
  }

  
  // - INTERNAL METHODS -------------------------------------------------
  
  /**
   * Adds a configmap to the list
   * @param configMap
   */
  public void addConfigMap(ConfigMap configMap) {
    // The per-namespace map is created on first use. A ConfigMap with the same name replaces the
    // earlier one.
    Map<String, ConfigMap> configMapMapPerNamespace = configMapsPerNamespace.get(configMap.getNamespace());
    if (configMapMapPerNamespace == null) {
      configMapMapPerNamespace = new TreeMap<String, ConfigMap>();
      configMapsPerNamespace.put(configMap.getNamespace(), configMapMapPerNamespace);
    }
    configMapMapPerNamespace.put(configMap.getName(), configMap);
  }
  
  /**
   * Gets the configmap with the specified name from the specified namespace
   * @param namespace
   * @param name
   * @return configmap, if found, null otherwise
   */
  public ConfigMap getConfigMap(String namespace, String name) {
    // get the namespace
    Map<String, ConfigMap> configMapsInNamespace = configMapsPerNamespace.get(namespace);
    if (configMapsInNamespace == null) {
      return null;
    }
    
    // get the configmap from the namespace
    return configMapsInNamespace.get(name.toLowerCase(Locale.ENGLISH));
  }
  
  /**
   * Finds a configmap anywhere in the namespaces
   * @param name
   * @return configmap, if found, null otherwise
   */
  public ConfigMap findConfigMap(String name) {
    // get the configmap from the namespace
    ConfigMap configMap;
    // Namespaces are searched in sorted order, so with duplicates the first namespace
    // alphabetically wins.
    name = name.toLowerCase(Locale.ENGLISH);
    Iterator<Map<String, ConfigMap>> iter = configMapsPerNamespace.values().iterator();
    while (iter.hasNext()) {
      Map<String, ConfigMap> map = iter.next();
      configMap = map.get(name);
      if (configMap != null) {
        return configMap;
      }
    }
    
    // not found
    return null;
  }
  
  /**
   * Gets the configmap with the specified name
   * @param name
   * @return configmap, if found, null otherwise
   */
  public ConfigMap getConfigMap(String name) {
    // hasConfigMap(name) goes through here, so it throws too when no default namespace is set.
    if (defaultNamespace == null) {
      throw new IllegalArgumentException("No default namespace defined");
    }
    return getConfigMap(defaultNamespace, name);
  }
  
  /**
   * Check if the configmap with the specified name exists in the specified namespace
   * @param namespace
   * @param name
   * @return true if the configmap exists, false otherwise
   */
  public boolean hasConfigMap(String namespace, String name) {
    ConfigMap configMap = getConfigMap(namespace, name);
    if (configMap != null) {
      return true;
    }
    return false;
  }
  
  /**
   * Check if the configmap with the specified name exists in the default namespace
   * @param name
   * @return true if the configmap exists, false otherwise
   */
  public boolean hasConfigMap(String name) {
    ConfigMap configMap = getConfigMap(name);
    if (configMap != null) {
      return true;
    }
    return false;
  }
  
  /**
   * Removes a configmap from the list
   * @param configMap
   */
  public void removeConfigMap(ConfigMap configMap) {
    Map<String, ConfigMap> configMapMapPerNamespace = configMapsPerNamespace.get(configMap.getNamespace());
    if (configMapMapPerNamespace != null) {
      // An emptied namespace map stays in place.
      configMapMapPerNamespace.remove(configMap.getName());
    }
  }
  
  /**
   * Writes to standard output: each namespace, then its ConfigMap names indented by two spaces.
   */
  public void printConfigMapName() {
    Iterator<Map.Entry<String, Map<String, ConfigMap>>> nsIter = configMapsPerNamespace.entrySet().iterator();
    while (nsIter.hasNext()) {
      Map.Entry<String, Map<String, ConfigMap>> nsEntry = nsIter.next();
      System.out.println(nsEntry.getKey());
      Iterator<Map.Entry<String, ConfigMap>> cmIter = nsEntry.getValue().entrySet().iterator();
      while (cmIter.hasNext()) {
        Map.Entry<String, ConfigMap> cmEntry = cmIter.next();
        System.out.println("  " + cmEntry.getKey());
      }
    }
  }
}
