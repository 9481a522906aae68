/*
 * Reads one navigator connection entry from JSON into fields and keeps the raw object. It
 * classifies the entry by type: "Solution" and "External" are platform configurations, and
 * anything else, including a missing type, is a repository. Connections uses isRepository to
 * decide which of its two lookup maps an entry goes into.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.repository;

import org.json.JSONObject;

public class Connection {

    private JSONObject appConfig;
    private String name, id, type, serverName, domainId, objectStoreName, protocol, objectStore;
    /**
     * Both flags default to false when their key is absent.
     */
    private boolean redactionEnabled, isWarn;

    /**
     * Constructs an instance from raw JSON
     * @param json the connection conf JSON
     */
    public Connection(JSONObject json) {
        this.appConfig = json;

        // get values
        name = json.has("name") ? json.getString("name") : null;
        // name, id and type use getString without an isNull check, so a JSON null there throws
        // JSONException, while the string fields below accept an explicit null.
        id = json.has("id") ? json.getString("id") : null;
        type = json.has("type") ? json.getString("type") : null;
        serverName = json.has("serverName") && !json.isNull("serverName") ? json.getString("serverName") : null;
        domainId = json.has("domainId") && !json.isNull("domainId") ? json.getString("domainId") : null;
        objectStoreName = json.has("objectStoreName") && !json.isNull("objectStoreName") ? json.getString("objectStoreName") : null;
        objectStore = json.has("objectStore") && !json.isNull("objectStore") ? json.getString("objectStore") : null;
        protocol = json.has("protocol") && !json.isNull("protocol") ? json.getString("protocol") : null;
        // getBoolean also accepts the strings "true" and "false"; any other value throws
        // JSONException.
        redactionEnabled = json.has("redactionEnabled") ? json.getBoolean("redactionEnabled") : false;
        isWarn = json.has("isWarn") ? json.getBoolean("isWarn") : false;

    }

    public boolean isSolution(){
        // Case-sensitive match, unlike isP8Repository.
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

    /**
     * A connection without a type also counts as a repository, so Connections keys it by id.
     */
    public boolean isRepository(){
        return !isPlatform();
    }

    public String getId(){
        return id;
    }

    public String getName() {
        return name;
    }

    public String getServerName() {
        return serverName;
    }

    public String getObjectStoreName() {
        return objectStoreName;
    }

    public String getObjectStore() {
        return objectStore;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isP8Repository(){
        // Case-insensitive, so "P8" and "p8" both match.
        return "p8".equalsIgnoreCase(type);
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        if (isPlatform()){
            sb.append("Platform: ");
        }
        else{
            sb.append("Repository: ");
        }

        sb.append("'" + name + "' (id '" + id + "'), type '" + type + "', serverName '" + serverName + "'");
        sb.append(", domainId '" + domainId + "', objectStoreName '" + objectStoreName + "', protocol '" + protocol + "', objectStore '" + objectStore + "', redactionEnabled '" + redactionEnabled + "'");
        sb.append(", isWarn '" + isWarn + "'");

        return sb.toString();
    }
}
