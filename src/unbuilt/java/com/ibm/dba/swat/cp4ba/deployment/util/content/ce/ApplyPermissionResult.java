/*
 * Records the outcome of applying permissions: success starts true and setError clears it while
 * saving the reason, modified is set by the caller, and addMsg appends messages in order.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import java.util.ArrayList;
import java.util.List;

public class ApplyPermissionResult {

	private boolean success = true;
	private boolean modified = false;
	private String errorMessage;
	private List<String> messages = new ArrayList<>();

	public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}
	
	public void setModified (boolean modified) {
		this.modified = modified;
	}
	
	public boolean isSuccess () {
		return success;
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
	
}
