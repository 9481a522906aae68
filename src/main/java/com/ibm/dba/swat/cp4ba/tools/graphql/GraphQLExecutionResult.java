/*
 * Collects the outcome of one GraphQL call: a success flag, text messages, and the response as raw
 * text and parsed JSON. The flag starts true; setStatus sets it either way and addResult clears it
 * on an "errors" member. getErrorStatusCode and toString read the parsed JSON, so addResult should
 * run before them.
 */
package com.ibm.dba.swat.cp4ba.tools.graphql;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphQLExecutionResult {
	private boolean success;
	private boolean isQuery;
	private List<String> messages = new ArrayList<String>();
	private String output;
	private JSONObject outputJSON;
	
	public GraphQLExecutionResult(boolean isQuery) {
		this.success = true;
		this.isQuery = isQuery;
	}
	
	public void setStatus(boolean success, String message) {
		this.setStatus(success);
		this.addMessage(message);
	}
	
	public void setStatus(boolean success) {
		this.success = success;
	}
	
	public void addMessage(String message) {
		this.messages.add(message);
	}
	
	public void addResult(String result) {
		this.output = result;
		// Only text starting with "{" after trimming is parsed; null, arrays or plain text give an
		// empty object, so later has() checks never meet null. A second call replaces both fields
		// but never restores success to true.
		this.outputJSON = result != null && result.trim().startsWith("{") ? new JSONObject(result) : new JSONObject();
		if (this.outputJSON.has("errors"))
			this.success = false;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public boolean isFailure() {
		return !success;
	}
	
	public boolean isQuery() {
		return this.isQuery;
	}

	public boolean isMutation() {
		return !this.isQuery;
	}
	
	/**
	 * Returns "" unless the call failed with errors; otherwise reads only the first error, e.g.
	 * {"errors":[{"extensions":{"statusCode":"404"}}]} gives "404".
	 */
	public String getErrorStatusCode() {
	    if (this.success==true || this.outputJSON==null || !this.outputJSON.has("errors"))
	        return "";
	    
	    JSONArray errors = this.outputJSON.getJSONArray("errors");
	    if (errors.length()>0) {
	        JSONObject error1 = errors.getJSONObject(0);
	        JSONObject extension = error1.has("extensions") ? error1.getJSONObject("extensions") : null;
	        return extension!=null && extension.has("statusCode") ? extension.getString("statusCode") : "";
	    }
	    return "";
	}
	
	@Override
	public String toString() {
		String result = (this.isQuery ? "Query" : "Mutation") + "GraphQL execution result:\n";
		result += "Success '"+this.success+"'\n";
		if (!this.messages.isEmpty()) {		
			result += "Messages:\n";
			for (String message : this.messages) {
					result += message+"\n";
			}
		}
		result += "\nResponse\n"+(this.outputJSON != null && this.outputJSON.length() > 0 ? this.outputJSON.toString(1) : this.output); 		
		return result;
	}
}
