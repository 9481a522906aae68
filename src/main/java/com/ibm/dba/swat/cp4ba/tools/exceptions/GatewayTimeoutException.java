/*
 * Unchecked failure that keeps the whole 504 response for the caller; it does not extend
 * AbstractAutomationRuntimeException, so if it escapes it counts as unexpected.
 */
package com.ibm.dba.swat.cp4ba.tools.exceptions;

import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

/**
 * A service call answered 504 (gateway timeout); the caller may retry.
 */
public class GatewayTimeoutException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final HTTPResponseWrapper response;

	public GatewayTimeoutException(HTTPResponseWrapper response) {
		// The response must not be null, since its code and reason phrase are read here to build
		// the message.
		super("Gateway timeout - Response: " + response.getResponseCode() + " - " + response.getReasonPhrase());
		this.response = response;
	}

	public HTTPResponseWrapper getResponse() {
		return response;
	}
}
