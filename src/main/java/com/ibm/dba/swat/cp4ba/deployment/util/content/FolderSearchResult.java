package com.ibm.dba.swat.cp4ba.deployment.util.content;

import java.util.ArrayList;
import java.util.List;

import com.filenet.api.core.Folder;

/**
 * This class is just a container for the result of a folder search.
 * It includes
 * <ul>
 * <li>a flag for success/failure
 * <li>an error message in case of failure
 * <li>the folder definition if found
 * </ul>
 */
public class FolderSearchResult
{
	/**
	 * success starts true, so a search that finds nothing and sets no error stays successful and
	 * doesExist is false.
	 */
	private boolean success = true;
	private String errorMessage;
	private List<String> messages = new ArrayList<String>();
	private Folder folder;

	public FolderSearchResult() {
	}

	public void setError(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public void setFolder(Folder folder)
	{
		this.folder = folder;
	}

	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public Folder getFolder()
	{
		return folder;
	}

	public boolean doesExist()
	{
		if (this.folder != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		// "Folder not found" appears only for a successful search; a failure shows the error
		// instead.
		return isSucess() ? (folder != null ? "Folder found" : "Folder not found") : "Error: " + errorMessage;
	}

	public void addMsg(String msg)
	{
		messages.add(msg);
	}
}
