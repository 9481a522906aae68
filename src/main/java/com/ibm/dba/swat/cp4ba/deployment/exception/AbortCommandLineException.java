package com.ibm.dba.swat.cp4ba.deployment.exception;

import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;

/**
 * Ends the command-line run quietly; the reason has already been printed.
 */
public class AbortCommandLineException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public AbortCommandLineException() {
		super();
	}

	public AbortCommandLineException(String message) {
		super(message);
	}
}
