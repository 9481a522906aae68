/*
 * Wraps a connection's configuration reply. setJSON keeps the whole reply and takes its core
 * object from "configuration" or, failing that, "repositoryConfig". The identifying fields are
 * read from the core object once, while the other getters read it again on each call. Platform
 * versus repository is decided by type in the same way as in Connection. setJSON must run with one
 * of the two keys present before any getter that reads conConfigDetailsCore.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.repository;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractTransformer;

import org.json.JSONObject;

public class ConnectionDetails extends AbstractTransformer{

    /**
     * conConfigDetailsCore stays null until setJSON sees "configuration" or "repositoryConfig".
     * The core getters below dereference it without a check.
     */
    protected JSONObject conConfigDetails, conConfigDetailsCore;

    protected String name, id, type, serverName;

    /**
     * Boxed so that an absent key stays null, which isValid() and hasWarning() then read as false.
     */
    protected Boolean isWarn, isValid;

    public void setJSON(JSONObject json){
        this.conConfigDetails = json;

        // When both keys are present, "configuration" is used. When neither is present, the fields
        // keep whatever values they had.
        if (json.has("configuration") || json.has("repositoryConfig")){
            this.conConfigDetailsCore = json.has("configuration") ? json.getJSONObject("configuration") : json.getJSONObject("repositoryConfig");

            name = conConfigDetailsCore.has("name") ? conConfigDetailsCore.getString("name") : null;
            id = conConfigDetailsCore.has("id") ? conConfigDetailsCore.getString("id") : null;
            type = conConfigDetailsCore.has("type") ? conConfigDetailsCore.getString("type") : null;
            serverName = conConfigDetailsCore.has("serverName") ? conConfigDetailsCore.getString("serverName") : null;
            isWarn = conConfigDetailsCore.has("isWarn") ? conConfigDetailsCore.getBoolean("isWarn") : null;
            isValid = conConfigDetailsCore.has("isValid") ? conConfigDetailsCore.getBoolean("isValid") : null;
        }
    }

    public boolean isSolution(){
        return "Solution".equals(type);
    }

    public boolean isExternal(){
        return "External".equals(type);
    }

    public boolean isPlatform(){

        if (isSolution() || isExternal())
            return true;
        else
            return false;
    }

    public boolean isRepository(){
        return !isPlatform();
    }

    /**
     * Returns false both for an explicit false and when the reply had no "isValid" key.
     */
    public boolean isValid(){
        if (isValid != null)
            return isValid.booleanValue();
        else
            return false;
    }

    public boolean hasWarning(){
        if (isWarn != null)
            return isWarn.booleanValue();
        else
            return false;
    }

    public String getId(){
        return id;
    }

    public String getConnectionPoint(){
        return conConfigDetailsCore.has("connectionPoint") ? conConfigDetailsCore.getString("connectionPoint") : null;
    }

    /**
     * An absent key counts as false.
     */
    public boolean isIncludeWorkflowDefinition(){
        return conConfigDetailsCore.has("includeWorkflowDefinition") ? conConfigDetailsCore.getBoolean("includeWorkflowDefinition") : false;
    }

    public boolean isIncludeFormTemplate(){
        return conConfigDetailsCore.has("includeFormTemplate") ? conConfigDetailsCore.getBoolean("includeFormTemplate") : false;
    }

    /**
     * These two return null for an absent key instead of false, so the caller can tell an unset
     * value from a false one.
     */
    public String getStringValue(String configPropName){
        return conConfigDetailsCore.has(configPropName) ? conConfigDetailsCore.getString(configPropName) : null;
    }

    public Boolean getBooleanValue(String configPropName){
        return conConfigDetailsCore.has(configPropName) ? conConfigDetailsCore.getBoolean(configPropName) : null;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        if (isPlatform()){
            sb.append("Platform configuration details: ");
        }
        else{
            sb.append("Repository configuration details: ");
        }

        sb.append("'" + name + " '(id '" + id + "'), type '" + type + "', serverName '" + serverName + "', isWarn '" + isWarn + "', isValid '" + isValid + "'");

        return sb.toString();

    }
}
