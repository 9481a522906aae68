/*
 * Turns a JSON reply from an EDS plugin check into a pass or fail result. setJSON keeps the reply
 * and, when it has an "errors" array, joins the first error's parts into errorMessage and marks
 * failure. A reply without errors leaves the state the object already had, so the outcome depends
 * on which constructor was used.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyEDSPluginResult extends AbstractBaseResult {
    private JSONObject          saveResult;
    private LoadPluginResult    pluginInfo;
    private List<String>        messages = new ArrayList<String>();    
    
    
    public VerifyEDSPluginResult() {
        
    }
    
    public VerifyEDSPluginResult(String errorMessage) {
        setError(errorMessage);
    }
    
    /**
     * Only "errors" changes the state. A reply without it leaves success and errorMessage as they
     * were.
     */
    public void setJSON(JSONObject json) {
        saveResult = json;
        if (json.has("errors")) {
            JSONArray errorsArr = json.getJSONArray("errors");
            // Only the first error is read.
            JSONObject message = (errorsArr.length() > 0 ? errorsArr.getJSONObject(0) : new JSONObject());
            String text = (message.has("text") && !message.isNull("text") ? message.getString("text") : "");
            // These stay null when absent or JSON null, so their lines are left out rather than
            // printed as "null".
            String explanation = (message.has("explanation") && !message.isNull("explanation") ? message.getString("explanation") : null);
            String userResponse = (message.has("userResponse") && !message.isNull("userResponse") ? message.getString("userResponse") : null);
            // Text "A" with userResponse "C" and no explanation gives "A\nC".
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
        // The success case prints no message, since setJSON never sets one.
        return "Verify EDS Plugin result: " + (isFailure() ? "Failure: " +errorMessage : "Success");    
    }
}
