/*
 * Builds a list of Desktop objects from the 'list' array of a JSON reply and indexes them by name,
 * id and default repository. All four collections are filled once in the constructor and are only
 * read afterwards.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Desktops extends AbstractBaseResult {
    
    private List<Desktop> desktops = new ArrayList<Desktop>();
    private Map<String, Desktop> desktopsByName = new HashMap<String, Desktop>();
    private Map<String, Desktop> desktopsById = new HashMap<String, Desktop>();
    private Map<String, Desktop> desktopsByDefaultRepo = new HashMap<String, Desktop>();
    
    public Desktops(JSONObject desktopsJson) {

        // A reply without 'list' gives an empty collection rather than an error.
        JSONArray desktopsArr = desktopsJson.has("list") ? desktopsJson.getJSONArray("list") : null;
        
        int size = desktopsArr != null ? desktopsArr.length() : 0;
        for (int i=0; i<size; i++) {
            Desktop desktop = new Desktop(desktopsArr.getJSONObject(i));
            desktops.add(desktop);
            // On duplicate names, ids or repositories the later desktop wins in the maps while the
            // list keeps both, so toString can show entries that no lookup returns.
            desktopsByName.put(desktop.getName(), desktop);
            desktopsById.put(desktop.getId(), desktop);
            // Desktops without a default repository are left out of that index only.
            if (desktop.getDefaultRepository() != null) {
                desktopsByDefaultRepo.put(desktop.getDefaultRepository(), desktop);
            }
        }
    }
    
    public Desktop getDesktopByName(String name) {
        return desktopsByName.get(name);
    }
    
    public Desktop getDesktopById(String id) {
        return desktopsById.get(id);
    }
    
    public Desktop getDesktopByDefaultRepoName(String defaulrRepoName) {
        return desktopsByDefaultRepo.get(defaulrRepoName);
    }
    
    public boolean hasDesktop(String name) {
        return desktopsByName.containsKey(name);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Desktops: \n");
        for (Desktop desktop : desktops) {
            sb.append(desktop.toString()).append("\n");
        }
        return sb.toString();
    }
    

}
