/*
 * Turns the JSON reply of a desktop import into messages and error details. The constructor scans
 * the summary markup for div entries and splits each one into a pair of messages. It then reads
 * the first element of the errors array if that key exists. The getters and toString only report
 * what the constructor stored.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DesktopImportResult {

    private static final String firstOutputStart = "<br /><br /><div>";
    private static final String followEntryStart = "<div>";
    private static final String entryEnd = "</div>";
    
    private JSONObject importResult = null;
    private boolean hasErrors;
    private String errorNum;
    private String text;
    private String explanation;
    
    private List<String> messages = new ArrayList<String>();
    
    public DesktopImportResult(JSONObject result) {
        
        this.importResult = result;
        
        String summary = result.has("summary") ? result.getString("summary") : "";
        
        // Without the double line break before the first div, posStart stays -1 and no messages
        // are read.
        int posStart = summary.indexOf(firstOutputStart);
        if (posStart != -1) {
            posStart += firstOutputStart.length();
        }
        
        findMessages(summary, posStart);
        
        this.hasErrors = result.has("errors");
        
        if (this.hasErrors) {
            
            JSONArray errors = result.getJSONArray("errors");
            
            // Only the first error is read; an empty array still sets hasErrors but leaves number,
            // text and explanation null.
            JSONObject error = (errors.length() > 0 ? errors.getJSONObject(0) : new JSONObject());
            this.errorNum = error.has("number") ? error.getString("number") : null;
            this.text = error.has("text") ? error.getString("text") : null;
            this.explanation = error.has("explanation") ? error.getString("explanation") : null;
            
        }
        
    }

    /**
     * Adds exactly two messages per entry, the text before and after its first line break, so
     * 'x<br /><br /><div>A<br />B</div><div>C</div>' yields A, B, C and an empty string.
     */
    private void findMessages(String summary, int posStart) {
        while (posStart != -1) {
            int posEnd = summary.indexOf(entryEnd, posStart);
            if (posEnd != -1) {
                String message = summary.substring(posStart, posEnd);
                // The -1 limit keeps trailing empty pieces; any piece after the second is dropped.
                String[] parts = message.split("<br />", -1);
                messages.add(parts[0]);
                messages.add(parts.length > 1 ? parts[1] : "");
                // The next entry is searched from the closing tag onward, so text between entries
                // is skipped.
                posStart = summary.indexOf(followEntryStart, posEnd);
                if (posStart != -1) {
                    posStart += followEntryStart.length();
                }
            } else {
                // unterminated entry, nothing more to read
                break;
            }
        }
    }
    
    public boolean hasErrors() {
        return hasErrors;
    }

    public String getErrorNum() {
        return errorNum;
    }

    public String getErrorText() {
        return text;
    }

    public String getErrorExplanation() {
        return explanation;
    }

    public List<String> getMessages() {
        return this.messages;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("Import Desktop result: ");
        if (this.hasErrors) {
            str.append("Error number '").append(errorNum).append("', text '").append(text).append("', explanation '").append(explanation).append("'");
        } else {
            str.append(this.messages);
        }
        return str.toString();
    }
    
    
    
}
