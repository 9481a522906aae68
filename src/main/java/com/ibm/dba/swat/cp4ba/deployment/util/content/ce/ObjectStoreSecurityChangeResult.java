/*
 * Carries the outcome of an object store security change: success and modified flags, an error
 * text and an ordered list of messages.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import java.util.ArrayList;
import java.util.List;

public class ObjectStoreSecurityChangeResult {

	private boolean success=true;
	private boolean hasBeenModified=false;
	private String errorMessage;
	private List<String> messages=new ArrayList<String>();

	public ObjectStoreSecurityChangeResult(boolean success, boolean hasBeenModified) {
		this.success=success;
		this.hasBeenModified=hasBeenModified;
	}
	
	public void hasBeenModified(boolean hasBeenModified) {
		this.hasBeenModified=hasBeenModified;
	}
	
	/**
	 * Recording an error also clears success, and no method sets it back to true.
	 */
	public void setError(String errorMessage) {
		success=false;
		this.errorMessage=errorMessage;
	}
	
	public boolean isSucess() {
		return success;
	}
	
	public boolean hasBeenModified() {
		return hasBeenModified;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void addMsg(String msg) {
		messages.add(msg);
	}
	
	/**
	 * Hands out the internal list itself, so callers' edits change this result.
	 */
	public List<String> getMessages() {
		return messages;
	}
	
}
