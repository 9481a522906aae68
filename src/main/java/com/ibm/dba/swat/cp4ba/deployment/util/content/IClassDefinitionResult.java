/*
 * Common contract for the outcome of an operation on a ClassDefinition, read the same way
 * whichever implementation carries it.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.ClassDefinition;

public interface IClassDefinitionResult
{
	void setError(String errorMessage);

	void setClassDefinitiony(ClassDefinition classDefinition);

	boolean isSucess();

	boolean isModified();

	boolean isDeleted();

	boolean doesExist();

	String getErrorMessage();

	ClassDefinition getClassDefinition();
}
