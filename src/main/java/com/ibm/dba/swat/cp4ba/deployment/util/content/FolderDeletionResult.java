/*
 * Gathers the outcome of a folder deletion: counts of deleted folders and documents, an error flag
 * and message, and two separate lists of leveled messages (detail and validation). Callers bump
 * the counters and add messages while deleting. getContainedString, getErrorMessage, getMessage
 * and toString then turn that state into text.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is just a container for the result of a folder deletion.
 * It includes
 * <ul>
 * <li>a flag for success/failure
 * <li>an error message in case of failure
 * <li>the number of deleted folders and documents
 * <li>detail and validation messages
 * </ul>
 */
public class FolderDeletionResult
{
	/**
	 * The level is added to a base indent when the message is printed, so it gives relative
	 * nesting.
	 */
	private static class  Message
	{
		public int level;
		public String message;

		public Message(int level, String message)
		{
			this.level = level;
			this.message = message;
		}
	}

	private boolean success = true;
	private int numFolders;
	private int numDocuments;
	private String errorMessage;
	private List<Message> messages = new ArrayList<Message>();
	private List<Message> validationMessages = new ArrayList<Message>();

	public FolderDeletionResult() {
	}

	/**
	 * Marks failure without a message, so errorMessage stays null and toString leaves out the
	 * quoted part.
	 */
	public void setError()
	{
		this.success = false;
	}

	public void setError(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public void addDeletedFolder()
	{
		numFolders++;
	}

	public void addDeletedDocument()
	{
		numDocuments++;
	}

	public boolean isSucess() {
		return success;
	}

	public void addMessage(int level, String message)
	{
		messages.add(new Message(level, message));
	}

	public void addValidationMessage(int level, String message)
	{
		validationMessages.add(new Message(level, message));
	}

	public boolean hasValidationMessages()
	{
		return !validationMessages.isEmpty();
	}

	public boolean hasMessages()
	{
		return !messages.isEmpty();
	}

	/**
	 * Subtracts one from the folder count, so a single recorded folder yields no folder phrase.
	 * For example, 3 folders and 1 document give " with 2 folders and 1 document". 1 folder and 2
	 * documents give " with 2 documents", and 1 folder with 0 documents gives "".
	 */
	public String getContainedString()
	{
		if (numDocuments > 0 && numFolders > 1)
		{
			return " with " + (numFolders - 1) + " folder" + (numFolders - 1 > 1 ? "s" : "") + " and " + numDocuments + " document"
					+ (numDocuments > 1 ? "s" : "");
		}
		else if (numDocuments > 0)
		{
			return " with " + numDocuments + " document" + (numDocuments > 1 ? "s" : "");
		}
		else if (numFolders > 1)
		{
			return " with " + (numFolders - 1) + " folder" + (numFolders - 1 > 1 ? "s" : "");
		}
		else
		{
			return "";
		}
	}

	/**
	 * The first message of each list goes on the same line after " - Folder " with no indent. Each
	 * later message gets indent plus its own level, and validation messages come before detail
	 * messages.
	 */
	public String getErrorMessage(int indent)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(errorMessage);
		if (!validationMessages.isEmpty())
		{
			sb.append(" - Folder ").append(validationMessages.get(0).message).append("\n");
			int length = validationMessages.size();
			for (int i=1; i<length;i++)
			{
				Message message = validationMessages.get(i);
				sb.append(Util.indent(indent + message.level)).append(message.message).append("\n");
			}
		}
		if (!messages.isEmpty())
		{
			sb.append(" - Folder ").append(messages.get(0).message).append("\n");
			int length = messages.size();
			for (int i=1; i<length;i++)
			{
				Message message = messages.get(i);
				sb.append(Util.indent(indent + message.level)).append(message.message).append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Each line is prefixed by the base indent and then by the message's own level indent.
	 */
	public String getMessage(int baseLevel)
	{
		String indent = Util.indent(baseLevel);
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<messages.size(); i++)
		{
			Message message = messages.get(i);
			sb.append(indent).append(Util.indent(message.level)).append(message.message).append("\n");
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return isSucess() ? "Folder deleted - Details:\n" + getMessage(0) : "Error: " + (errorMessage != null ? "'" + errorMessage + "'" : "") + " - Details:\n" + getErrorMessage(0);
	}
}
