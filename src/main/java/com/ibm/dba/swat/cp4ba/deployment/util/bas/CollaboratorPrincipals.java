/*
 * Parses an HTTP reply listing collaborator principals into a list in reply order and a by-name
 * map, or into error fields when the call fails. A 200 JSON reply with a principals array counts
 * as success. Other JSON replies supply error_number and error_message, and non-JSON replies keep
 * the pretty-formatted body as the error.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollaboratorPrincipals {
	public boolean successful;
	public int responseCode;
	public String responsePhrase;
	public String responseMessage;

	public String errorNumber;
	public String errorMessage;
	
	public List<CollaboratorPrincipal> principals = new ArrayList<>();

	public Map<String/*name*/, CollaboratorPrincipal> principalsByName = new HashMap<>();
	
	
	/**
	 * Error-only constructor: successful stays false and nothing is parsed.
	 */
	public CollaboratorPrincipals(HTTPResponseWrapper response, String errorMessage) {
		this.responseCode = response.getResponseCode();
		this.responsePhrase = response.getReasonPhrase();
		this.responseMessage = response.getAsString();
		this.errorMessage = errorMessage;
	}
	
	public CollaboratorPrincipals(HTTPResponseWrapper response, boolean storeCaseInsensitive) {
		this.responseCode = response.getResponseCode();
		this.responsePhrase = response.getReasonPhrase();
		this.responseMessage = response.getAsString();
	
		if (response.isJSON()) {
			JSONObject respObj = response.getAsJSONObject();
			if (this.responseCode == HttpURLConnection.HTTP_OK) {
				// A 200 reply without a principals key counts as a failure but leaves both error
				// fields null.
				this.successful = respObj.has("principals");
				if (this.successful) {
					JSONArray _principals = respObj.getJSONArray("principals");
					
					int size = _principals.length();
					
					for (int i=0; i<size; ++i) {
						CollaboratorPrincipal principal = new CollaboratorPrincipal(_principals.getJSONObject(i));
						this.principals.add(principal);
						// Keys are lowercased when storeCaseInsensitive is set. A repeated name
						// stays twice in the list, but the map keeps only the last one.
						principalsByName.put(storeCaseInsensitive ? principal.getName().toLowerCase(Locale.ENGLISH) : principal.getName(), principal);
					}
				}
			}
			else {
				// Missing error keys become -not set- so toString has text to show.
				this.errorNumber = respObj.has("error_number") ? respObj.getString("error_number") : "-not set-";
				this.errorMessage = respObj.has("error_message") ? respObj.getString("error_message") : "-not set-";
				this.successful = false;
			}
		}
		else {
			this.errorMessage = response.getPrettyFormatted();
			this.successful = false;
		}
	}
	
	/**
	 * This is a plain map lookup, so when keys were lowercased the caller must pass a lowercase
	 * name to get a match.
	 */
	public boolean hasExactPrincipal(String principalName) {
		if (principalsByName.get(principalName) != null) return true;
		return false;
	}
	
	//***
	
	public String toString() {
		String result = new StringBuilder("CollaboratorPrincipals - Success '").append(this.successful).append("', Return Code '").append(this.responseCode).append("' ('").append(this.responsePhrase).append("')").toString();
		if (this.successful) {
			result += " - Principals:\n";
			for (CollaboratorPrincipal principal : principals) {
				result += principal + "\n";
			}
		}
		else {
			result += " - Error num '" + this.errorNumber + "', Error message '" + this.errorMessage + "'";
		}
		return result;
	}
}
