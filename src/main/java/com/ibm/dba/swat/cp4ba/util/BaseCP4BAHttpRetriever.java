package com.ibm.dba.swat.cp4ba.util;

import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.exceptions.CP4BAAdminCredentialsIncorrectException;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseCP4BAHttpRetriever {
	/**
	 * Cache entry for UMS / IAM / Zen token
	 */
	protected static class CacheEntry {
		//----------------------------
	
		/**
		 * Kind of token held by a cache entry
		 */
		public enum TYPE {
			/**
			 * TYPE selects which JSON field the token-response constructor reads: UMS and IAM use
			 * "access_token", ZEN uses "accessToken".
			 */
			UMS("UMS")
			,IAM("IAM")
			,ZEN("ZEN");
			//-------------
			
			public String label;
			
			TYPE(String l){
				this.label = l;
			}
		}
		//----------------------------
		
		private static String dateFormat="dd-MM-yyyy hh:mm:ss";
		private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
		private Header header;
		private String accessToken;
		private long creationDateinMS;
		private long expiresInMS;
		private TYPE type;
		//----------------------------
		
		/**
		 * @param type
		 * @param accessToken
		 * @param header
		 * @param expiresInMS
		 */
		public CacheEntry(TYPE type, String accessToken, Header header, long expiresInMS) {
			this.init(type, accessToken, header, expiresInMS);
		}
		
		/**
		 * Build a cache entry from a token response
		 * @param responseJSON
		 * @param type UMS, IAM or ZEN
		 */
		public CacheEntry(JSONObject responseJSON, TYPE type){
			long expires;
			String accessToken;
			Header authHeader;
			this.creationDateinMS=System.currentTimeMillis();
			this.type=type;

			// A missing token field throws a RuntimeException naming the endpoint. A null type or
			// any other value fails every comparison and ends in the IllegalArgumentException.
			if (type==TYPE.UMS){
				//UMS
				if (!responseJSON.has("access_token"))
					throw new RuntimeException("JSON response to '"+UMS_TOKEN_POST+"' call did not contain 'access_token'");

				// expires_in is read in seconds and stored in milliseconds; for example 3600
				// becomes 3,600,000.
				accessToken = responseJSON.getString("access_token");
				authHeader = new BasicHeader("Authorization", "Bearer "+accessToken);

				//Expiration in seconds
				if (responseJSON.has("expires_in")) expires = responseJSON.getInt("expires_in")*1000;
				else expires = 3600*1000;
			}
			else if (type==TYPE.IAM){
				//IAM
				if (!responseJSON.has("access_token"))
					throw new RuntimeException("JSON response to '"+IAM_TOKEN_POST+"' call did not contain 'access_token'");

				accessToken = responseJSON.getString("access_token");
				authHeader = new BasicHeader("Authorization", "Bearer "+accessToken);

				//Expiration in seconds
				if (responseJSON.has("expires_in")) expires = responseJSON.getInt("expires_in")*1000;
				else expires = 3600*1000;
			}
			else if (type==TYPE.ZEN){
				//Zen
				if (!responseJSON.has("accessToken"))
					throw new RuntimeException("JSON response to '"+ZEN_TOKEN_POST+"' call did not contain 'access_token'");

				accessToken = responseJSON.getString("accessToken");
				authHeader = new BasicHeader("Authorization", "Bearer "+accessToken);

				//Expiration in seconds
				if (responseJSON.has("expires_in")) expires = responseJSON.getInt("expires_in")*1000;
				else expires = 3600*1000;
			}
			else {
				throw new IllegalArgumentException("Unknown type '"+type+"'");
			}
			
			//init cache entry
			this.init(type, accessToken, authHeader, expires);
		}
		
		/**
		 * @param type
		 * @param accessToken
		 * @param header
		 * @param expiresInMS
		 */
		private void init(TYPE type, String accessToken, Header header, long expiresInMS) {
			// init stamps a new creation time, so validity counts from when this entry is built,
			// not from when the server issued the token.
			this.creationDateinMS = System.currentTimeMillis();
			this.type = type;
			this.accessToken = accessToken;
			this.header = header;
			this.expiresInMS = expiresInMS;
		}

		public Header getAuthHeader() {
			return this.header;
		}

		public String getAccessToken() {
			return this.accessToken;
		}

		/**
		 * @return true when this entry is older than expires in
		 */
		public boolean isExpired(){
			// The comparison is strictly greater, so an entry is still valid at exactly
			// expiresInMS elapsed. For example, with expiresInMS 3,600,000, an entry created
			// 3,600,001 ms ago is expired.
			if ((System.currentTimeMillis()-this.creationDateinMS)>this.expiresInMS) return true;
			return false;
		}

		public long expiration() {
			// The result is negative while the entry is valid and positive once it has expired.
			// For example, an entry created 1,000 ms ago with expiresInMS 3,600,000 gives
			// -3,599,000.
			return System.currentTimeMillis()-this.creationDateinMS-this.expiresInMS;
		}

		/**
		 * @return description of this entry without the token
		 */
		public String toStringConfidential() {
			// accessToken and the header are left out so the text can go to logs.
			return "Cache Entry - "
					+ "Type '"+type+"' - "
					+ "Created at "+simpleDateFormat.format(new Date(this.creationDateinMS))+" "
					+ "expires after "+this.expiresInMS/1000+" sec, "
					+ "expires at "+simpleDateFormat.format(this.creationDateinMS+this.expiresInMS)+" - "
					+ "current time is "+simpleDateFormat.format(new Date())
					+ ", isExpired '"+this.isExpired()+"'";
		}
		
	}

	//***********************************************************************

	/**
	 * Named cache of token entries
	 */
	protected static class CredentialCache {
		//--------------------------------

		public static final String CLASSNAME=CredentialCache.class.getName();

		/**
		 * The login methods build keys as "<url>:<userName>", so the password is not part of the
		 * key. A later login for the same URL and user gets the cached token until it expires or
		 * the caches are reset, whatever password is passed.
		 */
		private Map<String,CacheEntry> credentialCache = new HashMap<String,CacheEntry>();
		//--------------------------------

		private String name;
		
		public CredentialCache(String name){
			this.name = name;
		}

		/**
		 * Add an entry to the credential cache
		 * @param debug - logging interface
		 * @param key - key
		 * @param entry - entry
		 */
		public void addEntryToCache(ILog debug, String key, CacheEntry entry){
			// A null key or entry is rejected, and an existing key is overwritten. debug is
			// dereferenced here, so it must not be null.
			if ((key==null)
				|| (entry==null))
				throw new IllegalArgumentException("Key or entry are null");
			
			//Log
			if (debug.isFinestLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINEST, CLASSNAME, "addEntryToCache",
						"Adding entry with key '"+key+"', value "+entry.toStringConfidential()+", overwriting existing key '"+(this.credentialCache.containsKey(key))+"'");
			}

			this.credentialCache.put(key, entry);
		}

		/**
		 * Return a cache entry with the given key from the cache
		 * @param debug - logging interface
		 * @param key - key
		 * @return the cache entry
		 */
		public CacheEntry getCacheEntry(ILog debug, String key){
			CacheEntry entry;
			
			//---------
			if (key==null) throw new IllegalArgumentException("Key is null");

			entry = this.credentialCache.get(key);
			
			//Log
			if (debug.isFinestLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINEST, CLASSNAME, "getCacheEntry",
						"Cache '"+name+"' - "
								+ "Getting entry with key '"+key+"' from cache - "
								+ "Found entry '"+((entry!=null)?entry.toStringConfidential():"-none-")+"'");
			}
			
			// Expired entries are removed on lookup, so callers only ever get null or an unexpired
			// entry.
			if (entry!=null)
				if (entry.isExpired()){
					this.credentialCache.remove(key); //Remove expired entry
					entry = null;
						
					//Log
					if (debug.isFinestLoggable(CLASSNAME)) {
						debug.log(LogLevel.FINEST, CLASSNAME, "getCacheEntry",
								"Cache '"+name+"' - Removed existing cache entry for key '"+key+"' as it is expired");
					}

				}

			if (debug.isFineLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINE, CLASSNAME, "getCacheEntry",
						"Cache '"+name+"' - Returning cache entry for key '"+key+"': "
								+((entry!=null)?entry.toStringConfidential():"-none-"));
			}

			//Return
			return entry;
		}
		
		/**
		 * Reset cache
		 * @param debug
		 */
		public void reset(ILog debug) {
			// Unlike add and get, reset accepts a null debug.
			if ((debug!=null) && debug.isInfoLoggable(CLASSNAME)) {
				debug.log(LogLevel.INFO, CLASSNAME, "reset", 
						"Cache '"+name+"' - Clearing cache - #entries before reset '"+credentialCache.size()+"'");
			}
			
			this.credentialCache.clear();
		}
		
	}
	
	//***********************************************************************
	
	///////////////////
	// STATIC FIELDS //				
	///////////////////
	
	public final static String CLASSNAME = BaseCP4BAHttpRetriever.class.getName();
	
	//Token caches for UMS, IAM and Zen token
	protected static CredentialCache UMSCREDENTIALSCACHE = new CredentialCache("UMS Credential Cache");
	protected static CredentialCache IAMCREDENTIALSCACHE = new CredentialCache("IAM Credential Cache");
	protected static CredentialCache ZENCREDENTIALSCACHE = new CredentialCache("ZEN Credential Cache");

	//constants for UMS token calls
	private static final String UMS_TOKEN_POST="/oidc/endpoint/ums/token",
			UMS_TOKEN_POST_USERNAME="username",
			UMS_TOKEN_POST_PASSWORD="password",
			UMS_TOKEN_POST_GRANTTYPE="grant_type",
			UMS_TOKEN_POST_SCOPE="scope";

	//constants for IAM authentication
	private static final String IAM_TOKEN_POST="/idprovider/v1/auth/identitytoken",
			IAM_TOKEN_POST_GRANTTYPE="grant_type",
			IAM_TOKEN_POST_USERNAME="username",
			IAM_TOKEN_POST_PASSWORD="password",
			IAM_TOKEN_POST_SCOPE="scope";

	//constants for Zen authentication
	private static final String ZEN_TOKEN_POST="/v1/preauth/validateAuth",
			ZEN_TOKEN_POST_USERNAME="username",
			ZEN_TOKEN_POST_IAMTOKEN="iam-token";
		
	///////////////////////////
	// public static methods //
	///////////////////////////
	public static void resetCaches(ILog debug){
		//Clear all the caches
		UMSCREDENTIALSCACHE.reset(debug);
		// All three caches are cleared. A Zen entry left behind would keep being served without
		// any new IAM login, because the Zen cache is checked before IAM.
		IAMCREDENTIALSCACHE.reset(debug);
		ZENCREDENTIALSCACHE.reset(debug);
	}

	//////////////////////////////
	// protected static methods //
	//////////////////////////////
	protected static HTTPResponseWrapper executeRESTPostRequest(ILog debug,
		RetrievalConfig rConfig,
		String postURL,
		List<Header> addHeaders,
		AUTHTARGET authTarget,
		String description,
		HttpEntity postEntity) {
		// The shorter overloads pass null for both cookieStore and redirectStrategy, and
		// HttpUtil.getHttpclient receives them that way.
		return executeRESTPostRequest(
				debug,
				rConfig,
				null,
				null,
				postURL,
				addHeaders,
				authTarget, 
				description,
				postEntity,
				/*responseHeader*/null);
	}
	

	/**
	 * Execute a post REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param postURL
	 * @param addHeaders
	 * @param authTarget
	 * @param description
	 * @param postEntity
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTPostRequest(ILog debug,
		RetrievalConfig rConfig,
		String postURL,
		List<Header> addHeaders,
		AUTHTARGET authTarget,
		String description,
		HttpEntity postEntity,
		List<String> responseHeaders) {
		return executeRESTPostRequest(
				debug,
				rConfig,
				null,
				null,
				postURL,
				addHeaders,
				authTarget, 
				description,
				postEntity,
				responseHeaders);
	}

	/**
	 * Execute a post REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param cookieStore
	 * @param redirectStrategy
	 * @param postURL
	 * @param addHeaders
	 * @param authTarget
	 * @param description
	 * @param postEntity
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTPostRequest(ILog debug,
		RetrievalConfig rConfig,
		CookieStore cookieStore,
		RedirectStrategy redirectStrategy,
		String postURL,
		List<Header> addHeaders,
		AUTHTARGET authTarget,
		String description,
		HttpEntity postEntity,
		List<String> responseHeaders) {
	
		// The timing and FINE entry and exit logs wrap executeRESTRequest, which logs its own
		// entry and exit as well.
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		//Variables for timing
		long timeStart=System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "executeRESTPostRequest",
					"> Entering - "+description+" - Post URL '"+postURL+"' - AuthTarget '"+authTarget+"'");
		}

		try {
			return executeRESTRequest(debug,
					rConfig,
					cookieStore,
					new HttpPost(postURL),
					redirectStrategy,
					postURL,
					addHeaders,
					authTarget,
					description,
					postEntity,
					responseHeaders);
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "executeRESTPostRequest", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
	}
	

	/**
	 * Execute a get REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param getURL
	 * @param additionalHeaders
	 * @param authTarget
	 * @param description
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTGetRequest(ILog debug,
		RetrievalConfig rConfig,
		String getURL,
		List<Header> additionalHeaders,
		AUTHTARGET authTarget,
		String description) {

		// GET overloads never send an entity; null is passed as the body.
		return executeRESTGetRequest(
				debug,
				rConfig,
				null,
				null,
				getURL,
				additionalHeaders,
				authTarget, 
				description,
				null);
	}

	/**
	 * Check whether the CP4BA admin credentials are able to log in
	 * @param debug
	 * @param rConfig
	 * @return false when the credentials are incorrect
	 */
	protected static boolean canAdminLogin(ILog debug,
			RetrievalConfig rConfig) {
		
		//Variables for timing
		boolean isFineLoggable=debug.isFineLoggable(CLASSNAME);
		long timeStart=System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "canAdminLogin", "> Entering");
		}

		try {
			// A separate client is opened just for this check and closed afterwards. If a token
			// for this URL and user is already cached, no server call is made and the method
			// returns true.
			try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(rConfig.disableSSLCheck, null, null);){
				//get access token to CP4BA
				BaseCP4BAHttpRetriever.loginToCP(
						/*debug*/debug,
						/*cp4baVersion*/rConfig.cp4baVersion,
						/*authTarget*/AUTHTARGET.CP4BA,
						/*httpclient*/httpclient,
						/*iamIdentityUrl*/rConfig.iamIdentityUrl,
						/*cpdUrl*/rConfig.cpdUrl,
						/*umsSSOUrl*/rConfig.umsSSOUrl,
						/*umsClientId*/rConfig.umsClientId,
						/*umsClientSecret*/rConfig.umsClientSecret,
						/*zenUserName*/rConfig.zenAdminUserName,
						/*zenPassword*/rConfig.zenAdminPassword,
						/*userName*/rConfig.cp4baAdminUserName,
						/*password*/rConfig.cp4baAdminPassword,
						/*adsRuntimeUser*/rConfig.adsRuntimeUserName,
						/*adsRuntimePwd*/rConfig.adsRuntimePassword,
						/*disableSSLCheck*/rConfig.disableSSLCheck);
			}
			catch (CP4BAAdminCredentialsIncorrectException e) {
				// On CP4BA 2103 or newer, this exception comes from loginToIAM on status 400,
				// reached through the Zen login. On older versions the UMS login reports bad
				// credentials as a RuntimeException, which is rethrown below. This catch must stay
				// ahead of catch (Exception).
				return false;
			}
			catch (Exception rte){ 
				debug.log(LogLevel.SEVERE, CLASSNAME, "canAdminLogin", rte+"\n"+Util.getStacktrace(rte)); 
				throw new RuntimeException("Error in canAdminLogin - "+rte, rte); 
			}
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "canAdminLogin", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
		//Success
		return true;
	}

	/**
	 * Execute a get REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param getURL
	 * @param additionalHeaders
	 * @param authTarget
	 * @param description
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTGetRequest(ILog debug,
		RetrievalConfig rConfig,
		String getURL,
		List<Header> additionalHeaders,
		AUTHTARGET authTarget,
		String description,
		List<String> responseHeaders) {

		return executeRESTGetRequest(
				debug,
				rConfig,
				null,
				null,
				getURL,
				additionalHeaders,
				authTarget, 
				description,
				responseHeaders);
	}
	
	/**
	 * Execute a get REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param cookieStore
	 * @param redirectStrategy
	 * @param getURL
	 * @param additionalHeaders
	 * @param authTarget
	 * @param description
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTGetRequest(ILog debug,
		RetrievalConfig rConfig,
		CookieStore cookieStore,
		RedirectStrategy redirectStrategy,
		String getURL,
		List<Header> additionalHeaders,
		AUTHTARGET authTarget,
		String description,
		List<String> responseHeaders) {

		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		//Variables for timing
		long timeStart=System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "executeRESTGetRequest", "> Entering - Get URL '"+getURL+"' - AuthTarget '"+authTarget+"'");
		}
		
		try {
			return executeRESTRequest(debug,
					rConfig,
					cookieStore,
					new HttpGet(getURL),
					redirectStrategy,
					getURL,
					additionalHeaders,
					authTarget,
					description,
					null,
					responseHeaders);
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "executeRESTGetRequest", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
	}

	///////////
	// PUT   //
	///////////
	protected static HTTPResponseWrapper executeRESTPutRequest(ILog debug,
		RetrievalConfig rConfig,
		String putURL,
		List<Header> additionalHeaders,
		AUTHTARGET authTarget,
		String description,
		HttpEntity postEntity) {

		return executeRESTPutRequest(
				debug,
				rConfig,
				null,
				null,
				putURL,
				additionalHeaders,
				authTarget, 
				description,
				postEntity,
				/*responseHeader*/null);
	}

	/**
	 * Execute a put REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param putURL
	 * @param additionalHeaders
	 * @param authTarget
	 * @param description
	 * @param postEntity
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTPutRequest(ILog debug,
			RetrievalConfig rConfig,
			String putURL,
			List<Header> additionalHeaders,
			AUTHTARGET authTarget,
			String description,
			HttpEntity postEntity,
			List<String> responseHeaders) {
		return executeRESTPutRequest(
					debug,
					rConfig,
					null,
					null,
					putURL,
					additionalHeaders,
					authTarget, 
					description,
					postEntity,
					responseHeaders);
	}
	
	/**
	 * Execute a put REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param cookieStore
	 * @param redirectStrategy
	 * @param putURL
	 * @param additionalHeaders
	 * @param authTarget
	 * @param description
	 * @param postEntity
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTPutRequest(ILog debug,
		RetrievalConfig rConfig,
		CookieStore cookieStore,
		RedirectStrategy redirectStrategy,
		String putURL,
		List<Header> additionalHeaders,
		AUTHTARGET authTarget,
		String description,
		HttpEntity postEntity,
		List<String> responseHeaders) {
	
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		//Variables for timing
		long timeStart=System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "executeRESTPutRequest",
					"> Entering - "+description+" - Put URL '"+putURL+"' - AuthTarget '"+authTarget+"'");
		}

		try {
			return executeRESTRequest(debug,
					rConfig,
					cookieStore,
					new HttpPut(putURL),
					redirectStrategy,
					putURL,
					additionalHeaders,
					authTarget,
					description,
					postEntity,
					responseHeaders);
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "executeRESTPutRequest", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
	}

	///////////////
	// Patch    //
	///////////////
	protected static HTTPResponseWrapper executeRESTPatchRequest(ILog debug,
			RetrievalConfig rConfig,
			String patchURL,
			List<Header> additionalHeaders,
			AUTHTARGET authTarget,
			String description,
			HttpEntity postEntity) {

		return executeRESTPatchRequest(
					debug,
					rConfig,
					null,
					null,
					patchURL,
					additionalHeaders,
					authTarget, 
					description,
					postEntity,
					/*responseHeader*/null);
	}

	/**
	 * Execute a patch REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param patchURL
	 * @param additionalHeaders
	 * @param authTarget
	 * @param description
	 * @param postEntity
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTPatchRequest(ILog debug,
			RetrievalConfig rConfig,
			String patchURL,
			List<Header> additionalHeaders,
			AUTHTARGET authTarget,
			String description,
			HttpEntity postEntity,
			List<String> responseHeaders) {
		return executeRESTPatchRequest(
					debug,
					rConfig,
					null,
					null,
					patchURL,
					additionalHeaders,
					authTarget, 
					description,
					postEntity,
					responseHeaders);
	}
	
	/**
	 * Execute a patch REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param cookieStore
	 * @param redirectStrategy
	 * @param patchURL
	 * @param additionalHeaders
	 * @param authTarget
	 * @param description
	 * @param postEntity
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTPatchRequest(ILog debug,
			RetrievalConfig rConfig,
			CookieStore cookieStore,
			RedirectStrategy redirectStrategy,
			String patchURL,
			List<Header> additionalHeaders,
			AUTHTARGET authTarget,
			String description,
			HttpEntity postEntity,
			List<String> responseHeaders) {

		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		//Variables for timing
		long timeStart=System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "executeRESTPatchRequest",
					"> Entering - "+description+" - Patch URL '"+patchURL+"' - AuthTarget '"+authTarget+"'");
		}

		try {
			return executeRESTRequest(debug,
					rConfig,
					cookieStore,
					new HttpPatch(patchURL),
					redirectStrategy,
					patchURL,
					additionalHeaders,
					authTarget,
					description,
					postEntity,
					responseHeaders);
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "executeRESTPatchRequest", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
	}

	///////////
	// DELETE   //
	///////////
	protected static HTTPResponseWrapper executeRESTDeleteRequest(ILog debug,
		RetrievalConfig rConfig,
		String deleteURL,
		List<Header> additionalHeaders,
		AUTHTARGET authTarget,
		String description,
		HttpEntity postEntity) {

		return executeRESTDeleteRequest(
					debug,
					rConfig,
					null,
					null,
					deleteURL,
					additionalHeaders,
					authTarget, 
					description,
					postEntity,
					/*responseHeader*/null);
	}

	/**
	 * Execute a delete REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param deleteURL
	 * @param additionalHeaders
	 * @param authTarget
	 * @param description
	 * @param postEntity
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTDeleteRequest(ILog debug,
			RetrievalConfig rConfig,
			String deleteURL,
			List<Header> additionalHeaders,
			AUTHTARGET authTarget,
			String description,
			HttpEntity postEntity,
			List<String> responseHeaders) {
		return executeRESTDeleteRequest(
					debug,
					rConfig,
					null,
					null,
					deleteURL,
					additionalHeaders,
					authTarget, 
					description,
					postEntity,
					responseHeaders);
	}

	/**
	 * Execute a delete REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param cookieStore
	 * @param redirectStrategy
	 * @param deleteURL
	 * @param additionalHeaders
	 * @param authTarget
	 * @param description
	 * @param postEntity
	 * @param responseHeaders
	 * @return
	 */
	protected static HTTPResponseWrapper executeRESTDeleteRequest(ILog debug,
		RetrievalConfig rConfig,
		CookieStore cookieStore,
		RedirectStrategy redirectStrategy,
		String deleteURL,
		List<Header> additionalHeaders,
		AUTHTARGET authTarget,
		String description,
		HttpEntity postEntity,
		List<String> responseHeaders) {

		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		//Variables for timing
		long timeStart=System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "executeRESTDeleteRequest",
					"> Entering - "+description+" - Delete URL '"+deleteURL+"' - AuthTarget '"+authTarget+"'");
		}

		try {
			return executeRESTRequest(debug,
					rConfig,
					cookieStore,
					new HttpDelete(deleteURL),
					redirectStrategy,
					deleteURL,
					additionalHeaders,
					authTarget,
					description,
					postEntity,
					responseHeaders);
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "executeRESTDeleteRequest", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
	}

	///////////////////////
	// private static    //
	///////////////////////
	
	/**
	 * Execute a REST request on any url
	 * @param debug
	 * @param rConfig
	 * @param cookieStore
	 * @param requestMethod
	 * @param redirectStrategy
	 * @param url
	 * @param addHeaders
	 * @param authTarget
	 * @param description
	 * @param postEntity
	 * @param responseHeaders
	 * @return
	 */
	private static HTTPResponseWrapper executeRESTRequest(ILog debug,
		RetrievalConfig rConfig,
		CookieStore cookieStore,
		HttpUriRequest requestMethod,
		RedirectStrategy redirectStrategy,
		String url,
		List<Header> addHeaders,
		AUTHTARGET authTarget,
		String description,
		HttpEntity postEntity,
		List<String> responseHeaders) {
		
		String responseBody, mimeType;
		HttpEntity responseEntity;
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME),
				isFinestLoggable = debug.isFinestLoggable(CLASSNAME),
				//Accept header set?
				isAcceptSet = false;

		//Variables for timing
		long timeStart=System.currentTimeMillis();

		// Each request builds and closes its own client. The login below runs on this same client,
		// so the given cookieStore and redirectStrategy also apply to the token calls.
		try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(rConfig.disableSSLCheck, redirectStrategy, cookieStore);) {
			//Add entity should be added?
			if (postEntity!=null) requestMethod.setEntity(postEntity);

			//Headers (set Accept if not set)
			if ((addHeaders!=null) && !addHeaders.isEmpty()) {
				// setHeader replaces a header with the same name, so when names repeat in
				// addHeaders the last one wins.
				for (Header h : addHeaders) {
					if (h.getName().equalsIgnoreCase("Accept")) isAcceptSet = true;
					requestMethod.setHeader(h);
				}
			}
			// Accept defaults to application/json only when the caller supplied none; the name is
			// matched ignoring case.
			if (!isAcceptSet) requestMethod.setHeader(new BasicHeader("Accept", "application/json"));

			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "executeRESTRequest", "> Entering - "+description+" - "+
						requestMethod.getMethod()+": URL '"+url+"' - AuthTarget '"+authTarget+"'");
			}
			
			//Add credentials
			if (authTarget!=AUTHTARGET.NONE && authTarget!=AUTHTARGET.COOKIES){
				// The auth header is set after the caller's headers, so it replaces any
				// Authorization header the caller supplied. NONE and COOKIES add no auth header at
				// all.
				Header oauthHeader = BaseCP4BAHttpRetriever.loginToCP(debug,
						/*cp4baVersion*/rConfig.cp4baVersion,
						authTarget,
						httpclient,
						rConfig.iamIdentityUrl,
						rConfig.cpdUrl,
						rConfig.umsSSOUrl,
						rConfig.umsClientId,
						rConfig.umsClientSecret,
						rConfig.zenAdminUserName,
						rConfig.zenAdminPassword,
						rConfig.cp4baAdminUserName,
						rConfig.cp4baAdminPassword,
						rConfig.adsRuntimeUserName,
						rConfig.adsRuntimePassword,
						rConfig.disableSSLCheck);
				requestMethod.setHeader(oauthHeader); 
			}

			//Get Response to HTTP request
			try (CloseableHttpResponse response = httpclient.execute(requestMethod);) {
				//Put the requested headers to response wrapper
				Map<String, String> headerMap = new HashMap<String, String>();
				// Only the first value of each requested header is kept. Headers absent from the
				// response are left out of the map rather than mapped to null.
				if (responseHeaders != null)
				for (String headerName: responseHeaders) {
					Header header;
					header = response.getFirstHeader(headerName);

					if (header != null) {
						headerMap.put(headerName, header.getValue());
					}
				}
				
				//Check for mimeType json
				ContentType responseContentType = HttpUtil.getContentType(response);
				// A response without a content type is treated as application/json, and without a
				// charset it is decoded as UTF-8.
				mimeType = HttpUtil.getMimeType(responseContentType, "application/json");

				//Get and parse the response
				Charset charSet = HttpUtil.getCharset(responseContentType, Charset.forName("utf-8"));
				responseEntity = response.getEntity();
				// The body is read fully before the response is closed; a response without an
				// entity gives a null body.
				responseBody = (responseEntity != null) ? EntityUtils.toString(responseEntity, charSet) : null;
				EntityUtils.consume(responseEntity);
				
				/////////////
				// Logging //
				/////////////
				//log json mime type
				if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(mimeType)) {
					if (isFinestLoggable) {
						// Pretty-printing is only for the FINEST log; the wrapper always receives
						// the unchanged body.
						String trimmedBody = responseBody!=null?responseBody.trim():null;
						debug.log(LogLevel.FINEST, CLASSNAME, "executeRESTRequest",
								requestMethod.getMethod()+": '"+url+"' - "+description+" - Status "+response.getCode()+"\nResponse:\n"+
								((trimmedBody!=null && trimmedBody.startsWith("{"))?new JSONObject(responseBody).toString(1):(trimmedBody!=null && trimmedBody.startsWith("["))?new JSONArray(responseBody).toString(1):responseBody));
					}
					// Non-2xx statuses come back as ordinary results, not exceptions, so callers
					// must check the code in the wrapper. The json flag is true only when the mime
					// type is application/json, compared ignoring case.
					return new HTTPResponseWrapper(response.getCode(), response.getReasonPhrase(), mimeType, true, headerMap, responseBody);
				}
				//log non json mime type
				else {
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST, CLASSNAME, "executeRESTRequest",
								requestMethod.getMethod()+": '"+url+"' - "+description+" - Status "+response.getCode()+"\nResponse:\n"+
								responseBody);
					}
					return new HTTPResponseWrapper(response.getCode(), response.getReasonPhrase(), mimeType, false, headerMap, responseBody);
				}
			}
			
		}
		catch (Exception e) {
			// Every failure is logged and rethrown wrapped in a RuntimeException, including login
			// errors such as CP4BAAdminCredentialsIncorrectException. Only canAdminLogin, which
			// calls loginToCP directly, sees the credentials exception itself.
			debug.log(LogLevel.SEVERE, CLASSNAME, "executeRESTRequest", e+"\n"+Util.getStacktrace(e));
			throw new RuntimeException("Error executing REST "+requestMethod.getMethod()+" request '"+description+"': "+url+"', - "+e, e);
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "executeRESTRequest", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
	}

	/////////////////////
	// protected Auth  //
	/////////////////////

	/**
	 * Login for the given auth target, return the authorization header
	 * @param debug
	 * @param cp4baVersion
	 * @param authTarget
	 * @param httpclient
	 * @param iamIdentityUrl
	 * @param cpdUrl
	 * @param umsSSOUrl
	 * @param umsClientId
	 * @param umsClientSecret
	 * @param zenUserName
	 * @param zenPassword
	 * @param userName
	 * @param password
	 * @param adsRuntimeUser
	 * @param adsRuntimePwd
	 * @param disableSSLCheck
	 * @return
	 */
	protected static Header loginToCP(ILog debug,
			CP4BAVERSION cp4baVersion,
			AUTHTARGET authTarget,
			CloseableHttpClient httpclient,
			String iamIdentityUrl,
			String cpdUrl,
			String umsSSOUrl,
			String umsClientId,
			String umsClientSecret,
			String zenUserName,
			String zenPassword,
			String userName,
			String password,
			String adsRuntimeUser,
			String adsRuntimePwd,
			boolean disableSSLCheck) {
		CacheEntry cacheEntry;
		
		//Variable for timing
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long timeStart = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "loginToCP", "> Entering - cp4baVersion '"+cp4baVersion+"' - authTarget '"+authTarget+"'");
		}
		
		// The order of checks decides the header. ADS runtime gets basic auth on every version
		// first, then the version split runs, then IAF_ES and AUTOMATIONSERVICE get basic auth.
		// Every other target ends with a Zen token.
		try {
			//AUTHTARGET ADS runtime - uses the ADS runtime credentials
			if (authTarget==AUTHTARGET.ADS_RUNTIME_REST) return HttpUtil.getBasicAuthHeader(adsRuntimeUser, adsRuntimePwd);
			
			//From CP4BA 2103 on, Zen authentication is used, except CMIS
			if (cp4baVersion.isCP4BA2103OrNewer()) {
				//AUTHTARGET CMIS on CP4BA 2103 or newer - use basic auth
				if ((authTarget==AUTHTARGET.CMIS) && cp4baVersion.isCP4BA2103OrNewer()) {
					// On 2103 or newer only CMIS returns here; every other target falls through to
					// the checks below.
					return HttpUtil.getBasicAuthHeader(userName, password);
				}
			}
			//CP4BA prior to 2103 uses UMS for CP4BA and CMIS authentication
			else {
				// Before 2103, CP4BA and CMIS get a UMS bearer token; all other targets continue
				// to the checks below.
				if (authTarget.equals(AUTHTARGET.CP4BA) || authTarget.equals(AUTHTARGET.CMIS)) {
					cacheEntry = BaseCP4BAHttpRetriever.loginToCP4BA(debug,
							httpclient,
							umsSSOUrl,
							umsClientId,
							umsClientSecret,
							userName,
							password,
							disableSSLCheck);
					return cacheEntry.getAuthHeader(); 
				}
			}
			
			//AUTHTARGET IAF_ES - uses CP4BA Admin credentials
			if (authTarget==AUTHTARGET.IAF_ES) {
				return HttpUtil.getBasicAuthHeader(userName, password);
			}
			//AUTHTARGET AutomationService - uses CP4BA Admin credentials always
			if (authTarget==AUTHTARGET.AUTOMATIONSERVICE) {
				return HttpUtil.getBasicAuthHeader(userName, password);
			}
			/////////////////////////////////////////////////////////////
			// Zen CloudPak authentication works on all CP4BA versions //
			/////////////////////////////////////////////////////////////
			//Common services use the Zen credentials
			if (authTarget==AUTHTARGET.COMMONSERVICES) {
				// COMMONSERVICES logs in to Zen with the Zen admin credentials. Every other
				// remaining target uses the CP4BA admin user name and password.
				cacheEntry = loginToZen(debug,
						httpclient,
						iamIdentityUrl,
						cpdUrl,
						/*userName*/zenUserName,
						/*password*/zenPassword,
						disableSSLCheck);
			}
			//All other targets use the CP4BA credentials
			else {
				cacheEntry = loginToZen(debug,
						httpclient,
						iamIdentityUrl,
						cpdUrl,
						/*userName*/userName,
						/*password*/password,
						disableSSLCheck);
			}
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "loginToCP", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
		//Return header
		return cacheEntry.getAuthHeader();
	}
	
	/////////////////////
	// private Auth    //
	/////////////////////

	/**
	 * Login to UMS, return the CP4BA token
	 * @param debug
	 * @param httpclient
	 * @param umsSSOUrl
	 * @param umsClientId
	 * @param umsClientSecret
	 * @param userName
	 * @param password
	 * @param disableSSLCheck
	 * @return
	 */
	private static CacheEntry loginToCP4BA(ILog debug,
			CloseableHttpClient httpclient,
			String umsSSOUrl,
			String umsClientId,
			String umsClientSecret,
			String userName,
			String password,
			boolean disableSSLCheck) {
		//Log flags
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME),
				isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		
		//Variable for timing
		long timeStart = System.currentTimeMillis();
		if (isFinestLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", "> Entering - "
					+ "umsSSOUrl='"+umsSSOUrl+"', "
					+ "umsClientId='"+umsClientId+"', "
					+ "umsClientSecret='"+Util.printPwd(umsClientSecret)+"', "
					+ "userName='"+userName+"', "
					+ "password '"+Util.printPwd(password)+"'");
		}
		else if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", "> Entering");
		}
		
		// The cache key is umsSSOUrl + ":" + userName; a hit skips the token call entirely.
		try {
			//Get UMS credentials
			CacheEntry cacheEntry = UMSCREDENTIALSCACHE.getCacheEntry(debug, umsSSOUrl+":"+userName);
			
			//UMS credentials are cached, return
			if (cacheEntry != null) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", "Using cached credentials");
				}
				
				return cacheEntry;
			}
			
			// This is a password grant with scope openid. The client id and secret go in a Basic
			// Authorization header, and the user credentials go in the form body.
			HttpPost httpPost = new HttpPost(umsSSOUrl+BaseCP4BAHttpRetriever.UMS_TOKEN_POST);
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair(UMS_TOKEN_POST_GRANTTYPE, "password"));
			nvps.add(new BasicNameValuePair(UMS_TOKEN_POST_SCOPE, "openid"));
			nvps.add(new BasicNameValuePair(UMS_TOKEN_POST_USERNAME, userName));
			nvps.add(new BasicNameValuePair(UMS_TOKEN_POST_PASSWORD, password));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			httpPost.setHeader(HttpUtil.getBasicAuthHeader(umsClientId, umsClientSecret));
			
			//Execute the token request
			try (CloseableHttpResponse response = httpclient.execute(httpPost);) {
				//Check for successful call, in case of a response error, add the response body to the error
				if (response.getCode()!=200) {
					HttpEntity responseEntity = response.getEntity();
					// Any non-200 status fails with the response body in the message. The catch at
					// the end of this try wraps the exception once more.
					String responseBody = (responseEntity != null) ? EntityUtils.toString(responseEntity) : null;
					throw new RuntimeException("Error executing UMS Token POST call "
							+ "- Response Code "+response.getCode()+" ("+response.getReasonPhrase()+")"
							+" - "+responseBody);
				}

				//Check for mimeType in content type
				ContentType responseContentType = HttpUtil.getContentType(response);
				String mimeType;
				mimeType = HttpUtil.getMimeType(responseContentType, "application/json");

				//Get and parse the response
				Charset charSet = HttpUtil.getCharset(responseContentType, Charset.forName("utf-8"));
				HttpEntity responseEntity = response.getEntity();
				String responseBody = (responseEntity != null) ? EntityUtils.toString(responseEntity, charSet) : null;
				EntityUtils.consume(responseEntity);
				// The comparison is exact and case-sensitive. A missing content type passes
				// because it defaults to application/json above.
				if (!mimeType.equals("application/json")) {
					throw new RuntimeException("Error executing UMS Token POST call "
							+ "- Unexpected mimeType '"+ mimeType +"' "
							+ "- Body\n"+ responseBody);
				}
				
				//Put the CP4BA token to the cache
				cacheEntry = new CacheEntry(new JSONObject(responseBody), CacheEntry.TYPE.UMS);
				// An entry is cached only after a successful parse, so a failed login leaves
				// nothing in the cache.
				UMSCREDENTIALSCACHE.addEntryToCache(debug, umsSSOUrl+":"+userName, cacheEntry);
				
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", "Retrieved token for user '"+userName+"' and stored in cache");
				}
				
				//Return the CP4BA token
				return cacheEntry;
			}
			catch (Exception e) { throw new RuntimeException("Error executing UMS Token POST call "+e, e); }
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
	}

	/**
	 * Get an IAM identity token
	 * @param debug
	 * @param httpclient
	 * @param iamIdentityURL
	 * @param userName
	 * @param password
	 * @param disableSSLCheck
	 * @return
	 */
	private static CacheEntry loginToIAM(ILog debug,
			CloseableHttpClient httpclient,
			String iamIdentityURL,
			String userName,
			String password,
			boolean disableSSLCheck) {
		//Log flags
		boolean isFineLoggable=debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable=debug.isFinestLoggable(CLASSNAME);
		
		//Variable for timing
		long timeStart=System.currentTimeMillis();
		if (isFinestLoggable) {
			debug.log(LogLevel.FINEST, CLASSNAME, "loginToIAM", "> Entering - "
					+ "iamIdentityURL='"+iamIdentityURL+"', "
					+ "userName='"+userName+"', "
					+ "password '"+Util.printPwd(password)+"'");
		}
		else if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "loginToIAM", "> Entering");
		}
		
		// The key is iamIdentityURL + ":" + userName, kept separate from the Zen cache key, which
		// uses cpdURL.
		try {
			//Get the credentials entry from the IAM cache
			CacheEntry cacheEntry = IAMCREDENTIALSCACHE.getCacheEntry(debug, iamIdentityURL+":"+userName);
			
			//CacheEntry is cached, return the cache entry
			if (cacheEntry != null) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "loginToIAM", "Using cached credentials");
				}
				
				return cacheEntry;
			}
	
			//Build the identity token POST request
			HttpPost httpPost = new HttpPost(iamIdentityURL+IAM_TOKEN_POST);
			//Content Type needs to be set
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair(IAM_TOKEN_POST_GRANTTYPE, "password"));
			nvps.add(new BasicNameValuePair(IAM_TOKEN_POST_SCOPE, "openid"));
			nvps.add(new BasicNameValuePair(IAM_TOKEN_POST_USERNAME, userName));
			nvps.add(new BasicNameValuePair(IAM_TOKEN_POST_PASSWORD, password));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			
			//Execute the IAM identity token POST call
			try (CloseableHttpResponse response = httpclient.execute(httpPost);) {
				//Check for successful call, expected is 200
				if (response.getCode() != 200) {
					//User name or password incorrect status code 400
					if (response.getCode() == 400) {
						// Status 400 is taken as a wrong user name or password. The catch below
						// passes this exception through unchanged, so that catch must stay ahead
						// of catch (Exception). Other non-200 statuses include the response body
						// in the message instead.
						throw new CP4BAAdminCredentialsIncorrectException(
							"CP4BA credentials are invalid - "
							+ "user name '"+userName+"', "
							+ "password '"+Util.printPwd(password));
					}
					else {
						HttpEntity responseEntity = response.getEntity();
						String responseBody = (responseEntity != null) ? EntityUtils.toString(responseEntity) : null;
						throw new RuntimeException("Error executing IAM Token POST call "
								+ "- Response Code "+response.getCode()+" ("+response.getReasonPhrase()+")"
								+" - "+responseBody);
					}
				}

				//Check for mimeType in content type
				ContentType responseContentType = HttpUtil.getContentType(response);
				String mimeType = HttpUtil.getMimeType(responseContentType, ContentType.APPLICATION_JSON.getMimeType());

				//Get and parse the response
				Charset charSet = HttpUtil.getCharset(responseContentType, Charset.forName("utf-8"));
				HttpEntity responseEntity = response.getEntity();
				String responseBody = (responseEntity != null) ? EntityUtils.toString(responseEntity, charSet) : null;
				EntityUtils.consume(responseEntity);
				if (!mimeType.equals(ContentType.APPLICATION_JSON.getMimeType())) {
					throw new RuntimeException("Error executing IAM Token POST call "
							+ "- Unexpected mimeType '"+ mimeType +"' "
							+ "- Body\n"+ responseBody);
				}
				
				//Put the IAM identity token to the cache
				cacheEntry = new CacheEntry(new JSONObject(responseBody), CacheEntry.TYPE.IAM);
				IAMCREDENTIALSCACHE.addEntryToCache(debug, iamIdentityURL+":"+userName, cacheEntry);
				
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "loginToIAM", "Retrieved token for user '"+userName+"' and stored in cache");
				}
				
				//Return the IAM token
				return cacheEntry;
			}
			//User input credentials are incorrect => rethrow unchanged
			catch (CP4BAAdminCredentialsIncorrectException e) { throw e; }
			catch (Exception e) { throw new RuntimeException("Error executing IAM Token POST call "+e, e); }
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "loginToIAM", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
	}

	/**
	 * Get a Zen access token using a fresh IAM identity token
	 * @param debug
	 * @param httpclient
	 * @param iamIdentityURL
	 * @param cpdURL
	 * @param userName
	 * @param password
	 * @param disableSSLCheck
	 * @return
	 */
	private static CacheEntry loginToZen(ILog debug,
			CloseableHttpClient httpclient,
			String iamIdentityURL,
			String cpdURL,
			String userName,
			String password,
			boolean disableSSLCheck) {
		//Log flags
		boolean isFineLoggable=debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable=debug.isFinestLoggable(CLASSNAME);
		
		//Variable for timing
		long timeStart=System.currentTimeMillis();
		if (isFinestLoggable) {
			debug.log(LogLevel.FINEST, CLASSNAME, "loginToZen", "> Entering - "
					+ "iamIdentityURL='"+iamIdentityURL+"', "
					+ "cpdURL='"+cpdURL+"', "
					+ "userName='"+userName+"', "
					+ "password '"+Util.printPwd(password)+"'");
		}
		else if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "loginToZen", "> Entering");
		}
		
		// The Zen cache is checked first; on a hit neither IAM nor Zen is contacted.
		try {
			//Get the credentials entry from the Zen cache
			CacheEntry cacheEntry = ZENCREDENTIALSCACHE.getCacheEntry(debug, cpdURL+":"+userName);
			
			//CacheEntry is cached, return the cache entry
			if (cacheEntry != null) {
				if (isFinestLoggable) {
					debug.log(LogLevel.FINEST, CLASSNAME, "loginToZen", "Using cached credentials - ");
				}
				else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "loginToZen", "Using cached credentials");
				}
				
				return cacheEntry;
			}
	
			//Get an IAM identity access token
			CacheEntry iamToken = loginToIAM(debug,
					httpclient,
					iamIdentityURL,
					userName,
					password,
					disableSSLCheck);
			
			//Build the zen validate token GET request
			HttpGet httpGet = new HttpGet(cpdURL+ZEN_TOKEN_POST);
			// The IAM login above sits outside the try-with-resources below, so its credentials
			// exception reaches the caller unwrapped instead of being wrapped by the catch at the
			// end. The IAM token may itself come from the IAM cache. validateAuth takes the user
			// name and the IAM token as request headers on a GET.
			httpGet.setHeader(new BasicHeader(ZEN_TOKEN_POST_USERNAME, userName));
			httpGet.setHeader(new BasicHeader(ZEN_TOKEN_POST_IAMTOKEN, iamToken.getAccessToken()));
			
			//Get the zen access token
			try (CloseableHttpResponse response = httpclient.execute(httpGet);) {
				//Check for successful call, expected is 200
				if (response.getCode() != 200) {
					HttpEntity responseEntity = response.getEntity();
					String responseBody = (responseEntity != null) ? EntityUtils.toString(responseEntity) : null;
					throw new RuntimeException("Error executing Zen Token POST call "
							+ "- Response Code "+response.getCode()+" ("+response.getReasonPhrase()+")"
							+" - "+responseBody);
				}
	
				//Check for mimeType in content type
				ContentType responseContentType = HttpUtil.getContentType(response);
				String mimeType = HttpUtil.getMimeType(responseContentType, ContentType.APPLICATION_JSON.getMimeType());
	
				//Get and parse the response
				Charset charSet = HttpUtil.getCharset(responseContentType, Charset.forName("utf-8"));
				HttpEntity responseEntity = response.getEntity();
				String responseBody = (responseEntity != null) ? EntityUtils.toString(responseEntity, charSet) : null;
				EntityUtils.consume(responseEntity);
				if (!mimeType.equals(ContentType.APPLICATION_JSON.getMimeType())) {
					throw new RuntimeException("Error executing Zen Token POST call "
							+ "- Unexpected mimeType '"+ mimeType +"' "
							+ "- Body\n"+ responseBody);
				}
				
				//Put the Zen access token to the cache
				cacheEntry = new CacheEntry(new JSONObject(responseBody), CacheEntry.TYPE.ZEN);
				// The entry is cached under cpdURL + ":" + userName. Its lifetime follows the
				// expires_in of the Zen response, independent of the IAM token it was obtained
				// with.
				ZENCREDENTIALSCACHE.addEntryToCache(debug, cpdURL+":"+userName, cacheEntry);
				
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "loginToZen", "Retrieved token for user '"+userName+"' and stored in cache");
				}
				
				//Return the Zen token
				return cacheEntry;
			}
			catch (Exception e) { throw new RuntimeException("Error executing Zen Token POST call "+e, e); }
		}
		finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "loginToZen", System.currentTimeMillis()-timeStart, "< Exiting");
			}
		}
	}
	
}
