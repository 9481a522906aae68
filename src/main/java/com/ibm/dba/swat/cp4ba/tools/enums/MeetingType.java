/*
 * Defines two meeting tools, each with a public label and file id holding identical text.
 */
package com.ibm.dba.swat.cp4ba.tools.enums;

public enum MeetingType {
    WEBEX("Webex","Webex"),
    MSTEAMS("MSTeams","MSTeams");
    
    public final String label;
    public final String fileId;

    MeetingType(String label, String fileId) {
        this.label = label;
        this.fileId = fileId;
    }
    
}
