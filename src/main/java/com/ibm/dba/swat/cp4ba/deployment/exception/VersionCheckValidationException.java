package com.ibm.dba.swat.cp4ba.deployment.exception;

import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;

/**
 * The automation script's version preconditions are not met by this program or the environment.
 */
public class VersionCheckValidationException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public VersionCheckValidationException(String message) {
		super(message);
	}
}
