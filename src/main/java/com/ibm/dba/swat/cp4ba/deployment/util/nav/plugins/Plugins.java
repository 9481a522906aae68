/*
 * Builds the set of plugins from a JSON reply's "list" array and offers lookup by name and by id.
 * setJSON keeps each Plugin in received order and also in a second list, which it sorts once all
 * are added; that sort needs Plugin to be comparable. toString prints the sorted list, while the
 * count comes from the unsorted one.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Plugins extends AbstractBaseResult {
    private List<Plugin>        plugins = new ArrayList<Plugin>();                  // in the order received
    private List<Plugin>        orderedPlugins = new ArrayList<Plugin>();        // sorted by the plugins' natural order
    private Map<String, Plugin> pluginsByName = new HashMap<String, Plugin>();
    private Map<String, Plugin> pluginsById = new HashMap<String, Plugin>();
    
    public Plugins() {
        
    }
    
    public Plugins(String errorMessage) {
        setError(errorMessage);
    }
    
    /**
     * A reply without "list" adds nothing. Calling again appends and re-sorts the combined list.
     */
    public void setJSON(JSONObject json) {
        JSONArray pluginsArr = (json.has("list") ? json.getJSONArray("list") : null);
        int size = (pluginsArr != null ? pluginsArr.length() : 0);
        for (int i=0; i<size; i++) {
            Plugin p = new Plugin(pluginsArr.getJSONObject(i));
            plugins.add(p);
            orderedPlugins.add(p);
            // A later plugin with the same name or id replaces the earlier one in these maps.
            pluginsByName.put(p.getName(), p);
            pluginsById.put(p.getId(), p);
        }
        Collections.sort(orderedPlugins);
    }
    
    public Plugin getPluginByName(String name) {
        return pluginsByName.get(name);
    }
    
    public Plugin getPluginById(String id) {
        return pluginsById.get(id);
    }
    
    public boolean hasPluginWithName(String name) {
        return pluginsByName.containsKey(name);
    }
    
    public boolean hasPluginWithId(String id) {
        return pluginsById.containsKey(id);
    }
    
    /**
     * Counts every parsed plugin, including ones whose name or id repeats an earlier one and was
     * therefore replaced in the maps.
     */
    public int getCurrentNumberOfPlugins() {
        return plugins.size();
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Plugins (")
          .append(orderedPlugins.size())
          .append("):\n");
        for (Plugin p : orderedPlugins) {
            sb.append("  " + p.toString() + "\n");
        }
        return sb.toString();
    }
}
