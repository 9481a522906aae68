/*
 * Records the outcome of applying an audit definition: a success flag cleared by setError, a
 * caller-set modified flag and a list of progress messages. getOutput renders these indented for
 * console output, while toString gives a flat summary.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ApplyAuditDefinitionResult {

	private boolean success = true;
	private boolean modified = false;
	private String errorMessage;
	private List<String> messages = new ArrayList<>();

	public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}
	
	public boolean isSucess () {
		return success;
	}
	
	public boolean isFailure () {
		return !success;
	}
	
	public void setModified (boolean modified) {
		this.modified = modified;
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public String getErrorMessage () {
		return errorMessage;
	}
	
	public void addMsg (String msg) {
		this.messages.add(msg);
	}
	
	public List<String> getMessages () {
		return messages;
	}
	
	/**
	 * Messages are listed one per line at indent+1. The "Messages:" header and the error block
	 * appear only on failure, so a success prints just the bare messages, and a success with no
	 * messages yields an empty string.
	 */
	public String getOutput (int indent) {
		String indentStr = Util.indent(indent);
		String indentStr1 = Util.indent(indent+1);
		
		StringBuilder sb = new StringBuilder();

		if (!messages.isEmpty()) {
			if (!success) 
				sb.append(indentStr).append("Messages:\n");
			for (String message : messages)
				sb.append(indentStr1).append(message).append("\n");
		}
		if (!success) {
			// A blank line separates the messages from the error block.
			if (!messages.isEmpty()) 
				sb.append("\n");
			sb.append(indentStr).append("Error:\n").append(indentStr1).append(errorMessage);
		}
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		// Shows the modified flag only on success.
		sb.append("ApplyAuditDefinitionResult - ").append(success?"success (modified: "+modified+")":"failure").append(" ");
		
		if (!messages.isEmpty()) {
			sb.append("\nMessages:\n");
			for (String message : messages)
				sb.append("  ").append(message).append("\n");
		}
		if (!success) {
			sb.append("\nError:\n").append(errorMessage);
		}
		
		return sb.toString();
		
	}
	
}
