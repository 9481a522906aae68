package com.ibm.dba.swat.cp4ba.tools.exceptions;

/**
 * Base of the failures the automation reports to the user by their message alone (no stack
 * trace); other runtime exceptions count as unexpected.
 */
public abstract class AbstractAutomationRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AbstractAutomationRuntimeException() {
		super();
	}

	public AbstractAutomationRuntimeException(String message) {
		super(message);
	}
}
