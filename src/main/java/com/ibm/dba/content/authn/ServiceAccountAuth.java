/*
 * Obtains OAuth bearer tokens from an identity provider's token endpoint by form POST, using
 * either the password grant or the client_credentials grant, and can exchange a password-grant
 * token for a Zen token. Subclasses supply the endpoint URL, client ID, secret, user and password
 * through the abstract getters. The public methods call getAccessToken, which reuses one cached
 * token until its expires_in lifetime minus a configurable buffer has passed, and otherwise
 * fetches a new one under a lock. setupHttpAuth and sendPost prepare each request, and getResponse
 * or readErrorResponse read the reply. The ZEN_ENABLED environment variable, read once in the
 * constructor, turns off Basic authentication on token requests.
 */
package com.ibm.dba.content.authn;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Authenticate service-id against the supplied customer service
 *
 */
public abstract class ServiceAccountAuth {
	private static final Logger logger = Logger.getLogger(ServiceAccountAuth.class.getName());

	/**
	 * Selects the form body written by sendPost and decides whether setupHttpAuth adds a Basic
	 * Authorization header.
	 */
	private enum GrantType{PASSWORD_GRANT, CLIENT_CREDENTIALS_GRANT}
	
	private static final String HTTP_METHOD_POST = "POST";
	private static final String HTTP_HEADER_ACCEPT = "Accept";
	private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	private static final String HTTP_HEADER_AUTHORIZATION_BASIC = "Basic ";
	private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String ZEN_FRONT_DOOR_URL = "ZEN_FRONT_DOOR_URL";
	/**
	 * Optional TLS settings that setupHttpAuth and getZenToken apply to HTTPS connections. While
	 * they are null, the connection keeps its defaults.
	 */
	private HostnameVerifier hostNameVerifier = null;
	private SSLContext sslcontext = null;


	/**
	 * Token cache shared by every grant type and read without a lock, hence volatile. expireTime
	 * is in seconds and stays -1 until the first successful fetch; timerStartTime marks when that
	 * fetch began.
	 */
	protected volatile Date timerStartTime = null;
	protected volatile String accessToken = null;
	protected volatile long expireTime = -1;
	/**
	 * getExpireBuffer looks this name up first as an environment variable and then as a system
	 * property; the value is in seconds.
	 */
	protected static final String ACCESS_TOKEN_EPIRY_BUFFER = "com.ibm.dba.content.authn.AccessTokenExpiryBuffer";  //expiry time buffer in seconds.  Default is 600 sec (10 min)

	protected long DEFAULT_EXPIRY_TIME_BUFFER = 600; //10 min


	private static final String ZEN_ENABLED = "ZEN_ENABLED";

	protected boolean zenEnabled = false;

	/**
	 * Zen mode is on only when ZEN_ENABLED is set and Boolean.parseBoolean accepts it, that is, it
	 * equals true ignoring case. Any other value, or no value, leaves it off.
	 */
	protected ServiceAccountAuth(){
		String isZenEnabled = System.getenv(ZEN_ENABLED);
		if (isZenEnabled != null && Boolean.parseBoolean(isZenEnabled)){
			zenEnabled = true;
		}else{
			zenEnabled = false;
		}

	}
	public boolean isZenEnabled(){
		return zenEnabled;
	}

	/**
	 * This function logs in using the supplied service-id with the password grant.
	 *
	 * When Zen is enabled, the retrieved token is further exchanged for a
	 * Zen token.
	 *
	 * @return Bearer token
	 */
	public String getBearerToken() {
		String bearerToken = null;
		// Every failure, including the RuntimeException thrown for a non-200 reply, is logged with
		// its stack trace and rethrown wrapped. Building the message calls getUser and
		// getIdentityProviderUrl again, and these can throw themselves.
		try {
			bearerToken = getAccessToken(GrantType.PASSWORD_GRANT);

			if(isZenEnabled()) {
				// With Zen on, the IAM token is only an input and the caller receives the Zen
				// token. The Zen token is fetched fresh on every call, because only the IAM token
				// is cached.
				return getZenToken(getUser(), bearerToken);
			}
			return bearerToken;
		} catch (Exception e) {
			logger.severe(stackToString(e));
			String msg = "Unable to get authentication token for user "+getUser()+" using "+getIdentityProviderUrl();
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * 	This function logs in using the service-id supplied to this object
	 *  and exchanges the retrieved IAM token for a Zen token.
	 *
	 * @return zen token
	 */
	public String getZenToken(){
		String iamToken = null;
		try {
			iamToken = getAccessToken(GrantType.PASSWORD_GRANT);
			return getZenToken(getUser(), iamToken);

		} catch (Exception e) {
			logger.severe(stackToString(e));
			String msg = "Unable to get Zen token for user "+getUser()+" using "+getZenFrontDoorUrl();
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * 	This function authenticates using the clientId 
	 * 	and clientSecret supplied to this object via the
	 *  OAuth 2.0 client_credentials flow.
	 * 
	 * @return Bearer token
	 */
	public String getClientCredentialsBearerToken() {
		try {
			// The cache is not keyed by grant type, so a still-valid token obtained by the
			// password grant is returned here as well, and the reverse.
			return getAccessToken(GrantType.CLIENT_CREDENTIALS_GRANT);
		} catch (Exception e) {
			logger.severe(stackToString(e));
			String msg = "Unable to get authentication token for client_id "+getClientId()+" using "+getIdentityProviderUrl();
			throw new RuntimeException(msg, e);
		}
	}




	private String getAccessToken(GrantType grantType) throws IOException {

		// Double-checked caching: a lock-free test of the volatile fields returns a valid token at
		// once. Only on a miss does the thread take the instance lock and test again before it
		// sends a request.
		Date currentTime = new Date();
		// A token counts as valid while the elapsed milliseconds are at most (expireTime - buffer)
		// * 1000. For example, expires_in 3600 with a buffer of 600 gives 3,000,000 ms, so the
		// token is reused for 50 minutes. When expires_in is 600 or less with that buffer, the
		// limit is zero or below and the token is essentially never reused.
		if (accessToken != null && timerStartTime != null && expireTime != -1 && (currentTime.getTime() - timerStartTime.getTime()) <= ((expireTime-getExpireBuffer())*1000)){
			//we have previously retrieved access token and its within expiry time with buffer
			if (logger.isLoggable(Level.FINE))
				logger.fine("Returning cached access token for ["+getUser()+"]");
		}else{
			// The test is repeated under the lock because another thread may have refreshed the
			// token while this one waited; the current time is read again for the same reason.
			synchronized(this){
				currentTime = new Date();
				if (logger.isLoggable(Level.FINE)){
					if (timerStartTime != null){
						long elapsed = currentTime.getTime() - timerStartTime.getTime();
						logger.fine("accessTokenPresent=["+(accessToken != null)+"]; elapsedTimeMS=["+elapsed+"]; expireTimeMS=["+((expireTime-getExpireBuffer())*1000)+"]");
					}else{
						logger.fine("accessTokenPresent=["+(accessToken != null)+"]; timerStartTime=["+timerStartTime+"]; expireTime=["+expireTime+"]");
					}
				}
				if (accessToken != null && timerStartTime != null && expireTime != -1 && (currentTime.getTime() - timerStartTime.getTime()) <= ((expireTime-getExpireBuffer())*1000)){
					//another thread must have retrieved access token
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Returning cached access token for [" + getUser() + "] retrieved by different "
								+ "thread");
					}
				}else{
					//no valid cached token, fetch a new one
					Date fetchStartTime = new Date();
					// The start time is taken before the request is sent, so the token lifetime is
					// measured from when the request began.
					URL url = new URL(this.getIdentityProviderUrl());
					// The steps run in a fixed order: setupHttpAuth applies TLS settings and
					// headers, sendPost writes the body, and only then is the response code read,
					// which completes the exchange.
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					setupHttpAuth(con, grantType);
					sendPost(con, grantType);

					int responseCode = con.getResponseCode();
					// Only status 200 is accepted. Any other code raises a RuntimeException that
					// carries the error-stream text and leaves the cache fields unchanged.
					if (responseCode != 200){
						String msg = "Unable to get authentication token for user "+getUser() + " using " + getIdentityProviderUrl();
						String err = msg + MessageFormat.format(".  Https connection failed. Code: {0} Response: {1}", con.getResponseCode(), this.readErrorResponse(con));
						logger.severe(err);
						throw new RuntimeException(err);
					}

					String resp = getResponse(con);
					JsonReader jr = Json.createReader(new StringReader(resp));

					JsonObject obj = jr.readObject();
					// The token is written straight into the shared field, and getAccessTokenName
					// lets a subclass change the JSON key. When the key is absent, the field
					// becomes null, which empties the cache before the exception below is thrown.
					accessToken = obj.getString(getAccessTokenName(), null);
					if (accessToken == null){
						String msg = "Unable to get authentication token for user "+getUser()+" using "+getIdentityProviderUrl();
						String err = msg + ".  Access token with name "+getAccessTokenName()+" not found in response: "+ resp;
						logger.severe(URLEncoder.encode(err, "UTF-8"));
						throw new RuntimeException(err);
					}
					// The expiry is read from the key named by getExpiresInName. An absent key, or
					// a value of an unrecognised type, falls back to 1800 seconds.
					Object expireTimeObj = obj.get(this.getExpiresInName());
					if (expireTimeObj != null){
						if (expireTimeObj instanceof Number){
							expireTime = (Long)expireTimeObj;
						}else if (expireTimeObj instanceof String){
							expireTime = Long.parseLong((String) expireTimeObj);
						}else if (expireTimeObj instanceof JsonNumber){
							expireTime = ((JsonNumber) expireTimeObj).intValue();
						}else{
							//default to 30 min 
							expireTime = 1800L;
							logger.log(Level.INFO, "Unexpected type for "+this.getExpiresInName() + "; Class=" + expireTimeObj.getClass().getName() +"; setting expireTime to "+expireTime+" seconds.");
						}
					}else{
						//default to 30 min
						expireTime = 1800L;
						logger.log(Level.INFO, "Unable to get expiry time using attribute "+this.getExpiresInName()+" from response; setting expireTime to "+expireTime+" seconds.");
					}
					// Stored only after both a token and an expiry have been obtained, so a failed
					// fetch leaves the older start time in place.
					timerStartTime = fetchStartTime;
					if (logger.isLoggable(Level.FINE))
						logger.fine("Got accessToken for user ["+getUser()+"].  expireTime="+expireTime);
				}
			}
		}

		return accessToken;
	}

	/*
	 * This call validates the IAM token and exchange it for ZenToken
	 */
	public String getZenToken(String username, String iamToken) throws IOException{
		// Sends the username and the IAM token as request headers to the Zen validateAuth
		// endpoint. No method or body is set, so HttpURLConnection's default GET is used. The
		// reply must be status 200 and contain a JSON field accessToken, otherwise a
		// RuntimeException is thrown. Nothing is cached.
		long startTime = System.currentTimeMillis();
		URL url = new URL(this.getZenFrontDoorUrl());
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if(con instanceof HttpsURLConnection) {
			if (hostNameVerifier != null) {
				((HttpsURLConnection)con).setHostnameVerifier(hostNameVerifier);
			}
			if (sslcontext != null) {
				((HttpsURLConnection)con).setSSLSocketFactory(sslcontext.getSocketFactory());
			}
		}
		con.setRequestProperty("username", username);
		con.setRequestProperty("iam-token", iamToken);
		con.connect();
		int responseCode = con.getResponseCode();
		if (responseCode != 200){
			String msg = "Unable to get zen token for user "+username + " using " + getZenFrontDoorUrl();
			String err = msg + MessageFormat.format(".  Https connection failed. Code: {0} Response: {1}", con.getResponseCode(), this.readErrorResponse(con));
			logger.severe(err);
			throw new RuntimeException(err);
		}

		String resp = getResponse(con);
		JsonReader jr = Json.createReader(new StringReader(resp));
		JsonObject obj = jr.readObject();
		// ZEN token
		String zenToken = obj.getString("accessToken", null);
		// The Zen reply uses the key accessToken, not the access_token key of the identity
		// provider's reply.
		if (zenToken == null){
			String msg = "Unable to get Zen token for user "+getUser()+" using "+getZenFrontDoorUrl();
			String err = msg + ".  Zen token with name accessToken not found in response: "+ resp;
			logger.severe(URLEncoder.encode(err, "UTF-8"));
			throw new RuntimeException(err);
		}

		if(logger.isLoggable(Level.FINE)) logger.fine("Got zenToken for user ["+getUser()+"] in " + (System.currentTimeMillis()-startTime) + "(ms)" );

		return zenToken;
	}

	/**
	 * Applies the optional TLS settings, then adds Basic authentication, but only for the password
	 * grant with Zen off.
	 */
	private void setupHttpAuth(URLConnection con, GrantType grantType) {
		if (con instanceof HttpsURLConnection) {
			if (hostNameVerifier != null) {
				((HttpsURLConnection)con).setHostnameVerifier(hostNameVerifier);
			}
			if (sslcontext != null) {
				((HttpsURLConnection)con).setSSLSocketFactory(sslcontext.getSocketFactory());
			}
		}

		if(isZenEnabled()) {
			//no basic http auth is set up when Zen is enabled
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Zen enabled.  So client_id and client_secret are not required for retrieving IAM token" );
			}
			return;
		}

		if(GrantType.CLIENT_CREDENTIALS_GRANT.equals(grantType)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("client_credentials grant does not require http basic authentication" );
			}
			return;
		}
		
		// The header value is Base64 of clientId:decodedSecret. For example, client ID a with a
		// secret that decodes to b gives a:b, which encodes as YTpi and is sent as Basic YTpi.
		// getDecodedPassword throws on a blank secret.
		String basicAuthCreds = getClientId()+":"+getDecodedPassword(getClientSecret());
		String encodedbasicAuthCreds = Base64.getEncoder().encodeToString(basicAuthCreds.getBytes());
		String basicAuth = HTTP_HEADER_AUTHORIZATION_BASIC + encodedbasicAuthCreds;
		con.setRequestProperty(HTTP_HEADER_AUTHORIZATION, basicAuth);
	}

	/**
	 * Sets up a form-encoded POST that asks for JSON, then writes the body. The request itself
	 * completes when the caller reads the response code.
	 */
	private void sendPost(HttpURLConnection con, GrantType grantType) throws IOException {

		//Set to POST
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setUseCaches(false);
		con.setRequestMethod(HTTP_METHOD_POST);
		con.setRequestProperty(HTTP_HEADER_ACCEPT, "application/json");
		con.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, "application/x-www-form-urlencoded");

		StringBuilder params = new StringBuilder();
		//if client_credentials grant
		if(GrantType.CLIENT_CREDENTIALS_GRANT.equals(grantType)) {
			// The client-credential values are appended as given, without URL encoding and without
			// getDecodedPassword, unlike the password-grant values below.
			params.append("grant_type=client_credentials&scope=openid");
			params.append("&client_id=");params.append(getClientId());
			params.append("&client_secret=");params.append(getClientSecret());
		}
		else {
			// if grant is password
		params.append("grant_type=password&scope=openid");
		// User and decoded password are URL-encoded in UTF-8, so characters such as & or = cannot
		// split the form fields.
		params.append("&username=");params.append(URLEncoder.encode(getUser(), "UTF-8"));
		params.append("&password=");params.append(URLEncoder.encode(getDecodedPassword(getPasswd()), "UTF-8"));
		}
		// Content-Length counts the UTF-8 bytes rather than the characters, so multi-byte
		// characters are measured correctly.
		byte[] postData = params.toString().getBytes("UTF-8");
		int postDataLength = postData.length;
		con.setRequestProperty("Content-Length", Integer.toString(postDataLength));

		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.write(postData);
		wr.flush();
	}

	/**
	 * Returns the error body with each line ended by the platform line separator, or null when the
	 * connection has no error stream. Read failures are logged, and whatever text was read so far
	 * is returned.
	 */
	private String readErrorResponse(HttpURLConnection hCon){
		InputStream ins = hCon.getErrorStream();
		if (ins != null){
			BufferedReader r = new BufferedReader(new InputStreamReader(ins));
			StringBuilder sb = new StringBuilder();
			String s = null;
			String ls = System.getProperty("line.separator");
			try{
				while((s=r.readLine()) != null){
					sb.append(s).append(ls);
				}
			}catch(IOException i){
				logger.severe("IOException occurred while reading error stream: "+i.getLocalizedMessage());
			}finally{
				try {
					ins.close();
				} catch (IOException i) {
					logger.severe("IOException occurred while reading error stream: "+i.getLocalizedMessage());
				}
			}
			return sb.toString();
		}else{
			if (logger.isLoggable(Level.FINE))
				logger.fine("No error message returned");
		}
		return null;
	}

	/**
	 * Joins the response lines without separators, which is enough for a JSON body. The reader is
	 * closed even when reading fails.
	 */
	private String getResponse(URLConnection con) throws IOException{
		StringBuffer response = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		try{
			String line;
			while ((line = in.readLine()) != null) {
				response.append(line);
			}
		}finally{
			if (in != null)
				in.close();
		}
		return response.toString();
	}

	/**
	 * Evaluated on every validity check: the environment variable first, then the system property,
	 * otherwise 600 seconds. A non-numeric value logs a warning and also gives 600.
	 */
	private long getExpireBuffer(){
		long expiry = DEFAULT_EXPIRY_TIME_BUFFER;
		String expiryStr = null;
		expiryStr = System.getenv(ACCESS_TOKEN_EPIRY_BUFFER);
		if (expiryStr == null){
			expiryStr = System.getProperty(ACCESS_TOKEN_EPIRY_BUFFER);
		}
		if (expiryStr != null){
			try{
				expiry = Long.parseLong(expiryStr);
			}catch(NumberFormatException e){
				logger.warning("Unable to parse value for "+ACCESS_TOKEN_EPIRY_BUFFER+"; value="+expiryStr+"; exception="+e.getLocalizedMessage());
				expiry = DEFAULT_EXPIRY_TIME_BUFFER;
			}
		}
		return expiry;
	}
	/**
	 * Null or blank input throws IllegalArgumentException; any other value is passed through
	 * XORDecoder.decode.
	 */
	protected String getDecodedPassword(String passwd) {
		if (passwd == null || passwd.trim().length() == 0){
			throw new IllegalArgumentException("No password");
		}
		return XORDecoder.decode(passwd);
	}


	/**
	 * Hooks each subclass provides. getAccessToken and the request helpers call them on every
	 * fetch, and getUser is also called to build log and error messages.
	 */
	protected abstract String getIdentityProviderUrl();
	protected abstract String getClientId();
	protected abstract String getClientSecret();
	protected abstract String getUser();
	protected abstract String getPasswd();

	protected String getAccessTokenName(){
		return ACCESS_TOKEN;
	}

	protected String getExpiresInName(){
		return EXPIRES_IN;
	}

	protected void setHostNameVerifier(HostnameVerifier hostNameVerifier) {
		this.hostNameVerifier = hostNameVerifier;
	}

	protected void setSslcontext(SSLContext sslcontext) {
		this.sslcontext = sslcontext;
	}

	/**
	 * Builds the validateAuth URL from ZEN_FRONT_DOOR_URL, trimmed and given a trailing slash if
	 * it lacks one, so X and X/ both become X/v1/preauth/validateAuth. If the variable is unset,
	 * this throws IllegalArgumentException.
	 */
	protected String getZenFrontDoorUrl(){
		String url = System.getenv(ZEN_FRONT_DOOR_URL);
		if (url != null){
			url = url.trim();
			if (!url.endsWith("/")){
				url = url + "/";
			}
			return url + "v1/preauth/validateAuth";
		}else{
			throw new IllegalArgumentException("Invalid value for "+ZEN_FRONT_DOOR_URL+"; value="+url);
		}
	}

	/**
	 * Renders the full stack trace as text. If closing the writers throws, the exception's
	 * localized message is returned instead.
	 */
	protected String stackToString(Throwable e){
		try {
			try (StringWriter sw = new StringWriter()) {
				try (PrintWriter pw = new PrintWriter(sw)) {
					e.printStackTrace(pw);
					return sw.toString();
				}
			}
		} catch (IOException ioe) {
			return e.getLocalizedMessage();
		}

	}
}
