/*
 * Collects the outcome of committing LDIF changes: a success flag, a skipped flag, one error text
 * and two message lists. Plain messages go only into the main list, while detail messages are
 * added to both lists. The two toString helpers render a list with one indented message per line.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.ldif;

import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.ArrayList;
import java.util.List;

public class LDIFCommitResult {

    private boolean success;
    private boolean skipped;
    private String error;
    private List<String> messages;
    private List<String> messagesInclDetails;


    /**
     * A fresh result counts as successful and not skipped until addError or setSuccess changes
     * that.
     */
    public LDIFCommitResult() {
        this.messages = new ArrayList<String>();
        this.messagesInclDetails = new ArrayList<String>();
        this.success = true;
        this.skipped = false;
    }


    /**
     * The message goes only into the main list, not into the detail list.
     */
    public LDIFCommitResult(boolean success, boolean skipped, String message) {
        this.messages = new ArrayList<String>();
        this.messagesInclDetails = new ArrayList<String>();
        this.success = success;
        this.skipped = skipped;
        this.messages.add(message);
    }


    public boolean isSuccess() {
        return success;
    }


    public void setSuccess(boolean success) {
        this.success = success;
    }


    public boolean isFailure() {
        return !success;
    }


    public boolean isSkipped() {
        return skipped;
    }


    /**
     * Overwrites any earlier error instead of collecting several, and clears skipped so that an
     * error outranks a skip.
     */
    public void addError(String error) {
        this.success = false;
        this.skipped = false;
        this.error = error;
    }


    public void addMessages(List<String> messages) {
        for (String msg : messages) {
            this.messages.add(msg);
        }
    }


    public void addMessage(String message) {
        this.messages.add(message);
    }


    /**
     * Each entry goes through addDetailMessage so that it lands in both lists.
     */
    public void addDetailMessages(List<String> messages) {
        for (String msg : messages) {
            addDetailMessage(msg);
        }
    }


    public void addDetailMessage(String message) {
        addMessage(message);
        this.messagesInclDetails.add(message);
    }


    public List<String> getMessages() {
        return messages;
    }


    /**
     * Each message becomes one line prefixed by the indent from Util.indent; an empty list yields
     * an empty string.
     */
    public String messagesToString(int indent) {
        String indentStr = Util.indent(indent);
        StringBuilder sb = new StringBuilder();
        for (String msg : messages) {
            sb.append(indentStr).append(msg).append("\n");
        }
        return sb.toString();
    }


    public List<String> getMessagesInclDetails() {
        return messagesInclDetails;
    }


    public String messagesInclDetailsToString(int indent) {
        String indentStr = Util.indent(indent);
        StringBuilder sb = new StringBuilder();
        for (String msg : messagesInclDetails) {
            sb.append(indentStr).append(msg).append("\n");
        }
        return sb.toString();
    }


    public String getError() {
        return error;
    }


    @Override
    public String toString() {
        String indentStr = Util.indent(1);
        StringBuilder sb = new StringBuilder();
        // For example, a failed result with error "x" and message "m" renders as
        // "LDIFCommitResult: Failure", "Error:", an indented "x", then "Messages:" and an indented
        // "m"; a skipped result appends ", Skipped" after the status or the error.
        sb.append("LDIFCommitResult: ").append(success ? "Success" : ("Failure\nError:\n" + indentStr + error)).append((skipped ? ", Skipped" : "")).append("\nMessages:\n").append(this.messagesToString(1));
        return sb.toString();
    }
}
