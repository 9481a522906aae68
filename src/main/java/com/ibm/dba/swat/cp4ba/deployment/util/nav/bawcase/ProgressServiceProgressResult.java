/*
 * Holds the state of a long-running request as reported by the progress service. setJSON copies
 * the completion percentage, the failed and complete flags, and the milestone and failure message
 * lists from the "payload" object. getFailureMessages and getMilestoneMessages turn either list
 * into indented text lines.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * helper class for the result of the Progress Service
 * 
 *
 */
public class ProgressServiceProgressResult extends AbstractBaseResult {
	public String        requestId;
	/**
	 * Stays 0 when the payload is absent, but becomes -1 when a payload exists without
	 * "percentComplete". Callers can use this to tell the two cases apart.
	 */
	public int           percentComplete; // is used even if null, therefore use int (and not Integer)
	public boolean       failed; // is used even if null, therefore use boolean (and not Boolean)
	public boolean       complete; // is used even if null, therefore use boolean (and not Boolean)
	public List<String>  failureMessages = new ArrayList<>();
	public List<String>  milestones = new ArrayList<>();
	
	public ProgressServiceProgressResult() { super(); }
	public ProgressServiceProgressResult(final String errorMessage) {
		this.setError(errorMessage);
	}

	/**
	 * parses the JSON response of the service
	 * @param json the JSON structure as return object
	 */
	public void setJSON(final JSONObject json) {
		// Defaults to false when the "success" key is missing.
		this.success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONObject payload = json.has("payload") ? json.getJSONObject("payload") : null;
		// Without a payload, requestId stays null, both flags stay false and both lists stay
		// empty.
		if (payload != null) {
			this.requestId       = payload.has("requestId") ? payload.getString("requestId") : null;
			this.percentComplete = payload.has("percentComplete") ? payload.getInt("percentComplete") : -1;
			this.failed          = payload.has("failed") ? payload.getBoolean("failed") : false;
			this.complete        = payload.has("complete") ? payload.getBoolean("complete") : false;
			
			JSONArray milestones = payload.has("milestones") ? payload.getJSONArray("milestones") : null;
			int itemsLen = milestones != null ? milestones.length() : 0;
			// Entries are appended, so calling setJSON twice on one instance would combine the
			// lists of both replies.
			for (int counter = 0; counter < itemsLen; counter++) {
				this.milestones.add(milestones.getString(counter));
			}
			
			JSONArray failureMessages = payload.has("failureMessages") ? payload.getJSONArray("failureMessages") : null;
			itemsLen = failureMessages != null ? failureMessages.length() : 0;
			for (int counter = 0; counter < itemsLen; counter++) {
				this.failureMessages.add(failureMessages.getString(counter));
			}		
		}
	}
	
	public String getFailureMessages(final int indent) {
		return getMessages(indent, this.failureMessages);
	}
	public String getMilestoneMessages(final int indent) {
		return getMessages(indent, this.milestones);
	}
	
	/**
	 * Writes each message on its own line, prefixed with the indent string built by Util.indent.
	 * An empty list gives an empty string.
	 */
	private String getMessages(final int indent, final List<String> messages) {
		final StringBuilder sb = new StringBuilder();
		
		String indentStr = Util.indent(indent);
		for (final String msg : messages) {
			sb.append(indentStr).append(msg).append("\n");
		}
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// The percentage is followed by "%", so a missing value shows as "-1%".
		return new StringBuilder().append("ProgressServiceProgress: success '").append(this.success).append("', complete '").append(this.complete).append("', failed '").append(this.failed).append("', percentageComplete '").append(this.percentComplete).append("%', errors ").append(this.failureMessages).append(", milestones ").append(this.milestones).toString();
	}
}
