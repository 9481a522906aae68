/*
 * Parses a JSON reply that lists directories into Directory objects and keeps them for lookup.
 * setJSON is the only method that fills state. On a "directories" key it builds one Directory per
 * array element, adds it to a list in received order and to two maps keyed by name and by symbolic
 * name, then marks success. On an "errors" key it joins the error entries into one message and
 * marks failure. The getters and toString only read what setJSON stored, so they find nothing
 * before it runs.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class P8DirectoriesResult extends AbstractTransformer {
    public static class Directory {
        public String       symbolicName;
        public String       name;
        public String       id;
        public String       principalCategory;
        /**
         * Each of the four fields is copied only when its key exists and is not JSON null;
         * otherwise it stays null.
         */
        public Directory(JSONObject json) {
            symbolicName            = (json.has("symbolicName")     && !json.isNull("symbolicName")     ? json.getString("symbolicName")    : null);
            name                    = (json.has("name")             && !json.isNull("name")             ? json.getString("name")            : null);
            id                      = (json.has("id")               && !json.isNull("id")               ? json.getString("id")              : null);
            principalCategory       = (json.has("principalCategory")&& !json.isNull("principalCategory")? json.getString("principalCategory"): null);
        }
        public String toString() {
            return "Directory: name '"+name+"' (symbolicName '"+symbolicName+"' / id '"+id+"')";
        }
    }
    
    /**
     * Keeps the reply's order; the two maps below index these same objects.
     */
    private List<Directory> directories = new ArrayList<Directory>();
    private Map<String, Directory> directoriesByName = new HashMap<String, Directory>();
    private Map<String, Directory> directoriesBySymbolicName = new HashMap<String, Directory>();
    

    public P8DirectoriesResult() {
        
    }
    
    public P8DirectoriesResult(String errorMessage) {
        setError(errorMessage);
    }
    
    /**
     * Calling this again appends to the list and maps without clearing them. With neither key
     * present, only success is set to false and errorMessage keeps its earlier value.
     */
    public void setJSON(JSONObject json) {
        if (json.has("directories")) {
            JSONArray directoriesArr = json.getJSONArray("directories");
            int dirLen = (directoriesArr != null ? directoriesArr.length() : 0);
            for (int i=0; i<dirLen; i++) {
                Directory dir = new Directory(directoriesArr.getJSONObject(i));
                directories.add(dir);
                // A later entry with the same symbolic name or name replaces the earlier one in
                // that map, though both stay in the list.
                directoriesBySymbolicName.put(dir.symbolicName, dir);
                directoriesByName.put(dir.name, dir);
            }
            
            success = true;
            return;
        }
        else if (json.has("errors")) {
            StringBuilder errorMsg = new StringBuilder();
            JSONArray errorsArr = json.getJSONArray("errors");
            int errorLen = (errorsArr != null ? errorsArr.length() : 0);
            for (int i=0; i<errorLen; i++) {
                JSONObject error = errorsArr.getJSONObject(i);
                // The "Error n: " prefix appears only when there are two or more errors; for
                // example two entries with text "A" and explanation "B" give "Error 1: 'A';
                // Explanation 'B'\n" followed by "Error 2: 'A'; Explanation 'B'\n".
                errorMsg.append((errorLen > 1 ? "Error " + (i+1) + ": " : "") + 
                                (error.has("text") ? "'" + error.getString("text") + "'" : "") + 
                                (error.has("explanation") ? "; Explanation '" + error.getString("explanation") + "'" : "") +
                                "\n");
            }
            errorMessage = errorMsg.toString();
        }
        
        success = false;
    }
    
    public void setError(String errorMessage) {
        success = false;
        this.errorMessage = errorMessage;
    }
    
    /**
     * Returns null for zero directories and for two or more.
     */
    public Directory getFirstIfOnlyDirectory() {
        if (directories.size() == 1) {
            return directories.get(0);
        }
        return null;
    }
    
    public Directory getDirectoryByName(String name) {
        return directoriesByName.get(name);
    }
    
    public Directory getDirectoryBySymbolicName(String symbolicName) {
        return directoriesBySymbolicName.get(symbolicName);
    }
    
    public String toString() {
        String result = "Directories:\n";
        for (Directory dir : directories) {
            result += "   "+dir+"\n";
        }
        return result;
    }
}
