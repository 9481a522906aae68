/*
 * Reads the designer's answer about its Git server. Only a 200 answer with a JSON body fills
 * serverUrl and orgName, and connected is true exactly when serverUrl is present.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.adp;

import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The Git server the document processing designer is connected to, if any.
 */
public class GitServerConnectionResult {
	public boolean connected;
	public String serverUrl;
	public String orgName;

	public GitServerConnectionResult(HTTPResponseWrapper response) {
		if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.isJSON()) {
			JSONObject json = response.getAsJSONObject();
			// With a null default, a missing key stays null rather than becoming an empty string,
			// and the connected test depends on that.
			this.serverUrl = json.optString("serverUrl", null);
			this.orgName = json.optString("orgName", null);
			this.connected = this.serverUrl != null;
		}
	}
}
