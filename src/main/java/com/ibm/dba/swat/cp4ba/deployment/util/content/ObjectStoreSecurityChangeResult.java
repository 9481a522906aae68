/*
 * Records whether an object store security update succeeded and whether it changed anything. The
 * constructor sets both flags, and setError later forces failure and stores a message without
 * touching the modified flag.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

public class ObjectStoreSecurityChangeResult
{
	private boolean success = true;
	private boolean hasBeenModified = false;
	private String errorMessage;
	
	public ObjectStoreSecurityChangeResult(boolean success, boolean hasBeenModified)
	{
		this.success = success;
		this.hasBeenModified = hasBeenModified;
	}

	public void hasBeenModified(boolean hasBeenModified)
	{
		this.hasBeenModified = hasBeenModified;
	}

	public void setError(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public boolean isSucess() {
		return success;
	}

	public boolean hasBeenModified()
	{
		return hasBeenModified;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
