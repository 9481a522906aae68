/*
 * Contract for reporting the outcome of creating or changing a class definition: success or
 * failure with its error message, whether it was modified, deleted or already existed, and a list
 * of collected messages.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ClassDefinition;

import java.util.List;

public interface IClassDefinitionResult {
	void setError(String errorMsg);
	void setClassDefinitiony(ClassDefinition customObjectClassDefinition);
	boolean isSucess();
	boolean isFailure();
	boolean isModified();
	boolean isDeleted();
	boolean doesExist(); // true if does exist already.
	String getErrorMessage();
	ClassDefinition getClassDefinition();
	void addMsg(String msg);
	List<String> getMessages();

}
