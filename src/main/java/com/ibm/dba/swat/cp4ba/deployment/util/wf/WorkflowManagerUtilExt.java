/*
 * Static helpers that drive the application engine's Workplace app through its proxy REST
 * endpoints. determineWorkplaceId logs into the ICN admin desktop and finds the id of the deployed
 * "Workplace" application. That id and the app configuration name are then used to build a Referer
 * URL and a proxy target of the form "1.<id>". The GET helpers fetch global teams, process
 * business fields and saved views, and each returns an info object that holds either the parsed
 * JSON or an error text instead of throwing. Importing a saved view is a POST that needs the
 * cookie store returned by getWorkplaceXSRFToken, whose CSRF-TOKEN cookie value is sent back as
 * the X-CSRF-TOKEN header.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.wf;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerPlatformUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Server;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Servers;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.Applications;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connections;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Extension to include additional workplace services.
 */
public class WorkflowManagerUtilExt extends WorkflowManagerUtil {
	/** classname for logging */
	public static final String CLASSNAME = WorkflowManagerUtilExt.class.getName();	
	
	/** application name of the workplace app */
	private static final String WORKPLACEAPPNAME = "Workplace";		

	/**
	 * Cookie set by the first Workplace request; its value is copied into the ae-workspace cookie
	 * and echoed in the X-CSRF-TOKEN header on the import POST.
	 */
	private static final String CSRFCOOKIENAME = "CSRF-TOKEN";
	private static final String AEWORKSPACECSRFTOKEN = "ae-workspace-CSRF-TOKEN";
	/**
	 * Header name that carries the CSRF-TOKEN cookie value on importWorkplaceSavedView's POST.
	 */
	private static final String XCSRFTOKENHEADDER = "X-CSRF-TOKEN";	
	
	/**
	 * The %s placeholder in this and the following proxy paths is filled with "1." plus the
	 * Workplace app id; for example, an app id "abc" yields ".../proxy/1.abc/PFS/...".
	 */
	private static final String GETSAVEDVIEWS = "/ae-workspace/dba/proxy/%s/PFS/suffix_/rest/bpm/federated/v2/search/queries?federationMode=true&includeSameName=true";
	/**
	 * Asks for at most 250 teams; getWorkplaceGlobalTeams sends this single request and fetches no
	 * further pages.
	 */
	private static final String GETGLOBALTEAMS = "/ae-workspace/dba/proxy/%s/PFS/suffix_/rest/bpm/federated/v1/globalTeams?size=250&federationMode=true";
	private static final String GETPROCESSBUSINESSFIELDS = "/ae-workspace/dba/proxy/%s/PFS/suffix_/rest/bpm/federated/v1/searches/meta/businessDataFields?federationMode=true&searchType=INSTANCE_SEARCH&includeOrigin=true&instanceType=BPD";

	/**
	 * Same path as GETSAVEDVIEWS without the query string; it is used as the POST target for
	 * importing a view.
	 */
	private static final String POSTSTORESAVEDVIEW = "/ae-workspace/dba/proxy/%s/PFS/suffix_/rest/bpm/federated/v2/search/queries";
	
	/**
	 * Three placeholders: the URL-encoded ICN navigator URL, the feature
	 * "<workplaceAppId>_<appEngineAppConfigName>" and the admin user name from rConfig. The result
	 * serves as the first request URL in getWorkplaceXSRFToken and as the Referer header
	 * everywhere else.
	 */
	private static final String REFERER = "/ae-workspace/Workplace(SYSWPA)?locale=en_US&contextRoot=%s&desktop=ClientOnboarding&feature=%s&userId=%s";

	/**
	 * Linear scan that returns the first cookie whose name matches exactly, case-sensitively, or
	 * null when none matches. Both the store and the name must be non-null.
	 */
	private static Cookie getCookieByName(CookieStore cookieStore, String name) {
		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			if (name.equals(cookie.getName())) {
				return cookie;
			}
		}
		return null;
	}
	
	/**
	 * Each lookup step logs a severe message and throws a RuntimeException on failure, so the
	 * caller gets either the Workplace app id or an exception. The order matters: the login feeds
	 * the server and connection lookups, and these in turn feed the application lookup.
	 */
	public static String determineWorkplaceId(ILog log, RetrievalConfig rConfig, ILocalConfig localConfig, String appEngineAppConfigName) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "determineWorkplaceId", "> Entering");
		}		
		try {
			String apiURL = localConfig.getICNRESTEndpointUrl();

			// A single admin login is reused for every following ICN call in this method.
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(log, rConfig, apiURL);
			if (icnLogin.isFailure()) {
				log.logSevere(CLASSNAME, "determineWorkplaceId", "Failure - Unable to login to ICN");
				throw new RuntimeException("Failure - Unable to login to ICN");
			}

			Servers servers = ICNManagerUtil.getServers(icnLogin);
			if (servers.isFailure()) {
				log.logSevere(CLASSNAME, "determineWorkplaceId", "Failure - Unable to retrieve servers");				
				throw new RuntimeException("Failure - Unable to retrieve servers");
			}

			// Only the solution server is used for the application lookup.
			Server server = servers.getSolutionServer();
			if (server == null) {
				log.logSevere(CLASSNAME, "determineWorkplaceId", "Failure - Unable to retrieve solution server");					
				throw new RuntimeException("Failure - Unable to retrieve solution server");
			}

			Connections connections = ICNManagerUtil.getConnections(icnLogin);
			if (connections.isFailure()) {
				log.logSevere(CLASSNAME, "determineWorkplaceId", "Failure - Unable to retrieve connections - " + connections.getErrorMessage());				
				throw new RuntimeException("Failure - Unable to retrieve connections - " + connections.getErrorMessage());				
			}

			// appEngineAppConfigName selects the platform connection; an unknown name fails with a
			// message that names both the configuration and the app.
			Connection appConfig = connections.getPlatformConfig(appEngineAppConfigName);
			if (appConfig == null) {
				log.logSevere(CLASSNAME, "determineWorkplaceId", "Failure - Unable to retrieve application configuration '" + appEngineAppConfigName + "' for app '" + WORKPLACEAPPNAME + "'");				
				throw new RuntimeException("Failure - Unable to retrieve application configuration '" + appEngineAppConfigName + "' for app '" + WORKPLACEAPPNAME + "'");				
			}
			
			Applications apps = ICNManagerPlatformUtil.getAppConfigurationsServices(icnLogin, server, appConfig, true);
			
			if (apps == null) {
				log.logSevere(CLASSNAME, "determineWorkplaceId", "Failure - Unable to retrieve deployed applications");				
				throw new RuntimeException("Failure - Unable to retrieve deployed applications");				
			}
			
			// The presence check comes before getApplication, so getApplication is only called
			// with a name known to exist.
			if (!apps.has(WORKPLACEAPPNAME)) {
				log.logSevere(CLASSNAME, "determineWorkplaceId", "Failure - Unable to retrieve deployed application '" + WORKPLACEAPPNAME + "'");				
				throw new RuntimeException("Failure - Unable to retrieve deployed application '" + WORKPLACEAPPNAME + "'");				
			}


			return apps.getApplication(WORKPLACEAPPNAME).getId();
		} finally {
			// The finally block logs the exit with elapsed milliseconds on the exception paths
			// too.
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "determineWorkplaceId", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}	

	/**
	 * GETs the Workplace page and returns the response's cookie store, with an extra
	 * ae-workspace-CSRF-TOKEN cookie that copies the CSRF-TOKEN value. It returns null on a
	 * non-200 response or on any exception, so callers must check for null before passing the
	 * store to importWorkplaceSavedView.
	 */
	public static CookieStore getWorkplaceXSRFToken(ILog log, RetrievalConfig rConfig, ILocalConfig localConfig, String appEngineAppConfigName, String workplaceAppId) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceXSRFToken", "> Entering");
		}
		
		GlobalTeamsInfo result = new GlobalTeamsInfo();
		try {
			String baseURL = localConfig.getAPPEngineRESTEndpointUrl();
			
			// first call to workplace to retrieve the CSRF-TOKEN cookie,
			// which is then also stored as ae-workspace-CSRF-TOKEN cookie
			String url = baseURL + String.format(REFERER,
												 URLEncoder.encode(localConfig.getICNRESTEndpointUrl()+"/navigator/", "UTF8"),
												 workplaceAppId + "_" + appEngineAppConfigName, 
												 rConfig.cp4baAdminUserName);
			
			HTTPResponseWrapper workplaceRsp = executeRESTGetRequest(log, rConfig, url, null, "Request Workplace", null, true);
			if (workplaceRsp.getResponseCode() == 200) {

				// This store is the object the method returns, so the cookies added below travel
				// with it.
				CookieStore cookieStore = workplaceRsp.getCookieStore();

				List<Cookie> cookies = cookieStore.getCookies();
				for (Cookie cookie : cookies) {
					if (isFineLoggable) {
						log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceXSRFToken", "Retrieved cookie '" + cookie.getName() + "'");						
					}

					// Each CSRF-TOKEN cookie found adds one ae-workspace copy with the same value.
					if (CSRFCOOKIENAME.equals(cookie.getName())) {

						if (isFineLoggable) {
							log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceXSRFToken", "Added cookie '" + AEWORKSPACECSRFTOKEN + "'");						
						}
						// The copy is built from name and value only; no domain or path is set on
						// it here.
						cookieStore.addCookie(new BasicClientCookie(AEWORKSPACECSRFTOKEN, cookie.getValue()));
					}
				}
				// Returned even when no CSRF-TOKEN cookie came back; importWorkplaceSavedView then
				// sends no X-CSRF-TOKEN header.
				return cookieStore;
			} else {
				if (isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceXSRFToken", "Could not access Workplace URL\n" + workplaceRsp.getPrettyFormatted());
				}
				result.setError("Could not access Workplace URL\n" + workplaceRsp.getPrettyFormatted());
			} 
		} catch (Exception e) {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceXSRFToken", "Could not retrieve CSRF token - Error: " + e + "\n" + Util.getStacktrace(e));
			}
			result.setError("Could not retrieve CSRF token - Error: " + e);
			return null;
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceXSRFToken", System.currentTimeMillis() - start, "< Exiting");
			}
		}
				
		return null;
	}
	
	/** 
	 * retrieve global teams from workplace 
	 */
	public static GlobalTeamsInfo getWorkplaceGlobalTeams(ILog log, RetrievalConfig rConfig, ILocalConfig localConfig, String appEngineAppConfigName, String workplaceAppId) {
		
		// The same pattern repeats in every request helper: the Referer is built from REFERER, the
		// GET goes to the proxied path, and a parsed result or an error text is returned.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceGlobalTeams", "> Entering");
		}
		
		GlobalTeamsInfo result = new GlobalTeamsInfo();
		try {
			String baseURL = localConfig.getAPPEngineRESTEndpointUrl();
			List<Header> headers = new ArrayList<Header>();
			
			String referer = baseURL + String.format(REFERER,
					 URLEncoder.encode(localConfig.getICNRESTEndpointUrl()+"/navigator/", "UTF8"),
					 workplaceAppId + "_" + appEngineAppConfigName, 
					 rConfig.cp4baAdminUserName);

			// Only the Referer header is sent; this GET passes no cookie store.
			headers.add(new BasicHeader("Referer", referer));
			
			// now request the global teams information from workplace
			String workplaceId = "1." + workplaceAppId;
			
			String url = baseURL + String.format(GETGLOBALTEAMS, workplaceId);
			HTTPResponseWrapper globalTeamsInfoRsp = executeRESTGetRequest(log, rConfig, url, headers, "Get Global Teams Info", null);
			
			// Both status 200 and a JSON body are required; anything else stores the formatted
			// response as the error text.
			if (globalTeamsInfoRsp.getResponseCode() == 200 && globalTeamsInfoRsp.isJSON()) {
				JSONObject resp = globalTeamsInfoRsp.getAsJSONObject();
				if (isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceGlobalTeams", "Get global teams response:\n" + resp.toString(1));
				}				
				result.parse(resp, false);
			} else {
				log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceGlobalTeams", "Could not retrieve global teams\n" + globalTeamsInfoRsp.getPrettyFormatted());							
				result.setError("Could not retrieve gloabl teams\n" + globalTeamsInfoRsp.getPrettyFormatted());
			}
		} catch (Exception e) {
			// Failures are logged at FINE without the isFineLoggable guard, so whether they appear
			// is left to the logger.
			log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceGlobalTeams", "Could not retrieve global teams - Error: " + e + "\n" + Util.getStacktrace(e));
			result.setError("Could not retrieve global teams - Error: " + e);
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "getWorkplaceGlobalTeams", System.currentTimeMillis() - start, "< Exiting");
			}
		}
		
		// Never null; callers must inspect the error state to tell a failure from a real result.
		return result;
	}

	/**
	 * Polls getProcessBusinessFields up to maxRepeat times and sleeps sleepInSeconds between
	 * attempts, then returns the expected names still missing after the last attempt; an empty
	 * list means all were found. Example: with maxRepeat 3 and sleep 10, requests go out at about
	 * 0, 10 and 20 seconds, with no sleep after the third. With maxRepeat 0 or less, no request is
	 * made and an empty list is returned.
	 */
	public static List<String> waitForPorcessBusinessFields(ILog log, RetrievalConfig rConfig, ILocalConfig localConfig, String appEngineAppConfigName, String workplaceAppId, List<String> expected, int maxRepeat, long sleepInSeconds) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "waitForPorcessBusinessFields", "> Entering");
		}
		
		List<String> result = new ArrayList<String>();
		ProcessFieldsInfo processFields = null;
		try {
			int counter = 0;
			while (counter < maxRepeat) {
				counter++;
				try {
					// A failed HTTP request returns an info object with its error set instead of
					// throwing, so it simply counts as one more attempt.
					processFields = getProcessBusinessFields(log, rConfig, localConfig, appEngineAppConfigName, workplaceAppId);

					for (String expectedField : expected) {
						if (!processFields.hasProcessField(expectedField)) {
							result.add(expectedField);
						}
					}
					// Returning the empty list at once ends polling on the first attempt where
					// every expected field is present.
					if (result.isEmpty()) {
						return result;
					} else {
						// On the final attempt the list is neither cleared nor slept on, so it
						// holds that attempt's missing names for the return below.
						if (counter < maxRepeat) {							
							// Cleared so each attempt reports only its own missing fields.
							result.clear();
							// The seconds are converted to milliseconds. An interrupt during the
							// sleep is caught below and ends the wait with a RuntimeException.
							Thread.sleep(sleepInSeconds * 1000);
						}
					}
				} catch (Exception e) {
					// Any exception, including one from a null expected list, stops polling
					// immediately instead of counting as a failed attempt.
					throw new RuntimeException("Error determining process fields availability " + e, e);
				}
			}
			// Reached only when all attempts left fields missing, or when maxRepeat was 0 or less.
			if (counter >= maxRepeat) {
				if (isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, "waitForPorcessBusinessFields", "Waiting for process business field " + expected + "' to become available was not successful within '" + (sleepInSeconds * maxRepeat) + "' seconds");
				}
			}
			
			return result;
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "waitForPorcessBusinessFields", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/** 
	 * retrieve process business fields  
	 */
	public static ProcessFieldsInfo getProcessBusinessFields(ILog log, RetrievalConfig rConfig, ILocalConfig localConfig, String appEngineAppConfigName, String workplaceAppId) {
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "getProcessBusinessFields", "> Entering");
		}
		
		// Never null; a failed request shows up as the error text on this object.
		ProcessFieldsInfo result = new ProcessFieldsInfo();
		try {
			String baseURL = localConfig.getAPPEngineRESTEndpointUrl();
			List<Header> headers = new ArrayList<Header>();
			
			String referer = baseURL + String.format(REFERER,
					 URLEncoder.encode(localConfig.getICNRESTEndpointUrl()+"/navigator/", "UTF8"),
					 workplaceAppId + "_" + appEngineAppConfigName,
					 rConfig.cp4baAdminUserName);

			headers.add(new BasicHeader("Referer", referer));
			
			// now request the process business fields from workplace
			String workplaceId = "1." + workplaceAppId;
			
			// The target resolves to an instance search over BPD business data fields, as encoded
			// in GETPROCESSBUSINESSFIELDS.
			String url = baseURL + String.format(GETPROCESSBUSINESSFIELDS, workplaceId);
			HTTPResponseWrapper processFieldsInfoRsp = executeRESTGetRequest(log, rConfig, url, headers, "Get Process Business Fields Info", null);
			
			// Requires status 200 and a JSON body, like the other GET helpers.
			if (processFieldsInfoRsp.getResponseCode() == 200 && processFieldsInfoRsp.isJSON()) {
				JSONObject resp = processFieldsInfoRsp.getAsJSONObject();
				if (isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, "getProcessBusinessFields", "Get process business fields response:\n" + resp.toString(1));
				}				
				// The parse call fills the object that waitForPorcessBusinessFields queries
				// through hasProcessField.
				result.parse(resp, false);
			} else {
				log.log(LogLevel.FINE, CLASSNAME, "getProcessBusinessFields", "Could not retrieve process business fields\n" + processFieldsInfoRsp.getPrettyFormatted());							
				result.setError("Could not retrieve process business fields\n" + processFieldsInfoRsp.getPrettyFormatted());
			}
		} catch (Exception e) {
			log.log(LogLevel.FINE, CLASSNAME, "getProcessBusinessFields", "Could not retrieve process business fields - Error: " + e + "\n" + Util.getStacktrace(e));
			result.setError("Could not retrieve process business fields - Error: " + e);
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "getProcessBusinessFields", System.currentTimeMillis() - start, "< Exiting");
			}
		}
		
		return result;
	}	
	
	/** 
	 * retrieve saved views from workplace 
	 */
	public static SavedViewsInfo getWorkplaceSavedViews(ILog log, RetrievalConfig rConfig, ILocalConfig localConfig, String appEngineAppConfigName, String workplaceAppId) {
		
		// The log entries of this method use the name "getSavedViews" rather than the method's own
		// name.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "getSavedViews", "> Entering");
		}
		
		SavedViewsInfo result = new SavedViewsInfo();
		try {
			String baseURL = localConfig.getAPPEngineRESTEndpointUrl();
			
			String referer = baseURL + String.format(REFERER,
					 URLEncoder.encode(localConfig.getICNRESTEndpointUrl()+"/navigator/", "UTF8"),
					 workplaceAppId + "_" + appEngineAppConfigName,
					 rConfig.cp4baAdminUserName);
			
			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("Referer", referer));

			// now retrieve the saved views information
			String workplaceId = "1." + workplaceAppId;
			
			// The same GETSAVEDVIEWS path, without its query, is the POST target that
			// importWorkplaceSavedView uses.
			String url = baseURL + String.format(GETSAVEDVIEWS, workplaceId);
			HTTPResponseWrapper SavedViewsInfoRsp = executeRESTGetRequest(log, rConfig, url, headers, "Get Saved Views Info", null);
			if (SavedViewsInfoRsp.getResponseCode() == 200 && SavedViewsInfoRsp.isJSON()) {
				JSONObject resp = SavedViewsInfoRsp.getAsJSONObject();
				if (isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, "getSavedViews", "Get saved views response:\n" + resp.toString(1));
				}				
				// Unlike the other GET helpers, this parse call takes only the JSON object.
				result.parse(resp);
			} else {
				log.log(LogLevel.FINE, CLASSNAME, "getSavedViews", "Could not retrieve saved views\n" + SavedViewsInfoRsp.getPrettyFormatted());							
				result.setError("Could not retrieve saved views\n" + SavedViewsInfoRsp.getPrettyFormatted());
			} 
		} catch (Exception e) {
			log.log(LogLevel.FINE, CLASSNAME, "getSavedViews", "Could not retrieve saved views - Error: " + e + "\n" + Util.getStacktrace(e));
			result.setError("Could not retrieve saved views - Error: " + e);
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "getSavedViews", System.currentTimeMillis() - start, "< Exiting");
			}
		}
		
		// Never null; the error text carries any HTTP or exception failure.
		return result;
	}
	
	/**
	 * import a saved view into workplace
	 */
	public static SavedViewInfo importWorkplaceSavedView(ILog log, RetrievalConfig rConfig, ILocalConfig localConfig, 
														 String appEngineAppConfigName, String workplaceAppId, 
														 String viewDefinitionJSON, CookieStore cookies) {
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "importWorkplaceSavedView", "> Entering");
		}
		
		// Returned in every case; on failure it carries the error text instead of parsed view
		// data.
		SavedViewInfo result = new SavedViewInfo();
		try {
			String baseURL = localConfig.getAPPEngineRESTEndpointUrl();
			
			String referer = baseURL + String.format(REFERER,
					 URLEncoder.encode(localConfig.getICNRESTEndpointUrl()+"/navigator/", "UTF8"),
					 workplaceAppId + "_" + appEngineAppConfigName,
					 rConfig.cp4baAdminUserName);
			
			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("Referer", referer));
			// cookies must be non-null because the lookup reads from it; it is expected to be the
			// store from getWorkplaceXSRFToken. The header uses the original CSRF-TOKEN value, not
			// the ae-workspace copy.
			Cookie csrfCookie = getCookieByName(cookies, CSRFCOOKIENAME);
			
			if (csrfCookie != null) {
				headers.add(new BasicHeader(XCSRFTOKENHEADDER, csrfCookie.getValue()));
			}
			
			// now store the saved view
			String workplaceId = "1." + workplaceAppId;
			
			String url = baseURL + String.format(POSTSTORESAVEDVIEW, workplaceId);
			// The view definition is sent as given with a JSON content type; it is not checked or
			// changed here.
			HttpEntity httpEntity = new StringEntity(viewDefinitionJSON, ContentType.APPLICATION_JSON);
			// The cookie store goes with the POST so that the session and CSRF cookies match the
			// X-CSRF-TOKEN header.
			HTTPResponseWrapper importViewInfoRsp = executeRESTPostRequest(log, rConfig, url, headers, "Import Saved View", null, httpEntity, cookies);
			// Only 201 with a JSON body counts as success; a 200 or any other status is recorded
			// as an error.
			if (importViewInfoRsp.getResponseCode() == 201 && importViewInfoRsp.isJSON()) {
				JSONObject resp = importViewInfoRsp.getAsJSONObject();
				if (isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, "importWorkplaceSavedView", "Import saved view response:\n" + resp.toString(1));
				}				
				result.parse(resp);
			} else {
				log.log(LogLevel.FINE, CLASSNAME, "importWorkplaceSavedView", "Could not import saved view\n" + importViewInfoRsp.getPrettyFormatted());							
				result.setError("Could not import saved view\n" + importViewInfoRsp.getPrettyFormatted());
			}
		} catch (Exception e) {
			// Exceptions such as a null cookie store or a failed URL encoding end up here as an
			// error text instead of propagating.
			log.log(LogLevel.FINE, CLASSNAME, "importWorkplaceSavedView", "Could not import saved view - Error: " + e + "\n" + Util.getStacktrace(e));
			result.setError("Could not import saved view - Error: " + e);
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "importWorkplaceSavedView", System.currentTimeMillis() - start, "< Exiting");
			}
		}
		
		return result;

	}	
	
}
