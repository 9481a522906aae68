package com.ibm.dba.swat.cp4ba.deployment.util.content;

/**
 * This class is just a container for the result of a document deletion.
 * It includes
 * <ul>
 * <li>a flag for success/failure
 * <li>an error message in case of failure
 * </ul>
 */
public class DocumentDeletionResult
{
	private boolean success = true;
	private String errorMessage;
	private String originalPath;

	/**
	 * Only the path is taken from the search result, so doc must not be null.
	 */
	public DocumentDeletionResult(DocumentSearchResult doc)
	{
		this.originalPath = doc.getOriginalPath();
	}

	public void setError(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public String toString()
	{
		// On failure this reads like "Document 'p'  - Error: msg".
		return "Document '" + originalPath + "' " + (isSucess() ? "successfully deleted" :  " - Error: " + errorMessage );
	}
}
