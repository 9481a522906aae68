/*
 * Reduces a studio HTTP answer to a success flag plus its rendered text, which is shown only on
 * failure.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.net.HttpURLConnection;

/**
 * Answer of the studio to adding collaborators to a project.
 */
public class AddCollaboratorsResult {
	public boolean successful;
	private final String response;

	public AddCollaboratorsResult(HTTPResponseWrapper response) {
		// Only 200 and 201 count as success; any other code, such as 204, is a failure.
		this.successful = response.getResponseCode() == HttpURLConnection.HTTP_OK || response.getResponseCode() == HttpURLConnection.HTTP_CREATED;
		this.response = response.toString(false);
	}

	@Override
	public String toString() {
		// Prints just "successful" on success, otherwise the stored response text.
		return successful ? "successful" : response;
	}
}
