package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import org.json.JSONObject;

/**
 * State of an asynchronous workflow server operation (e.g. a TWX installation), as returned by
 * its status URL: "state" is "running", "success" or "failure", "description" tells more.
 */
public class AsyncStatus {

	private String state;
	private boolean successful;
	private boolean failure;
	private String message;
	private String url;

	public AsyncStatus(JSONObject json) {
		this(json.optString("state", ""), "success".equalsIgnoreCase(json.optString("state")), "failure".equalsIgnoreCase(json.optString("state")),
				json.optString("description", null), json.optString("url", null));
	}

	public AsyncStatus(String state, boolean successful, boolean failure, String message, String url) {
		this.state = state;
		this.successful = successful;
		this.failure = failure;
		this.message = message;
		this.url = url;
	}

	public String getState() {
		return state;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public boolean isFailure() {
		return failure;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "AsyncStatus - state '" + state + "', message '" + message + "', url '" + url + "'";
	}
}
