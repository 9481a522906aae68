/*
 * Base for operation results: an instance starts successful, and any setError call turns it into a
 * failure for good. It carries the error message, an optional exception and free-form messages.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractResult {

	protected boolean success = true;
	protected String errorMessage;
	protected Exception e;
	protected List<String> messages = new ArrayList<String>();

	

	/**
	 * Leaves any exception stored by an earlier two-argument call in place.
	 */
	public void setError(String string) {
		this.success = false;
		this.errorMessage = string;		
	}
	public void setError(String string, Exception e) {
		this.success = false;
		this.errorMessage = string;
		this.e = e;
	}
	public boolean isSucess() {
		return success;
	}
	public boolean isFailure() {
		return !success;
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
	public Exception getException() {
		return e;
	}
}
