/*
 * Holds the outcome of running one command. The static success and failure factories are the only
 * ways to build it: success splits the output into lines, and failure keeps the text as the error.
 * The JSON accessors expect the output to be exactly one line that starts with "{".
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteCmdResult {

	public boolean success ;
	public String command ;
	public List<String> entries = new ArrayList<String> ();
	public String error;
	
	public static ExecuteCmdResult failure ( String command, String errorString ) { 
		return new ExecuteCmdResult ( false, command, errorString);
	}
	public static ExecuteCmdResult success ( String command, String resultString ) {
		return new ExecuteCmdResult ( true, command, resultString);
	}
	private ExecuteCmdResult ( boolean success, String command, String resultString ) {
		this.success = success;
		this.command = command;
		if ( success ) { 
			// Handles \n, \r\n and \r endings, e.g. "a\r\nb\rc" gives [a, b, c]; String.split
			// drops trailing empty lines, and "" gives one empty entry.
			String[] lines = resultString.split("\\r?\\n|\\r");
			for ( int i=0; i<lines.length; i++ ) {
				this.entries.add(lines[i]);
			}
		}
		else
			this.error = resultString;
	}
	public boolean isSuccess() {
		return this.success;
	}
	public boolean isFailure() {
		return !this.success;
	}
	public String getError() {
		return this.error;
	}
	public List<String> getResponse() {
		return this.entries;
	}
	/**
	 * True unless the run succeeded with exactly one line starting with "{"; only that prefix is
	 * checked, so parsing may still fail later.
	 */
	public boolean isFailureOrNotExpectedJSONObjectResponse() {
		if ( !this.success )
			return true;
		if ( this.entries != null && this.entries.size()==1 ) {
			if ( !this.entries.get(0).startsWith("{"))
				return true;
			else
				return false;
		}
		else {
			return true;
		}
	}
	/**
	 * Pretty-printed JSON over several lines is split into several entries and so is rejected
	 * here.
	 */
	public JSONObject getResponseAsJSONObject() {
		if ( this.entries != null && this.entries.size()==1 ) {
			if ( !this.entries.get(0).startsWith("{"))
				throw new IllegalArgumentException ( "Output from command is unexpected - Expected JSON is '" + this.entries.get(0) +"'");
			return new JSONObject(this.entries.get(0));
		}
		else {
			throw new IllegalArgumentException ( "Output from command is unexpected");
		}
	}
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append ( "ExecuteCmdResult - Success: '").append( this.success).append("' for '").append( this.command!=null ? this.command.toString() : "-not set-").append("'");
		if ( !this.success ) {
			sb.append(", ").append ( "error: ").append ( this.error );
		}
		if ( this.entries!=null && !this.entries.isEmpty() ) {
			sb.append("\nEntries:\n");
		}
		final int size = this.entries!=null ? this.entries.size() : 0;
		// A single entry is printed as indented JSON when that line parses as a JSON
		// object, otherwise as plain text.
		if ( size==1) {
			String entryStr = this.entries.get(0);
			try {
				JSONObject entryJSONObj = new JSONObject ( entryStr );
				sb.append(entryJSONObj.toString(1));
			}
			catch ( JSONException e ) {
				sb.append("   ").append(entryStr);
			}
		}
		else {
			for ( int i=0; i<size; i++ ) {
				sb.append("   ").append(this.entries.get(i));
				if ( i < size-1)
					sb.append("\n");
			}
		}
		return sb.toString();
	}

}
