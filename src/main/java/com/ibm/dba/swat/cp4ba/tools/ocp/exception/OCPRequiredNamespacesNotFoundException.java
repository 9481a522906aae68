/*
 * Passes the given message straight to AbstractAutomationRuntimeException; the class exists only
 * as a distinct type to catch, with serialVersionUID fixed at 1.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.exception;

import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;

/**
 * Reading the platform from OpenShift failed: OCPRequiredNamespacesNotFound.
 */
public class OCPRequiredNamespacesNotFoundException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public OCPRequiredNamespacesNotFoundException(String message) {
		super(message);
	}
}
