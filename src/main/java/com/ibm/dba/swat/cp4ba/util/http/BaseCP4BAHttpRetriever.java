/*
 * Provides shared HTTP plumbing for subclasses that call CP4BA REST endpoints: every request goes
 * through one private executor that builds a fresh client, applies headers and authentication, and
 * wraps the response in an HTTPResponseWrapper. Authentication is resolved by loginToCP, which
 * returns either a Basic header built from configured credentials or a Bearer header from a UMS,
 * IAM or Zen token, depending on the target and the CP4BA version. Tokens are held in three static
 * caches keyed by endpoint URL and user name, so every caller in the JVM reuses a token until it
 * expires. A Zen token is obtained by first getting an IAM token for the same user and passing it
 * as a header to the Zen validation endpoint.
 */
package com.ibm.dba.swat.cp4ba.util.http;

import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.exceptions.CP4BAAdminCredentialsIncorrectException;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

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
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members are declared, so subclasses use these helpers directly and share the static
 * credential caches.
 */
public abstract class BaseCP4BAHttpRetriever  {
  public static final String CLASSNAME = BaseCP4BAHttpRetriever.class.getName();
  
  
  
  
  // UMS TOKEN RETRIEVAL URL
  // form POST with username, password, grant_type and scope, basic auth with the UMS client id and secret
  // BODY
  // access_token
  // expires_in
  private static final String UMS_TOKEN_POST = "/oidc/endpoint/ums/token";
  /**
   * Form field names sent in the UMS token POST body; grant_type is always "password" and scope is
   * always "openid".
   */
  private static final String UMS_TOKEN_POST_USERNAME = "username";
  private static final String UMS_TOKEN_POST_PASSWORD = "password";
  private static final String UMS_TOKEN_POST_GRANTTYPE = "grant_type";
  private static final String UMS_TOKEN_POST_SCOPE  = "scope";
  
  
  
  // IAM TOKEN RETRIEVAL URL
  // form POST with username, password, grant_type and scope
  // BODY
  // access_token
  // expires_in
  private static final String IAM_TOKEN_POST = "/idprovider/v1/auth/identitytoken";
  /**
   * Form field names for the IAM token POST; these are the same four fields as the UMS call, but
   * the IAM call sends no client Basic auth header.
   */
  private static final String IAM_TOKEN_POST_GRANTTYPE = "grant_type";
  private static final String IAM_TOKEN_POST_USERNAME  = "username";
  private static final String IAM_TOKEN_POST_PASSWORD  = "password";
  private static final String IAM_TOKEN_POST_SCOPE     = "scope";
  
  
  
  // ZEN TOKEN RETRIEVAL URL
  // GET against the CPD URL with headers
  // username
  // iam-token
  // BODY
  // accessToken
  private static final String ZEN_TOKEN_POST = "/v1/preauth/validateAuth";
  /**
   * Names of the request headers on the Zen GET call; the second one carries the IAM access token,
   * so an IAM login must succeed before the Zen call is made.
   */
  private static final String ZEN_TOKEN_POST_USERNAME = "username";
  private static final String ZEN_TOKEN_POST_IAMTOKEN = "iam-token";
  
  
  
  
  
  
  
  
  
  
  
  
  /**
   * Holds one retrieved token, the ready-made Authorization header for it, and enough timing data
   * to decide expiry without contacting the server again.
   */
  protected static class CacheEntry {
    /**
     * Identifies which login flow produced the entry; the JSON constructor uses it to pick the
     * response field name and the expiry rule.
     */
    public static enum TYPE {
      UMS("UMS"),
      IAM("IAM"),
      ZEN("ZEN");
      
      public String label;
      private TYPE(String label) {
        this.label = label;
      }
    }
    
    private static String dateFormat  = "dd-MM-yyyy HH:mm:ss";
    /**
     * Shared formatter used only to render the timestamps in toStringConfidential.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
    
    private String accessToken;
    /**
     * Lifetime in seconds from creation; -1 means the server gave none, and both expiry methods
     * then assume 3600 seconds.
     */
    private long expiresAfterSeconds;
    /**
     * Epoch milliseconds captured when the entry was built, so a token's lifetime is counted from
     * local receipt and not from issue time on the server.
     */
    private long creationTime;
    private Header header;
    private TYPE type;
    
    /**
     * Builds an entry from values the caller already has; the creation time is set to now by init.
     */
    public CacheEntry(TYPE type, String accessToken, Header header, long expiresAfterSeconds) {
      init(type, accessToken, header, expiresAfterSeconds);
    }
    /**
     * Parses a token response for the given flow. UMS and IAM read "access_token" and
     * "expires_in", and fall back to 3600 seconds when "expires_in" is absent. Zen reads
     * "accessToken" and always stores -1. A missing token field raises a RuntimeException, so no
     * entry is built without a token.
     */
    public CacheEntry(JSONObject response, TYPE type) {
      this.creationTime = System.currentTimeMillis();
      
      this.type = type;
      
      if (type == TYPE.UMS) {
        if (!response.has("access_token"))
          throw new RuntimeException("JSON response to '" + UMS_TOKEN_POST + "' call did not contain 'access_token'");
        
        String accessToken = response.getString("access_token");
        Header header = new BasicHeader("Authorization", "Bearer " + accessToken);
        long expiresInSeconds;
        // The lifetime is read with getInt, so a response with "expires_in": 7200 gives an entry
        // that counts as expired once more than 7,200,000 ms have passed since creation.
        if (response.has("expires_in"))
          expiresInSeconds = response.getInt("expires_in");
        else
          expiresInSeconds = 60 * 60;
        init(type, accessToken, header, expiresInSeconds);
      }
      else if (type == TYPE.IAM) {
        if (!response.has("access_token"))
          throw new RuntimeException("JSON response to '" + IAM_TOKEN_POST + "' call did not contain 'access_token'");
        
        String accessToken = response.getString("access_token");
        Header header = new BasicHeader("Authorization", "Bearer " + accessToken);
        long expiresInSeconds;
        if (response.has("expires_in"))
          expiresInSeconds = response.getInt("expires_in");
        else
          expiresInSeconds = 60 * 60;
        
        init(type, accessToken, header, expiresInSeconds);
      }
      else if (type == TYPE.ZEN) {
        if (!response.has("accessToken"))
          throw new RuntimeException("JSON response to '" + ZEN_TOKEN_POST + "' call did not contain 'access_token'");
        
        String accessToken = response.getString("accessToken");
        Header header = new BasicHeader("Authorization", "Bearer " + accessToken);
        // The Zen response is not read for a lifetime; -1 makes isExpired and expiration treat the
        // token as valid for 60 minutes.
        long expiresInSeconds = -1;
        
        init(type, accessToken, header, expiresInSeconds);
      }
      else
        throw new IllegalArgumentException("Unknown type '" + type + "'");
    }
    
    /**
     * Shared by both constructors; it stamps the creation time again, so the JSON constructor's
     * earlier assignments are overwritten with the same kind of values.
     */
    private void init(TYPE type, String accessToken, Header header, long expiresAfterSeconds) {
      this.creationTime = System.currentTimeMillis();
      
      this.type = type;
      this.accessToken = accessToken;
      this.header = header;
      this.expiresAfterSeconds = expiresAfterSeconds;
    }
    
    public Header getAuthHeader() {
      return this.header;
    }
    
    public String getAccessToken() {
      return this.accessToken;
    }
    
    /**
     * The comparison is strict. With 3600 seconds, an entry created at time T is still valid at
     * T+3,600,000 ms and counts as expired from T+3,600,001 ms.
     */
    public boolean isExpired() {
      // check if we have a timestamp, else treat it as if will expire in 60 minutes
      long timeToCheck = expiresAfterSeconds != -1 ? expiresAfterSeconds : 60 * 60;
      // check if current time is larger than creation time + expires after seconds
      if ((System.currentTimeMillis() - creationTime) > timeToCheck * 1000)
        return true;
      else
        return false;
    }
    
    /**
     * The result is negative while the token is valid. For example, 600 seconds into a 3600-second
     * lifetime it returns 600,000 - 3,600,000 = -3,000,000 ms.
     */
    public long expiration() {
      // check if we have a timestamp, else treat it as if will expire in 60 minutes
      long timeToCheck = expiresAfterSeconds != -1 ? expiresAfterSeconds : 60 * 60;
      // milliseconds elapsed beyond the expiry time, positive once expired
      return (System.currentTimeMillis() - creationTime) - (timeToCheck * 1000);
    }
    
    @Override
    public String toString() {
      return this.toStringConfidential();
    }
    /**
     * The output has the type, the timestamps, the lifetime and the expiry flag, but not the
     * access token or the header value, so it is what the cache logs at FINE and FINEST level.
     */
    public String toStringConfidential() {
      // Cache Entry:
      //   Type          'UMS'
      //   Current time  <datetime>
      //   Requested at  <datetime>
      //   Expires after n secs (<duration>)
      //   Expires at    <datetime>
      //   isExpired    'true|false'
      return "Cache Entry:" +
             "\n\tType         '" + this.type + "'" +
             "\n\tCurrent time  " + simpleDateFormat.format(new Date()) +
             "\n\tRequested at  " + simpleDateFormat.format(new Date(this.creationTime)) + "" +
             "\n\tExpires after " + 
             (this.expiresAfterSeconds != -1 ? this.expiresAfterSeconds + " secs ("+ DateUtil.convertMillisToString(this.expiresAfterSeconds * 1000, true) + ")" : "-unknown- (treated as 60 minutes)") +
             "\n\tExpires at    " + simpleDateFormat.format(new Date(this.creationTime + ((this.expiresAfterSeconds != -1 ? this.expiresAfterSeconds : 60 * 60) * 1000))) +
             "\n\tisExpired    '" + isExpired() + "'";
    }
  }
  
  /**
   * Maps a key of the form URL + ":" + user name to a CacheEntry; expired entries are removed
   * lazily when they are looked up, not on a timer.
   */
  protected static class CredentialCache {
    public static final String CLASSNAME = CredentialCache.class.getName();
    
    private String name;
    /**
     * A key that is added again replaces the earlier entry; addEntryToCache logs whether that
     * happened.
     */
    private Map<String, CacheEntry> credentialCache = new HashMap<String, CacheEntry>();
    
    public CredentialCache(String name) {
      this.name = name;
    }

    /**
     * Rejects a null key or entry with IllegalArgumentException. The debug logger must be
     * non-null, because isFinestLoggable is called on it unconditionally.
     */
    public void addEntryToCache(ILog debug, String key, CacheEntry cacheEntry) {
      if (key == null || cacheEntry == null)
        throw new IllegalArgumentException("Key or entry are null");
      
      if (debug.isFinestLoggable(CLASSNAME))
        debug.log(LogLevel.FINEST, CLASSNAME, "addEntryToCache", "Adding entry with key '" + key + "', value " + cacheEntry.toStringConfidential() +
                  ", overwriting existing key '" + this.credentialCache.containsKey(key) + "'");
      
      this.credentialCache.put(key, cacheEntry);
    }    
    
    /**
     * Returns the live entry for the key, or null when there is none or when it had expired. An
     * expired entry is deleted here, so the caller sees null and fetches a fresh token.
     */
    public CacheEntry getCacheEntry(ILog debug, String key) {
      if (key == null)
        throw new IllegalArgumentException("Key is null");
      
      CacheEntry cacheEntry = this.credentialCache.get(key);
      
      boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
      boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
      if (isFinestLoggable)
        debug.log(LogLevel.FINEST, CLASSNAME, "getCacheEntry", "Cache '" + this.name + "' - Getting entry with key '" + key + "' from cache - Found entry '" +
                  (cacheEntry != null ? cacheEntry.toStringConfidential() : "-none-") + "'");
      
      // Removing the entry as well as returning null means that a following addEntryToCache for
      // the same key stores into an empty slot.
      if (cacheEntry != null && cacheEntry.isExpired()) {
        this.credentialCache.remove(key);
        cacheEntry = null;
        if (isFinestLoggable)
          debug.log(LogLevel.FINEST, CLASSNAME, "getCacheEntry", "Cache '" + this.name + "' - Removed existing cache entry for key '" + key + "' as it is expired");
      }
      
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "getCacheEntry", "Cache '" + this.name + "' - Returning cache entry for key '" + key + "': " +
                  (cacheEntry != null ? cacheEntry.toStringConfidential() : "-none-"));
      }
      
      return cacheEntry;
    }
    
    
    /**
     * Unlike the other cache methods, this one accepts a null logger and then only skips logging.
     */
    public void reset(ILog debug) {
      if (debug != null && debug.isInfoLoggable(CLASSNAME))
        debug.log(LogLevel.INFO, CLASSNAME, "reset", "Cache '" + this.name + "' - Clearing cache - #entries before reset '" + credentialCache.size() + "'");
      this.credentialCache.clear();
    }
  }
  
  /**
   * One cache per token flow. A user logged in through both IAM and Zen therefore has separate
   * entries with separate lifetimes, keyed by the IAM URL and the CPD URL respectively.
   */
  protected static CredentialCache UMSCREDENTIALSCACHE = new CredentialCache("UMS Credential Cache");
  protected static CredentialCache IAMCREDENTIALSCACHE = new CredentialCache("IAM Credential Cache");
  protected static CredentialCache ZENCREDENTIALSCACHE = new CredentialCache("ZEN Credential Cache");
  

  /**
   * Clears all three caches, so the next login for every user and endpoint contacts the token
   * servers again.
   */
  public static void resetCaches(ILog debug) {
    UMSCREDENTIALSCACHE.reset(debug);
    IAMCREDENTIALSCACHE.reset(debug);
    ZENCREDENTIALSCACHE.reset(debug);
  }
  
  /**
   * This convenience overload and the next pass null for the cookie store and redirect strategy;
   * the last one also passes null for the header names to capture.
   */
  protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity) {
    return executeRESTPostRequest(log, rConfig, null, null, url, headers, authTarget, label, entity, null);
  }
  protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity, List<String> headerNames) {
    return executeRESTPostRequest(log, rConfig, null, null, url, headers, authTarget, label, entity, headerNames);
  }
  /**
   * Builds an HttpPost and delegates to executeRESTRequest; the surrounding try/finally only adds
   * entry and exit timing logs, and failures propagate from the executor as RuntimeException.
   */
  protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, CookieStore cookieStore, RedirectStrategy redirectStrategy, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity, List<String> headerNames) {
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
    
    long method_start = System.currentTimeMillis();
    if (isFineLoggable)
      log.log(LogLevel.FINE, CLASSNAME, "executeRESTPostRequest", "> Entering - " + label + " - Post URL '" + url + "' - AuthTarget '" + authTarget + "'");
    
    try {
      HttpPost post = new HttpPost(url);
      
      return executeRESTRequest(log, rConfig, cookieStore, post, redirectStrategy, url, headers, authTarget, label, entity, headerNames);
    }
    finally {
      if (isFineLoggable)
        log.log(LogLevel.FINE, CLASSNAME, "executeRESTPostRequest", System.currentTimeMillis() - method_start, "< Exiting");
    }
  }
  
  /**
   * Shorthand GET with no cookie store, redirect strategy or captured response headers.
   */
  protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label) {
    return executeRESTGetRequest(log, rConfig, null, null, url, headers, authTarget, label, null);
  }
  /**
   * Returns false only when the login throws CP4BAAdminCredentialsIncorrectException. In the shown
   * code this comes from the IAM call answering HTTP 400, which is reached through the Zen flow;
   * the UMS flow used for pre-2103 versions wraps every error, so there a wrong password surfaces
   * as a RuntimeException instead.
   */
  protected static boolean canAdminLogin(ILog log, RetrievalConfig rConfig) {
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
    long method_start = System.currentTimeMillis();
    if (isFineLoggable)
      log.log(LogLevel.FINE, CLASSNAME, "canAdminLogin", "> Entering");
    
    // try to login, if error is thrown by the login method with admin credentials not being accepted we return FALSE
    // all other failures are re-thrown as runtime exception
    try {
      // A dedicated client is created and closed just for this check, and the returned header is
      // discarded: only whether login succeeds matters.
      try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.CP, null, null)) {
        // login with the CP4BA admin credentials
        BaseCP4BAHttpRetriever.loginToCP(log, rConfig.cp4baVersion, AUTHTARGET.CP4BA, httpclient, 
                          rConfig.iamIdentityUrl, rConfig.cpdUrl, rConfig.umsSSOUrl, rConfig.umsClientId, rConfig.umsClientSecret, rConfig.zenAdminUserName, rConfig.zenAdminPassword, 
                          rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, rConfig.adsRuntimeUserName, rConfig.adsRuntimePassword, rConfig.disableSSLCheck);
      }
      catch(CP4BAAdminCredentialsIncorrectException ex) {
        // the admin credentials were not accepted
        return false;
      }
      catch(Exception ex) {
        log.log(LogLevel.SEVERE, CLASSNAME, "canAdminLogin", ex + "\n" +Util.getStacktrace(ex));
        throw new RuntimeException("Error in canAdminLogin - " + ex, ex);
      }
    }
    finally {
      if (isFineLoggable)
        log.log(LogLevel.FINE, CLASSNAME, "canAdminLogin", System.currentTimeMillis() - method_start, "< Exiting");
    }
    
    // Reached only when loginToCP returned without throwing, whether from the cache or from a
    // fresh token call.
    return true;
  }
  
  
  protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label, List<String> headerNames) {
    return executeRESTGetRequest(log, rConfig, null, null, url, headers, authTarget, label, headerNames);
  }
  /**
   * Delegates with a null entity, because a GET carries no body here.
   */
  protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, CookieStore cookieStore, RedirectStrategy redirectStrategy, String url, List<Header> headers, AUTHTARGET authTarget, String label, List<String> headerNames) {
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
    
    long method_start = System.currentTimeMillis();
    if (isFineLoggable)
      log.log(LogLevel.FINE, CLASSNAME, "executeRESTGetRequest", "> Entering - Get URL '" + url + "' - AuthTarget '" + authTarget + "'");
    
    try {
      // The URL is used as given; any query string must already be encoded by the caller.
      HttpGet get = new HttpGet(url);
      
      return executeRESTRequest(log, rConfig, cookieStore, get, redirectStrategy, url, headers, authTarget, label, null, headerNames);
    }
    finally {
      if (isFineLoggable)
        log.log(LogLevel.FINE, CLASSNAME, "executeRESTGetRequest", System.currentTimeMillis() - method_start, "< Exiting");
    }
  }
  
  protected static HTTPResponseWrapper executeRESTPutRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity) {
    return executeRESTPutRequest(log, rConfig, null, null, url, headers, authTarget, label, entity, null);
  }
  protected static HTTPResponseWrapper executeRESTPutRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity, List<String> headerNames) {
    return executeRESTPutRequest(log, rConfig, null, null, url, headers, authTarget, label, entity, headerNames);
  }
  /**
   * Same flow as POST but with HttpPut; the entity may be null, and then no body is set.
   */
  protected static HTTPResponseWrapper executeRESTPutRequest(ILog log, RetrievalConfig rConfig, CookieStore cookieStore, RedirectStrategy redirectStrategy, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity, List<String> headerNames) {
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
    
    long method_start = System.currentTimeMillis();
    if (isFineLoggable)
      log.log(LogLevel.FINE, CLASSNAME, "executeRESTPutRequest", "> Entering - " + label + " - Put URL '" + url + "' - AuthTarget '" + authTarget + "'");
    
    try {
      HttpPut put = new HttpPut(url);
      
      return executeRESTRequest(log, rConfig, cookieStore, put, redirectStrategy, url, headers, authTarget, label, entity, headerNames);
    }
    finally {
      if (isFineLoggable)
        log.log(LogLevel.FINE, CLASSNAME, "executeRESTPutRequest", System.currentTimeMillis() - method_start, "< Exiting");
    }
  }
  
  protected static HTTPResponseWrapper executeRESTPatchRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity) {
    return executeRESTPatchRequest(log, rConfig, null, null, url, headers, authTarget, label, entity, null);
  }
  protected static HTTPResponseWrapper executeRESTPatchRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity, List<String> headerNames) {
    return executeRESTPatchRequest(log, rConfig, null, null, url, headers, authTarget, label, entity, headerNames);
  }
  /**
   * Same flow with HttpPatch; the response is interpreted exactly as for the other verbs.
   */
  protected static HTTPResponseWrapper executeRESTPatchRequest(ILog log, RetrievalConfig rConfig, CookieStore cookieStore, RedirectStrategy redirectStrategy, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity, List<String> headerNames) {
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
    
    long method_start = System.currentTimeMillis();
    if (isFineLoggable)
      log.log(LogLevel.FINE, CLASSNAME, "executeRESTPatchRequest", "> Entering - " + label + " - Patch URL '" + url + "' - AuthTarget '" + authTarget + "'");
    
    try {
      HttpPatch patch = new HttpPatch(url);
      
      return executeRESTRequest(log, rConfig, cookieStore, patch, redirectStrategy, url, headers, authTarget, label, entity, headerNames);
    }
    finally {
      if (isFineLoggable)
        log.log(LogLevel.FINE, CLASSNAME, "executeRESTPatchRequest", System.currentTimeMillis() - method_start, "< Exiting");
    }
  }
  
  protected static HTTPResponseWrapper executeRESTDeleteRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity) {
    return executeRESTDeleteRequest(log, rConfig, null, null, url, headers, authTarget, label, entity, null);
  }
  protected static HTTPResponseWrapper executeRESTDeleteRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity, List<String> headerNames) {
    return executeRESTDeleteRequest(log, rConfig, null, null, url, headers, authTarget, label, entity, headerNames);
  }
  /**
   * Same flow with HttpDelete, which here may also carry a body when the caller supplies an
   * entity.
   */
  protected static HTTPResponseWrapper executeRESTDeleteRequest(ILog log, RetrievalConfig rConfig, CookieStore cookieStore, RedirectStrategy redirectStrategy, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity, List<String> headerNames) {
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
    
    long method_start = System.currentTimeMillis();
    if (isFineLoggable)
      log.log(LogLevel.FINE, CLASSNAME, "executeRESTDeleteRequest", "> Entering - " + label + " - Delete URL '" + url + "' - AuthTarget '" + authTarget + "'");
    
    try {
      HttpDelete delete = new HttpDelete(url);
      
      return executeRESTRequest(log, rConfig, cookieStore, delete, redirectStrategy, url, headers, authTarget, label, entity, headerNames);
    }
    finally {
      if (isFineLoggable)
        log.log(LogLevel.FINE, CLASSNAME, "executeRESTDeleteRequest", System.currentTimeMillis() - method_start, "< Exiting");
    }
  }
  
  /**
   * Common executor for every verb. It builds a client, sets the body and headers, adds
   * authentication, executes with HTTPRspHandler, and returns a wrapper flagged as JSON or not.
   * Any exception thrown along the way is logged at SEVERE and rethrown as RuntimeException with
   * the verb, label and URL.
   */
  private static HTTPResponseWrapper executeRESTRequest(ILog log, RetrievalConfig rConfig, CookieStore cookieStore, HttpUriRequest restRequest, RedirectStrategy redirectStrategy, String url, List<Header> headers, AUTHTARGET authTarget, String label, HttpEntity entity, List<String> headerNames) {
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
    boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
    
    long method_start = System.currentTimeMillis();
    
    HTTPRspHandler responseHandler;
    
    HTTPStringBodyResponse responseHandlerResult = null;
    
    // A new client is created per request and closed when the method exits; state that must
    // survive between requests has to come in through the caller's CookieStore.
    try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.CP, redirectStrategy, cookieStore)) {
      
      // A null entity leaves the request without a body, which is how GET is issued.
      if (entity != null)
        restRequest.setEntity(entity);
      
      boolean acceptSet = false;
      
      // A null or empty header list is allowed; the request then gets only the default Accept
      // header and any auth header.
      if (headers != null && !headers.isEmpty()) {
        for (Header header : headers) {
          if (header.getName().equalsIgnoreCase("Accept"))
            acceptSet = true;
          
          // setHeader replaces an existing header of the same name, so if the list holds two
          // headers with one name, the later one wins.
          restRequest.setHeader(header);
        }
      }
      
      // The caller's Accept header is detected case-insensitively; only when none is given is
      // application/json requested.
      if (!acceptSet)
        restRequest.setHeader(new BasicHeader("Accept", "application/json"));
      
      
      if (isFineLoggable)
        log.log(LogLevel.FINE, CLASSNAME, "executeRESTRequest", "> Entering - " + label + " - " + restRequest.getMethod() + ": URL '" + url + "' - AuthTarget '" + authTarget + "'");
      
      // Authenticate against CP4BA
      if (authTarget != AUTHTARGET.NONE && authTarget != AUTHTARGET.COOKIES) {
        // NONE and COOKIES skip login. For all other targets the auth header is set after the
        // caller's headers, so it replaces any Authorization header the caller passed; loginToCP
        // may itself make token calls on this same client.
        Header authHeader = BaseCP4BAHttpRetriever.loginToCP(log, rConfig.cp4baVersion, authTarget, httpclient,
                          rConfig.iamIdentityUrl, rConfig.cpdUrl, rConfig.umsSSOUrl, rConfig.umsClientId, rConfig.umsClientSecret, rConfig.zenAdminUserName, rConfig.zenAdminPassword, 
                          rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, rConfig.adsRuntimeUserName, rConfig.adsRuntimePassword, rConfig.disableSSLCheck);
        
        restRequest.setHeader(authHeader);
      }
      
      // The list of header names tells the handler which response headers to copy into
      // responseHeadersMap; null is passed through unchanged.
      responseHandler = new HTTPRspHandler(headerNames);
      
      responseHandlerResult = httpclient.execute(restRequest, responseHandler);
      
      // A non-null exception from the handler skips both returns; the finally block logs the exit
      // and the statement after the try then throws that exception wrapped in a RuntimeException.
      if (responseHandlerResult.exception == null) {
        String body = responseHandlerResult.responseBody;
        
        // The JSON check compares only the MIME type, case-insensitively, against
        // application/json, so a charset parameter does not matter provided the handler reports
        // the bare type.
        if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(responseHandlerResult.mimeType)) {
          if (isFinestLoggable) {
            String body_trimmed = body != null ? body.trim() : null;
            // At FINEST level, a body that starts with "{" or "[" after trimming is parsed and
            // pretty-printed with indent 1; this parse happens only for logging, and the returned
            // body is the raw string.
            log.log(LogLevel.FINEST, CLASSNAME, 
                    "executeRESTRequest", 
                    restRequest.getMethod() + ": '" + url + "' - " + label + " - Status " + responseHandlerResult.code + "\nResponse:\n" + 
                    (body_trimmed != null && body_trimmed.startsWith("{") ? new JSONObject(body).toString(1) :
                     body_trimmed != null && body_trimmed.startsWith("[") ? new JSONArray(body).toString(1) : body));
          }
          
          // HTTP error codes are not turned into exceptions here; the status code and reason are
          // passed on, and callers must check them.
          return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, true, responseHandlerResult.responseHeadersMap, body);
        }
        
        // Not JSON response
        if (isFinestLoggable)
          log.log(LogLevel.FINEST, CLASSNAME, 
                  "executeRESTRequest", 
                  restRequest.getMethod() + ": '" + url + "' - " + label + " - Status " + responseHandlerResult.code + "\nResponse:\n" + body);
        
        // The fourth argument is false because the MIME type was not application/json; the body is
        // still returned unparsed.
        return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, false, responseHandlerResult.responseHeadersMap, body);
      }
    }
    catch (Exception e) {
      // Exceptions from login, including CP4BAAdminCredentialsIncorrectException, are wrapped
      // here, so callers of the execute methods see only RuntimeException.
      log.log(LogLevel.SEVERE, CLASSNAME, "executeRESTRequest", e + "\n" + Util.getStacktrace(e));
      throw new RuntimeException ("Error executing REST " + restRequest.getMethod() + " request '" + label + "': " + url + "', - " + e, e);
    }
    finally {
      if (isFineLoggable) {
        log.log(LogLevel.FINE, CLASSNAME, "executeRESTRequest", System.currentTimeMillis() - method_start, "< Exiting");
      }
    }
    
    // the response handler reported an exception
    throw new RuntimeException("Error executing REST " + restRequest.getMethod() + " request '" + label + "': " + url + "', - " + responseHandlerResult.exception, responseHandlerResult.exception);
  }
  
  /**
   * Chooses the Authorization header for a target. ADS_RUNTIME_REST gets Basic auth with the ADS
   * credentials; IAF_ES, AUTOMATIONSERVICE and CMIS on 2103+ get Basic auth with the CP4BA admin
   * credentials; CP4BA and CMIS before 2103 use a UMS token; COMMONSERVICES uses a Zen token for
   * the Zen admin; every other target uses a Zen token for the CP4BA admin.
   */
  protected static Header loginToCP(ILog debug,
                                  CP4BAVERSION cp4baVersion, AUTHTARGET authTarget, CloseableHttpClient httpclient, 
                                  String iamIdentityUrl, String cpdUrl, String umsSSOUrl, String umsClientId, String umsClientSecret, 
                                  String zenAdminUserName, String zenAdminPassword,
                                  String cp4baAdminUserName, String cp4baAdminPassword,
                                  String adsAdminUserName, String adsAdminPassword,
                                  boolean disableSSLCheck) {
    
    boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

    long method_start = System.currentTimeMillis();
    if (isFineLoggable)
      debug.log(LogLevel.FINE, CLASSNAME, "loginToCP", "> Entering - cp4baVersion '" + cp4baVersion + "' - authTarget '" + authTarget + "'");
    
    try {
      // The Basic branches never touch the caches or the network, and cp4baVersion is not read for
      // these targets, so for them it may be null.
      if (authTarget == AUTHTARGET.ADS_RUNTIME_REST) {
        return HttpUtil.getBasicAuthHeader(adsAdminUserName, adsAdminPassword);
      }
      else if ((authTarget == AUTHTARGET.CMIS && cp4baVersion.isCP4BA2103OrNewer()) || authTarget == AUTHTARGET.IAF_ES || authTarget == AUTHTARGET.AUTOMATIONSERVICE) {
        return HttpUtil.getBasicAuthHeader(cp4baAdminUserName, cp4baAdminPassword);
      }
      else {
        // Example: CMIS on a pre-2103 version fails the earlier test because of the version check
        // and lands here, so it is sent to UMS with the CP4BA admin credentials.
        if (cp4baVersion.isCP4BA2103OrNewer() == false && (authTarget.equals(AUTHTARGET.CP4BA) || authTarget.equals(AUTHTARGET.CMIS))) {
          CacheEntry cache = loginToCP4BA(debug, httpclient, umsSSOUrl, umsClientId, umsClientSecret, cp4baAdminUserName, cp4baAdminPassword, disableSSLCheck);
          return cache.getAuthHeader();
        }
        else {
          // On 2103+ versions CP4BA and CMIS do not reach the UMS branch; CMIS took Basic auth
          // earlier, and CP4BA falls through to the last Zen branch.
          if (authTarget == AUTHTARGET.COMMONSERVICES) {
            final CacheEntry cache = loginToZen(debug, httpclient, iamIdentityUrl, cpdUrl, zenAdminUserName, zenAdminPassword, disableSSLCheck);
            return cache.getAuthHeader();
          }
          else {
            // Because the Zen cache key is the CPD URL plus the user name, the CP4BA admin and the
            // Zen admin hold separate cached tokens even for the same CPD URL.
            final CacheEntry cache = loginToZen(debug, httpclient, iamIdentityUrl, cpdUrl, cp4baAdminUserName, cp4baAdminPassword, disableSSLCheck);
            return cache.getAuthHeader();
          }
        }
      }
    }
    finally {
      if (isFineLoggable)
        debug.log(LogLevel.FINE, CLASSNAME, "loginToCP", System.currentTimeMillis() - method_start, "< Exiting");
    }
  }

  
  /**
   * Returns a cached UMS entry for umsSSOUrl + ":" + userName when one is still valid. Otherwise
   * it posts the password grant with the client credentials as Basic auth, requires status 200 and
   * an application/json body, and caches the new entry. Every failure is rethrown as
   * RuntimeException.
   */
  private static CacheEntry loginToCP4BA(ILog debug, CloseableHttpClient httpclient, String umsSSOUrl, String umsClientId, String umsClientSecret, String userName, String password, boolean disableSSLCheck) {
    boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
    
    long method_start = System.currentTimeMillis();
    
    if (isFinestLoggable)
      debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", "> Entering - umsSSOUrl='" + umsSSOUrl + "', umsClientId='" + umsClientId + "', umsClientSecret='" + Util.printPwd(umsClientSecret) + "', userName='" + userName + "', password '" + Util.printPwd(password) + "'");
    else if (isFineLoggable)
      debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", "> Entering");
    
    HTTPRspHandler responseHandler;
    
    HTTPStringBodyResponse responseHandlerResult = null;
    
    try {
      // before issuing a new request check if we have a cache entry
      CacheEntry cacheEntry = UMSCREDENTIALSCACHE.getCacheEntry(debug, umsSSOUrl + ":" + userName);
      
      // A hit avoids any network call; an entry that has expired was already removed by
      // getCacheEntry, so it gives null here.
      if (cacheEntry != null) {
        if (isFineLoggable)
          debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", "Using cached credentials");
        return cacheEntry;
      }
      
      // not in cache, so issue request
      HttpPost httpPost = new HttpPost(umsSSOUrl + UMS_TOKEN_POST);
      
      // UrlEncodedFormEntity sets the form content type on the entity, which is why no explicit
      // Content-Type header is set on this request.
      List <NameValuePair> nvps = new ArrayList <NameValuePair>();
      nvps.add(new BasicNameValuePair(UMS_TOKEN_POST_GRANTTYPE, "password"));
      nvps.add(new BasicNameValuePair(UMS_TOKEN_POST_SCOPE, "openid"));
      nvps.add(new BasicNameValuePair(UMS_TOKEN_POST_USERNAME, userName));
      nvps.add(new BasicNameValuePair(UMS_TOKEN_POST_PASSWORD, password));
      httpPost.setEntity(new UrlEncodedFormEntity(nvps));
      // The client id and secret go in the Authorization header, while the user's credentials go
      // in the form body.
      httpPost.setHeader(HttpUtil.getBasicAuthHeader(umsClientId, umsClientSecret));
      
      
      responseHandler = new HTTPRspHandler(null);
      
      responseHandlerResult = httpclient.execute(httpPost, responseHandler);
      
      if (responseHandlerResult.exception == null) {
        String body = responseHandlerResult.responseBody;
        
        // Any status other than 200, including a rejected password, becomes a RuntimeException
        // here, not CP4BAAdminCredentialsIncorrectException.
        if (responseHandlerResult.code != 200)
          throw new RuntimeException("Error executing UMS Token POST call - Response Code " + responseHandlerResult.code + " (" + responseHandlerResult.reasonPhrase + ") - " + body);
        // The MIME type is matched with case-sensitive equals, unlike the case-insensitive check
        // in executeRESTRequest.
        if (!responseHandlerResult.mimeType.equals("application/json"))
          throw new RuntimeException("Error executing UMS Token POST call - Unexpected mimeType '" + responseHandlerResult.mimeType + "' - Body\n" + body);
        
        // The CacheEntry constructor throws if "access_token" is missing, and then nothing is
        // cached.
        cacheEntry = new CacheEntry(new JSONObject(body), CacheEntry.TYPE.UMS);

        // The entry is stored only after a successful parse, so a failed call leaves any existing
        // cache state untouched.
        UMSCREDENTIALSCACHE.addEntryToCache(debug, umsSSOUrl + ":" + userName, cacheEntry);
        
        
        if (isFineLoggable)
          debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", "Retrieved token for user '" + userName + "' and stored in cache");
        
        return cacheEntry;
      }
    }
    catch(Exception e) {
      // Wrapping here also covers exceptions thrown above, so the caller sees them nested one
      // level deeper.
      throw new RuntimeException("Error executing UMS Token POST call " + e, e);
    }
    finally {
      if (isFineLoggable)
        debug.log(LogLevel.FINE, CLASSNAME, "loginToCP4BA", System.currentTimeMillis() - method_start, "< Exiting");
    }
    
    // Reached only when the handler reported an exception instead of a response.
    throw new RuntimeException("Error executing UMS Token POST call " + responseHandlerResult.exception, responseHandlerResult.exception);
  }
  
  
  /**
   * Same cache-then-request pattern as the UMS flow, keyed by iamIdentityURL + ":" + userName, but
   * with no client credentials. An HTTP 400 answer is treated specifically as bad user
   * credentials.
   */
  private static CacheEntry loginToIAM(ILog debug, CloseableHttpClient httpclient, String iamIdentityURL, String userName, String password, boolean disableSSLCheck) {
    boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
    
    long method_start = System.currentTimeMillis();
    
    if (isFinestLoggable)
      debug.log(LogLevel.FINEST, CLASSNAME, "loginToIAM", "> Entering - iamIdentityURL='" + iamIdentityURL + "', userName='" + userName + "', password '" + Util.printPwd(password) + "'");
    else if (isFineLoggable)
      debug.log(LogLevel.FINE, CLASSNAME, "loginToIAM", "> Entering");
    
    HTTPRspHandler responseHandler;
    HTTPStringBodyResponse responseHandlerResult = null;
    
    try {
      // before issuing a new request check if we have a cache entry
      CacheEntry cacheEntry = IAMCREDENTIALSCACHE.getCacheEntry(debug, iamIdentityURL + ":" + userName);
      
      if (cacheEntry != null) {
        if (isFineLoggable)
          debug.log(LogLevel.FINE, CLASSNAME, "loginToIAM", "Using cached credentials " + cacheEntry);
        return cacheEntry;
      }
      
      // not in cache, so issue request
      HttpPost httpPost = new HttpPost(iamIdentityURL + IAM_TOKEN_POST);
      // The Content-Type header is set on the request explicitly, in addition to the type carried
      // by the form entity.
      httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
      
      List <NameValuePair> nvps = new ArrayList <NameValuePair>();
      nvps.add(new BasicNameValuePair(IAM_TOKEN_POST_GRANTTYPE, "password"));
      nvps.add(new BasicNameValuePair(IAM_TOKEN_POST_SCOPE, "openid"));
      nvps.add(new BasicNameValuePair(IAM_TOKEN_POST_USERNAME, userName));
      nvps.add(new BasicNameValuePair(IAM_TOKEN_POST_PASSWORD, password));
      httpPost.setEntity(new UrlEncodedFormEntity(nvps));
      
      
      responseHandler = new HTTPRspHandler(null);
      
      responseHandlerResult = httpclient.execute(httpPost, responseHandler);
      
      if (responseHandlerResult.exception == null) {
        String body = responseHandlerResult.responseBody;
        
        // Only status 400 maps to CP4BAAdminCredentialsIncorrectException; canAdminLogin relies on
        // this exception reaching it unwrapped to return false.
        if (responseHandlerResult.code == 400)
          throw new CP4BAAdminCredentialsIncorrectException("CP4BA credentials are invalid - user name '" + userName + "', password '" + Util.printPwd(password) + "'");
        if (responseHandlerResult.code != 200)
          throw new RuntimeException("Error executing IAM Token POST call - Response Code " + responseHandlerResult.code + " (" + responseHandlerResult.reasonPhrase + ") - " + body);
        if (!responseHandlerResult.mimeType.equals("application/json"))
          throw new RuntimeException("Error executing IAM Token POST call - Unexpected mimeType '" + responseHandlerResult.mimeType + "' - Body\n" + body);
        
        cacheEntry = new CacheEntry(new JSONObject(body), CacheEntry.TYPE.IAM);

        IAMCREDENTIALSCACHE.addEntryToCache(debug, iamIdentityURL + ":" + userName, cacheEntry);
        
        
        if (isFineLoggable)
          debug.log(LogLevel.FINE, CLASSNAME, "loginToIAM", "Retrieved token for user '" + userName + "' and stored in cache");
        
        return cacheEntry;
      }
    }
    catch(CP4BAAdminCredentialsIncorrectException e) {
      // Rethrown as is, so that the generic catch below does not wrap it in a RuntimeException.
      throw e;
    }
    catch(Exception e) {
      throw new RuntimeException("Error executing IAM Token POST call " + e, e);
    }
    finally {
      if (isFineLoggable)
        debug.log(LogLevel.FINE, CLASSNAME, "loginToIAM", System.currentTimeMillis() - method_start, "< Exiting");
    }
    
    // Reached when the handler captured an exception; the finally block has already logged the
    // exit by then.
    throw new RuntimeException("Error executing IAM Token POST call " + responseHandlerResult.exception, responseHandlerResult.exception);
  }
  
  
  
  /**
   * Checks the Zen cache by cpdURL + ":" + userName first. On a miss it gets an IAM token for the
   * same user, which may itself come from the IAM cache, then calls the CPD validation endpoint
   * with the user name and the IAM token as headers, and caches the Zen token that comes back.
   */
  private static CacheEntry loginToZen(ILog debug, CloseableHttpClient httpclient, String iamIdentityURL, String cpdURL, String userName, String password, boolean disableSSLCheck) {
    boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
    
    long method_start = System.currentTimeMillis();
    
    if (isFinestLoggable)
      debug.log(LogLevel.FINEST, CLASSNAME, "loginToZen", "> Entering - iamIdentityURL='" + iamIdentityURL + "', cpdURL='" + cpdURL + "', userName='" + userName + "', password '" + Util.printPwd(password) + "'");
    else if (isFineLoggable)
      debug.log(LogLevel.FINE, CLASSNAME, "loginToZen", "> Entering");
    
    HTTPRspHandler responseHandler;
    HTTPStringBodyResponse responseHandlerResult = null;
    
    try {
      // before issuing a new request check if we have a cache entry
      CacheEntry cacheEntry = ZENCREDENTIALSCACHE.getCacheEntry(debug, cpdURL + ":" + userName);
      
      // A Zen hit skips the IAM step entirely, so the IAM entry can expire unnoticed while the Zen
      // token is still in use.
      if (cacheEntry != null) {
        if (isFineLoggable)
          debug.log(LogLevel.FINE, CLASSNAME, "loginToZen", "Using cached credentials for user '" + userName + "' " + cacheEntry);
        return cacheEntry;
      }
      
      // the Zen token request needs an IAM token for this username and password
      CacheEntry iamEntry = loginToIAM(debug, httpclient, iamIdentityURL, userName, password, disableSSLCheck);
      
      // not in cache, so issue request
      HttpGet httpGet = new HttpGet(cpdURL + ZEN_TOKEN_POST);
      
      // These are plain request headers, not form fields; the endpoint is called with GET and no
      // body.
      httpGet.setHeader(new BasicHeader(ZEN_TOKEN_POST_USERNAME, userName));
      // The IAM token is passed in its raw form, without the "Bearer " prefix that its auth header
      // carries.
      httpGet.setHeader(new BasicHeader(ZEN_TOKEN_POST_IAMTOKEN, iamEntry.getAccessToken()));
      
      responseHandler = new HTTPRspHandler(null);
      
      responseHandlerResult = httpclient.execute(httpGet, responseHandler);
      
      if (responseHandlerResult.exception == null) {
        String body = responseHandlerResult.responseBody;
        
        if (responseHandlerResult.code != 200)
          throw new RuntimeException("Error executing Zen Token POST call - Response Code " + responseHandlerResult.code + " (" + responseHandlerResult.reasonPhrase + ") - " + body);
        if (!responseHandlerResult.mimeType.equals("application/json"))
          throw new RuntimeException("Error executing Zen Token POST call - Unexpected mimeType '" + responseHandlerResult.mimeType + "' - Body\n" + body);
        
        // Zen entries always get the -1 lifetime, so they are refreshed after 60 minutes whatever
        // the server's own token lifetime is.
        cacheEntry = new CacheEntry(new JSONObject(body), CacheEntry.TYPE.ZEN);

        ZENCREDENTIALSCACHE.addEntryToCache(debug, cpdURL + ":" + userName, cacheEntry);
        
        if (isFineLoggable)
          debug.log(LogLevel.FINE, CLASSNAME, "loginToZen", "Retrieved token for user '" + userName + "' and stored in cache");
        
        return cacheEntry;
      }
    }
    catch(CP4BAAdminCredentialsIncorrectException e) {
      // Lets the bad-credentials signal from loginToIAM pass through this method unchanged, on its
      // way to loginToCP and canAdminLogin.
      throw e;
    }
    catch(Exception e) {
      throw new RuntimeException("Error executing Zen Token POST call " + e, e);
    }
    finally {
      if (isFineLoggable)
        debug.log(LogLevel.FINE, CLASSNAME, "loginToZen", System.currentTimeMillis() - method_start, "< Exiting");
    }
    
    // Reached only when the handler reported an exception for the Zen call; an IAM token obtained
    // before the failure stays cached.
    throw new RuntimeException("Error executing Zen Token POST call " + responseHandlerResult.exception, responseHandlerResult.exception);
  }
}
