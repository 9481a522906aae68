/*
 * Wraps the HTTP response of a Git connect request. The constructor copies the status code and
 * reason phrase, then, for a JSON body, the success flag, the messages and four update flags; the
 * getters only expose these stored values. A non-JSON body is recorded as a failure, with the body
 * text as the error message.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;
import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.util.Locale;

import org.json.JSONObject;

public class ConnectWithGitResult extends AbstractBaseResult {

	private JSONObject result;
	
	private int httpResponseCode;
	private String httpReasonPhrase;
	private boolean newCredentialsProvided;
	private boolean newRemoteUriProvided;
	private boolean credentialsUpdated;
	private boolean remoteUriUpdated;
	
	public ConnectWithGitResult(HTTPResponseWrapper gitConnectRsp) {
		httpResponseCode = gitConnectRsp.getResponseCode();
		httpReasonPhrase = gitConnectRsp.getReasonPhrase();
		if (gitConnectRsp.isJSON()) {
			result = gitConnectRsp.getAsJSONObject();
			// A null parsed object or a missing "success" key counts as failure. errorMessage is
			// then filled only on failure and successMessage only on success.
			success = result != null && result.has("success") ? result.getBoolean("success") : false;
			errorMessage = !success && result != null && result.has("failureMessage") ? result.getString("failureMessage") : null;
			successMessage = success && result.has("successMessage") ? result.getString("successMessage") : null;
			// Each of these flags defaults to false when its key is absent.
			newCredentialsProvided = result != null && result.has("newCredentialsProvided") ? result.getBoolean("newCredentialsProvided") : false;
			newRemoteUriProvided = result != null && result.has("newRemoteUriProvided") ? result.getBoolean("newRemoteUriProvided") : false;
			credentialsUpdated = result != null && result.has("credentialsUpdated") ? result.getBoolean("credentialsUpdated") : false;
			remoteUriUpdated = result != null && result.has("remoteUriUpdated") ? result.getBoolean("remoteUriUpdated") : false;
		}
		else {
			success = false;
			errorMessage = gitConnectRsp.getAsString();
		}
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}
	
	public String getHttpReasonPhrase() {
		return httpReasonPhrase;
	}
	
	public boolean isNewCredentialsProvided() {
		return newCredentialsProvided;
	}
	
	public boolean isNewRemoteUriProvided() {
		return newRemoteUriProvided;
	}
	
	public boolean isCredentialsUpdated() {
		return credentialsUpdated;
	}
	
	public boolean isRemoteUriUpdated() {
		return remoteUriUpdated;
	}
	
	public JSONObject getJSONResponse() {
		return result;
	}

	/**
	 * Case-insensitive substring match on "ssl"; for example "SSL handshake failed" gives true,
	 * and a null error message gives false.
	 */
	public boolean isSSLConnectionError() {
		if (errorMessage != null && errorMessage.toLowerCase(Locale.ENGLISH).contains("ssl")) {
			return true;
		}
		return false;
	}

}
