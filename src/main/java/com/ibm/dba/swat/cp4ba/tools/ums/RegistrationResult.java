/*
 * Carries one client registration outcome: success, whether the client id already existed, and the
 * HTTP status with the response body.
 */
package com.ibm.dba.swat.cp4ba.tools.ums;

/**
 * Outcome of registering an OAuth client with UMS.
 */
public class RegistrationResult {
	public boolean success;
	public boolean clientIdAlreadyExists;
	/**
	 * The HTTP status, or -1 when registerUMSClientId caught an exception; response then holds the
	 * exception text.
	 */
	public int responseCode;
	public String response;

	public RegistrationResult(boolean success, boolean clientIdAlreadyExists, int responseCode, String response) {
		this.success = success;
		this.clientIdAlreadyExists = clientIdAlreadyExists;
		this.responseCode = responseCode;
		this.response = response;
	}

	@Override
	public String toString() {
		return "RegistrationResult: success " + success + ", clientIdAlreadyExists " + clientIdAlreadyExists + ", response " + responseCode + " '" + response + "'";
	}
}
