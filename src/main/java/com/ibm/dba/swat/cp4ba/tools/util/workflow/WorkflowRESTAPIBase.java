/*
 * Gives subclasses static helpers that run one authenticated GET or POST against a CP4BA endpoint
 * and wrap the reply in an HTTPResponseWrapper. The many overloads only fill in defaults,
 * AUTHTARGET.CP4BA and the admin user name and password from RetrievalConfig, and end in one full
 * GET method and one full POST method. Each call opens its own HTTP client, applies caller
 * headers, then the header returned by the inherited loginToCP, then an optional BPMCSRFToken
 * header, and executes with an HTTPRspHandler. Any failure reaches the caller as a
 * RuntimeException, and an exception captured by the handler is rethrown only after the client is
 * closed.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.BaseCP4BAHttpRetriever;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.http.HTTPRspHandler;
import com.ibm.dba.swat.cp4ba.util.http.HTTPStringBodyResponse;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.io.File;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WorkflowRESTAPIBase extends BaseCP4BAHttpRetriever {

	/**
	 * Used both as the logger source name and to look up which log levels are enabled.
	 */
	public final static String CLASSNAME = WorkflowRESTAPIBase.class.getName();
			
	protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, String getUrl, List<Header> headers, String what, String csrfToken) {
		return executeRESTGetRequest(log, rConfig, getUrl, headers, AUTHTARGET.CP4BA, what, csrfToken, false);
	}
	
	protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, String getUrl, List<Header> headers, String what, String csrfToken, boolean returnCookies) {
		return executeRESTGetRequest(log, rConfig, getUrl, headers, AUTHTARGET.CP4BA, what, csrfToken, returnCookies);
	}

	
	/**
	 * The file goes to the response handler, but the body is only treated as a download when a
	 * caller Accept header contains octet-stream.
	 */
	protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, String getUrl, List<Header> headers, String what, String csrfToken, File response) {
		return executeRESTGetRequest(log, rConfig, getUrl, headers, AUTHTARGET.CP4BA, what, csrfToken, response);
	}
	
	protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String what, String csrfToken, File response) {
		// Credentials default to the admin user and password held in rConfig, and no cookies are
		// collected.
		return executeRESTGetRequest(log, rConfig, url, headers, authTarget, rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, what, csrfToken, response, false);
	}

	protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String what, String csrfToken) {
		return executeRESTGetRequest(log, rConfig, url, headers, authTarget, rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, what, csrfToken, null, false);
	}

	protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String what, String csrfToken, boolean returnCookies) {
		return executeRESTGetRequest(log, rConfig, url, headers, authTarget, rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, what, csrfToken, null, returnCookies);
	}

	/**
	 * Full GET: returnCookies decides whether a fresh cookie store is created and attached to the
	 * result, and response names a file for binary downloads.
	 */
	protected static HTTPResponseWrapper executeRESTGetRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String user, String password, String what, String csrfToken, File response, boolean returnCookies) {
		// Levels are read once, so every later log call in this method is guarded by these flags.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long startGet = System.currentTimeMillis();
		
		// The same store is handed to the client factory and later to the result, so a null store
		// means no cookies are returned.
		CookieStore cookieStore = (returnCookies?new BasicCookieStore():null);

		HTTPStringBodyResponse httpResponse = null;
		// The label lets a handler-reported failure leave the block with break, so
		// try-with-resources closes the client before the final throw.
		request: try (CloseableHttpClient httpclient = returnCookies?HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.CP, null, cookieStore):HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.CP)) {
			// Add GET request
			HttpGet httpGet = new HttpGet(url);
			
			boolean hasAcceptHeader = false;
			boolean binaryResponse = false;
			
			// add any provided headers to Get Request
			if (headers!=null && !headers.isEmpty()) {
				for (Header h: headers) {
					// Header names match case-insensitively; an Accept of application/octet-stream
					// sets binaryResponse, while application/json leaves it false.
					if ("accept".equalsIgnoreCase(h.getName())) {
						hasAcceptHeader = true;
						if (h.getValue().contains("octet-stream")) {
							binaryResponse = true;
						}
					}
					
					// setHeader replaces an earlier header with the same name, so for duplicate
					// names in the list the last one wins.
					httpGet.setHeader(h);
				}
			}

			// Without a caller Accept header the request asks for JSON.
			if (!hasAcceptHeader) {
				// if no Accept Header add default one for JSON
				httpGet.setHeader(new BasicHeader("Accept", ContentType.APPLICATION_JSON.getMimeType()));
			}
		
			// Execute request
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "executeRESTGetRequest", "> Entering - Get URL '" + httpGet + "' - AuthTarget '" + authTarget + "'");
			}
					
			// If needed add OAuth header
			Header oauth = loginToCP(log, rConfig.cp4baVersion, authTarget, httpclient, rConfig.iamIdentityUrl, rConfig.cpdUrl, rConfig.umsSSOUrl, rConfig.umsClientId, rConfig.umsClientSecret, null, null, user, password, null, null, rConfig.disableSSLCheck);
			httpGet.setHeader(oauth);
			
			if (csrfToken!=null) {
				Header csrfTokenHeader = new BasicHeader("BPMCSRFToken", csrfToken);
				httpGet.setHeader(csrfTokenHeader);
			}
			

			// The handler receives the binary flag and the target file; without an octet-stream
			// Accept header the flag stays false even when a file was given.
			HTTPRspHandler responseHandler = new HTTPRspHandler(null, binaryResponse, response);
			httpResponse = httpclient.execute(httpGet, responseHandler);

			if (httpResponse.exception != null) {
				// reported after the client has been closed
				break request;
			}

			// Status codes are not checked here: any response without a captured exception, 4xx
			// and 5xx included, is returned with its code in the wrapper.
			if (!binaryResponse) {
				// Not a download request
				String responseBody = httpResponse.responseBody;
				// The mime type must equal application/json ignoring case; only then is true
				// passed as the fourth wrapper argument, and any other type, text/plain for
				// example, passes false.
				if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(httpResponse.mimeType)) {
					if (isFinestLoggable) {
						// A body starting with "[" is pretty-printed as an array, anything else as
						// an object. If parsing fails, the raw body is logged instead.
						try {
							log.log(LogLevel.FINEST, CLASSNAME, "executeRESTGetRequest", "GET '" + httpGet + "' - Status 200 -\nResponse:\n" + ((responseBody.startsWith("["))?new JSONArray(responseBody).toString(1):new JSONObject(responseBody).toString(1)));
						} catch(Exception e) {
							log.log(LogLevel.FINEST, CLASSNAME, "executeRESTGetRequest", "GET '" + httpGet + "' - Status 200 -\nResponse:\n" + responseBody + "\nException: " + e);
						}
					} 
					HTTPResponseWrapper result = new HTTPResponseWrapper(httpResponse.code, httpResponse.reasonPhrase, httpResponse.mimeType, true, null, responseBody);
					if (returnCookies) {
						result.setCookieStore(cookieStore);
					}
					return result;
				} else {
					if (isFinestLoggable) {
						log.log(LogLevel.FINEST, CLASSNAME, "executeRESTGetRequest", "GET '" + httpGet + "' - Status 200 -\nResponse:\n" + responseBody);
					} 
					HTTPResponseWrapper result = new HTTPResponseWrapper(httpResponse.code, httpResponse.reasonPhrase, httpResponse.mimeType, false, null, responseBody);
					if (returnCookies) {
						result.setCookieStore(cookieStore);
					}
					return result;
				}
			} else {
				// Download request, so response returned in file
				HTTPResponseWrapper result = new HTTPResponseWrapper(httpResponse.code, httpResponse.reasonPhrase, httpResponse.mimeType, response, null);
				if (returnCookies) {
					result.setCookieStore(cookieStore);
				}
				return result;
			}
			
			
		} catch (Exception e) {
			// Every exception from client creation, login or execution is wrapped in a
			// RuntimeException, so callers see no checked exception.
			throw new RuntimeException("Error executing REST GET request " + e, e);
		} finally {
			// Runs on every exit path, logging the milliseconds elapsed since startGet.
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "executeRESTGetRequest", System.currentTimeMillis() - startGet, "< Exiting");
			}
		}
		// Reached only through break request, with the handler's exception as the cause.
		throw new RuntimeException("Error executing REST GET request - " + httpResponse.exception, httpResponse.exception);
	}
	
	protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, String what, String csrfToken, HttpEntity payload) {
		return executeRESTPostRequest(log, rConfig, url, headers, AUTHTARGET.CP4BA, what, csrfToken, payload);
	}

	/**
	 * A non-null cookie store is given to the client factory for this POST; null selects the plain
	 * client.
	 */
	protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, String what, String csrfToken, HttpEntity payload, CookieStore cookieStore) {
		return executeRESTPostRequest(log, rConfig, url, headers, AUTHTARGET.CP4BA, what, csrfToken, payload, cookieStore);
	}

	protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String what, String csrfToken, HttpEntity payload) {
		// Defaults user and password to the admin credentials in rConfig and uses no cookie store.
		return executeRESTPostRequest(log, rConfig, url, headers, authTarget, rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, what, csrfToken, payload, null);
	}
	
	protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String what, String csrfToken, HttpEntity payload, CookieStore cookieStore) {
		return executeRESTPostRequest(log, rConfig, url, headers, authTarget, rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, what, csrfToken, payload, cookieStore);
	}
	
	protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String user, String password, String what, String csrfToken, HttpEntity payload) {
		return executeRESTPostRequest(log, rConfig, url, headers, authTarget, user, password, what, csrfToken, payload, null);
	}

	/**
	 * Full POST: unlike GET there is no file download path, the payload is optional, and the
	 * caller supplies the cookie store instead of a flag.
	 */
	protected static HTTPResponseWrapper executeRESTPostRequest(ILog log, RetrievalConfig rConfig, String url, List<Header> headers, AUTHTARGET authTarget, String user, String password, String what, String csrfToken, HttpEntity payload, CookieStore cookieStore) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long startPost = System.currentTimeMillis();
	
		HTTPStringBodyResponse httpResponse = null;
		request: try (CloseableHttpClient httpclient = (cookieStore != null)?HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.CP, null, cookieStore):HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.CP)) {
			// Add POST request	
			HttpPost httpPost = new HttpPost(url);
			
			if (payload!=null) {
				httpPost.setEntity(payload);
			}
			
			// The JSON Accept header is set before the caller headers, so a caller Accept replaces
			// it.
			httpPost.setHeader(new BasicHeader("Accept", ContentType.APPLICATION_JSON.getMimeType()));
			
			// add any provided headers to Post Request
			if (headers!=null && !headers.isEmpty()) {
				for (Header h: headers) {
					httpPost.setHeader(h);
				}
			}
			
			// Execute request
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "executeRESTPostRequest", "> Entering - " + what + " - Post URL '" + httpPost + "' - AuthTarget '" + authTarget + "'");
			}
				
			// If needed add OAuth header
			Header oauth = loginToCP(log, rConfig.cp4baVersion, authTarget, httpclient, rConfig.iamIdentityUrl, rConfig.cpdUrl, rConfig.umsSSOUrl, rConfig.umsClientId, rConfig.umsClientSecret, null, null, user, password, null, null, rConfig.disableSSLCheck);
			httpPost.setHeader(oauth);
			
			if (csrfToken!=null) {
				Header csrfTokenHeader = new BasicHeader("BPMCSRFToken", csrfToken);
				httpPost.setHeader(csrfTokenHeader);
			}

			
			// No binary flag or file is passed here, unlike the GET path.
			HTTPRspHandler responseHandler = new HTTPRspHandler(null);
			httpResponse = httpclient.execute(httpPost, responseHandler);

			if (httpResponse.exception != null) {
				// reported after the client has been closed
				break request;
			}
			
			String responseBody = httpResponse.responseBody;
			// Same rule as GET: an exact application/json mime type, ignoring case, selects true
			// as the fourth wrapper argument.
			if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(httpResponse.mimeType)) {
				if (isFinestLoggable) {
					try {
					// Always parsed as a JSONObject, so a JSON array body fails here and the catch
					// logs the raw body, its length and the stack trace instead.
					log.log(LogLevel.FINEST, CLASSNAME, "executeRESTPostRequest", "'" + httpPost + "' - " + what + " - Status " + httpResponse.code + " -\nResponse:\n" + new JSONObject(responseBody).toString(1));
					} catch(Exception e) {
						// For a 120-character body the text reads Response (120), and a null body
						// reads Response (null).
						log.log(LogLevel.FINEST, CLASSNAME, "executeRESTPostRequest", "'" + httpPost + "' - " + what + " - Status " + httpResponse.code + " -\nResponse " + (responseBody==null?"(null)":"(" + responseBody.length() + ")") + ":\n" + responseBody + "\nException: " + e + "\n" + Util.getStacktrace(e) );
					}
					
				} 
				return new HTTPResponseWrapper(httpResponse.code, httpResponse.reasonPhrase, httpResponse.mimeType, true, null, responseBody);
			} else {
				if (isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, "executeRESTPostRequest", "'" + httpPost + "' - " + what + " - Status 200 -\nResponse:\n" + responseBody);
				} 
				
				return new HTTPResponseWrapper(httpResponse.code, httpResponse.reasonPhrase, httpResponse.mimeType, false, null, responseBody);
			}
			
		} catch (Exception e) {
			// Includes what, the caller's label for the request, so the message names the failing
			// operation.
			throw new RuntimeException("Error executing REST POST request '" + what + "' - " + e, e);
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "executeRESTPostRequest", System.currentTimeMillis() - startPost, "< Exiting");
			}
		}	
		// Reached only through break request, after the client is closed.
		throw new RuntimeException("Error executing REST POST request - " + httpResponse.exception, httpResponse.exception);
	}
	
}
