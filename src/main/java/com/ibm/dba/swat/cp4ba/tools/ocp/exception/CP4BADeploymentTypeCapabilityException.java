/*
 * A message-only subclass of AbstractAutomationRuntimeException; the single constructor forwards
 * the text as given, and serialVersionUID is pinned to 1 for Java serialization.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.exception;

import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;

/**
 * Reading the platform from OpenShift failed: CP4BADeploymentTypeCapability.
 */
public class CP4BADeploymentTypeCapabilityException extends AbstractAutomationRuntimeException {
	private static final long serialVersionUID = 1L;

	public CP4BADeploymentTypeCapabilityException(String message) {
		super(message);
	}
}
