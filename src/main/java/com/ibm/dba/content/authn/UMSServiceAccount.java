package com.ibm.dba.content.authn;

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
public class UMSServiceAccount extends ServiceAccountUser {

	private static final String UMS_SERVICE_USER = "UMS_SERVICE_USER";
	private static final String UMS_SERVICE_PWD = "UMS_SERVICE_PWD";

	private static UMSServiceAccount instance;
	
	/**
	 * Created lazily on first use. The lock makes concurrent first calls share one instance.
	 */
	public synchronized static UMSServiceAccount getInstance() {
		if (instance == null) {
			instance = new UMSServiceAccount();
		}
		return instance;
	}

	protected UMSServiceAccount() {
		
	}
	
	@Override
	public String getUser() {

		if (this.serviceUser != null)
			return this.serviceUser;
		
		// Unlike the base class, a user not set by the setter falls back to UMS_SERVICE_USER, and
		// the trimmed value is then cached.
		this.serviceUser = System.getenv(UMS_SERVICE_USER);
		if (this.serviceUser != null) {
			this.serviceUser = this.serviceUser.trim();
			return this.serviceUser;
		}
		// serviceUser is always null at this point, so the message reads value=null.
		throw new IllegalArgumentException("Invalid value for " + UMS_SERVICE_USER +
				"; value=" + this.serviceUser);
	}

	@Override
	public String getPasswd() {

		if (this.servicePwd != null)
			return this.servicePwd;
		
		// The password uses the same fallback to UMS_SERVICE_PWD and the same caching as the user.
		this.servicePwd = System.getenv(UMS_SERVICE_PWD);
		if (this.servicePwd != null) {
			this.servicePwd = this.servicePwd.trim();
			return this.servicePwd;
		}

		throw new IllegalArgumentException("Invalid value for " + UMS_SERVICE_PWD);
	}
}
