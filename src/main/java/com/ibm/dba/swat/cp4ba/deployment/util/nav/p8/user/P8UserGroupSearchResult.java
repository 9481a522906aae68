/*
 * Turns a JSON search reply into a list of users or groups and decides from its "messages" entry
 * whether the search succeeded. setJSON tags every parsed item with the type passed in, so the
 * caller declares whether one call yields users or groups. It also indexes each item by name and
 * by short name. Success needs exactly one message whose adminResponse, explanation and
 * userResponse keys are all present and JSON null; any other shape stores the whole reply,
 * pretty-printed, as the error message. Items are kept even when the reply is judged a failure.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class P8UserGroupSearchResult extends AbstractBaseResult {
    public static class P8UserGroup {
        public GRANTEETYPE          type;
        
        public String               name;
        public String               displayName;
        public String               shortName;
        public String               distinguishedName;
        public String               emailAddress;
        public String               id;         

        /**
         * Fields absent from the item or set to JSON null stay null.
         */
        public P8UserGroup(GRANTEETYPE type, JSONObject json) {
            this.type           = type;
            
            name                = (json.has("name")                 && !json.isNull("name")                 ? json.getString("name")        : null);
            displayName         = (json.has("displayName")          && !json.isNull("displayName")          ? json.getString("displayName") : null);
            shortName           = (json.has("shortName")            && !json.isNull("shortName")            ? json.getString("shortName")   : null);
            distinguishedName   = (json.has("distinguishedName")    && !json.isNull("distinguishedName")    ? json.getString("distinguishedName") : null);
            emailAddress        = (json.has("emailAddress")         && !json.isNull("emailAddress")         ? json.getString("emailAddress") : null);
            id                  = (json.has("id")                   && !json.isNull("id")                   ? json.getString("id")           : null);
        }
        
        public boolean isUser() {
            if (type == GRANTEETYPE.USER) {
                return true;
            }
            return false;
        }
        
        public boolean isGroup() {
            if (type == GRANTEETYPE.GROUP) {
                return true;
            }
            return false;
        }
        
        /**
         * Any type other than USER is labelled "Group: ", and the email is shown only for users.
         */
        public String toString() {
            return (isUser()?"User: ":"Group: ") +
                   " name '"+name+"' (shortName '"+shortName+"', name '"+name+"', distinguishedName '"+distinguishedName+", id '"+id+"')"+
                   (isUser()?", email '"+emailAddress+"'":"");
        }
    }
    
    /**
     * Keeps the received order; both maps below point to these same objects, and a later item with
     * the same name or short name replaces the earlier map entry.
     */
    private List<P8UserGroup> usersOrGroups = new ArrayList<P8UserGroup>();
    private Map<String, P8UserGroup> usersOrGroupsByName = new HashMap<String, P8UserGroup>();
    private Map<String, P8UserGroup> usersOrGroupsByShortname = new HashMap<String, P8UserGroup>();

    public P8UserGroupSearchResult() {
        
    }
    
    public P8UserGroupSearchResult(String errorMessage) {
        setError(errorMessage);
    }
    
    /**
     * Repeated calls add to the existing collections rather than replacing them.
     */
    public void setJSON(GRANTEETYPE type, JSONObject json) {
        if (json.has("items")) {
            JSONArray itemsArr = (json.has("items") ? json.getJSONArray("items") : null);
            int itemsLen = (itemsArr != null ? itemsArr.length() : 0);
            for (int i=0; i<itemsLen; i++) {
                P8UserGroup userOrGroup = new P8UserGroup(type, itemsArr.getJSONObject(i));
                usersOrGroups.add(userOrGroup);
                usersOrGroupsByName.put(userOrGroup.name, userOrGroup);
                usersOrGroupsByShortname.put(userOrGroup.shortName, userOrGroup);
            }
        }
        
        if (json.has("messages")) {
            JSONArray messages = json.getJSONArray("messages");
            int len = messages.length();
            // No message or more than one counts as failure. Exactly one is needed for the branch
            // below.
            if (len != 1) {
                success = false;
                // toString(1) indents the reply by one space per level, so the full reply is kept
                // as the error text.
                errorMessage = json.toString(1);
            }
            else {
                JSONObject msg = messages.getJSONObject(0);
                // A single message that carries any explanation or response text, or lacks one of
                // those keys, is still treated as an error.
                if (msg.has("adminResponse") && msg.isNull("adminResponse") &&
                    msg.has("explanation") && msg.isNull("explanation") &&
                    msg.has("userResponse") && msg.isNull("userResponse")) {
                    // The message text becomes the success message, or an empty string if "text"
                    // is missing.
                    successMessage = msg.has("text") ? msg.getString("text") : "";
                    success = true;
                }
                else {
                    success = false;
                    errorMessage = json.toString(1);
                }
            }
        }
        else {
            // A reply without "messages" always fails, even if items were parsed above.
            success = false;
            errorMessage = json.toString(1);
        }
    }
    
    /**
     * Returns the internal list itself, so changes made by the caller alter this result.
     */
    public List<P8UserGroup> getUsersOrGroups() {
        return usersOrGroups;
    }
    
    public P8UserGroup getUserOrGroupByName(String name) {
        return usersOrGroupsByName.get(name);
    }

    public P8UserGroup getUserOrGroupByShortName(String shortName) {
        return usersOrGroupsByShortname.get(shortName);
    }
    
    /**
     * Null when the search found nothing.
     */
    public P8UserGroup getFirstUserOrGroup() {
        return !usersOrGroups.isEmpty() ? usersOrGroups.get(0) : null;
    }
    
    public int getSearchResultCount() {
        return usersOrGroups.size();
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Roles:\n");
        for (P8UserGroup user : usersOrGroups) {
            sb.append("  "+user+"\n");
        }
        return sb.toString();
    }
}
