package com.ibm.dba.swat.cp4ba.deployment.util.content;

import java.util.ArrayList;
import java.util.List;

import com.filenet.api.core.Document;

/**
 * This class is just a container for the result of a document search.
 * It includes
 * <ul>
 * <li>a flag for success/failure
 * <li>an error message in case of failure
 * <li>the document definition if found
 * </ul>
 */
public class DocumentSearchResult
{
	private boolean success = true;
	private String errorMessage;
	private List<String> messages = new ArrayList<String>();
	private String originalPath;
	private Document document;

	public DocumentSearchResult() {
	}

	public void setError(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	/**
	 * originalPath is set only here, so if no document was set, getOriginalPath and toString show
	 * null.
	 */
	public void setDocument(String originalPath, Document document)
	{
		this.originalPath = originalPath;
		this.document = document;
	}

	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public Document getDocument()
	{
		return document;
	}

	public String getOriginalPath()
	{
		return originalPath;
	}

	public boolean doesExist()
	{
		if (this.document != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		// A successful search without a document prints "not found". A failure prints only the
		// error, without the path.
		return isSucess() ? "Document '" + originalPath + "' " + (document != null ? "found" : "not found") : "Error: " + errorMessage;
	}

	public void addMsg(String msg)
	{
		messages.add(msg);
	}
}
