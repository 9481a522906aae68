/*
 * Holds the outcome of deleting a property template. Success starts true and only setError clears
 * it, storing the message. The template reference is set independently of the success flag.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.PropertyTemplate;

/**
 * This class is just a container for the result of a property template deletion.
 */
public class PropertyTemplateDeletionResult
{
	private boolean success = true;
	private String errorMessage;
	private PropertyTemplate propTemplate;

	public PropertyTemplateDeletionResult() {
	}

	public void setError(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public void setPropertyTemplate(PropertyTemplate propTemplate)
	{
		this.propTemplate = propTemplate;
	}

	public PropertyTemplate getPropertyTemplate()
	{
		return propTemplate;
	}

	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

}
