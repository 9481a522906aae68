package com.ibm.dba.swat.cp4ba.tools.exceptions;

/**
 * The platform rejected the admin user name and password.
 */
public class CP4BAAdminCredentialsIncorrectException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public CP4BAAdminCredentialsIncorrectException(String message) {
		super(message);
	}
}
