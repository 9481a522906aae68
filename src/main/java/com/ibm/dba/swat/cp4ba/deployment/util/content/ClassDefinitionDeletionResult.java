package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.ClassDefinition;

/**
 * This class is just a container for the result of a class deletion.
 * It includes
 * <ul>
 * <li>a flag for success/failure
 * <li>an error message in case of failure
 * <li>the deleted class definition in case it was found/deleted
 * </ul>
 */
public class ClassDefinitionDeletionResult implements IClassDefinitionResult
{
	/**
	 * success starts true and only setError clears it.
	 */
	private boolean success = true;
	private String errorMessage;
	private ClassDefinition classDefinition;

	public ClassDefinitionDeletionResult()
	{
	}

	@Override
	public void setError(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	@Override
	public void setClassDefinitiony(ClassDefinition classDefinition)
	{
		this.classDefinition = classDefinition;
	}

	@Override
	public boolean isSucess() {
		return success;
	}

	@Override
	public boolean doesExist()
	{
		if (this.classDefinition != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isDeleted()
	{
		// isDeleted mirrors success, so a result without an error counts as deleted even when no
		// class definition was found and doesExist is false.
		return success;
	}

	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public ClassDefinition getClassDefinition()
	{
		return classDefinition;
	}

	@Override
	public boolean isModified() {
		return false;
	}
}
