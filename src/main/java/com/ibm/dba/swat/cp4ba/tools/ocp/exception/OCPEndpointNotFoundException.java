/*
 * Wraps a message for AbstractAutomationRuntimeException through one constructor and keeps no
 * other state, apart from the serialization version constant set to 1.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.exception;

import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;

/**
 * Reading the platform from OpenShift failed: OCPEndpointNotFound.
 */
public class OCPEndpointNotFoundException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public OCPEndpointNotFoundException(String message) {
		super(message);
	}
}
