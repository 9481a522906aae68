/*
 * Holds one user task instance parsed from JSON, tagged with the user it was fetched for. setData
 * reads the scalar fields, derives short ids by dropping a fixed prefix length, and parses the
 * state. It also fills the input and output maps and the action set. Both constructors start
 * actions as an empty map, so toString works when the JSON has no actions.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserTaskInfo extends AbstractBaseResult {

    public String              user;
    public String              idRaw;
    public String              id;
    public String              name;
    public String              displayName;
    public String              model;
    public String              processIdRaw;
    public String              processId;
    public String              processName;
    public TASKSTATE           state;
    public String              container;
    public String              containerName;
    public String              version;
    public String              versionId;
    /**
     * Used as a set of offered actions, as built by TASKACTION.parseAsMap.
     */
    public Map<TASKACTION,TASKACTION> actions;
    /**
     * Keyed by each entry's name: entries sharing a name overwrite one another, and an entry
     * without a name is stored under the null key.
     */
    public Map<String,Data>           input   = new HashMap<String,Data>();
    public Map<String,Data>           output  = new HashMap<String,Data>();

    public static class Data {
        public String  name;
        public String  data;
        
        public Data(JSONObject json) {
            name=json.has("name") ? json.getString("name") : null;
            data=json.has("data") ? json.getString("data") : null;
        }
        public String toString() {
            return "Name '"+name+"', data '"+data+"'";
        }
    }
    
    public UserTaskInfo(String user) {
        this.user      = user;
        this.actions   = new HashMap<TASKACTION,TASKACTION>();
    }

    public UserTaskInfo(String user, JSONObject data) {
        this.user      = user;
        this.actions   = new HashMap<TASKACTION,TASKACTION>();
        setData(data);
    }

    /**
     * Calling this again overwrites the scalar fields and the action set but adds to the existing
     * input and output maps.
     */
    public void setData( JSONObject json) {
        idRaw         = getValue(json, "id");
        // The short id drops the first five characters, so "abcde42" gives "42"; a raw id shorter
        // than five characters throws StringIndexOutOfBoundsException.
        if (idRaw!=null)  id=idRaw.substring(5);
        name          = getValue(json, "name");
        displayName   = getValue(json, "display_name");
        model         = getValue(json, "model");
        processIdRaw   = getValue(json, "process_id");
        if (processIdRaw!=null) processId=processIdRaw.substring(5);
        processName    = getValue(json, "process_name");
        // A missing or null state reaches TASKSTATE.parse as null and throws
        // IllegalArgumentException, so state is in effect required.
        state         = TASKSTATE.parse(getValue(json, "state"));
        container     = getValue(json, "container");
        containerName = getValue(json, "container_name");
        version       = getValue(json, "version");
        versionId     = getValue(json, "version_id");
        if (json.has("input")) {
            JSONArray input=json.getJSONArray("input");
            for (int i=0; i<input.length(); i++) {
                Data inputData=new Data(input.getJSONObject(i));
                this.input.put(inputData.name, inputData);
            }
        }
        if (json.has("output")) {
            JSONArray output=json.getJSONArray("output");
            for (int i=0; i<output.length(); i++) {
                Data outputData=new Data(output.getJSONObject(i));
                this.output.put(outputData.name, outputData);
            }
        }
        if (json.has("actions")) {
            JSONArray actionsArr=json.getJSONArray("actions");
            // Replaces the empty map set by the constructor; without an actions key, the task
            // keeps no actions.
            actions=TASKACTION.parseAsMap(actionsArr);
        }

    }
    

    private String getValue(JSONObject data, String element) {
        if (data==null || !data.has(element)) return null;
        if (data.isNull(element)) return null;
        return data.getString(element);
    }

    @Override
    public String toString() {
        if (!isSucess()) return "UserTaskInfo - Failure: "+errorMessage;
        return 
                "UserTaskInfo - "+
                "name '"+name+"', displayName "+displayName+"' ("+id+"), model '"+model+"', state '"+state+"', "+
                 "processId '"+processId+"', processName '"+processName+"', "+
                 "containerName '"+containerName+"' ("+container+"), actions '"+TASKACTION.toString(actions)+"'";
    }
    
}
