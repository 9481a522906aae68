/*
 * Holds the property definitions of one case type, read from a JSON response, and separates all
 * properties from those whose symbolic name carries the solution prefix. A caller constructs it
 * with the prefix and then passes the response to addCaseProperties. That method fills two lists
 * and two name-keyed maps side by side, and the getters read from these. A null response, or one
 * without a Properties array, marks the result as failed through setError, and toString reports
 * that error when isFailure is true.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaseProperties extends AbstractBaseResult {

    public String                   solutionPrefix;
    public String                   caseType;
    public String                   displayName;
    public String                   description;
    /**
     * Each list is filled together with its map, so every list entry can also be reached by
     * symbolic name; the lists keep response order and any duplicates, while the maps keep only
     * the last property per name.
     */
    public List<CaseProperty>       allCaseProperties    = new ArrayList<CaseProperty>();
    public List<CaseProperty>       customCaseProperties = new ArrayList<CaseProperty>();

    public Map<String, CaseProperty> allPropertiesByName = new HashMap<String, CaseProperty>();
    public Map<String, CaseProperty> customPropertiesByName    = new HashMap<String, CaseProperty>();
    
    /**
     * The prefix decides which properties count as custom; it is fixed here and read on every
     * addCaseProperties call.
     */
    public CaseProperties(String solutionPrefix) {
        this.solutionPrefix = solutionPrefix;
    }
    
    public void setError(String errorMessage) {
        this.success      = false;
        this.errorMessage = errorMessage;
    }

    /**
     * Calling this again appends to the existing lists rather than replacing them, while the
     * caseType, displayName and description fields are overwritten.
     */
    public void addCaseProperties(JSONObject json) {
        if (json!=null) {
            caseType    = getValue(json, "CaseType");
            displayName = getValue(json, "DisplayName");
            description = getValue(json, "Description");
            if (json.has("Properties")) {
                JSONArray properties  = json.getJSONArray("Properties");
                for (int i=0; i<properties.length(); i++) {
                    CaseProperty property = new CaseProperty(properties.getJSONObject(i));
                    allCaseProperties.add(property);
                    allPropertiesByName.put(property.symbolicName, property);
                    // Custom means the name starts with the prefix plus an underscore: with prefix
                    // "ABC", "ABC_Amount" is custom while "ABCAmount" and "DateCreated" are not. A
                    // property without a SymbolicName has a null name, so this call throws
                    // NullPointerException.
                    if (property.symbolicName.startsWith(solutionPrefix+"_")) {
                        customCaseProperties.add(property);
                        customPropertiesByName.put(property.symbolicName, property);
                    }
                }    
            } else {
                setError("Response data is invalid - Item 'Properties' not found");   
            }
        } else {
            setError("Response data is invalid");
        }
    }
    
    /**
     * Returns null both when the key is absent and when it holds JSON null, so callers see the
     * same value in both cases.
     */
    private String getValue(JSONObject data, String element) {
        if (data==null || !data.has(element)) return null;
        if (data.isNull(element)) return null;
        return data.getString(element);
    }

    public List<CaseProperty> getAllCaseProperties() {
        return allCaseProperties;
    }
    public CaseProperty getCustomCaseProperty(String symbolicName) {
        return customPropertiesByName.get(symbolicName);
    }

    public List<CaseProperty> getCustomCaseProperties() {
        return customCaseProperties;
    }

    public CaseProperty getCaseProperty(String symbolicName) {
        return allPropertiesByName.get(symbolicName);
    }
        
    @Override
    public String toString() {
        if (isFailure()) return "CaseProperties - Error retrieving CaseType information - Message:"+errorMessage;
        StringBuilder sb = new StringBuilder(
                "CaseProperties for CaseType '"+displayName+"' ("+caseType+"), "+
                        "solutionPrefix '"+solutionPrefix+"', "+
                        "modelled case props:\n"
                        );
        // Lists only the custom properties, one per indented line, with a newline between entries
        // but none after the last.
        int len=customCaseProperties.size();
        for (int i=0; i<len; i++) {
            sb.append("   ").append(customCaseProperties.get(i));
            if (i<len-1) sb.append("\n");
        }
        
        return sb.toString();
    }

}
