/*
 * Fetches the PakInstaller ocp-console HTML page, pulls the OpenShift web console URL and the oc
 * login command out of it with regular expressions, and trades the user and password from that
 * command for an OAuth access token. getOCPConnectionInfo drives the flow: it calls
 * retrieveDaffyOCPConsolePage inside a retry loop of up to MAXREPEAT attempts, parses the page,
 * then calls retrieveAuthorization once and packs the results into an OCPConnectionInfo. The only
 * shared state is the static patterns and retry settings. Failures reach the caller as
 * RetrieveOCPTokenException or RuntimeException.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.connector;

import com.ibm.dba.swat.cp4ba.deployment.config.RetrieveOCPTokenException;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.http.HTTPRspHandler;
import com.ibm.dba.swat.cp4ba.util.http.HTTPStringBodyResponse;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;
import com.ibm.dba.swat.cp4ba.util.http.URLWithCredentialsHandler;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.message.BasicHeader;

/**
 * Static-only helper; every method takes the logger and the disableSSLCheck flag from its caller,
 * and the only public entry points are getOCPConnectionInfo and main.
 */
public class PakInstallerConnector {

	/**
	 * Used as the logger key for all level checks and log calls in this class.
	 */
	public static final String CLASSNAME = PakInstallerConnector.class.getName();

    /**
     * Total number of page fetch and parse attempts in getOCPConnectionInfo, counting the first
     * one, so 5 means at most four retries.
     */
    private static int MAXREPEAT = 5;
    /**
     * Pause in milliseconds between attempts; most retry paths wait this long, but a page without
     * the oc login line is retried at once.
     */
    private static int SLEEPTIME = 500;

	private static final String DAFFY_OCP_CONSOLE_PAGE = "ocp-console.html";
	
	private static final String OCWEBCONSOLE 				= "OpenShift Web Console.*https://(.*)";
	private static final Pattern OCWEBCONSOLE_PATTERN 		= Pattern.compile(OCWEBCONSOLE, Pattern.MULTILINE);
	
	/**
	 * Group 1 is the text between "oc login " and the single character just before
	 * "--insecure-skip-tls-verify", which drops the separating space.
	 */
	private static final String OCLOGINCOMMNAND 			= "OC Login command.*oc login (.*).--insecure-skip-tls-verify";
	private static final Pattern OCLOGINCOMMAND_PATTERN 	= Pattern.compile(OCLOGINCOMMNAND, Pattern.MULTILINE);
	
	/**
	 * Applied to group 1 of the login pattern; groups are host suffix after "api", port, user and
	 * password, in that order.
	 */
	private static final String EXTRACTINFOS 				= "https:\\/\\/api(.*):(.*) -u (.*) -p (.*)";
	private static final Pattern EXTRACTINFOS_PATTERN 		= Pattern.compile(EXTRACTINFOS, Pattern.MULTILINE);
	
	/**
	 * Marker searched for in the OAuth Location header; the token starts right after it.
	 */
	private static final String ACCESSTOKENTOKEN			= "access_token=";
	
	/**
	 * Appended to the retrieval and extraction error messages so the caller sees the same hint on
	 * each of them.
	 */
	private static final String PAKINSTALLEREXTRACTERROR_HINT= " - This may be intermittend, so please try again or fallback to using OC login server and OC login token";
	private static final String PAKINSTALLEREXTRACTERROR_OCLOGINLINE= "OC Web Console line could not be extracted from PakInstaller ocp-console page" + PAKINSTALLEREXTRACTERROR_HINT;

	
    /**
     * Issues one authenticated GET for the ocp-console page and returns status, reason, mime type
     * and body as a wrapper; it returns for non-200 statuses too, leaving status checks to
     * getOCPConnectionInfo.
     */
    private static HTTPResponseWrapper retrieveDaffyOCPConsolePage(ILog log, boolean disableSSLCheck, String pakInstallerOCPPageUrl) {
        final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        final boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
        
        long startCall 		= System.currentTimeMillis();
        String url = pakInstallerOCPPageUrl + (pakInstallerOCPPageUrl.endsWith("/") ? DAFFY_OCP_CONSOLE_PAGE : 
			(
				"/" + DAFFY_OCP_CONSOLE_PAGE
			)
		);
        // The credentials are taken from the URL itself; baseUrl is requested and username and
        // password go into a Basic auth header.
        URLWithCredentialsHandler urlWithCredentialsHandler = new URLWithCredentialsHandler(url);
        HTTPStringBodyResponse responseHandlerResult = null;
        try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, disableSSLCheck, HttpUtil.TARGET.CP)) {
            final HttpGet httpGet = new HttpGet(urlWithCredentialsHandler.baseUrl);
            httpGet.setHeader(HttpUtil.getBasicAuthHeader(urlWithCredentialsHandler.username, urlWithCredentialsHandler.password));
            if (isFineLoggable) {
                log.log(LogLevel.FINE, CLASSNAME, "retrieveDaffyOCPConsolePage", "> Entering - URL '" + httpGet + "'");
            }
            // Null means no response headers are captured; only the body, status and mime type are
            // needed here.
            HTTPRspHandler responseHandler = new HTTPRspHandler(null);
            responseHandlerResult = httpclient.execute(httpGet, responseHandler);
            // A non-null exception in the handler result skips both returns and falls through to
            // the throw after the finally block.
            if (responseHandlerResult.exception == null) {
                String responseString = responseHandlerResult.responseBody;
                // Both branches return the same wrapper; the mime type only decides whether an
                // empty body is logged with a placeholder.
                if (ContentType.TEXT_HTML.getMimeType().equalsIgnoreCase(responseHandlerResult.mimeType)) {
                    if (isFinestLoggable) {
                        log.log(LogLevel.FINEST, CLASSNAME, "retrieveDaffyOCPConsolePage",
                                "GET '" + httpGet + "' - Status " + responseHandlerResult.code + " (" + responseHandlerResult.reasonPhrase + ")"
                                    + "\nResponse:\n" + ( responseString != null ? responseString: "-empty-")
                                );
                    }
                    return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, false, null, responseString);
                } else {
                    if (isFinestLoggable) {
                        log.log(LogLevel.FINEST, CLASSNAME, "retrieveDaffyOCPConsolePage",
                                "GET '" + httpGet + "' - Status " + responseHandlerResult.code + " (" + responseHandlerResult.reasonPhrase + ")"
                                    + "\nResponse:\n" + responseString
                                );
                    }
                    return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, false, null, responseString);
                }
            }
        } catch (Exception e) {
            // Any failure, including a connection error, is wrapped unchecked;
            // getOCPConnectionInfo catches it and counts it as a failed attempt.
            throw new RuntimeException("Error executing GET request " + e, e);
        } finally {
            if (isFineLoggable) {
                log.log(LogLevel.FINE, CLASSNAME, "retrieveDaffyOCPConsolePage", System.currentTimeMillis() - startCall, "< Exiting");
            }

        }
        // the response handler reported an exception
        throw new RuntimeException("Error executing GET request - " + responseHandlerResult.exception, responseHandlerResult.exception);
	}

	/**
	 * Performs the OpenShift implicit-grant request for openshift-challenging-client with Basic
	 * auth and reads the token from the redirect target in the Location header instead of from the
	 * body.
	 */
	private static String retrieveAuthorization(ILog log, boolean disableSSLCheck, String oauthURL, String username, String password) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		
		long startCall 		= System.currentTimeMillis();
		String url = oauthURL + (oauthURL.endsWith("/") ? "oauth/authorize?client_id=openshift-challenging-client&response_type=token" : 
			(
				"/oauth/authorize?client_id=openshift-challenging-client&response_type=token"
			)
		);

        // Unlike the page fetch, this client is built with an extra true argument.
        try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, disableSSLCheck, true, HttpUtil.TARGET.CP)) {
        	final HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader(HttpUtil.getBasicAuthHeader(username, password));
        	
			httpGet.setHeader(new BasicHeader("X-CSRF-Token", "xxx"));
            httpGet.setHeader(new BasicHeader("Accept", "*/*"));
            if (isFineLoggable) {
                log.log(LogLevel.FINE, CLASSNAME, "retrieveAuthorization", "> Entering - URL '" + httpGet + "'");
            }
            // Asks the handler to capture the Location header so it shows up in
            // responseHeadersMap.
            HTTPRspHandler responseHandler = new HTTPRspHandler(Arrays.asList(new String[] {"Location"}));
            HTTPStringBodyResponse responseHandlerResult = httpclient.execute(httpGet, responseHandler);
        	String responseString = responseHandlerResult.responseBody;
            if (isFinestLoggable) {
            	log.log(LogLevel.FINEST, CLASSNAME, "retrieveAuthorization", "> Response '" + responseString + "'");
            }
            Map<String, String> responseHeadersMap = responseHandlerResult.responseHeadersMap;
            String locationHeaderValue = responseHeadersMap.get("Location");

            if (locationHeaderValue == null) {
            	throw new RetrieveOCPTokenException("Could not extract token from oauth response - Location header not found - Body\n" + responseString);
            }
            // The token is the access_token query parameter of the Location header
            
            int indexStart = locationHeaderValue.indexOf(ACCESSTOKENTOKEN);
            // Searches for "&" only from the marker onward, so earlier query parameters cannot end
            // the token too soon.
            int indexEnd = indexStart != -1 ? locationHeaderValue.indexOf("&", indexStart) : -1;
            if (indexStart == -1) {
            	throw new RetrieveOCPTokenException("Could not extract token from oauth response - " + ACCESSTOKENTOKEN + " not found");
            }
        	// Example: Location ".../implicit#access_token=abc&expires_in=86400" yields "abc";
        	// without a following "&" the token runs to the end of the string.
        	return indexEnd != -1 ? locationHeaderValue.substring(indexStart + ACCESSTOKENTOKEN.length(), indexEnd) : 
        		locationHeaderValue.substring((indexStart + ACCESSTOKENTOKEN.length()));
			} catch (Exception e) {
				// The RetrieveOCPTokenException thrown above for a missing header or marker is
				// also caught here and reaches the caller wrapped in RuntimeException.
				throw new RuntimeException("Error executing GET request " + e, e);
			} finally {
            if (isFineLoggable) {
                log.log(LogLevel.FINE, CLASSNAME, "retrieveAuthorization", System.currentTimeMillis() - startCall, "< Exiting");
            }
		}
	}
	
	/**
	 * Returns console URL, user, password, API URL and token; the loop only ends by return or
	 * exception, each failure path either continues after a pause or throws once counter reaches
	 * MAXREPEAT.
	 */
	public static OCPConnectionInfo getOCPConnectionInfo(ILog log, boolean disableSSLCheck, String pakInstallerOCPPageUrl) {
		final boolean isInfoLoggable = log.isInfoLoggable(CLASSNAME);

        int counter = 0;
        while (true) {
        	// Counted before the attempt, so log messages show attempts as 1/5 to 5/5.
        	counter++;
        	
        	HTTPResponseWrapper resp =	null;

            try {
            	resp = retrieveDaffyOCPConsolePage(log, disableSSLCheck, pakInstallerOCPPageUrl);
                // Only 200 counts as success; redirects and errors are retried the same way.
                if (resp.getResponseCode() != 200) {
                	if (isInfoLoggable) {
                    	log.logInfo(CLASSNAME, "getOCPConnectionInfo",  
                    			"PakInstaller ocp-console page could not be retrieved " +
                    			"- Response code '" + resp.getResponseCode() + "' (" + resp.getReasonPhrase() + ")" 
                    			+ " - Attempt " + counter + "/" + MAXREPEAT);
                    }
                    if (counter < MAXREPEAT) {
                    	try {
                            Thread.sleep(SLEEPTIME);
                        } catch (InterruptedException e1) {
                            // ignore
                        }
                        continue;
                    }
                	// On the last attempt this throw lands in the catch below, is logged a second
                	// time and is rethrown unchanged because it is already a
                	// RetrieveOCPTokenException.
                	throw new RetrieveOCPTokenException("PakInstaller ocp-console page could not be retrieved " +
                			"- Response code '" + resp.getResponseCode() + "' (" + resp.getReasonPhrase() + ")"
        					+ PAKINSTALLEREXTRACTERROR_HINT);
                }
            } catch (Exception e) {
                if (isInfoLoggable) {
                	log.logInfo(CLASSNAME, "getOCPConnectionInfo",  
                			"PakInstaller ocp-console page could not be retrieved " 
            				+ e.getMessage() + 
            				" - Attempt " + counter + "/" + MAXREPEAT);
                }
                // Same retry rule as for bad status codes, so connection failures and
                // RuntimeExceptions from the fetch also get MAXREPEAT tries.
                if (counter < MAXREPEAT) {
                	try {
                        Thread.sleep(SLEEPTIME);
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                    continue;
                }
                if (e instanceof RetrieveOCPTokenException) {
                	throw e;
                }
				throw new RetrieveOCPTokenException("PakInstaller ocp-console page could not be retrieved " 
						+ e.getMessage() + 
						PAKINSTALLEREXTRACTERROR_HINT, e);
            }
          
    		// process page content
    		String ocwebconsoleURL = null;
    		
    		// If the console line is missing, ocwebconsoleURL stays null and processing goes on;
    		// only the login line is required.
    		Matcher ocwebconsoleMatcher = OCWEBCONSOLE_PATTERN.matcher(resp.getAsString());
    		if (ocwebconsoleMatcher.find()) {
    			if (ocwebconsoleMatcher.groupCount() == 1) {
    				ocwebconsoleURL = "https://" + ocwebconsoleMatcher.group(1);
    			} else {
	            	if (isInfoLoggable) {
	            		log.logInfo(CLASSNAME, "getOCPConnectionInfo",  
                			"Page content retrieved\n" + resp.getPrettyFormatted() + "\n" +
                			"Found " + ocwebconsoleMatcher.groupCount() + " regex groups"
                			+ " - Attempt " + counter + "/" + MAXREPEAT);
                    }
                    if (counter < MAXREPEAT) {
                    	try {
                            Thread.sleep(SLEEPTIME);
                        } catch (InterruptedException e1) {
                            // ignore
                        }
                        continue;
                    }
	    			throw new RetrieveOCPTokenException(PAKINSTALLEREXTRACTERROR_OCLOGINLINE);
    			}
    		}
    		
    		String ocPLoginCommandLine = null;
    		String ocPLoginAPIURL = null;
    		String ocPLoginOAuthURL = null;
    		String ocPLoginUsername = null;
    		String ocPLoginPassword = null;
    		
    		Matcher ocloginCommandMatcher = OCLOGINCOMMAND_PATTERN.matcher(resp.getAsString());
    		if (ocloginCommandMatcher.find()) {
    			if (ocloginCommandMatcher.groupCount() == 1) {
    				ocPLoginCommandLine = ocloginCommandMatcher.group(1);
    				// Prefixes that the host suffix from the login command completes below.
    				ocPLoginOAuthURL = "https://oauth-openshift.apps";
    				ocPLoginAPIURL = "https://api";
    				Matcher extractInfosMatcher = EXTRACTINFOS_PATTERN.matcher(ocPLoginCommandLine);
    			    // If this does not match, the page is fetched again, up to MAXREPEAT attempts in
    			    // all.
    			    if (extractInfosMatcher.find()) {
    			    	if (extractInfosMatcher.groupCount() == 4) {
    			    		ocPLoginOAuthURL += extractInfosMatcher.group(1);
    			    		ocPLoginAPIURL += extractInfosMatcher.group(1) + ":" + extractInfosMatcher.group(2);
    			    		ocPLoginUsername = extractInfosMatcher.group(3);
    			    		// Because group 4 is greedy, the password runs to the end of the
    			    		// extracted command line.
    			    		ocPLoginPassword = extractInfosMatcher.group(4);
    			    	} else {
    			    		log.logInfo(CLASSNAME, "getOCPCredentials",  
        			    			"OC Login command line '" + ocPLoginCommandLine + "', Found " + extractInfosMatcher.groupCount() + " regex groups");
    			    		if (counter < MAXREPEAT) {
    	                    	try {
    	                            Thread.sleep(SLEEPTIME);
    	                        } catch (InterruptedException e1) {
    	                            // ignore
    	                        }
    	                        continue;
    	                    }
    		    			throw new RetrieveOCPTokenException("Could not extract URL, username, and password from OC Login command line of PakInstaller ocp-console page" +
    		    					PAKINSTALLEREXTRACTERROR_HINT);
    			    	}
    				} else {
    					if (isInfoLoggable) {
    						log.logInfo(CLASSNAME, "getOCPConnectionInfo",  
    								"OC Login command line '" + ocPLoginCommandLine + "' does not match the expected format"
    								+ " - Attempt " + counter + "/" + MAXREPEAT);
    					}
    					if (counter < MAXREPEAT) {
    						try {
    							Thread.sleep(SLEEPTIME);
    						} catch (InterruptedException e1) {
    							// ignore
    						}
    						continue;
    					}
    					throw new RetrieveOCPTokenException("Could not extract URL, username, and password from OC Login command line of PakInstaller ocp-console page" +
    							PAKINSTALLEREXTRACTERROR_HINT);
    				}
    			} else {
		            if (isInfoLoggable) {
		            	log.logInfo(CLASSNAME, "getOCPConnectionInfo",  
	                			"Page content retrieved\n" + resp.getPrettyFormatted() + "\n" +
	                			"Found " + ocwebconsoleMatcher.groupCount() + " regex groups"
	                			+ " - Attempt " + counter + "/" + MAXREPEAT);
		            }
		            if (counter < MAXREPEAT) {
                    	try {
                            Thread.sleep(SLEEPTIME);
                        } catch (InterruptedException e1) {
                            // ignore
                        }
                        continue;
                    }
	    			throw new RetrieveOCPTokenException(PAKINSTALLEREXTRACTERROR_OCLOGINLINE);
    			}
    		} else {
    			if (isInfoLoggable) {
    				log.logInfo(CLASSNAME, "getOCPConnectionInfo",  
                			"Page content retrieved\n" + resp.getPrettyFormatted()
                			+ " - Attempt " + counter + "/" + MAXREPEAT);
    			}
    			// retry immediately, without waiting
    			if (counter < MAXREPEAT) {
                    continue;
                }
    			throw new RetrieveOCPTokenException(PAKINSTALLEREXTRACTERROR_OCLOGINLINE);
    		}
		    
    		// Called once outside the try above, so a failure in the token request is not retried
    		// and reaches the caller as a RuntimeException.
    		String ocPLoginAuthorization = retrieveAuthorization(log, disableSSLCheck, ocPLoginOAuthURL, ocPLoginUsername, ocPLoginPassword);
    			
		    // Argument order: console URL (null if its line was missing), user, password, API URL,
		    // access token.
		    return new OCPConnectionInfo(ocwebconsoleURL,
		    		ocPLoginUsername,
		    		ocPLoginPassword,
		    		ocPLoginAPIURL,
		    		ocPLoginAuthorization);
        }
	}

	/**
	 * Manual run that logs at the finest level and skips SSL certificate checks, then prints the
	 * resolved connection info.
	 */
	public static void main(String[] args) {
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		// Credentials are embedded in the URL as user:password@host, the form
		// retrieveDaffyOCPConsolePage expects.
		String pakInstallerOCPPageUrl = "https://pakinstaller:<password>@bastion.example:32443/";
		OCPConnectionInfo ocpConnectionInfo = getOCPConnectionInfo(log, true, pakInstallerOCPPageUrl);
		System.out.println(ocpConnectionInfo);
	}

}
