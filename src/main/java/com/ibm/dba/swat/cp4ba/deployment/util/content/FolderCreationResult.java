package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.core.Folder;

/**
 * This class is just a container for the result of a folder creation.
 * It includes
 * <ul>
 * <li>a flag for success/failure
 * <li>an error message in case of failure
 * <li>the created folder definition in case of success
 * <li>a flag indicating whether the folder already existed
 * </ul>
 */
public class FolderCreationResult
{
	private boolean success = true;
	private boolean alreadyExisted = false;
	private String errorMessage;
	private Folder folder;

	public FolderCreationResult() {
	}

	public void setError(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	/**
	 * Leaves alreadyExisted as it was.
	 */
	public void setFolder(Folder folder)
	{
		this.folder = folder;
	}

	/**
	 * Records an existing folder without touching success, so toString reports "Folder already
	 * existed" instead of an error.
	 */
	public void setAlreadyExisted(boolean alreadyExisted, Folder folder)
	{
		this.alreadyExisted = alreadyExisted;
		this.folder = folder;
	}

	public boolean isSucess() {
		return success;
	}

	public boolean hasAlreadyExisted() {
		return alreadyExisted;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public Folder getFolder()
	{
		return folder;
	}

	@Override
	public String toString()
	{
		// Once setError was called, the error text is shown whatever alreadyExisted says.
		return isSucess() ? (alreadyExisted ? "Folder already existed" : "Folder created") : "Error: " + errorMessage;
	}
}
