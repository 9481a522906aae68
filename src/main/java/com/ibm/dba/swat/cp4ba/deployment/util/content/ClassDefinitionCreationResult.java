package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.ClassDefinition;

/**
 * This class is just a container for the result of a class creation.
 * It includes
 * <ul>
 * <li>a flag for success/failure
 * <li>an error message in case of failure
 * <li>the created class definition in case of success
 * </ul>
 */
public class ClassDefinitionCreationResult implements IClassDefinitionResult
{
	/**
	 * success starts true and only setError clears it, so a result on which setError is never
	 * called reports success even when no class definition was set.
	 */
	private boolean success = true;
	private String errorMessage;
	private ClassDefinition classDefinition;

	public ClassDefinitionCreationResult()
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
	public boolean isDeleted()
	{
		// A creation result never reports a deletion.
		return false;
	}

	@Override
	public boolean doesExist()
	{
		// Existence depends only on a class definition having been set, not on the success flag.
		if (this.classDefinition != null)
		{
			return true;
		}
		return false;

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
