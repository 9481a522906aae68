/*
 * Wraps the JSON description of a plugin and reads its attributes on demand. setJSON stores the
 * object and a file name. Each getter then looks up one key in that stored object, so setJSON has
 * to run before any getter. getJSONForPost combines several of those attributes with a
 * caller-supplied ordering and configuration map into a JSON string for a request body.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadPluginResult extends AbstractBaseResult {
    private JSONObject      loadResult;
    private String          fileName;
    
    
    public LoadPluginResult() {
        
    }
    
    public LoadPluginResult(String errorMessage) {
        setError(errorMessage);
    }
    
    /**
     * No parsing happens here; a key missing now is reported as absent by each later getter.
     */
    public void setJSON(String fileName, JSONObject json) {
        loadResult = json;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
    
    /**
     * The string and array getters return null when the key is missing or JSON null.
     */
    public String getDojoModule() {
        return (loadResult.has("dojoModule") && !loadResult.isNull("dojoModule") ? loadResult.getString("dojoModule") : null);
    }
    
    public String getCssFileName() {
        return (loadResult.has("cssFileName") && !loadResult.isNull("cssFileName") ? loadResult.getString("cssFileName") : null);
    }
    
    public String getDebugScript() {
        return (loadResult.has("debugScript") && !loadResult.isNull("debugScript") ? loadResult.getString("debugScript") : null);
    }
    
    
    public String getConfigClass() {
        return (loadResult.has("configClass") && !loadResult.isNull("configClass") ? loadResult.getString("configClass") : null);
    }
    
    public String getVersion() {
        return (loadResult.has("version") && !loadResult.isNull("version") ? loadResult.getString("version") : null);
    }
    
    public String getScript() {
        return (loadResult.has("script") && !loadResult.isNull("script") ? loadResult.getString("script") : null);
    }
    
    public String getDebugCssFileName() {
        return (loadResult.has("debugCssFileName") && !loadResult.isNull("debugCssFileName") ? loadResult.getString("debugCssFileName") : null);
    }
    
    public String getName() {
        return (loadResult.has("name") && !loadResult.isNull("name") ? loadResult.getString("name") : null);
    }
    
    public String getId() {
        return (loadResult.has("id") && !loadResult.isNull("id") ? loadResult.getString("id") : null);
    }
    
    public JSONArray getRuntimeFeatures() {
        return (loadResult.has("runtimeFeatures") && !loadResult.isNull("runtimeFeatures") ? loadResult.getJSONArray("runtimeFeatures") : null);
    }
    
    public JSONArray getRepositoryTypes() {
        return (loadResult.has("repositoryTypes") && !loadResult.isNull("repositoryTypes") ? loadResult.getJSONArray("repositoryTypes") : null);
    }
    
    public JSONArray getViewerDefs() {
        return (loadResult.has("viewerDefs") && !loadResult.isNull("viewerDefs") ? loadResult.getJSONArray("viewerDefs") : null);
    }
    
    public JSONArray getLayouts() {
        return (loadResult.has("layouts") && !loadResult.isNull("layouts") ? loadResult.getJSONArray("layouts") : null);
    }
    
    /**
     * Unlike the other array getters, this one falls back to a new empty array, so the
     * "dependencies" key always appears in the getJSONForPost output.
     */
    public JSONArray getDependencies() {
        return (loadResult.has("dependencies") && !loadResult.isNull("dependencies") ? loadResult.getJSONArray("dependencies") : new JSONArray());
    }
    
    public JSONArray getFeatures() {
        return (loadResult.has("features") && !loadResult.isNull("features") ? loadResult.getJSONArray("features") : null);
    }
    
    public JSONArray getOpenActions() {
        return (loadResult.has("openActions") && !loadResult.isNull("openActions") ? loadResult.getJSONArray("openActions") : null);
    }
    
    public JSONArray getActions() {
        return (loadResult.has("actions") && !loadResult.isNull("actions") ? loadResult.getJSONArray("actions") : null);
    }
    
    /**
     * The boolean getters fall back to false.
     */
    public boolean isInitialized() {
        return (loadResult.has("initialized") && !loadResult.isNull("initialized") ? loadResult.getBoolean("initialized") : false);
    }
    
    public boolean isAwaitScriptLoad() {
        return (loadResult.has("awaitScriptLoad") && !loadResult.isNull("awaitScriptLoad") ? loadResult.getBoolean("awaitScriptLoad") : false);
    }
    
    /**
     * The configuration map is copied into a JSON object and then written as a string value, not
     * as a nested object; for example ordering 3 and a map {a=1} yield "ordering":3 and
     * "configuration":"{\"a\":1}". In org.json, putting a null value removes the key, so a plugin
     * without a name, version or config class produces a body without those keys.
     * checksumValidated is always sent as false.
     */
    public String getJSONForPost(int ordering, Map<String, Object> configuration) {
        JSONObject      configurationObj = new JSONObject();
        Iterator<Map.Entry<String, Object>> iter = configuration.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            configurationObj.put(entry.getKey(), entry.getValue());
        }
        
        JSONObject result = new JSONObject();
        result.put("ordering", ordering);
        result.put("filename", getFileName());
        result.put("checksumValidated", false);
        result.put("name", getName());
        result.put("version", getVersion());
        result.put("configClass", getConfigClass());
        result.put("dependencies", getDependencies());
        result.put("configuration", configurationObj.toString());
        
        return result.toString();
    }
    
    
    /**
     * A failed result prints only its error message, without reading the stored JSON.
     */
    public String toString() {
        return "Load plugin result: " + (isFailure() ? getErrorMessage() : "Name '"+getName()+"' (" + getId() + "), version '"+getVersion()+"'");         
    }
}
