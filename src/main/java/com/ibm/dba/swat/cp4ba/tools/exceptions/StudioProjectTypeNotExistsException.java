package com.ibm.dba.swat.cp4ba.tools.exceptions;

/**
 * Thrown when the studio does not offer a project type a sub action needs.
 */
public class StudioProjectTypeNotExistsException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public StudioProjectTypeNotExistsException(String message) {
		super(message);
	}
}
