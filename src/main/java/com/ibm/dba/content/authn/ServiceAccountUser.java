package com.ibm.dba.content.authn;

import java.util.logging.Logger;

/**
 * A service account for use with REST APIs that is identified/authenticated by UMS
 * 
 * On premise the identity provider url is the value given by UMS (IDP_SSO_URL).
 * On cloud the idp url is built on the UMS_URL by the suffix oidc/endpoint/ums/token.
 * On z/Zen the URL is built on the UMS_URL by the suffix idprovider/v1/auth/identitytoken.
 * 
 * clientId/clientSecret are not required on z. On cloud the value must be set or passed
 * in via environment variables.
 * 
 *
 */
public abstract class ServiceAccountUser extends ServiceAccountAuth {

	private static final Logger logger = Logger.getLogger(ServiceAccountUser.class.getName());

	public static final String UMS_SSO_URL = "UMS_SSO_URL";
	public static final String UMS_CLIENT_ID = "UMS_CLIENT_ID";
	public static final String UMS_CLIENT_SECRET = "UMS_CLIENT_SECRET";
	public static final String IDP_SSO_URL = "IDP_SSO_URL";
	
	private volatile String identityProviderUrl = null;
	private volatile String clientId = null;
	private volatile String clientSecret = null;
	protected volatile String serviceUser;
	protected volatile String servicePwd;
	
	protected ServiceAccountUser() {
		
	}
	
	public void setIdentityProviderUrl(String identityProviderUrl) {
		// Null is ignored, so a later null never clears a value already set. Stored values are
		// trimmed.
		if (identityProviderUrl != null)
			this.identityProviderUrl = identityProviderUrl.trim();
	}

	public void setClientId(String clientId) {
		if (clientId != null)
			this.clientId = clientId.trim();
	}

	public void setClientSecret(String clientSecret) {
		if (clientSecret != null)
			this.clientSecret = clientSecret.trim();
	}

	public void setUser(String user) {
		if (user != null) 
			this.serviceUser = user.trim();
	}
	
	public void setPassword(String pwd) {
		if (pwd != null)
			this.servicePwd = pwd.trim();
	}
	
	@Override
	public String getIdentityProviderUrl() {
		
		// A value from the setter or cached by an earlier call wins. The environment is read only
		// until the first success.
		if (this.identityProviderUrl != null) {
			logger.fine("Returning cached identityProviderUrl: " + this.identityProviderUrl);
			return this.identityProviderUrl;
		}
		
		// Check IDP_SSO_URL
		String idpUrl = System.getenv(ServiceAccountUser.IDP_SSO_URL);
		// IDP_SSO_URL is used as given, untrimmed. UMS_SSO_URL is consulted only when it is
		// absent.
		if (idpUrl == null) {
			// Check UMS_SSO_URL
			String umsUrl = System.getenv(ServiceAccountUser.UMS_SSO_URL);
			if (umsUrl != null) {
				umsUrl = umsUrl.trim();
				if (!umsUrl.endsWith("/"))
					umsUrl = umsUrl + "/";
	
				if (isZenEnabled()) {
				    idpUrl = umsUrl + "idprovider/v1/auth/identitytoken";
				} else {
				    idpUrl = umsUrl + "oidc/endpoint/ums/token";
				}
				logger.fine("zenEnabled="+ zenEnabled + "; idpUrl=" + idpUrl);
			}
		}
		
		// Throw instead of caching null, so a later call reads the environment again. The message
		// echoes both variables and the Zen flag.
		if (idpUrl == null) {
			throw new IllegalArgumentException("Could not determine Identity Provider URL from environment variables: " +
			    ServiceAccountUser.IDP_SSO_URL + "= " + System.getenv(ServiceAccountUser.IDP_SSO_URL) + ", " +
			    ServiceAccountUser.UMS_SSO_URL + "= " + System.getenv(ServiceAccountUser.UMS_SSO_URL) + ", " +
			    "ZEN_ENABLED= " + isZenEnabled());
		}

		this.identityProviderUrl = idpUrl;
		
		logger.fine("Returning identityProviderUrl: " + this.identityProviderUrl);
		return this.identityProviderUrl;
	}

	@Override
	public String getClientId() {
		
		if (this.clientId != null)
			return this.clientId;
		
		// The environment is read only while no value is held. Once found, the trimmed value
		// serves every later call.
		this.clientId = System.getenv(ServiceAccountUser.UMS_CLIENT_ID);
		if (this.clientId != null) {
			this.clientId = this.clientId.trim();
			return this.clientId;
		}

		// A missing id may return null only when isZenEnabled() is true. That null is not cached,
		// so each call rereads the environment.
		if (!isZenEnabled()) {
		    throw new IllegalArgumentException("clientId not set");
		} else {
		    // z does not set clientId/clientSecret
		    return null;
		}
	}

	@Override
	public String getClientSecret() {

		if (this.clientSecret != null)
			return this.clientSecret;
		
		this.clientSecret = System.getenv(ServiceAccountUser.UMS_CLIENT_SECRET);
		if (this.clientSecret != null) {
			this.clientSecret = this.clientSecret.trim();
			return this.clientSecret;
		}

		// As with the client id, null is allowed only with Zen enabled and is not cached.
		if (!isZenEnabled()) {
		    throw new IllegalArgumentException("clientSecred not set");
		} else {
		    // z does not set clientId/clientSecret
		    return null;
		}
	}
	
	/**
	 * Return the service account user; throws if not set.
	 * 
	 * @return service account user
	 */
	@Override
	protected String getUser() {
	    if (this.serviceUser != null)
	        return this.serviceUser;
	    throw new IllegalArgumentException("Service account user not set");
	}

	/**
	 * Return the service account password; throws if not set.
	 * 
	 * @return service account password
	 */
	@Override
	protected String getPasswd() {
	    if (this.servicePwd != null)
	        return this.servicePwd;
	    throw new IllegalArgumentException("Service Account password not set");
	}
}
