/*
 * Pairs a server URL with a token in two public fields, printed as "url - token".
 */
package com.ibm.dba.swat.cp4ba.deployment.config.connector;

public class OCPTokenInfo {

	public String serverURL, token; 
	public OCPTokenInfo(String serverURL, String token) {
		super();
		this.serverURL = serverURL;
		this.token = token;
	}
	
	/**
	 * String concatenation prints a null field as the text "null" and never throws.
	 */
	public String toString() {
		return serverURL + " - " + token;
	}
	
}
