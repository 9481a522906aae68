/*
 * Reads the JSON reply to a plugin delete request and records its outcome from the first entry of
 * "messages". A message number of "0" counts as success: its text becomes the success message, and
 * the whole reply is wrapped in a LoadPluginResult whose file name comes from
 * configuration.filename when present. Any other number fails, with the text and explanation
 * joined by a newline.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeletePluginResult extends AbstractBaseResult {
    private JSONObject          saveResult;
    private LoadPluginResult    pluginInfo;
    private List<String>        messages = new ArrayList<String>();    
    
    
    public DeletePluginResult() {
        
    }
    
    public DeletePluginResult(String errorMessage) {
        setError(errorMessage);
    }
    
    public void setJSON(JSONObject json) {
        // The raw reply is kept even when it has no "messages", in which case nothing else
        // changes.
        saveResult = json;

        if (json.has("messages")) {
            JSONArray messagesArr = json.getJSONArray("messages");
            JSONObject message = messagesArr.getJSONObject(0);
            // A missing or null number defaults to "-1", so such a reply takes the failure branch;
            // for example text "X" with no explanation gives the error "X\n-1".
            String number = (message.has("number") && !message.isNull("number") ? message.getString("number") : "-1");
            String text = (message.has("text") && !message.isNull("text") ? message.getString("text") : "-1");
            if ("0".equals(number)) {
                successMessage = text;
                pluginInfo = new LoadPluginResult();
                pluginInfo.setJSON((json.has("configuration") && json.getJSONObject("configuration").has("filename") ? json.getJSONObject("configuration").getString("filename") : ""), json);
            }
            else {
                String explanation = (message.has("explanation") && !message.isNull("explanation") ? message.getString("explanation") : "-1");
                success = false;
                errorMessage = text+"\n"+explanation;
            }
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
