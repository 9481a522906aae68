package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * One ConfigMap resource: its data entries, a modified flag for unsaved changes and the creation
 * timestamp from the server.
 */
public class ConfigMap extends AbstractSingleType {
  
  // - IMPLEMENTATION ---------------------------------------------------

  private boolean isModified;
  private Map<String, String> data;
  private String creationTimestamp;
  
  
  // - FACTORY ----------------------------------------------------------

  public static ConfigMap parse(ACTION action, ConfigMap configMap, JSONObject json, String namespaceFilter) {
    // only parse if we have metadata
    JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
    if (metadata == null) {
      return null;
    }
    
    // specific handling for DELETE
    if (action == ACTION.DELETE) {
      // DELETE responses carry the name under "details". The namespace comes from the filter, and
      // data stays null, so hasKey, getData and update must not be used on the result.
      JSONObject details = json.has("details") ? json.getJSONObject("details") : null;
      String name = details != null && details.has("name") ? details.getString("name") : null;
      configMap = new ConfigMap(action, name, namespaceFilter, (Map<String, String>)null);
      configMap.success = true;
      configMap.created = false;
      configMap.updated = false;
      configMap.alreadyExists = true;
      configMap.deleted = true;
      return configMap;
    }
    
    // filter namespace, if provided
    String namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
    if (namespaceFilter != null && !namespaceFilter.equals(namespace)) {
      return null;
    }
    
    // create the configmap object
    String name = metadata.has("name") ? metadata.getString("name") : null;
    Map<String, String> data = new HashMap<String, String>();
    JSONObject dataObj = json.has("data") ? json.getJSONObject("data") : null;
    if (dataObj != null) {
      Iterator<String> keyIter = dataObj.keys();
      while (keyIter.hasNext()) {
        String key = keyIter.next();
        String value = dataObj.getString(key);
        data.put(key, value);
      }
    }

    // now create the configmap object
    configMap = new ConfigMap(action, name, namespace, data);
    // org.json getString throws when creationTimestamp is missing for these actions. Any other
    // action leaves the timestamp null.
    if (action == ACTION.GET) {
      configMap.creationTimestamp = metadata.getString("creationTimestamp");
    } else if (action == ACTION.CREATE) {
      configMap.creationTimestamp = metadata.getString("creationTimestamp");
    } else if (action == ACTION.UPDATE) {
      configMap.creationTimestamp = metadata.getString("creationTimestamp");
    }

    // done
    return configMap;
  }
  
  
  // - CONSTRUCTION -----------------------------------------------------

  /**
   * Constructor
   * @param name
   * @param namespace
   * @param data
   */
  public ConfigMap(ACTION action, String name, String namespace, Map<String, String> data) {
    super(name, namespace, action);
    this.data = data;
  }
  
  /**
   * Constructor
   * @param name
   * @param namespace
   * @param errorMessage
   */
  public ConfigMap(ACTION action, String name, String namespace, String errorMessage) {
    // just use the super class
    super(name, namespace, action, errorMessage);
  }
  
  /**
   * Copies the map so later setData calls here do not change the argument. The argument must have
   * data, because copying a null map throws.
   */
  public void update(ConfigMap configMap) {
    // update our inner state to reflect the ConfigMap provided by the argument
    data = new HashMap<String, String>(configMap.data);
  }

  
  // - INTERNAL METHODS -------------------------------------------------

  /**
   * Has the configmap been modified?
   * @return true if modified, false otherwise
   */
  public boolean isModified() {
    return isModified;
  }

  /**
   * Checks if the configmap has the specified key (in the data section)
   * @param name
   * @return true if key exists, false other wise
   */
  public boolean hasKey(String name) {
    return data.containsKey(name);
  }

  /**
   * Returns a key iterator for the configmap (data section)
   * @return key iterator
   */
  public Iterator<String> getKeys() {
    return data.keySet().iterator();
  }

  /**
   * Returns the value of the record with the specified key
   * @param name
   * @return value of the record if it exists, null otherwise
   */
  public String getData(String name) {
    return data.get(name);
  }

  /**
   * Updates or create a record in the configmap (a new key is stored in lower case, an existing
   * key as given)
   * @param name
   * @param value
   */
  public void setData(String name, String value) {
    // Sets both flags. saved() clears only isModified, so updated stays true after a save.
    updated = true;
    isModified = true;
    // New keys are stored lowercased with a fixed locale, e.g. "MyKey" becomes "mykey", so the
    // result does not depend on the default locale.
    data.put(data.containsKey(name) ? name : name.toLowerCase(Locale.ENGLISH), value);
  }
  
  /**
   * Checks if the configmap has been updated
   * @return true if the configmap has been updated
   */
  public boolean isUpdated() {
    return updated;
  }
  
  /**
   * Checks if the configmap has been deleted
   * @return true if has been deleted
   */
  public boolean isDeleted() {
    return deleted;
  }
  
  /**
   * Generates the string for a put operation of the configmap
   * @return json string for the put operation
   */
  public String getPutData() {
    // metadata
    JSONObject metadata = new JSONObject();
    // Only name and namespace are sent, so the creation timestamp is never part of the put body.
    metadata.put("name", name);
    metadata.put("namespace", namespace);

    // data
    JSONObject data = new JSONObject();
    for (Map.Entry<String,String> e : this.data.entrySet()) {
      data.put(e.getKey(), e.getValue());
    }

    // output
    JSONObject output = new JSONObject();
    output.put("kind", "ConfigMap");
    output.put("apiVersion", "v1");
    output.put("metadata", metadata);
    output.put("data", data);

    // done
    return output.toString(1);
  }

  protected void saved() {
    isModified = false;
  }
  
  public LocalDateTime getCreationDate() {
    // ISO_DATE_TIME accepts an offset or zone, but LocalDateTime discards it. Returns null when no
    // timestamp was parsed.
    return creationTimestamp != null ? LocalDateTime.parse(creationTimestamp, DateTimeFormatter.ISO_DATE_TIME) : null;
  }

  public String getCreationDateStr() {
    return creationTimestamp;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ConfigMap ")
      .append(created ? "(created) " : "")
      .append(updated ? "(updated) " : "") 
      .append(deleted ? "(deleted) " : "") 
      .append(doesNotExist ? "(does not exist) " : "") 
      .append(alreadyExists ? "(already exists) " : "") 
      .append("'").append(name).append("' (").append(namespace).append(")\n");
    // DELETE results have null data, shown as a placeholder instead of failing.
    if (data != null) {
      Iterator<Map.Entry<String, String>> iter = data.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> entry = iter.next();
        sb
          .append(entry.getKey()).append(":\n")
          .append(entry.getValue()).append("\n");
      }
    } else {
      sb.append("- no data -\n");
    }
    sb.append("\n");
    return sb.toString();
  }
}
