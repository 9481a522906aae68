/*
 * Names the states a user task can be in and converts between labels, enum constants and a
 * comma-separated form that can serve as a query parameter.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public enum TASKSTATE {
    
    CLAIMED("claimed"),
    READY("ready"),
    COMPLETED("completed"),
    TERMINATED("terminated"),
    SUSPENDED("suspended");
    
    private String label;
    private TASKSTATE(String label) {
        this.label=label;
    }
    
    /**
     * Case-insensitive like the task actions; null or an unknown label throws
     * IllegalArgumentException.
     */
    public static TASKSTATE parse(String label) {
        if (CLAIMED.label.equalsIgnoreCase(label))    return CLAIMED;
        if (READY.label.equalsIgnoreCase(label))    return READY;
        if (COMPLETED.label.equalsIgnoreCase(label)) return COMPLETED;
        if (TERMINATED.label.equalsIgnoreCase(label)) return TERMINATED;
        if (SUSPENDED.label.equalsIgnoreCase(label)) return SUSPENDED;
        throw new IllegalArgumentException("Unknown state '"+label+"'");
    }
    
    public static List<TASKSTATE> parseList(String label) {
        List<TASKSTATE> result = new ArrayList<TASKSTATE>();
        // The split does not trim, so "ready, claimed" fails on " claimed"; an empty string yields
        // one empty item and also throws.
        String[] states=label.split(",");
        for (int i=0; i<states.length; i++) {
            result.add(TASKSTATE.parse(states[i]));
        }
        return result;
    }
    
    /**
     * With includeQueryParam, [READY, CLAIMED] gives "states=ready%2Cclaimed", with the comma
     * URL-encoded; without it, the result is "ready,claimed". A null or empty list gives "" in
     * both modes.
     */
    public static String toString(List<TASKSTATE> states, boolean includeQueryParam) {
        if (states==null || states.isEmpty()) return "";
        StringBuilder sb=new StringBuilder();
        if (includeQueryParam) sb.append("states=");
        int len=states.size();
        for (int i=0; i<len; i++) {
            sb.append(states.get(i).label);
            if (i<len-1) {
                try {
                    if (includeQueryParam) sb.append(URLEncoder.encode(",", "UTF-8"));
                    else sb.append(",");
                } catch(Exception e) { throw new RuntimeException(e); }
            }
        }
        return sb.toString();
    }
  
}
