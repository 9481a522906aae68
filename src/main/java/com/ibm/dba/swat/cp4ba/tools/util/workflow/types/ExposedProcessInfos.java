/*
 * Collects the exposed process items listed for a user from one JSON response and indexes them by
 * process app acronym and process name. addProcessInfos checks the status and nesting before
 * building an ExposedProcessInfo for each list entry; a failed check records an error and adds
 * nothing. getExposedProcessByAcronymAndName rebuilds the same key to look an item up.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExposedProcessInfos extends AbstractBaseResult {

    public String            user;
    public List<ExposedProcessInfo> processInfos      = new ArrayList<ExposedProcessInfo>();
    public Map<String, ExposedProcessInfo> processInfosByName = new HashMap<String, ExposedProcessInfo>();
    
    public ExposedProcessInfos() { }
    
    public ExposedProcessInfos(String user) {
        this.user=user;
    }
    
    public void setError(String errorMessage) {
        this.success      = false;
        this.errorMessage = errorMessage;
    }

    public void addProcessInfos(JSONObject json) {
        if (json==null || !json.has("status") || !"200".equals(json.getString("status"))) {
            setError("Response data is invalid - Status '"+((json!=null&&json.has("status")) ? json.getString("status"):"-not available-")+"'");
            return;
        }
        if (!json.has("data")) { 
            setError("Response data is invalid - Item 'data' not found");
            return;
        }
        JSONObject data = json.getJSONObject("data");
        if (!data.has("exposedItemsList")) { 
            setError("Response data is invalid - Item 'exposedItemsList' not found");
            return;
        }
        JSONArray exposedItemsList = data.getJSONArray("exposedItemsList");
        
        for (int i=0; i<exposedItemsList.length(); i++) {
            JSONObject exposedItem = exposedItemsList.getJSONObject(i);
            ExposedProcessInfo exposedItemObj = new ExposedProcessInfo(exposedItem);
            processInfos.add(exposedItemObj);
            // The key joins acronym and display name with a hyphen, so "HR" and "Hire" give
            // "HR-Hire". A null part appears as "null". A later item with the same key replaces
            // the earlier one in the map, while both stay in the list.
            processInfosByName.put(exposedItemObj.processAppAcronym+"-"+exposedItemObj.display, exposedItemObj);
        }    
    }
    
    public ExposedProcessInfo getExposedProcessByAcronymAndName(String paAcronym, String processName) {
        return processInfosByName.get(paAcronym+"-"+processName);
    }
    
}
