package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.ClassDefinition;

/**
 * This class is just a container for the result of a class search.
 * It includes
 * <ul>
 * <li>a flag for success/failure
 * <li>an error message in case of failure
 * <li>the searched class definition in case of success
 * </ul>
 */
public class ClassDefinitionSearchResult implements IClassDefinitionResult
{
	/**
	 * success starts true, so a search that finds nothing and sets no error stays successful.
	 */
	private boolean success = true;
	private String errorMessage;
	private ClassDefinition classDefinition;

	public ClassDefinitionSearchResult()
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
		return false;
	}

	@Override
	public boolean doesExist()
	{
		// "Not found" is a successful result with a null class definition, distinct from a failure
		// recorded through setError.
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
