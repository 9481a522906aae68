package com.ibm.dba.swat.cp4ba.deployment.exception;

import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;

/**
 * No password for the platform admin user was given or found.
 */
public class MissingAdminPasswordException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public MissingAdminPasswordException(String message) {
		super(message);
	}
}
