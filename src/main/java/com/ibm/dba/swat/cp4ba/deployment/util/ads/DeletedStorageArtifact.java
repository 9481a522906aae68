/*
 * Classifies the result of a runtime storage delete by status code. 200 or 204 means deleted and
 * 404 means not found, and only other codes keep the response text as the error.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.net.HttpURLConnection;

/**
 * Outcome of deleting a decision service's metadata or archive from the runtime's storage.
 */
public class DeletedStorageArtifact {
	private final int responseCode;
	private final String error;

	public DeletedStorageArtifact(HTTPResponseWrapper response) {
		this.responseCode = response.getResponseCode();
		// deleted and notFound can be called here because responseCode is assigned just before. An
		// absent artifact therefore leaves error null.
		this.error = deleted() || notFound() ? null : response.toString(false);
	}

	public boolean deleted() {
		return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT;
	}

	public boolean notFound() {
		return responseCode == HttpURLConnection.HTTP_NOT_FOUND;
	}

	public String getError() {
		return error;
	}
}
