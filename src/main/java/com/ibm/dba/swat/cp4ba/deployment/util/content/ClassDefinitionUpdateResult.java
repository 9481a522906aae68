package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.ClassDefinition;

/**
 * This class is just a container for the result of a class update.
 * It includes
 * <ul>
 * <li>a flag for success/failure
 * <li>an error message in case of failure
 * <li>the modified class definition in case of success
 * </ul>
 */
public class ClassDefinitionUpdateResult implements IClassDefinitionResult
{
	private boolean success = true;
	/**
	 * modified is independent of success and changes only through setModified, so it stays false
	 * unless the caller reports an actual change.
	 */
	private boolean modified = false;
	private String errorMessage;
	private ClassDefinition classDefinition;

	public ClassDefinitionUpdateResult()
	{
	}

	/**
	 * @param value A flag to indicate whether there was any actual update
	 */
	public void setModified(boolean value)
	{
		this.modified = value;
	}

	@Override
	public void setError(String errorMessage)
	{
		// setError leaves modified and the class definition as they were, so a failed result can
		// still carry both.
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
		return false;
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
	public boolean isModified() {
		// Only the update result can report true here.
		return modified;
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

}
