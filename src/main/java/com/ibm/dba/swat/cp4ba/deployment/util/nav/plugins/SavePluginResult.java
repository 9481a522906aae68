/*
 * Reads the JSON reply to a plugin save request, treating a "messages" key as success data and an
 * "errors" key as failure. The text of the first message becomes the success message, and the
 * whole reply is wrapped in a LoadPluginResult whose file name comes from configuration.filename
 * when present. The errors check runs second, so a reply with both keys ends up failed while still
 * holding the success message and plugin info.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavePluginResult extends AbstractBaseResult {
    private JSONObject          saveResult;
    private LoadPluginResult    pluginInfo;
    private List<String>        messages = new ArrayList<String>();    
    
    
    public SavePluginResult() {
        
    }
    
    public SavePluginResult(String errorMessage) {
        setError(errorMessage);
    }
    
    public void setJSON(JSONObject json) {
        saveResult = json;
        
        if (json.has("messages")) {
            JSONArray messagesArr = json.getJSONArray("messages");
            JSONObject message = messagesArr.getJSONObject(0);
            successMessage = (message.has("text") && !message.isNull("text") ? message.getString("text") : "");
            pluginInfo = new LoadPluginResult();
            pluginInfo.setJSON((json.has("configuration") && json.getJSONObject("configuration").has("filename") ? json.getJSONObject("configuration").getString("filename") : ""), json);
        }
        if (json.has("errors")) {
            JSONArray errorsArr = json.getJSONArray("errors");
            // An empty errors array is read as an empty object, which gives an empty error message
            // that still marks failure.
            JSONObject message = (errorsArr.length() > 0 ? errorsArr.getJSONObject(0) : new JSONObject());
            String text = (message.has("text") && !message.isNull("text") ? message.getString("text") : "");
            String explanation = (message.has("explanation") && !message.isNull("explanation") ? message.getString("explanation") : null);
            String userResponse = (message.has("userResponse") && !message.isNull("userResponse") ? message.getString("userResponse") : null);
            // The explanation and user response are appended on their own lines only when present;
            // text "T" with only a user response "U" gives "T\nU".
            errorMessage = text + (explanation != null ? "\n"+explanation : "") + (userResponse != null ? "\n"+userResponse : "");
            success = false;
        }
    }
    
    public List<String> getMessages() {
        return messages;
    }
    
    public LoadPluginResult getPluginInfo() {
        return pluginInfo;
    }
    
    public String toString() {
        return "Save plugin result: " + (isFailure() ? "Failure: " +errorMessage : "Success: " + successMessage);    
    }
}
