/*
 * Names the actions a user task can offer and converts between their lowercase labels and enum
 * constants. parse maps one label, and parseAsList and parseAsMap apply it to every string in a
 * JSON array; toString joins a map's labels back into a comma-separated string.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public enum TASKACTION {
    
    CLAIM("claim"),
    COMPLETE("complete"),
    CANCELCLAIM("cancel_claim"),
    UPDATEPRIORITY("update_priority"),
    UPDATEDUEDATE("update_due_date"),
    SETDATA("set_data"),
    VIEW("view"),
    ASSIGN("assign");
    
    private String label;
    private TASKACTION(String label) {
        this.label=label;
    }
    
    /**
     * Matching ignores case, so "CLAIM" and "claim" both give CLAIM; null or an unknown label
     * throws IllegalArgumentException, which also aborts the array parsers.
     */
    public static TASKACTION parse(String label) {
        if (CLAIM.label.equalsIgnoreCase(label))       return CLAIM;
        if (COMPLETE.label.equalsIgnoreCase(label))    return COMPLETE;
        if (CANCELCLAIM.label.equalsIgnoreCase(label)) return CANCELCLAIM;
        if (UPDATEPRIORITY.label.equalsIgnoreCase(label)) return UPDATEPRIORITY;
        if (UPDATEDUEDATE.label.equalsIgnoreCase(label)) return UPDATEDUEDATE;
        if (SETDATA.label.equalsIgnoreCase(label)) return SETDATA;
        if (VIEW.label.equalsIgnoreCase(label)) return VIEW;
        if (ASSIGN.label.equalsIgnoreCase(label)) return ASSIGN;
        throw new IllegalArgumentException("Unknown state '"+label+"'");
    }

    /**
     * Keeps array order and any duplicates, one list entry per array element.
     */
    public static List<TASKACTION> parseAsList(JSONArray actions) {
        List<TASKACTION> result = new ArrayList<TASKACTION>();
        for (int i=0; i<actions.length(); i++) {
            result.add(TASKACTION.parse(actions.getString(i)));
        }
        return result;
        
    }
    
    /**
     * Each action maps to itself, so the map works as a set: duplicates collapse and array order
     * is not kept.
     */
    public static Map<TASKACTION,TASKACTION> parseAsMap(JSONArray actions) {
        Map<TASKACTION,TASKACTION> result = new HashMap<TASKACTION,TASKACTION>();
        for (int i=0; i<actions.length(); i++) {
            TASKACTION action=TASKACTION.parse(actions.getString(i));
            result.put(action,action);
        }
        return result;
        
    }
    
    /**
     * Appends each label with a trailing comma, then cuts the last character: {CLAIM, VIEW} gives
     * "claim,view" or "view,claim" depending on map iteration order, and an empty map gives "".
     */
    public static String toString(Map<TASKACTION,TASKACTION> actions) {
        StringBuilder sb=new StringBuilder();
        Iterator<TASKACTION> iter=actions.keySet().iterator();
        while(iter.hasNext()) {
            TASKACTION action=iter.next();
            sb.append(action.label).append(",");
        }
        String str=sb.toString();
        if (str.isEmpty()) return str;
        return str.substring(0, str.length()-1);
    }
  
}
