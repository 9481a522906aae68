/*
 * Outcome of applying permissions: a success flag cleared by setError, an independent modified
 * flag, an error message and a list of messages.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import java.util.ArrayList;
import java.util.List;

public class ApplyPermissionResult {
	
	
	public ApplyPermissionResult() {
		this.success = true;
		this.modified = false;
	}
	public ApplyPermissionResult(boolean modified) {
		this.success = true;
		this.modified = modified;
	}
	private boolean success = true;
	private boolean modified = false;
	private String errorMessage;
	private List<String> messages = new ArrayList<String>();
	
	/**
	 * Leaves modified unchanged, so a result can be both failed and modified.
	 */
	public void setError(String string) {
		this.success = false;
		this.errorMessage = string;		
	}
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	public boolean isSuccess() {
		return success;
	}
	public boolean isModified() {
		return this.modified;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void addMsg(String msg) {
		messages.add(msg);
	}
	public List<String> getMessages() {
		return messages;
	}
}
