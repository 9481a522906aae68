package com.ibm.dba.swat.cp4ba.deployment.exception;

import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;

/**
 * The configuration could not be read from the environment and the config file.
 */
public class ErrorInInitializationException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public ErrorInInitializationException(String message) {
		super(message);
	}
}
