/*
 * Carries a message to AbstractAutomationRuntimeException and adds no fields or behaviour of its
 * own, apart from a serialVersionUID fixed at 1.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.exception;

import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;

/**
 * Reading the platform from OpenShift failed: CP4BAClusterNotFound.
 */
public class CP4BAClusterNotFoundException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public CP4BAClusterNotFoundException(String message) {
		super(message);
	}
}
