/*
 * Drives a BAS server over HTTP: it logs in, then searches, creates and imports projects, reads
 * snapshots, assets, principals, collaborators and connection assets, and publishes automation
 * services. A BASLoginContext is produced by loginToBAS, and every other public method takes that
 * context. The context supplies the base URL and the cookie store, and each REST call made through
 * the inherited executeRESTGetRequest and executeRESTPostRequest helpers sends that cookie store,
 * so a caller must log in first and then reuse the context. Most query methods report failure by
 * logging at FINE and returning null, false or an empty list rather than throwing, while the login
 * page loaders wrap transport errors in RuntimeException. Publishing chains these calls in order:
 * project search, common assets, default principals, the publish POST and then task polling.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.tools.util.bas.StudioConfig;
import com.ibm.dba.swat.cp4ba.util.BaseCP4BAHttpRetriever;
import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.HttpUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so session state travels in the BASLoginContext that loginToBAS returns.
 * Besides constants, the only shared static object is the custom redirect strategy used while
 * loading the login pages.
 */
public class BASManageUtilStatefull extends BaseCP4BAHttpRetriever {

    /**
     * Used as the logger source name in every log call and for the FINE and FINEST level checks.
     */
    public static final String CLASSNAME = BASManageUtilStatefull.class.getName();

    /**
     * Form login target on the IAM identity host. The 2103-and-newer login appends it to
     * rConfig.iamIdentityUrl, and performFormBasedCloudPakLogin posts j_username and j_password to
     * the resulting URL.
     */
    private static final String IAM_SECURITY_POST = "/oidc/j_security_check";
    private static final String IAM_APPENDASSETS = "/common-nav/api/v1/login?callback=appendAssets";

    /**
     * Appended to cpdUrl to get the studio page that the 2103-and-newer login loads first. Loading
     * it goes through the IAM redirect chain that loadPageForURL2103OrNewer follows.
     */
    private static final String BAS_2103 = "/bas/BAStudio/";
    /**
     * Posted to with the cookies gathered by the page load. A 201 JSON reply carrying csrf_token
     * completes the login.
     */
    private static final String BAS_LOGIN = "/bas/artmgt/system/login";
    private static final String STUDIOCONFIG = "/bas/dba/studio/repo/config?context=bastudio";
    /**
     * Project search templates. The single %s receives the URL-encoded name through
     * String.replace, not String.format, because the templates already contain %2C-encoded commas
     * that String.format would read as format specifiers. offset=0&size=1000 fetches one page of
     * up to 1000 projects, and no further pages are requested.
     */
    private static final String APP_APPSEARCH = "/bas/dba/studio/repo/projects?type=app&filter=not_archived%2Cnot_template%2Cnot_toolkit%2Cregular_app&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
    private static final String APP_TKSEARCH = "/bas/dba/studio/repo/projects?type=general%2Capp&filter=not_archived%2Cnot_template%2Ctoolkit&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
    private static final String APP_TMPLSEARCH = "/bas/dba/studio/repo/projects?type=app&filter=not_archived%2Ctemplate%2Cnot_toolkit%2Cregular_app&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";

    /**
     * Workflow variants of the same search. Solutions cover both processapp and casesolution
     * types, toolkits also include general projects, and templates flip the template filter. The
     * %s slot is filled the same way.
     */
    private static final String WF_PASEARCH = "/bas/dba/studio/repo/projects?type=processapp%2Ccasesolution&filter=not_archived%2Cnot_template%2Cnot_toolkit&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
    private static final String WF_TKSEARCH = "/bas/dba/studio/repo/projects?type=general%2Cprocessapp&filter=not_archived%2Cnot_template%2Ctoolkit&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
    private static final String WF_TEMPLATESEARCH = "/bas/dba/studio/repo/projects?type=processapp%2Ccasesolution&filter=not_archived%2Ctemplate%2Cnot_toolkit&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";

    /**
     * Carries an empty search term, so searchForADSProject does the matching by display_name on
     * the client side.
     */
    private static final String ADS_SEARCH = "/bas/dba/studio/repo/projects?type=decision&filter=not_archived%2Cnot_template%2Cnot_toolkit&sort_by=recently_updated(desc)&search=&offset=0&size=1000";
    /**
     * Content projects are requested without a search term or page size. searchForBASProject
     * filters the returned list by display name and acronym itself.
     */
    private static final String ADP_SEARCH = "/bas/dba/studio/repo/projects?type=content&filter=not_archived%2Cnot_template%2Cnot_toolkit";
    private static final String QUERYCONNECTIONSASSETS = "/bas/dba/studio/platform/connection-assets";
    private static final String QUERYAUTOMATIONSERVICEIMPORTER = "/bas/rest/bpm/wle/v1/designerExtension/automationServiceImporter/getAll";
    private static final String CREATEPROJECT = "/bas/dba/studio/repo/projects";
    
    /**
     * Filled by String.format with the URL-encoded project id, then the default branch name and
     * the snapshot name, which are inserted without encoding.
     */
    private static final String COMMONASSETS = "/bas/dba/studio/repo/projects/%s/branches/%s/snapshots/%s/common-assets";
    /**
     * repo_id and project_id are formatted in as given, without URL encoding.
     */
    private static final String DEFAULTPRINCIPLES = "/bas/dba/studio/platform/common-assets-default-principals?repo_id=%s&project_id=%s";
    private static final String ASSETPUBLISHER = "/bas/dba/studio/platform/common-assets-publisher-2";
    /**
     * Same path as ADDCOLLABORATORS. The HTTP method decides whether collaborators are read (GET)
     * or added (POST).
     */
    private static final String COLLABORATORS = "/bas/dba/studio/repo/projects/%s/principals";
    private static final String ADDCOLLABORATORS = "/bas/dba/studio/repo/projects/%s/principals";
    
    
    private static final String IMPORTPROJECT = "/bas/dba/studio/repo/projects/import";
    /**
     * %s is the task id that publishAssets returns. queryAsyncExecStatus polls this resource for
     * the task's state.
     */
    private static final String TASKENQUERY = "/bas/dba/studio/platform/tasks/%s";
    
    /**
     * Formatted with the URL-encoded project id and the unencoded default branch name.
     */
    private static final String QUERYSNAPSHOTS = "/bas/dba/studio/repo/projects/%s/branches/%s/snapshots";
    
    
    private static final String GETSYSTEMCONFIGURATION = "/bas/artmgt/system/configuration";

    
    /**
     * One static instance is passed to every HTTP client built by the login page loaders. The REST
     * calls made after login get a fresh DefaultRedirectStrategy or null instead.
     */
    private static RedirectStrategy CUSTOMREDIRECTSTRATEGY = new CustomRedirectStrategy();

    /**
     * Rewrites redirect Location values before the client follows them during the IAM login chain.
     * All other redirect behaviour is inherited from DefaultRedirectStrategy.
     */
    private static class CustomRedirectStrategy extends DefaultRedirectStrategy {

	@Override
	protected URI createLocationURI(String location) throws ProtocolException {
	    try {
		    // encode the unescaped space in the openid scope parameter
		    if (location.contains("scope=openid email")) {
			location = location.replace("scope=openid email", "scope=openid%20email");
		    }
		    // new URI throws URISyntaxException on a raw space, so the scope rewrite has to run
		    // before this line. Only that exact literal is repaired, and any other unescaped
		    // character still ends in the ProtocolException below. normalize removes dot segments
		    // before the builder splits the URI.
		    URIBuilder b = new URIBuilder(new URI(location).normalize());
		    String host = b.getHost();
		    if (host != null) {
			// The host is lower-cased with Locale.ROOT so the result does not depend on the JVM
			// default locale, for example the Turkish dotless i.
			b.setHost(host.toLowerCase(Locale.ROOT));
		    }
		    // An empty path is replaced by a single empty segment, which builds as the root path,
		    // so a redirect to a bare host still gets a path.
		    if (b.isPathEmpty()) {
			b.setPathSegments((String) "");
		    }
		    return b.build();
	    }

	    catch (final URISyntaxException ex) {
		// Wrapping the error as ProtocolException lets the client's redirect handling report the
		// bad Location, and it keeps the offending location text in the message.
		throw new ProtocolException("Invalid redirect URI: " + location, ex);
	    }
	}

    }

 
    /**
     * Chooses the login flow by CP4BA version. For 2103 and newer, the BAS base URL is cpdUrl, and
     * the page loaded to trigger login is cpdUrl plus /bas/BAStudio/. For 2102, loginToBAS2102
     * only builds a context with an empty base URL. Any other version throws
     * IllegalArgumentException, and the finally block still logs the exit time.
     */
    public static BASLoginContext loginToBAS(ILog debug, RetrievalConfig rConfig) {
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "loginToBAS", "> Entering");
	}
	try {
	    if (rConfig.cp4baVersion.isCP4BA2103OrNewer()) {
		return loginToBAS2103AndNewer(debug, rConfig, rConfig.cpdUrl, rConfig.cpdUrl + BAS_2103);
	    } else if (rConfig.cp4baVersion.isCP4BA2102()) {
		return loginToBAS2102(debug, rConfig, "");
	    } else {
		throw new IllegalArgumentException("CP4BA version '" + rConfig.cp4baVersion + "' is not supported");
	    }
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "loginToBAS", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }

    /**
     * Builds a context from the given baseUrl with no cookie store, no CSRF token and the last
     * flag false.
     */
    private static BASLoginContext loginToBAS2102(ILog debug, RetrievalConfig rConfig, String baseUrl) {
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "loginToBAS2102", "> Entering - baseUrl '" + baseUrl + "'");
	}
	try {
	    return new BASLoginContext(debug, rConfig, baseUrl, null, null, false);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "loginToBAS2102", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }

    /**
     * Two-step login. First the studio page at baseUrl is loaded, which follows the IAM redirects
     * and, if a login page appears, posts the admin credentials to the IAM form. The cookies
     * collected there are then sent with a JSON POST to the BAS login endpoint under basBaseUrl.
     * Only a 201 JSON reply containing csrf_token yields a context built with the cookie store,
     * the token and true. Every other reply yields nulls and false, so callers must inspect the
     * context, although errors in the page load itself still propagate as RuntimeException.
     */
    private static BASLoginContext loginToBAS2103AndNewer(ILog debug, RetrievalConfig rConfig, String basBaseUrl, String baseUrl) {
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "loginToBAS2103AndNewer", "> Entering - baseUrl '" + baseUrl + "'");
	}
	try {
	    // The IAM form URL and the studio page URL are passed separately. The page is requested
	    // first, and the form is posted to the IAM URL only when the page turns out to be the
	    // login page.
	    HTTPResponseWrapper basPageResponse = loadPageForURL2103OrNewer(debug, rConfig.disableSSLCheck, rConfig.iamIdentityUrl + IAM_SECURITY_POST, baseUrl,
		    rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, "Load BA Studio");
	    // A non-200 page load is reported on the console as well as in the FINE log, because the
	    // returned context tells the caller nothing about the cause.
	    if (basPageResponse.getResponseCode() != 200) {
		if (isFineLoggable) {
		    debug.log(LogLevel.FINE, CLASSNAME, "loginToBAS2103AndNewer", "Unable to log in to BA Studio - response code '" + basPageResponse.getResponseCode()
			    + "', response phrase '" + basPageResponse.getReasonPhrase() + "'");
		}
	        SysOut.println("    Unable to log in to BA Studio - response code '" + basPageResponse.getResponseCode()
		+ "', response phrase '" + basPageResponse.getReasonPhrase() + "'");    
		return new BASLoginContext(debug, rConfig, basBaseUrl, null, null, false);
	    } else { // 'refresh_groups': True, 'requested_lifetime': '7200', "avoidBasicAuthChallenge":true}
		// This cookie store was filled by the page load and by the IAM form POST. Passing it to
		// the login POST is what carries the authenticated session over to BAS.
		CookieStore cookieStore = basPageResponse.getCookieStore();
		HttpEntity httpEntity = new StringEntity("{\"refresh_groups\":true,\"requested_lifetime\":7200,\"avoidBasicAuthChallenge\":true}",
			ContentType.APPLICATION_JSON);
		// No extra headers and a null redirect strategy are passed, so the cookies in cookieStore
		// are what identify the session for this POST.
		HTTPResponseWrapper loginRsp = executeRESTPostRequest(debug, rConfig, cookieStore, null, basBaseUrl + BAS_LOGIN, null, AUTHTARGET.CP4BA, "Login", httpEntity,
			null);
		// Success is recognised only by status 201. A 200 or any other code goes to the failure
		// branch, which logs the pretty-formatted body.
		if (loginRsp.getResponseCode() == 201) {
		    if (loginRsp.isJSON()) {
			JSONObject loginRespJSON = loginRsp.getAsJSONObject();
			// The token is kept in the context. getArtmgtSystemConfig sends it back as the
			// BPMCSRFToken header.
			if (loginRespJSON.has("csrf_token")) {
			    return new BASLoginContext(debug, rConfig, basBaseUrl, cookieStore, loginRespJSON.getString("csrf_token"), true);
			} else {
			    return new BASLoginContext(debug, rConfig, basBaseUrl, null, null, false);
			}

		    } else {
			return new BASLoginContext(debug, rConfig, basBaseUrl, null, null, false);
		    }
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "loginToBAS2103AndNewer", "Unable to login to BAS - response code '" + loginRsp.getResponseCode()
				+ "', response phrase '" + loginRsp.getReasonPhrase() + "' Response: " + loginRsp.getPrettyFormatted());
		    }
		    SysOut.println("    Unable to login to BAS  - response code '" + loginRsp.getResponseCode()
			    + "', response phrase '" + loginRsp.getReasonPhrase() + "' Response: " + loginRsp.getPrettyFormatted());	    
		    return new BASLoginContext(debug, rConfig, basBaseUrl, null, null, false);
		}
		
	    }
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "loginToICN2103AndNewer", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }

  
    /**
     * 2102 variant of the page loader. Unlike the 2103-and-newer path, when the login page appears
     * it first GETs iamAssetUrl and adds a loginType=LDAP cookie before posting the credentials.
     * That cookie is scoped to the asset URL's host, path / and secure, so it accompanies the
     * following form login to the IAM host.
     */
    private static HTTPResponseWrapper loadPageForURL2102(ILog debug, boolean disableSSLCheck, String iamFormBasedLoginUrl, String iamAssetUrl, String restServiceUrl,
	    String username, String password, String label) {
	boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
	long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "loadPageForURL2102", "> Entering - " + label + " - URL '" + restServiceUrl + "'");
	}
	try {
	    // A fresh cookie store is shared by every client created below. Cookies from the first
	    // GET, the asset GET and the form POST therefore accumulate in one place, and that store
	    // is handed back on the returned wrapper.
	    CookieStore cookieStore = new BasicCookieStore();
	    HTTPResponseWrapper firstCallOutput = initialGetRequest2102(debug, cookieStore, CUSTOMREDIRECTSTRATEGY, disableSSLCheck, restServiceUrl);
	    // A JSON answer means the GET reached the service without a login page, so the wrapper is
	    // returned with the cookie store and no form login is performed.
	    if (firstCallOutput.isJSON()) {
		if (isFinestLoggable) {
		    debug.log(LogLevel.FINEST, CLASSNAME, "loadPageForURL2102", "First call response:\n" + firstCallOutput.getPrettyFormatted());
		}
		firstCallOutput.setCookieStore(cookieStore);
		return firstCallOutput;
	    } else if (firstCallOutput.getAsString().contains("renderLoginComponent")) {
		// this is a Cloud Pak standard login page:
		// load the IAM assets and set the loginType cookie, then
		// perform the login via form based authentication
	        try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(disableSSLCheck, CUSTOMREDIRECTSTRATEGY,cookieStore)) {
	  
	            // The asset URL is loaded with the same cookie store, so any cookies it sets join
	            // the session before the form login.
	            HttpGet httpGet = new HttpGet(iamAssetUrl);
	            if (isFinestLoggable) {
	        	debug.log(LogLevel.FINEST, CLASSNAME, "loadPageForURL2102", "---> Load " + httpGet.getUri());
	            }
	            try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
	              // The RuntimeException thrown here for a non-200 status is caught by the catch
	              // below and wrapped again, and then once more by the outer catch. The caller
	              // sees the original cause nested under two messages.
	              if (response.getCode() != 200) {
	                  HttpEntity entity = response.getEntity();
	                  String responseBody = entity != null ? EntityUtils.toString(entity) : null;
	                  EntityUtils.consume(entity);
	                  throw new RuntimeException(
	              	    "Non 200 response for GET call " + restServiceUrl + " - Response Code " + response.getCode() + " (" + response.getReasonPhrase() + ") - " + responseBody);
	              }
	              HttpEntity entity = response.getEntity();				
	              // The body is discarded. Only the request's effects matter here: a confirmed 200
	              // and whatever cookies it set.
	              EntityUtils.consume(entity);
	              // The cookie is created on the client, not received from the server. Its domain
	              // is taken from the asset request's URI.
	              BasicClientCookie basicCookie = new BasicClientCookie("loginType", "LDAP");
	              basicCookie.setDomain(httpGet.getUri().getHost());
	              basicCookie.setPath("/");
	              basicCookie.setSecure(true);					
	              cookieStore.addCookie(basicCookie);

	            } catch (Exception ex) {
	        	throw new RuntimeException("Error executing GET call /common-nav/api/v1/login?callback=appendAssets " + ex, ex);
	            }
	        } catch (Exception ex) {
	            throw new RuntimeException("Error retrieving data for /common-nav/api/v1/login?callback=appendAssets " + ex, ex);
	        }
	        
	
		// Expects 200 after redirects. performFormBasedCloudPakLogin already throws on any other
		// code, and the check below adds the MIME type and pretty-formatted body to its message.
		HTTPResponseWrapper secondCallOutput = performFormBasedCloudPakLogin(debug, cookieStore, CUSTOMREDIRECTSTRATEGY, disableSSLCheck, iamFormBasedLoginUrl, username,
			password, 200);
		if (secondCallOutput.getResponseCode() != 200) {
		    throw new RuntimeException("Unexpected response - " + "responseCode '" + secondCallOutput.getResponseCode() + "', " + "mimeType '" + secondCallOutput.getMimeType() + "' - response body\n"
			    + secondCallOutput.getPrettyFormatted());
		}
		if (isFinestLoggable) {
		    debug.log(LogLevel.FINEST, CLASSNAME, "loadPageForURL2102", "Second call response:\n" + secondCallOutput.getPrettyFormatted());
		}
		secondCallOutput.setCookieStore(cookieStore);
		return secondCallOutput;
	    } else {
		// The reply is neither JSON nor a page containing the login marker, so the whole
		// unexpected body goes into the exception message.
		throw new RuntimeException("Get call '" + restServiceUrl + "' did neither produce JSON output nur was Cloud Pak login page - " + "MimeType '" + firstCallOutput.getMimeType()
			+ "', response body\n" + firstCallOutput.getAsString());
	    }
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "loadPageForURL2102", System.currentTimeMillis() - start, "< Exiting - " + label);
	    }
	}
    }

    /**
     * Loads restServiceUrl, and when the answer is the Cloud Pak login page rather than JSON, logs
     * in by posting the credentials to iamFormBasedLoginUrl. The login page is recognised only by
     * the text renderLoginComponent in the body. The returned wrapper carries the cookie store
     * shared by both requests, which the caller uses for the following BAS calls. label appears
     * only in log messages.
     */
    private static HTTPResponseWrapper loadPageForURL2103OrNewer(ILog debug, boolean disableSSLCheck, String iamFormBasedLoginUrl, String restServiceUrl, String username,
	    String password, String label) {
	boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
	long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "loadPageForURL2103OrNewer", "> Entering - " + label + " - URL '" + restServiceUrl + "'");
	}
	try {
	    // Cookies from the first GET's redirect chain have to be in this store before the form
	    // POST, because both HTTP clients are built on it.
	    CookieStore cookieStore = new BasicCookieStore();
	    HTTPResponseWrapper firstCallOutput = initialGetRequest2103AndNewer(debug, cookieStore, CUSTOMREDIRECTSTRATEGY, disableSSLCheck, restServiceUrl);
	    if (firstCallOutput.isJSON()) {
		if (isFinestLoggable) {
		    debug.log(LogLevel.FINEST, CLASSNAME, "loadPageForURL2103OrNewer", "First call response:\n" + firstCallOutput.getPrettyFormatted());
		}
		// initialGetRequest2103AndNewer builds its wrapper with a null cookie store, so the store
		// is attached here for the caller.
		firstCallOutput.setCookieStore(cookieStore);
		return firstCallOutput;
	    } else if (firstCallOutput.getAsString().contains("renderLoginComponent")) {
		// this is a Cloud Pak standard login page
		// perform the login via form based authentication

		HTTPResponseWrapper secondCallOutput = performFormBasedCloudPakLogin(debug, cookieStore, CUSTOMREDIRECTSTRATEGY, disableSSLCheck, iamFormBasedLoginUrl, username,
			password, 200);
		if (secondCallOutput.getResponseCode() != 200) {
		    throw new RuntimeException("Unexpected response - " + "responseCode '" + secondCallOutput.getResponseCode() + "', " + "mimeType '" + secondCallOutput.getMimeType()
			    + "' - response body\n" + secondCallOutput.getPrettyFormatted());
		}
		if (isFinestLoggable) {
		    debug.log(LogLevel.FINEST, CLASSNAME, "loadPageForURL2103OrNewer", "Perform form based cloud pak login response:\n" + secondCallOutput.getPrettyFormatted());
		}
		secondCallOutput.setCookieStore(cookieStore);
		return secondCallOutput;
	    } else {
		throw new RuntimeException("Get call '" + restServiceUrl + "' did neither produce JSON output nur was Cloud Pak login page - " + "MimeType '" + firstCallOutput.getMimeType()
			+ "', response body\n" + firstCallOutput.getAsString());
	    }
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "loadPageForURL2103OrNewer", System.currentTimeMillis() - start, "< Exiting - " + label);
	    }
	}
    }

    /**
     * Same GET and status handling as initialGetRequest2103AndNewer. The difference is that the
     * body and content-type details are handed to manualRedirect2102 to build the result, instead
     * of being wrapped directly.
     */
    private static HTTPResponseWrapper initialGetRequest2102(ILog debug, CookieStore cookieStore, RedirectStrategy redirectStrategy, boolean disableSSLCheck, String restServiceUrl) {
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "initialGetRequest", "> Entering - URL '" + restServiceUrl + "'");
	}
	try {
	    try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(disableSSLCheck, redirectStrategy, cookieStore)) {

		HttpGet httpGet = new HttpGet(restServiceUrl);
		try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
		    if (response.getCode() != 200) {
			HttpEntity entity = response.getEntity();
			String responseBody = entity != null ? EntityUtils.toString(entity) : null;
			EntityUtils.consume(entity);
			throw new RuntimeException(
				"Non 200 response for GET call " + restServiceUrl + " - Response Code " + response.getCode() + " (" + response.getReasonPhrase() + ") - " + responseBody);
		    }

		    // The content type, MIME type and charset are computed before the body is read, and
		    // all of them are passed on together with the body.
		    ContentType contentTypeObj = HttpUtil.getContentType(response);
		    String mimeType = HttpUtil.getMimeType(contentTypeObj, "application/json");
		    Charset charSet = HttpUtil.getCharset(contentTypeObj, Charset.forName("utf-8"));

		    HttpEntity entity = response.getEntity();
		    String responseBody = entity != null ? EntityUtils.toString(entity, charSet) : null;
		    EntityUtils.consume(entity);
		    return manualRedirect2102(debug, httpclient, cookieStore, httpGet, restServiceUrl, response, contentTypeObj, mimeType, charSet, responseBody);
		} catch (Exception ex) {
		    throw new RuntimeException("Error executing GET call " + restServiceUrl + " " + ex, ex);
		}
	    }

	} catch (Exception ex) {
	    throw new RuntimeException("Error retrieving data for " + restServiceUrl + " " + ex, ex);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "initialGetRequest", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }

    /**
     * Receives every detail of the previous GET but uses none of them. It only logs entry and exit
     * and returns null.
     */
    private static HTTPResponseWrapper manualRedirect2102(ILog debug, CloseableHttpClient httpclient, CookieStore cookieStore, HttpGet previousGetRequest, String previousReqUrl,
	    CloseableHttpResponse previousResponse, ContentType previousContentTypeObj, String previousMimeType, Charset previousCharSet, String previousRespBody) {
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "manualRedirect2102", "> Entering");
	}
	// no manual redirect is performed
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "manualRedirect2102", System.currentTimeMillis() - start, "< Exiting");
	}
	return null;
    }

  

    /**
     * Performs one GET, with redirects handled by the given strategy, so the status checked is
     * that of the final page. Any status other than 200 throws with the body included. Otherwise
     * the body is decoded with the charset HttpUtil.getCharset derives (UTF-8 is given as its
     * second argument). isJSON is set only when the MIME type equals application/json exactly, and
     * the wrapper's cookie store is left null.
     */
    private static HTTPResponseWrapper initialGetRequest2103AndNewer(ILog debug, CookieStore cookieStore, RedirectStrategy redirectStrategy, boolean disableSSLCheck,
	    String restServiceUrl) {
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "initialGetRequest", "> Entering - URL '" + restServiceUrl + "'");
	}
	try {
	    // try-with-resources closes the response and the client only after the body has been read
	    // into a String, so the returned wrapper holds no live stream.
	    try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(disableSSLCheck, redirectStrategy, cookieStore)) {

		HttpGet httpGet = new HttpGet(restServiceUrl);
		try (CloseableHttpResponse response = httpclient.execute(httpGet);) {
		    if (response.getCode() != 200) {
			HttpEntity entity = response.getEntity();
			String responseBody = entity != null ? EntityUtils.toString(entity) : null;
			EntityUtils.consume(entity);
			// This exception is caught by the inner catch and rewrapped, and then rewrapped again
			// by the outer catch.
			throw new RuntimeException(
				"Non 200 response for GET call " + restServiceUrl + " - Response Code " + response.getCode() + " (" + response.getReasonPhrase() + ") - " + responseBody);
		    }

		    ContentType contentTypeObj = HttpUtil.getContentType(response);
		    String mimeType = HttpUtil.getMimeType(contentTypeObj, "application/json");
		    Charset charSet = HttpUtil.getCharset(contentTypeObj, Charset.forName("utf-8"));

		    HttpEntity entity = response.getEntity();
		    String responseBody = entity != null ? EntityUtils.toString(entity, charSet) : null;
		    EntityUtils.consume(entity);
		    return new HTTPResponseWrapper(response.getCode(), response.getReasonPhrase(), mimeType, mimeType.equals("application/json"),
			    null, (responseBody));
		} catch (Exception ex) {
		    throw new RuntimeException("Error executing GET call " + restServiceUrl + " " + ex, ex);
		}
	    }

	} catch (Exception ex) {
	    throw new RuntimeException("Error retrieving data for " + restServiceUrl + " " + ex, ex);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "initialGetRequest", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }

    /**
     * Posts j_username, j_password and an empty loginButton as a URL-encoded form to the IAM login
     * URL. Redirects are followed by the given strategy, and cookies are read from and stored into
     * cookieStore. The final status must equal expectedResponseCode; otherwise a RuntimeException
     * carries the body. On success the body is wrapped as in initialGetRequest2103AndNewer, again
     * with a null cookie store.
     */
    private static HTTPResponseWrapper performFormBasedCloudPakLogin(ILog debug, CookieStore cookieStore, RedirectStrategy redirectStrategy, boolean disableSSLCheck,
	    String iamFormBasedLoginUrl, String username, String password, int expectedResponseCode) {

	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "performFormBasedCloudPakLogin", "> Entering");
	}
	try {
	    try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(disableSSLCheck, redirectStrategy, cookieStore)) {
		
		HttpPost httpPost = new HttpPost(iamFormBasedLoginUrl);
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("j_username", username));
		nvps.add(new BasicNameValuePair("j_password", password));
		nvps.add(new BasicNameValuePair("loginButton", ""));
		// UrlEncodedFormEntity percent-encodes special characters in the username and password,
		// which matches the explicit form Content-Type header set above.
		httpPost.setEntity(new UrlEncodedFormEntity(nvps));

		if (debug.isFinestLoggable(CLASSNAME)) {
		    debug.log(LogLevel.FINEST, CLASSNAME, "performFormBasedCloudPakLogin", "---> Load " + httpPost.getUri());
		}
		try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
		    // The status compared is the one after redirects. With expectedResponseCode 200, a
		    // login that ends on a 200 page passes this check.
		    if (expectedResponseCode != response.getCode()) {
			HttpEntity entity = response.getEntity();
			String responseBody = entity != null ? EntityUtils.toString(entity) : null;
			throw new RuntimeException("Response code for GET call " + iamFormBasedLoginUrl + " - Response Code " + response.getCode() + " ("
				+ response.getReasonPhrase() + ") != expected reaponse code '" + expectedResponseCode + "' - " + responseBody);
		    }
		    ContentType contentTypeObj = HttpUtil.getContentType(response);
		    String mimeType = HttpUtil.getMimeType(contentTypeObj, "application/json");
		    Charset charSet = HttpUtil.getCharset(contentTypeObj, Charset.forName("utf-8"));

		    HttpEntity entity = response.getEntity();
		    String responseBody = entity != null ? EntityUtils.toString(entity, charSet) : null;
		    EntityUtils.consume(entity);
		    return new HTTPResponseWrapper(response.getCode(), response.getReasonPhrase(), mimeType, mimeType.equals("application/json"),
			    null, (responseBody));
		} catch (Exception ex) {
		    throw new RuntimeException("Error executing POST call " + iamFormBasedLoginUrl + " " + ex, ex);
		}
	    }

	} catch (Exception ex) {
	    throw new RuntimeException("Error retrieving data for " + iamFormBasedLoginUrl + " " + ex, ex);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "performFormBasedCloudPakLogin", System.currentTimeMillis() - start, "< Exiting");
	    }

	}
    }

  

    /**
     * Reads the studio configuration using only the session cookies, with no CSRF header, and
     * wraps a 200 JSON reply in StudioConfig. Any other status or a non-JSON body is logged at
     * FINE and yields null, which callers must handle.
     */
    public static StudioConfig getStudioConfig(BASLoginContext loginContext) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "getStudioConfig", "> Entering");
	}

	try {
	    Header[] headers = new Header[] { new BasicHeader("Content-Type", "application/json") };
	    // A new DefaultRedirectStrategy is created for each call, unlike the shared custom
	    // strategy used only while logging in.
	    HTTPResponseWrapper configResp = executeRESTGetRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + STUDIOCONFIG, Arrays.asList(headers), AUTHTARGET.CP4BA, "Get Studio Config", null);
	    if (configResp.getResponseCode() == 200 && configResp.isJSON()) {
		JSONObject respObj = configResp.getAsJSONObject();
		if (isFinestLoggable) {
		    debug.log(LogLevel.FINEST, CLASSNAME, "getStudioConfig", "Get studio config response:\n" + respObj.toString(1));
		}
		return new StudioConfig(debug, respObj);
	    }
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getStudioConfig", "Error executing get studio config " + configResp.getAsString());
	    }
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getStudioConfig", System.currentTimeMillis() - start, "< Exiting");
	    }
	}

	return null;
    }
    
    /**
     * Works like getStudioConfig but reads GETSYSTEMCONFIGURATION and also sends the login's CSRF
     * token as the BPMCSRFToken header. Returns null unless the reply is 200 and JSON.
     */
    public static ArtmgtSystemConfig getArtmgtSystemConfig(BASLoginContext loginContext) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "getArtmgtSystemConfig", "> Entering");
	}

	try {
	    Header[] headers = new Header[] {new BasicHeader("BPMCSRFToken", loginContext.getCsrfToken()), 
		   new BasicHeader("Content-Type", "application/json") };
	    HTTPResponseWrapper configResp = executeRESTGetRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + GETSYSTEMCONFIGURATION, Arrays.asList(headers), AUTHTARGET.CP4BA, "Get Artmgt System Config ", null);
	    if (configResp.getResponseCode() == 200 && configResp.isJSON()) {
		JSONObject respObj = configResp.getAsJSONObject();
		if (isFinestLoggable) {
		    debug.log(LogLevel.FINEST, CLASSNAME, "getArtmgtSystemConfig", "Get artmgt system config response:\n" + respObj.toString(1));
		}
		return new ArtmgtSystemConfig(respObj);
	    }
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getArtmgtSystemConfig", "Error executing get artmgt system config " + configResp.getAsString());
	    }
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getArtmgtSystemConfig", System.currentTimeMillis() - start, "< Exiting");
	    }
	}

	return null;
    }


    /**
     * Typed front end over searchForBASProject for content projects. The cast holds because the
     * CONTENT branch builds an ADP_PRJ, and a null result passes through it unchanged. Unlike the
     * other searches, solutionName may be null when an acronym is given.
     */
    public static ADP_PRJ searchForADPProject(BASLoginContext loginContext, String solutionName, String acronym, int maxRetries) {
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "searchForADPProject", "> Entering");
	}
	try {
	    return (ADP_PRJ) searchForBASProject(loginContext, BAS_PROJECT_TYPE.CONTENT, solutionName, acronym, maxRetries);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "searchForADPProject", System.currentTimeMillis() - start, "< Exiting");
	    }
	}

    }


    /**
     * Workflow solution search. WF_PASEARCH requests both processapp and casesolution projects,
     * and the result is cast to WF_PA.
     */
    public static WF_PA searchForWFPA(BASLoginContext loginContext, String solutionName, String acronym, int maxRetries) {
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "searchForWFPA", "> Entering");
	}
	try {
	    return (WF_PA) searchForBASProject(loginContext, BAS_PROJECT_TYPE.WF_PA, solutionName, acronym, maxRetries);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "searchForWFPA", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }

    /**
     * Workflow toolkit search. Without an acronym, the search must return exactly one project for
     * anything to come back.
     */
    public static WF_TK searchForWFTK(BASLoginContext loginContext, String toolkitName, String acronym, int maxRetries) {
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "searchForWFTK", "> Entering");
	}
	try {
	    return (WF_TK) searchForBASProject(loginContext, BAS_PROJECT_TYPE.WF_TK, toolkitName, acronym, maxRetries);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "searchForWFTK", System.currentTimeMillis() - start, "< Exiting");
	    }
	}

    }

    /**
     * Uses the WF_TEMPLATE search URL and casts the result to WF_TMPL.
     */
    public static WF_TMPL searchForWFTemplate(BASLoginContext loginContext, String templateName, String acronym, int maxRetries) {
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "searchForWFTemplate", "> Entering");
	}
	try {
	    return (WF_TMPL) searchForBASProject(loginContext, BAS_PROJECT_TYPE.WF_TEMPLATE, templateName, acronym, maxRetries);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "searchForWFTemplate", System.currentTimeMillis() - start, "< Exiting");
	    }
	}

    }

    /**
     * Application search using APP_APPSEARCH. The same single-hit rule applies when acronym is
     * null.
     */
    public static APP_APP searchForAPPApp(BASLoginContext loginContext, String appName, String acronym, int maxRetries) {
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "searchForAPPApp", "> Entering");
	}
	try {
	    return (APP_APP) searchForBASProject(loginContext, BAS_PROJECT_TYPE.BAA_APP, appName, acronym, maxRetries);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "searchForAPPApp", System.currentTimeMillis() - start, "< Exiting");
	    }
	}

    }

    /**
     * Application template search using APP_TMPLSEARCH, with the result cast to APP_TMPL.
     */
    public static APP_TMPL searchForAPPTemplate(BASLoginContext loginContext, String templateName, String acronym, int maxRetries) {
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "searchForAPPTemplate", "> Entering");
	}
	try {
	    return (APP_TMPL) searchForBASProject(loginContext, BAS_PROJECT_TYPE.BAA_TEMPLATE, templateName, acronym, maxRetries);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "searchForAPPTemplate", System.currentTimeMillis() - start, "< Exiting");
	    }
	}

    }

    /**
     * Application toolkit search using APP_TKSEARCH, which also includes general projects.
     */
    public static APP_TK searchForAPPTK(BASLoginContext loginContext, String toolkitName, String acronym, int maxRetries) {
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "searchForAPPTK", "> Entering");
	}
	try {
	    return (APP_TK) searchForBASProject(loginContext, BAS_PROJECT_TYPE.BAA_TK, toolkitName, acronym, maxRetries);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "searchForAPPTK", System.currentTimeMillis() - start, "< Exiting");
	    }
	}

    }

    /**
     * Sends a single request for the decision project list and returns the first entry whose
     * display_name equals name exactly, parsed by ADS_PRJ.parse. Null means one of three things:
     * no match, a missing projects array, or a failed request. Only the FINE log distinguishes
     * these cases.
     */
    public static ADS_PRJ searchForADSProject(BASLoginContext loginContext, final String name, int maxRetries) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "searchForADSProject", "> Entering - name '" + name + "'");
	}
	try {
	    Header[] headers = new Header[] { new BasicHeader("Content-Type", "application/json") };
	    HTTPResponseWrapper searchResp = executeRESTGetRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + ADS_SEARCH, Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for ADS project", null);
	    if (searchResp.getResponseCode() == 200 && searchResp.isJSON()) {
		JSONObject respObj = searchResp.getAsJSONObject();
		if (isFineLoggable) {
		    debug.log(LogLevel.FINE, CLASSNAME, "searchForADSProject", "Search for ADS project response:\n" + respObj.toString(1));
		}

		if (respObj.has("projects")) {
		    JSONArray arr = respObj.getJSONArray("projects");
		    int size = arr.length();
		    for (int i = 0; i < size; i++) {
			JSONObject project = arr.getJSONObject(i);
			String displayName = project.has("display_name") ? project.getString("display_name") : null;
			if (displayName.equals(name)) {
			    return ADS_PRJ.parse(project);
			}
		    }
		}
		if (isFineLoggable) {
		    debug.log(LogLevel.FINE, CLASSNAME, "searchForADSProject", "No ADS project with name '" + name + "' found");
		}
		return null;
	    } else {
		if (isFineLoggable) {
		    debug.log(LogLevel.FINE, CLASSNAME, "searchForADSProject", "Error executing ADS project search " + searchResp.getAsString());
		}
	    }
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "searchForADSProject", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
	return null;
    }

    @SuppressWarnings("unused")
    private static BASType searchForBASProject(BASLoginContext loginContext, BAS_PROJECT_TYPE type, String name, String acronym, int maxRetries) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	String baseUrl = loginContext.getBASBaseUrl();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "searchForBASProject", "> Entering - type '" + type + "', name '" + name + "'");
	}
	try {
	    String searchURL = null;
	    String label = null;
	    if (type == BAS_PROJECT_TYPE.WF_TK) {
		// URLEncoder applies form encoding, so a space in the name becomes +. For example, the
		// name My App is sent as My+App in the search parameter.
		searchURL = baseUrl + WF_TKSEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
		label = "Workflow toolkit";
	    } else if (type == BAS_PROJECT_TYPE.WF_PA) {
		searchURL = baseUrl + WF_PASEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
		label = "Workflow solution";
	    } else if (type == BAS_PROJECT_TYPE.WF_TEMPLATE) {
		searchURL = baseUrl + WF_TEMPLATESEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
		label = "Workflow template";
	    } else if (type == BAS_PROJECT_TYPE.BAA_APP) {
		searchURL = baseUrl + APP_APPSEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
		label = "Application APP";
	    } else if (type == BAS_PROJECT_TYPE.BAA_TEMPLATE) {
		searchURL = baseUrl + APP_TMPLSEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
		label = "Application template";
	    } else if (type == BAS_PROJECT_TYPE.BAA_TK) {
		searchURL = baseUrl + APP_TKSEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
		label = "Application toolkit";
	    } else if (type == BAS_PROJECT_TYPE.CONTENT) {
		// The content URL has no search slot, so the name is not sent and may be null on this
		// path.
		searchURL = baseUrl + ADP_SEARCH;
		label = "Automation document processing";
	    } else {
		throw new IllegalArgumentException("Unsupported BAS project type '" + type + "'");
	    }
	    // The headers and the request are rebuilt in every round, and nothing from a previous
	    // round is carried over except the URL.
	    for (int counter = 0; counter < maxRetries; counter++) {
		Header[] headers = new Header[] { new BasicHeader("Content-Type", "application/json") };
		HTTPResponseWrapper searchResp = executeRESTGetRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(), searchURL,
			Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for " + label, null);
		if (searchResp.getResponseCode() == 200 && searchResp.isJSON()) {
			JSONObject respObj = searchResp.getAsJSONObject();
			if (isFineLoggable) {
			    debug.log(LogLevel.FINE, CLASSNAME, "searchForBASProject", "Search for " + label + " response:\n" + respObj.toString(1));
			}

			if (respObj.has("projects")) {
			    JSONArray arr = respObj.getJSONArray("projects");
			    // These variables outlive the loop. Afterwards they describe either the project
			    // that caused the break or, if there was no break, the last project examined, and
			    // the acceptance test below works on whichever that is.
			    String id = null, respAcronym = null, defaultBranchName = null, defaultBranchId = null, repoId = null, displayName = null;
			    int size = arr.length();
			    // without an acronym only a single hit is accepted (except for content projects)
			    if (type == BAS_PROJECT_TYPE.CONTENT || acronym != null || arr.length() == 1) {
				size = arr.length();
			    } else
				size = 0;
			    // Worked case without an acronym. Three hits give size 0, so the loop is skipped,
			    // id stays null and nothing is returned. One hit runs the loop once: the acronym
			    // comparison is false because equals(null) is false, and the test after the loop
			    // then accepts that project because acronym is null.
			    for (int i = 0; i < size; i++) {
				JSONObject project = arr.getJSONObject(i);
				displayName = project.has("display_name") ? project.getString("display_name") : null;
				respAcronym = project.has("name") ? project.getString("name") : null;
				id = project.has("id") ? project.getString("id") : null;
				defaultBranchId = project.has("default_branch_id") ? project.getString("default_branch_id") : null;
				defaultBranchName = project.has("default_branch_name") ? project.getString("default_branch_name") : null;
				repoId = project.has("repo_id") ? project.getString("repo_id") : null;
				// Content projects are matched by acronym alone when no name is given. Otherwise
				// they are matched by exact display name, plus the acronym when one was passed.
				// The single & evaluates both boolean sides, which does not change the outcome.
				if (type == BAS_PROJECT_TYPE.CONTENT) {
				    if (name == null & acronym != null) {
					if (respAcronym.equals(acronym)) {
					    break;
					}
				    } else {
					if (name.equals(displayName) && (acronym == null || respAcronym.equals(acronym))) {
					    break;
					}
				    }
				}
				else {
				    // Other types compare the project's name field with acronym. Without an
				    // acronym this never breaks, so a one-hit list is accepted by the test after
				    // the loop.
				    if (respAcronym.equals(acronym)) {
					break;
				    }
				}
			    }
			    // The final acceptance test rechecks the surviving variables. Example: with
			    // acronym X and hits A, B, X, the loop breaks on X and X is returned. With hits A,
			    // B, the loop ends on B, B fails the acronym test, and the search goes on to the
			    // next round.
			    if (id != null && (acronym == null || respAcronym.equals(acronym))
				    && (type != BAS_PROJECT_TYPE.CONTENT || name == null || name.equals(displayName))) {
				if (type == BAS_PROJECT_TYPE.WF_TK) {
				    return new WF_TK(displayName, respAcronym, id, defaultBranchId, defaultBranchName, repoId);
				} else if (type == BAS_PROJECT_TYPE.WF_PA) {
				    return new WF_PA(displayName, respAcronym, id, defaultBranchId, defaultBranchName, repoId);
				} else if (type == BAS_PROJECT_TYPE.BAA_APP) {
				    return new APP_APP(displayName, respAcronym, id, defaultBranchId, defaultBranchName, repoId);
				} else if (type == BAS_PROJECT_TYPE.BAA_TEMPLATE) {
				    return new APP_TMPL(displayName, respAcronym, id, defaultBranchId, defaultBranchName, repoId);
				} else if (type == BAS_PROJECT_TYPE.BAA_TK) {
				    return new APP_TK(displayName, respAcronym, id, defaultBranchId, defaultBranchName, repoId);
				} else if (type == BAS_PROJECT_TYPE.CONTENT) {
				    return new ADP_PRJ(displayName, respAcronym, id, defaultBranchId, defaultBranchName, repoId);
				}

			    }
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "searchForBASProject", "Expected to find one hit but found '" + arr.length()
					+ "' results or acronym specified '" + acronym + "' but search result did not contain it");
			    }
			} else {
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "searchForBASProject", "No " + label + " with name '" + name + "' found");
			    }
			}
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "searchForBASProject", "Error executing " + label + " search " + searchResp.getAsString());
		    }
		}
	    }
	    return null;
	} catch (UnsupportedEncodingException e) {
	    return null;
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "searchForBASProject", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }

    /**
     * Compares snapshot names exactly against the list from getSnapshots, which already excludes
     * entries for which Snapshot.isTip is true. A null or empty list gives false, so a failed
     * query and an absent snapshot look the same to the caller.
     */
    public static boolean hasSnapshot(BASLoginContext loginContext, BASType project, String snapshot, int maxRetries) {
	List<Snapshot> snapshots = getSnapshots(loginContext, project, maxRetries);
	int size = snapshots != null ? snapshots.size() : 0;
	for (int i = 0; i < size; i++) {
	    Snapshot s = snapshots.get(i);
	    if (s.name.equals(snapshot)) {
		return true;
	    }
	}
	return false;
    }
    /**
     * Queries the snapshots of the project's default branch with the project's repo_id as a
     * header. It retries up to maxRetries times, but only while the reply is not a 200 JSON. A 200
     * JSON reply ends the loop at once: with a snapshots array the non-tip entries are returned,
     * and without one an empty list is returned. Exhausted retries also give an empty list, so
     * null comes only from the encoding exception.
     */
    public static List<Snapshot> getSnapshots(BASLoginContext loginContext, BASType project, int maxRetries) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "getSnapshots", "> Entering");
	}

	try {
	    // The header array is built once and reused by every retry. Only the project id is
	    // URL-encoded in the path; the branch name is inserted as it is.
	    Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()), new BasicHeader("Content-Type", "application/json") };
	    for (int counter = 0; counter < maxRetries; counter++) {
		HTTPResponseWrapper snapshotsResp = executeRESTGetRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(),
			loginContext.getBASBaseUrl() + String.format(QUERYSNAPSHOTS, URLEncoder.encode(project.getId(), "UTF8"), project.getDefaultBranchName()),
			Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for project", null);
		if (snapshotsResp.getResponseCode() == 200 && snapshotsResp.isJSON()) {
			JSONObject respObj = snapshotsResp.getAsJSONObject();
			if (isFinestLoggable) {
			    debug.log(LogLevel.FINEST, CLASSNAME, "getSnapshots", "Get snapshots response:\n" + respObj.toString(1));
			}

			if (respObj.has("snapshots")) {
			    JSONArray arr = respObj.getJSONArray("snapshots");
			    List<Snapshot> result = new ArrayList<>();
			    int size = arr.length();
			    for (int i = 0; i < size; i++) {
				// Entries for which isTip is true are skipped. For example, a reply holding one
				// tip entry and two others yields a list of two.
				if (Snapshot.isTip(arr.getJSONObject(i)))
				    continue;
				result.add(new Snapshot(arr.getJSONObject(i)));
			    }
			    return result;
			} else {
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getSnapshots", "No snapshots found for project Id '" + project.getId() + "'");
			    }
			    return new ArrayList<>();
			}
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getSnapshots", "Error executing get snapshots query " + snapshotsResp.getAsString());
		    }

		}
	    }
	    return new ArrayList<>();
	} catch (UnsupportedEncodingException e) {
	    return null;
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getSnapshots", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }
    
    /**
     * Lists the common assets of one snapshot on the default branch and maps each entry to an
     * Asset of name, id and version; a field is null when its key is missing. Only one attempt is
     * made. Null means a failed or non-JSON reply, a reply without common_assets, or the encoding
     * exception. An empty list means the array was present but empty, and only that case stops
     * publishAutomationServices.
     */
    public static List<Asset> getCommonAssets(BASLoginContext loginContext, BASType project, String snapshot) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "getCommonAssets", "> Entering");
	}
	try {
	    Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()),new BasicHeader("Content-Type", "application/json") };
	    HTTPResponseWrapper commonAssetResp = executeRESTGetRequest(debug, rConfig,
		    loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + String.format(COMMONASSETS, URLEncoder.encode(project.getId(), "UTF8"), project.getDefaultBranchName(),snapshot),
			Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for project", null);
		if (commonAssetResp.getResponseCode() == 200 && commonAssetResp.isJSON()) {
			JSONObject respObj = commonAssetResp.getAsJSONObject();
			if (isFineLoggable) {
			    debug.log(LogLevel.FINE, CLASSNAME, "getCommonAssets", "Common assets response:\n" + respObj.toString(1));
			}

			if (respObj.has("common_assets")) {
			    JSONArray arr = respObj.getJSONArray("common_assets");
			    List<Asset> result = new ArrayList<>();
			    int size = arr.length();
			    for (int i = 0; i < size; i++) {
				JSONObject jsonAsset = arr.getJSONObject(i);
				String name = jsonAsset.has("name") ? jsonAsset.getString("name") : null;
				String id = jsonAsset.has("id") ? jsonAsset.getString("id") : null;
				String version = jsonAsset.has("version") ? jsonAsset.getString("version") : null;
				result.add(new Asset(name, id, version));
			    }
			    return result;
			} else {
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getCommonAssets", "Common assets not found for project Id '" + project.getId() + "'");
			    }
			    return null;
			}
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getCommonAssets", "Error executing common assets query " + commonAssetResp.getAsString());
		    }
		}
	} catch (UnsupportedEncodingException e) {
	    return null;
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getCommonAssets", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
	return null;
    }    

    
    /**
     * Fetches the default principals for the project's repo id and project id and wraps each entry
     * as an AssetPrincipal; publishAutomationServices passes these on to publishAssets. Returns
     * null on any failure or when the principals key is missing, and an empty list when the array
     * is empty.
     */
    public static List<AssetPrincipal> getAssetDefaultPrincipals(BASLoginContext loginContext, BASType project) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "getAssetDefaultPrincipals", "> Entering");
	}
	try {
	    Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()),new BasicHeader("Content-Type", "application/json") };
	    HTTPResponseWrapper assetDefaultPrincResp = executeRESTGetRequest(debug, rConfig,
		    loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + String.format(DEFAULTPRINCIPLES, project.getRepoId(), project.getId()),
			Arrays.asList(headers), AUTHTARGET.CP4BA, "Retrieve Asset Default Principles", null);
		if (assetDefaultPrincResp.getResponseCode() == 200 && assetDefaultPrincResp.isJSON()) {
			JSONObject respObj = assetDefaultPrincResp.getAsJSONObject();
			if (isFineLoggable) {
			    debug.log(LogLevel.FINE, CLASSNAME, "getAssetDefaultPrincipals", "Asset Default Principals response:\n" + respObj.toString(1));
			}

			if (respObj.has("principals")) {
			    JSONArray arr = respObj.getJSONArray("principals");
			    List<AssetPrincipal> result = new ArrayList<>();
			    int size = arr.length();
			    for (int i = 0; i < size; i++) {
				JSONObject principal = arr.getJSONObject(i);
				result.add(new AssetPrincipal(principal));
			    }
			    return result;
			} else {
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getAssetDefaultPrincipals", "Asset Default Principals not found for repo Id '" 
				        + project.getRepoId() + "' and projectId '" + project.getId() + "'");
			    }
			    return null;
			}
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getAssetDefaultPrincipals", "Error executing asset default principals query " + assetDefaultPrincResp.getAsString());
		    }
		}
	}finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getAssetDefaultPrincipals", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
	return null;
    }    
    
    /**
     * Starts asynchronous publishing of a snapshot's assets and returns the task id from the
     * reply's id field, or null. The body has this shape:
     * {"snapshot":{"repo_id":..,"project_id":..,"branch_name":..,"snapshot_name":..},"principals_active":false,"principals":{"new_principals":[..]}}.
     * The snapshotId parameter is sent as snapshot_name. The returned id is what
     * queryAsyncExecStatus polls.
     */
    public static String publishAssets(BASLoginContext loginContext, BASType project, String snapshotId, boolean securityActive, List<AssetPrincipal> principals) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "publishAssets", "> Entering");
	}
	try {
	    Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()),new BasicHeader("Content-Type", "application/json") };
	    JSONObject snapshotJSON = new JSONObject();
		snapshotJSON.put("repo_id", project.getRepoId());
		snapshotJSON.put("project_id", project.getId());
		snapshotJSON.put("branch_name", project.getDefaultBranchName());
		snapshotJSON.put("snapshot_name", snapshotId);
	    JSONObject principalsJSON = new JSONObject();
	    JSONArray arr = new JSONArray();
	    // principals must not be null, because the for-each loop dereferences it. An empty list
	    // sends an empty new_principals array.
	    for (AssetPrincipal principal : principals) {
		arr.put(principal.getJSONForPublishing());
	    }
	    principalsJSON.put("new_principals",arr);
	    JSONObject root = new JSONObject();
	    root.put("snapshot", snapshotJSON);
	    root.put("principals_active", securityActive);
	    root.put("principals", principalsJSON);
	    // toString(1) indents with one space. The indentation is whitespace only and leaves the
	    // JSON content unchanged.
	    HttpEntity httpEntity = new StringEntity(root.toString(1), ContentType.APPLICATION_JSON);	    
	    HTTPResponseWrapper publishResp = executeRESTPostRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + ASSETPUBLISHER,
			Arrays.asList(headers), AUTHTARGET.CP4BA, "Publish assets", httpEntity,
			null);
		// Only a 200 JSON reply counts as success; anything else returns null after a FINE log.
		if (publishResp.getResponseCode() == 200 && publishResp.isJSON()) {
			JSONObject respObj = publishResp.getAsJSONObject();
			if (isFineLoggable) {
			    debug.log(LogLevel.FINE, CLASSNAME, "publishAssets", "Publish Assets response:\n" + respObj.toString(1));
			}

			if (respObj.has("id")) {
			    return respObj.getString("id");
			} else {
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "publishAssets", "Triggering assets publishing for repo Id '" + project.getRepoId() + "' and projectId '" + project.getId() + "'," +
					" branchId '" + project.getDefaultBranchName() + "', snapshot '" + snapshotId + "' failed");
			    }
			    return null;
			}
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "publishAssets", "Error triggering assets publishing " + publishResp.getAsString());
		    }
		}
		return null;
	}finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "publishAssets", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }    
 
    /**
     * Reads the project's collaborators with a GET on COLLABORATORS and wraps each principals
     * entry as a CollaboratorPrincipal. Returns null on failure or a missing key, and an empty
     * list for an empty array.
     */
    public static List<CollaboratorPrincipal> getCollaboratorPrincipals(BASLoginContext loginContext, BASType project) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "getCollaboratorPrincipals", "> Entering");
	}
	try {
	    Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()),new BasicHeader("Content-Type", "application/json") };
	    HTTPResponseWrapper collaboratorsResp = executeRESTGetRequest(debug, rConfig,
		    loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + String.format(COLLABORATORS, project.getId()),
			Arrays.asList(headers), AUTHTARGET.CP4BA, "Retrieve Collaborators", null);
		if (collaboratorsResp.getResponseCode() == 200 && collaboratorsResp.isJSON()) {
			JSONObject respObj = collaboratorsResp.getAsJSONObject();
			if (isFineLoggable) {
			    debug.log(LogLevel.FINE, CLASSNAME, "getCollaboratorPrincipals", "Collaborators response:\n" + respObj.toString(1));
			}

			if (respObj.has("principals")) {
			    JSONArray arr = respObj.getJSONArray("principals");
			    List<CollaboratorPrincipal> result = new ArrayList<>();
			    int size = arr.length();
			    for (int i = 0; i < size; i++) {
				JSONObject principal = arr.getJSONObject(i);
				result.add(new CollaboratorPrincipal(principal));
			    }
			    return result;
			} else {
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getCollaboratorPrincipals", "Asset Default Principals not found for repo Id '" 
				        + project.getRepoId() + "' and projectId '" + project.getId() + "'");
			    }
			    return null;
			}
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getCollaboratorPrincipals", "Error executing asset default principals query " + collaboratorsResp.getAsString());
		    }
		}
	}finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getCollaboratorPrincipals", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
	return null;
    }
    
    /**
     * POSTs the principals, each rendered by getJSONForPost, as new_principals to the same path
     * the collaborator GET uses. Returns true only for a 200 JSON reply that contains principals;
     * every other reply gives false.
     */
    public static boolean addCollaborators(BASLoginContext loginContext, BASType project, List<CollaboratorPrincipal> principals) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "addCollaborators", "> Entering");
	}
	try {
	    Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()),new BasicHeader("Content-Type", "application/json") };
	    JSONArray arr = new JSONArray();
	    for (CollaboratorPrincipal principal : principals) {
		arr.put(principal.getJSONForPost());
	    }
	    JSONObject root = new JSONObject();
	    root.put("new_principals", arr);

	    HttpEntity httpEntity = new StringEntity(root.toString(1), ContentType.APPLICATION_JSON);	    
	    HTTPResponseWrapper addCollabResp = executeRESTPostRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + String.format(ADDCOLLABORATORS, project.getId()),
			Arrays.asList(headers), AUTHTARGET.CP4BA, "Add collaborator", httpEntity,
			null);
		if (addCollabResp.getResponseCode() == 200 && addCollabResp.isJSON()) {
			JSONObject respObj = addCollabResp.getAsJSONObject();
			if (isFineLoggable) {
			    debug.log(LogLevel.FINE, CLASSNAME, "addCollaborators", "Add collaborators response:\n" + respObj.toString(1));
			}

			if (respObj.has("principals")) {
			    return true;
			} else {
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "addCollaborators", "Problem adding collaborator(s) '" + project.getRepoId() +  "' failed");
			    }
			    return false;
			}
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "addCollaborators", "Error updating collaborators " + addCollabResp);
		    }
		}
		return false;
	}finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "addCollaborators", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }        
    
    /**
     * Unlike the project-scoped queries, this takes the repo id directly and sends it only as the
     * repo_id header, since the path names no project. Each connection_assets entry becomes a
     * ConnectionAsset, and the method returns null on failure or a missing key.
     */
    public static List<ConnectionAsset> getConnectionAssets(BASLoginContext loginContext, String repoId) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "getConnectionAssets", "> Entering");
	}
	try {
	    Header[] headers = new Header[] { new BasicHeader("repo_id", repoId),new BasicHeader("Content-Type", "application/json") };
	    HTTPResponseWrapper connectionAssetsResp = executeRESTGetRequest(debug, rConfig,
		    loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + QUERYCONNECTIONSASSETS,
			Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for project", null);
		if (connectionAssetsResp.getResponseCode() == 200 && connectionAssetsResp.isJSON()) {
			JSONObject respObj = connectionAssetsResp.getAsJSONObject();
			if (isFineLoggable) {
			    debug.log(LogLevel.FINE, CLASSNAME, "getConnectionAssets", "Connection assets response:\n" + respObj.toString(1));
			}

			if (respObj.has("connection_assets")) {
			    JSONArray arr = respObj.getJSONArray("connection_assets");
			    List<ConnectionAsset> result = new ArrayList<>();
			    int size = arr.length();
			    for (int i = 0; i < size; i++) {
				JSONObject jsonConnectionAsset = arr.getJSONObject(i);		
				result.add(new ConnectionAsset(jsonConnectionAsset));
			    }
			    return result;
			} else {
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getConnectionAssets", "Connection assets not found for repo Id '" + repoId + "'");
			    }
			    return null;
			}
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getConnectionAssets", "Error executing connection assets query " + connectionAssetsResp.getAsString());
		    }
		}
	}finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getConnectionAssets", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
	return null;
    }    
    
    /**
     * Lists the automation service importers under the automationServiceImporterList key, sending
     * neither a repo header nor a CSRF token. Returns null on failure or a missing key, and an
     * empty list for an empty array.
     */
    public static List<AutmationServiceImporter> getAutmationServiceImporter(BASLoginContext loginContext) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "getAutmationServiceImporter", "> Entering");
	}
	try {
	    Header[] headers = new Header[] {new BasicHeader("Content-Type", "application/json") };
	    HTTPResponseWrapper importerResp = executeRESTGetRequest(debug, rConfig,
		    loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl()  + QUERYAUTOMATIONSERVICEIMPORTER,
			Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for project", null);
		if (importerResp.getResponseCode() == 200 && importerResp.isJSON()) {
			JSONObject respObj = importerResp.getAsJSONObject();
			if (isFineLoggable) {
			    debug.log(LogLevel.FINE, CLASSNAME, "getAutmationServiceImporter", "Automation service importer response:\n" + respObj.toString(1));
			}

			if (respObj.has("automationServiceImporterList")) {
			    JSONArray arr = respObj.getJSONArray("automationServiceImporterList");
			    List<AutmationServiceImporter> result = new ArrayList<>();
			    int size = arr.length();
			    for (int i = 0; i < size; i++) {
				JSONObject jsonAutomationServiceImporter = arr.getJSONObject(i);		
				result.add(new AutmationServiceImporter(jsonAutomationServiceImporter));
			    }
			    return result;
			} else {
			    if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getAutmationServiceImporter", "Automation service importer not found");
			    }
			    return null;
			}
		} else {
		    if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getAutmationServiceImporter", "Error executing automation service importer query " + importerResp.getAsString());
		    }
		}
	}finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "getAutmationServiceImporter", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
	return null;
    }   
    
    
    /**
     * Only type decision is accepted. Any other type throws IllegalArgumentException before any
     * logging or request, and outside the try, so it is not rewrapped. The POST sends name,
     * display_name, toolkit, template and type in the body and repo_id as a header, and a 200 JSON
     * reply is parsed by ADS_PRJ.parse. Other replies return null. Exceptions during the request
     * or parsing surface as RuntimeException.
     */
    public static BASType createProject(BASLoginContext loginContext, String repoId, String name, String displayName, String type, boolean toolkit, boolean template)     {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	if (!"decision".equals(type)) {
	    throw new IllegalArgumentException("Currently only creating decisions projects are supported");
	}
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "createProject", "> Entering");
	}
	try {
	    
	    Header[] headers = new Header[] { new BasicHeader("repo_id", repoId), new BasicHeader("Content-Type", "application/json") };
	    JSONObject root = new JSONObject();
	    root.put("name", name);
	    root.put("display_name", displayName);
	    root.put("toolkit", toolkit);
	    root.put("template", template);
	    root.put("type", type);
	    
	    HttpEntity httpEntity = new StringEntity(root.toString(1), ContentType.APPLICATION_JSON);

	    HTTPResponseWrapper createProjectResponse = executeRESTPostRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + CREATEPROJECT, Arrays.asList(headers), AUTHTARGET.CP4BA, "Create Project",httpEntity, 
		    null);
	    // Only a 200 JSON reply counts as a created project; anything else returns null after a
	    // FINE log.
	    if (createProjectResponse.getResponseCode() != 200 || !createProjectResponse.isJSON()) {
		if (isFineLoggable) {
		    debug.log(LogLevel.FINE, CLASSNAME, "createProject", "Error creating project " + createProjectResponse.getAsString());
		}
		return null;
	    } 

	    JSONObject respObj = createProjectResponse.getAsJSONObject();
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "createProject", "Create project response:\n" + respObj.toString(1));
	    }

	    // This condition always holds here because of the type check on entry. The final return
	    // null is reached only if that check is changed.
	    if ("decision".equals(type)) {
		return ADS_PRJ.parse(respObj);	    
	    }
	    return null;
	 
	}
	catch (Exception ex) {
	    throw new RuntimeException("Error executing Install TWX POST request " + ex, ex);
	}
	finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "createProject", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }    
    
    /**
     * Resolves the repo id for the project type from the studio configuration and delegates to the
     * private overload. Each import therefore also makes one studio configuration request.
     */
    public static ImportProjectResult importProject(BASLoginContext loginContext, BAS_PROJECT_TYPE projectType, String fileName, byte[] content) {
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "importProject", "> Entering");
	}
	try {
	    StudioConfig studioConfig = getStudioConfig(loginContext);
	    StudioConfig.ProjectType studioProjectType = studioConfig.getProjectType(debug, projectType, true);
	    return importProject(loginContext, studioProjectType.repoId, fileName, content);
	} finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "importProject", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }

    /**
     * Uploads the file as multipart part import_file, typed as octet-stream, with fileName as the
     * part's file name. The repo id, the URL-encoded file name and a Referer for the studio page
     * carrying the version label go in headers. The reply is wrapped in ImportProjectResult
     * whatever its status, so the caller judges success there, and only exceptions become
     * RuntimeException.
     */
    private static ImportProjectResult importProject(BASLoginContext loginContext, String repoId, String fileName, byte[] content) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "importProject", "> Entering");
	}
	try {

	    // The file name is URL-encoded for the header, so My Solution.twx becomes My+Solution.twx,
	    // while the multipart part keeps the raw name.
	    Header[] headers = new Header[] { new BasicHeader("repo_id", repoId), new BasicHeader("file_name",URLEncoder.encode(fileName, "UTF8")), new BasicHeader("Referer",loginContext.getBASBaseUrl() + "/bas/BAStudio/build/index.jsp?v=" + rConfig.cp4baVersion.getLabel()) };

	    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	    builder.setMode(HttpMultipartMode.EXTENDED );
	    builder.addBinaryBody("import_file", content, ContentType.APPLICATION_OCTET_STREAM, fileName);
	    HttpEntity httpEntity = builder.build();

	    HTTPResponseWrapper response = executeRESTPostRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(),
		    loginContext.getBASBaseUrl() + IMPORTPROJECT, Arrays.asList(headers), AUTHTARGET.CP4BA, "Import Project",httpEntity, 
		    null);
	    return new ImportProjectResult(response);
	}
	catch (Exception ex) {
	    throw new RuntimeException("Error executing Install TWX POST request " + ex, ex);
	}
	finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "importProject", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }    
    
    /**
     * Polls the task resource until its state equals completed, ignoring case. The loop increments
     * counter before the counter <= maxRepeat check, so up to maxRepeat + 1 requests are sent:
     * with maxRepeat 10 and sleep 3 that is 11 polls and up to 33 seconds of sleeping. A non-200
     * or non-JSON reply is polled again at once without sleeping. Any exception, including an
     * interrupted sleep, ends the polling with a RuntimeException.
     */
    public static AsyncStatusResult queryAsyncExecStatus(BASLoginContext loginContext, String taskId, int maxRepeat, long sleep) {
	ILog debug = loginContext.getDebug();
	RetrievalConfig rConfig = loginContext.getRetrievalConfig();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus", "> Entering");
	}
	int counter = 0;
	try {
	    String lastState = "";
	    JSONObject respObj = null;
	    do {
	    	    counter++;
	    	    try {
	    		Header[] headers = new Header[] {
	    			new BasicHeader("Content-Type", "application/json") };
	    		// The request is rebuilt on every poll with the same task id, and the login cookie
	    		// store keeps the session.
	    		HTTPResponseWrapper response = executeRESTGetRequest(debug, rConfig, loginContext.getCookieStore(), new DefaultRedirectStrategy(),
	    			loginContext.getBASBaseUrl() + String.format(TASKENQUERY, taskId), Arrays.asList(headers), AUTHTARGET.CP4BA, "Query task status",
	    			null);
	    		if (response.getResponseCode() == 200) {
	    			if (response.isJSON()) {
	    				respObj = response.getAsJSONObject();
	    				// failure only fills in for a missing state key. It gets no special
	    				// treatment, so polling continues as for any unfinished state.
	    				lastState = respObj.has("state") ? respObj.getString("state") : "failure";
	    				if (isFineLoggable) {
	    				    debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus", "Name '" + "" + "', task '" + taskId+ "', state '" + lastState + "' (Iteration '" + counter + "') Result:\n" + respObj.getString("result"));
	    				}		 
	    				if ("completed".equalsIgnoreCase(lastState)) {		    
	    				    if (isFineLoggable) {
	    				 	debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus", taskId + " completed successfully (Iteration '" + counter + "') ");
	    				    }		    
	    				    return new AsyncStatusResult(true);
	    				} else {
	    				    // Sleeping happens only after a 200 JSON reply with an unfinished
	    				    // state. sleep is given in seconds and converted to milliseconds here.
	    				    Thread.sleep(sleep * 1000L);
	    				}
	    			} 
	    		} 
	    	    } catch (Exception ex1) {
	    		throw new RuntimeException("Error executing queue status GET request " + ex1, ex1);
	    	    } 
	    }
	    while (counter <= maxRepeat );
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus", taskId + " did not completed successfully within '" + sleep * maxRepeat + "' seconds");
	    }
	   
	    // The result is false both for a timeout and for a task that settled in a state other than
	    // completed, since the loop does not tell them apart. respObj holds the last JSON reply
	    // seen, and its result field is parsed from a string into JSON and pretty-printed into the
	    // message.
	    AsyncStatusResult result = new AsyncStatusResult(false);
	    result.addMessage("Task did not complete in time or failed");
	    if (respObj != null) {
		result.addMessage("State '" + respObj.getString("state") + "', Result:\n" +  new JSONObject(respObj.getString("result")).toString(1));
	    }
	    return result;
	}
	finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }
    
    
    /**
     * Finds the workflow solution by name and acronym, retrying the search up to maxRetries times,
     * and then publishes the automation services of the given snapshot. A null project is passed
     * on as it is, and publishAutomationServices turns it into a failed result.
     */
    public static AutomationServicePublishResult publishWFAutomationServices(BASLoginContext loginContext, String solutionName, String acronym, String snapshot, int maxRetries, int maxNumCompletionPolls, int sleepBetweenPolls) {
	WF_PA project = searchForWFPA( loginContext, solutionName, acronym, maxRetries);
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "publishWFAutomationServices", "Project found for solution name '" + solutionName + "': \n" + project);
	}

	return publishAutomationServices(loginContext, project, solutionName, snapshot, maxNumCompletionPolls, sleepBetweenPolls);
    }
    
    /**
     * Runs the publishing chain and records the first failing step in the result. The steps are:
     * project present, common assets not empty, default principals found, publish task id
     * returned. Each check returns at once, so later steps run only after earlier ones pass.
     * Publishing sends the default principals with principals_active false. The task is then
     * polled with maxRepeat 10 and a 3-second sleep, at most 11 polls, and that outcome is added
     * to the result.
     */
    public static AutomationServicePublishResult publishAutomationServices(BASLoginContext loginContext, BASType project, String solutionName, String snapshot, int maxNumCompletionPolls, int sleepBetweenPolls) {
	ILog debug = loginContext.getDebug();
	final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	final long start = System.currentTimeMillis();
	if (isFineLoggable) {
	    debug.log(LogLevel.FINE, CLASSNAME, "publishAutomationServices", "> Entering");
	}
	try {
	    // The result is created first so that every early return carries the solution name and
	    // snapshot.
	    AutomationServicePublishResult result = new AutomationServicePublishResult(solutionName, snapshot);
	    if (project == null) {
		result.setStatus(false, "Project for solution name '" + solutionName + "' could not be found");
		return result;
	    }		
		
	    List<Asset> assets = getCommonAssets(loginContext, project, snapshot);
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "publishAutomationServices", "Found assets for solution '" + solutionName + "': \n" + assets);
	    }

	    // A null asset list from a failed query does not stop publishing; only a list that came
	    // back empty does.
	    if (assets != null && assets.isEmpty()) {
		result.setStatus(false, "No automation services found in solution name '" + solutionName + "'");
		return result;
	    }
	    
	    List<AssetPrincipal> defaultAssetPrinciples = getAssetDefaultPrincipals(loginContext, project);
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "publishAutomationServices", "Found default assets principles for solution '" + solutionName + "': \n" + defaultAssetPrinciples);
	    }
	    
	    // Unlike the asset check above, both null and empty count as failure here.
	    if (defaultAssetPrinciples == null || defaultAssetPrinciples.isEmpty()) {
		result.setStatus(false, "Default asset princiapls for solution name '" + solutionName + "' could not be found");
		return result;
	    }
	    
	    // now publish the assets	    
	    String taskId = publishAssets(loginContext, project, snapshot, false, defaultAssetPrinciples);
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "publishAutomationServices", "Task id for triggered asset publishing '" + taskId + "'");
	    }
	    if (taskId == null) {
		result.setStatus(false, "Asset publishing for solution name '" + solutionName + "' and snapshot '" + snapshot + "' could not be triggered");
		return result;
	    }
	    
	    // poll the publishing task until its state is completed
	    AsyncStatusResult pollingResult = queryAsyncExecStatus(loginContext, taskId, 10, 3); 
	    if (isFineLoggable) { 
		debug.log(LogLevel.FINE, CLASSNAME, "publishAutomationServices", "Publishing result " + pollingResult); 
	    } 
	    
	    result.addAsyncStatusResult(pollingResult);
	    
	    return result;	
	}    
	finally {
	    if (isFineLoggable) {
		debug.log(LogLevel.FINE, CLASSNAME, "publishAutomationServices", System.currentTimeMillis() - start, "< Exiting");
	    }
	}
    }


}
