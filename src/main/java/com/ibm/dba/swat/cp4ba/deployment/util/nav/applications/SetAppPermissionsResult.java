/*
 * Wraps the JSON reply to an app permission update, copying its code, message and appliedUpdates
 * values into fields when present and keeping the raw object.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.applications;

import org.json.JSONObject;

public class SetAppPermissionsResult {

    private JSONObject result;
    
    private Integer code;
    private String message;
    private Boolean appliedUpdates;
    
    public SetAppPermissionsResult(JSONObject json) {
        this.result = json;
        
        // Each key absent from the reply leaves its field null; a present value of the wrong type
        // makes the org.json getter throw instead.
        this.code = json.has("code") ? json.getInt("code") : null;
        this.message = json.has("message") ? json.getString("message") : null;
        this.appliedUpdates = json.has("appliedUpdates") ? json.getBoolean("appliedUpdates") : null;
    }

    public Integer getCode() {
        return code;
    }
    
    /**
     * May return null, so callers should unbox it only after a null check.
     */
    public Boolean hasAppliedUpdates() {
        return appliedUpdates;
    }
    
    public String getMessage() {
        return message;
    }
    
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("App Permission Update: ");
        str.append("code '" + code + "', appliedUpdates '" + appliedUpdates + "', message '" + message + "'");
        return str.toString();
    }
    
}
