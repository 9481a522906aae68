package com.ibm.dba.swat.cp4ba.deployment.config;

/**
 * The OpenShift URL and token could not be read from a PakInstaller ocp-console page.
 */
public class RetrieveOCPTokenException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RetrieveOCPTokenException(String message) {
		super(message);
	}

	public RetrieveOCPTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
