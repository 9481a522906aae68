/*
 * Provides the client-credentials inputs that ServiceAccountAuth needs: the token endpoint URL,
 * the client ID and the client secret. Values set through the three-argument constructor or the
 * setters take precedence. Any value still null is read from the JVM system properties
 * IDP_SSO_URL, IDP_CLIENT_ID and IDP_CLIENT_SECRET when the base class asks for it, and a missing
 * property throws IllegalArgumentException. User and password are empty strings, which
 * getDecodedPassword rejects, so the base class's password-grant methods end in an exception for
 * this class.
 */
package com.ibm.dba.content.authn;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Use this class to authenticate via client_credential
 *
 */
public class ClientCredAuth extends ServiceAccountAuth {
	private static final Logger logger = Logger.getLogger(ClientCredAuth.class.getName());
	
	/**
	 * System property holding the client ID from client registration.
	 */
	private static final String IDP_CLIENT_ID = "IDP_CLIENT_ID";
	
	/**
	 * System property holding the client secret from client registration.
	 */
	private static final String IDP_CLIENT_SECRET="IDP_CLIENT_SECRET";
	
	/**
	 * System property holding the token end point URL
	 */
	private static final String IDP_SSO_URL = "IDP_SSO_URL";
	
	/**
	 * Holds the JVM's system Properties object taken at construction; each getter looks its
	 * property up through this reference when called.
	 */
	private Properties systemProps = System.getProperties();
	
	/**
	 * Volatile so that a value set by one thread, or cached by getIdentityProviderUrl, is seen by
	 * other threads. Null means fall back to the system property.
	 */
	private volatile String identityProviderUrl = null;
	private volatile String identityProviderClientId = null;
	private volatile String identityProviderClientSecret = null;
	
	public ClientCredAuth(){
		// default constructor
	}
	
	public ClientCredAuth (String idpUrl, String idpClientId, String idpClientSecret){
		identityProviderUrl = idpUrl;
		identityProviderClientId = idpClientId;
		identityProviderClientSecret = idpClientSecret;
	}
	
	public String getIdentityProviderClientId() {
		return identityProviderClientId;
	}

	public void setIdentityProviderClientId(String identityProviderClientId) {
		this.identityProviderClientId = identityProviderClientId;
	}

	public String getIdentityProviderClientSecret() {
		return identityProviderClientSecret;
	}

	public void setIdentityProviderClientSecret(String identityProviderClientSecret) {
		this.identityProviderClientSecret = identityProviderClientSecret;
	}

	public void setIdentityProviderUrl(String identityProviderUrl) {
		this.identityProviderUrl = identityProviderUrl;
	}
	
	@Override
	protected String getIdentityProviderUrl() {
		// Only the URL is cached from its property, so once it has been read, later changes to
		// IDP_SSO_URL have no effect.
		if (identityProviderUrl != null){
			logger.fine("Returning cached identityProviderUrl: " + identityProviderUrl);
			return identityProviderUrl;
		}
		
		String idpUrl = systemProps.getProperty(IDP_SSO_URL);
		if (idpUrl == null){
			throw new IllegalArgumentException("Missing Identity Provider Token URL system property: "+IDP_SSO_URL);
		}
		identityProviderUrl = idpUrl;
		logger.fine("Returning identityProviderUrl: " + identityProviderUrl);
		return identityProviderUrl;
	}

	@Override
	protected String getClientId() {
		if (identityProviderClientId != null){
			logger.fine("Returning cached identityProviderClientId: " + identityProviderClientId);
			return identityProviderClientId;
		}
		
		// Unlike the URL, the trimmed property value is returned without being stored, so each
		// call reads the property again.
		String clientId = systemProps.getProperty(IDP_CLIENT_ID);
		if (clientId != null){
			return clientId.trim();
		}
		throw new IllegalArgumentException("Missing IDP clientId system property: "+IDP_CLIENT_ID);
	}

	@Override
	protected String getClientSecret() {
		if (identityProviderClientSecret != null){
			logger.fine("Returning cached identityProviderClientSecret");
			return identityProviderClientSecret;
		}
		
		String clientSecret = systemProps.getProperty(IDP_CLIENT_SECRET);
		if (clientSecret != null){
			return clientSecret.trim();
		}
		throw new IllegalArgumentException("Missing IDP clientSecret system property: "+IDP_CLIENT_SECRET);
	}

	@Override
	protected String getUser() {
		return "";
	}

	@Override
	protected String getPasswd() {
		return "";
	}
	

}
