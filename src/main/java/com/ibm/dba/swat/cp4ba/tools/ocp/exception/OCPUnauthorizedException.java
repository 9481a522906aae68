/*
 * Adds nothing beyond its type: the message goes unchanged to AbstractAutomationRuntimeException,
 * and serialVersionUID is set to 1 for serialization.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.exception;

import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;

/**
 * Reading the platform from OpenShift failed: OCPUnauthorized.
 */
public class OCPUnauthorizedException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public OCPUnauthorizedException(String message) {
		super(message);
	}
}
