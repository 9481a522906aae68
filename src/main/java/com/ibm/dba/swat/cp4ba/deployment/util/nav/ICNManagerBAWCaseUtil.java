/*
 * Wraps admin plugin REST actions behind the navigator endpoint. These actions read domain
 * metadata, object stores, project areas and solutions, list and remove solution locks, and modify
 * a project area under a progress monitor. Every service method takes an ICNLogin whose base URL,
 * cookie store, security token header, logger and retrieval config carry one established session.
 * Each one formats a path template, sends a single GET or POST, and returns a result object that
 * holds the parsed JSON on success or an error text otherwise, so callers inspect results instead
 * of catching exceptions. Results feed later calls: an object store selects project areas, a
 * project area selects solutions, a solution selects locks, and a monitor id ties
 * modifyProjectArea to the progress polling and completion calls.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.deployment.util.AbstractStatefulCPLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.DeleteSolutionLocksServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.DomainMetadataServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ModifyProjectAreaServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ObjectStoreServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProgressServiceCompleteResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProgressServiceMonitorIdResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProgressServiceProgressResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProjectAreaServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProjectAreasServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.SolutionLocksServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.SolutionsServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktop;
import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.util.List;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds static helpers only. The calls executeRESTGetRequest, executeRESTPostRequest and
 * getSecurityTokenHeader appear unqualified inside static methods and are not declared here, so
 * they come from the AbstractStatefulCPLogin hierarchy.
 */
public class ICNManagerBAWCaseUtil extends AbstractStatefulCPLogin {
	/**
	 * Fully qualified class name, passed to the logger both to test the FINE and FINEST levels and
	 * to tag every entry written by this class.
	 */
	public static final String CLASSNAME = ICNManagerBAWCaseUtil.class.getName();

	/**
	 * Path templates are appended to the login base URL. String.format fills each %s by position,
	 * and the server slot always receives the desktop's default repository. The values are
	 * inserted exactly as passed, with no encoding done in this class.
	 */
	private static String ICNPLUGINREST_CASEDOMAINMETADATA = "/navigator/jaxrs/plugin?server=%s&plugin=ICMAdminClientPlugin&action=ibmAccmRetrieveDomainMetadataService&desktop=bawadmin";
	private static String ICNPLUGINREST_OBJECTSTORES = "/navigator/jaxrs/plugin?server=%s&plugin=ICMAdminClientPlugin&action=ibmAccmObjectStoreService&desktop=bawadmin";
	/**
	 * Takes the server and then the design object store symbolic name, in that order.
	 */
	private static String ICNPLUGINREST_PROJECTAREAS = "/navigator/jaxrs/plugin?server=%s&designObjectStore=%s&plugin=ICMAdminClientPlugin&action=ibmAccmProjectAreaService&desktop=bawadmin";
	/**
	 * Adds the project area name as a third value, inserted exactly as getName returns it.
	 */
	private static String ICNPLUGINREST_PROJECTAREA = "/navigator/jaxrs/plugin?server=%s&designObjectStore=%s&projectAreaName=%s&plugin=ICMAdminClientPlugin&action=ibmAccmRetrieveProjectAreaService&desktop=bawadmin";
	/**
	 * The third value is the monitor id from getProgressMonitorId; the project area data travels
	 * in the POST body, not in this query.
	 */
	private static String ICNPLUGINREST_MODIFYPROJECTAREA = "/navigator/jaxrs/plugin?server=%s&designObjectStore=%s&monitorId=%s&plugin=ICMAdminClientPlugin&action=ibmAccmModifyProjectAreaService&desktop=bawadmin";
	/**
	 * Contains no placeholder, so it is used unformatted to ask the progress service for a fresh
	 * id.
	 */
	private static String ICNPLUGINREST_PROGRESSMONITORID = "/navigator/jaxrs/plugin?type=generateId&plugin=ICMAdminClientPlugin&action=ibmAccmProgressService&desktop=bawadmin";
	/**
	 * Status query for one monitor id; waitForModifyToComplete requests it repeatedly.
	 */
	private static String ICNPLUGINREST_PROGESSINFO = "/navigator/jaxrs/plugin?type=status&id=%s&plugin=ICMAdminClientPlugin&action=ibmAccmProgressService&desktop=bawadmin";
	/**
	 * Marks the given monitor id as completed on the progress service.
	 */
	private static String ICNPLUGINREST_PROGRESSCOMPLETE = "/navigator/jaxrs/plugin?type=completed&id=%s&plugin=ICMAdminClientPlugin&action=ibmAccmProgressService&desktop=bawadmin";
	/**
	 * Uses the same action as the project area list, narrowed to one project area and sent with
	 * templates=false.
	 */
	private static String ICNPLUGINREST_GETSOLUTIONS = "/navigator/jaxrs/plugin?server=%s&designObjectStore=%s&projectAreaName=%s&templates=false&plugin=ICMAdminClientPlugin&action=ibmAccmProjectAreaService&desktop=bawadmin";
	/**
	 * The lock list and lock removal share three values: server, object store and encoded solution
	 * name. Removal differs only in its action and in sending the locks as a POST body.
	 */
	private static String ICNPLUGINREST_LOCKSFORSOLUTION = "/navigator/jaxrs/plugin?server=%s&objectStore=%s&solutionName=%s&plugin=ICMAdminClientPlugin&action=ibmAccmRetrieveSolutionLockedObjectsService&desktop=bawadmin";
	private static String ICNPLUGINREST_DELETELOCKSFORSOLUTION = "/navigator/jaxrs/plugin?server=%s&objectStore=%s&solutionName=%s&plugin=ICMAdminClientPlugin&action=ibmAccmRemoveSolutionObjectLocksService&desktop=bawadmin";

	
	
	/**
	 * Get the domain meta data
	 * @param icnLogin
	 * @param bawAdminDesktop
	 * @return
	 */
	public static DomainMetadataServiceResult getDomainMetadata(ICNLogin icnLogin, Desktop bawAdminDesktop) {
		// Every service method below follows this pattern: read the logger and config from the
		// login, log entry at FINE, send one request, and return a result object whose error text
		// takes the place of any exception raised inside the try.
		final String METHOD = "getDomainMetadata";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		// The levels are read once, so all checks within the call agree. FINE gates the entry,
		// exit and failure messages, and FINEST gates the dumps of full response bodies.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		// Start time for the elapsed milliseconds reported in the finally block.
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering - baseUrl '")
					.append(icnLogin.getICNBaseUrl())
					.append("'").toString());
		}
		
		// Created before the try, so that both the catch block and the final return always have an
		// object to fill, even when building the URL or the request throws.
		DomainMetadataServiceResult result = new DomainMetadataServiceResult();
		
		
		try {
			// Only the default repository of the passed desktop selects the server. A null desktop
			// throws here, and that exception becomes an error result.
			String icnRestUrl = String.format(ICNPLUGINREST_CASEDOMAINMETADATA, bawAdminDesktop.getDefaultRepository());
			
			String icnClientApiRestFullUrl = icnLogin.getICNBaseUrl() + icnRestUrl;
			// Sends the GET through the shared session: the cookie store carries the login
			// cookies, and the token header is built from the same login, so a login that has
			// expired shows up as a failing response.
			HTTPResponseWrapper domainMetadataRsp = executeRESTGetRequest(log, rConfig, icnLogin.getCookieStore(), icnClientApiRestFullUrl, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, "Get Domain Metadata");

			// Success needs both status 200 and a JSON body. A 200 whose body is not JSON takes
			// the error branch just like any other status.
			if(domainMetadataRsp.getResponseCode() == 200 && domainMetadataRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Get domain metadata response:\n").append(domainMetadataRsp.getPrettyFormatted()).toString());
				}
				// Stores the parsed body in the result, so callers read its fields from there.
				result.setJSON(domainMetadataRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get domain metadata - response code '")
						.append(domainMetadataRsp.getResponseCode())
						.append("', response phrase '")
						.append(domainMetadataRsp.getReasonPhrase())
						.append("' Response: ")
						.append(domainMetadataRsp.getPrettyFormatted()).toString());	
				}
				// The error text repeats the status code, reason phrase and formatted body, so
				// callers get the same detail as the FINE log even when logging is off.
				result.setError((new StringBuilder("Unable to get domain metadata - response code '")
							.append(domainMetadataRsp.getResponseCode())
							.append("', response phrase '")
							.append(domainMetadataRsp.getReasonPhrase())
							.append("' Response: ")
							.append(domainMetadataRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get domain metadata - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			// Any exception from URL building, the request or JSON parsing lands here. The stack
			// trace goes into the error text because nothing is rethrown to the caller.
			result.setError((new StringBuilder("Unable to get domain metadata - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			// The exit entry with elapsed time is written on success, on error and after
			// exceptions alike.
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		
		return result;
	}
	
	
	/**
	 * Get object stores
	 * @param icnLogin
	 * @param bawAdminDesktop
	 * @return
	 */
	public static ObjectStoreServiceResult getObjectStores(ICNLogin icnLogin, Desktop bawAdminDesktop) {
		// Lists object stores for the desktop's default repository. getProjectAreas and all later
		// calls take one ObjectStore out of this result.
		final String METHOD = "getObjectStores";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering - baseUrl '")
					.append(icnLogin.getICNBaseUrl())
					.append("'").toString());
		}
		
		ObjectStoreServiceResult result = new ObjectStoreServiceResult();
		
		
		try {
			// The template has a single placeholder, filled with the default repository of the
			// passed desktop.
			String icnRestUrl = String.format(ICNPLUGINREST_OBJECTSTORES, bawAdminDesktop.getDefaultRepository());
			
			String icnClientApiRestFullUrl = icnLogin.getICNBaseUrl() + icnRestUrl;
			HTTPResponseWrapper objectStoresRsp = executeRESTGetRequest(log, rConfig, icnLogin.getCookieStore(), icnClientApiRestFullUrl, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, "Get ObjectStores");

			// Same acceptance rule as every method here: status 200 and a JSON body, otherwise an
			// error result carrying code, phrase and body.
			if(objectStoresRsp.getResponseCode() == 200 && objectStoresRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Get object stores response:\n").append(objectStoresRsp.getPrettyFormatted()).toString());
				}
				result.setJSON(objectStoresRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get object stores - response code '")
						.append(objectStoresRsp.getResponseCode())
						.append("', response phrase '")
						.append(objectStoresRsp.getReasonPhrase())
						.append("' Response: ")
						.append(objectStoresRsp.getPrettyFormatted()).toString());	
				}
				result.setError((new StringBuilder("Unable to get object stores - response code '")
							.append(objectStoresRsp.getResponseCode())
							.append("', response phrase '")
							.append(objectStoresRsp.getReasonPhrase())
							.append("' Response: ")
							.append(objectStoresRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get object stores - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			// Exceptions are folded into the result with their stack trace, so a caller that
			// ignores the error text will only see missing data.
			result.setError((new StringBuilder("Unable to get object stores - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		
		return result;
	}
	
	
	/**
	 * Get project areas of related object store
	 * @param icnLogin
	 * @param bawAdminDesktop
	 * @param objectStore
	 * @return
	 */
	public static ProjectAreasServiceResult getProjectAreas(ICNLogin icnLogin, Desktop bawAdminDesktop, ObjectStoreServiceResult.ObjectStore objectStore) {
		// Lists the project areas of one object store. The returned result supplies the
		// defaultProjectArea that getSolutions needs.
		final String METHOD = "getProjectAreas";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering - baseUrl '")
					.append(icnLogin.getICNBaseUrl())
					.append("'").toString());
		}
		
		ProjectAreasServiceResult result = new ProjectAreasServiceResult();
		
		
		try {
			// The object store's symbolic name fills designObjectStore; a null objectStore throws
			// here and is reported as an error result.
			String icnRestUrl = String.format(ICNPLUGINREST_PROJECTAREAS, bawAdminDesktop.getDefaultRepository(), objectStore.getSymbolicName());
			
			String icnClientApiRestFullUrl = icnLogin.getICNBaseUrl() + icnRestUrl;
			HTTPResponseWrapper projectAreasRsp = executeRESTGetRequest(log, rConfig, icnLogin.getCookieStore(), icnClientApiRestFullUrl, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, "Get ProjectAreas");

			if(projectAreasRsp.getResponseCode() == 200 && projectAreasRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Get project areas response:\n").append(projectAreasRsp.getPrettyFormatted()).toString());
				}
				// The whole JSON object is stored, so any filtering into single areas happens
				// inside the result class.
				result.setJSON(projectAreasRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get project areas - response code '")
						.append(projectAreasRsp.getResponseCode())
						.append("', response phrase '")
						.append(projectAreasRsp.getReasonPhrase())
						.append("' Response: ")
						.append(projectAreasRsp.getPrettyFormatted()).toString());
				}
				result.setError((new StringBuilder("Unable to get project areas - response code '")
							.append(projectAreasRsp.getResponseCode())
							.append("', response phrase '")
							.append(projectAreasRsp.getReasonPhrase())
							.append("' Response: ")
							.append(projectAreasRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get project areas - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			result.setError((new StringBuilder("Unable to get project areas - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		
		return result;
	}
	
	
	/**
	 * Get project area data
	 * @param icnLogin
	 * @param bawAdminDesktop
	 * @param objectStore
	 * @param projectArea
	 * @return
	 */
	public static ProjectAreaServiceResult getProjectArea(ICNLogin icnLogin, Desktop bawAdminDesktop, ObjectStoreServiceResult.ObjectStore objectStore, ProjectAreasServiceResult.ProjectArea projectArea) {
		// Loads the full data of a single project area. Its result is the body source that
		// modifyProjectArea later posts back.
		final String METHOD = "getProjectArea";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering - baseUrl '")
					.append(icnLogin.getICNBaseUrl())
					.append("'").toString());
		}
		
		ProjectAreaServiceResult result = new ProjectAreaServiceResult();
		
		
		try {
			// The project area name is formatted into the query unchanged, unlike the solution
			// name, which the lock calls use in its encoded form.
			String icnRestUrl = String.format(ICNPLUGINREST_PROJECTAREA, bawAdminDesktop.getDefaultRepository(), objectStore.getSymbolicName(), projectArea.getName());
			
			String icnClientApiRestFullUrl = icnLogin.getICNBaseUrl() + icnRestUrl;
			HTTPResponseWrapper projectAreaRsp = executeRESTGetRequest(log, rConfig, icnLogin.getCookieStore(), icnClientApiRestFullUrl, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, "Get ProjectArea");

			if(projectAreaRsp.getResponseCode() == 200 && projectAreaRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Get project area response:\n").append(projectAreaRsp.getPrettyFormatted()).toString());
				}
				// The area name is passed along with the JSON, so the result stays tied to the
				// area that was requested even though the response is stored as a whole.
				result.setJSON(projectArea.getName(), projectAreaRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get project area - response code '")
						.append(projectAreaRsp.getResponseCode())
						.append("', response phrase '")
						.append(projectAreaRsp.getReasonPhrase())
						.append("' Response: ")
						.append(projectAreaRsp.getPrettyFormatted()).toString());
				}
				result.setError((new StringBuilder("Unable to get project area - response code '")
							.append(projectAreaRsp.getResponseCode())
							.append("', response phrase '")
							.append(projectAreaRsp.getReasonPhrase())
							.append("' Response: ")
							.append(projectAreaRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get project area - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			result.setError((new StringBuilder("Unable to get project area - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		
		return result;
	}
	
	
	/**
	 * Get solution List
	 * @param icnLogin
	 * @param bawAdminDesktop
	 * @param objectStore
	 * @param defaultProjectArea
	 * @return
	 */
	public static SolutionsServiceResult getSolutions(ICNLogin icnLogin, Desktop bawAdminDesktop, ObjectStoreServiceResult.ObjectStore objectStore, ProjectAreasServiceResult.ProjectArea defaultProjectArea) {
		// Reads the solutions stored in one project area through the same plugin action that
		// getProjectAreas uses, with the area name added.
		final String METHOD = "getSolutions";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering - baseUrl '")
					.append(icnLogin.getICNBaseUrl())
					.append("'").toString());
		}
		
		SolutionsServiceResult result = new SolutionsServiceResult();
		
		
		try {
			// The name of the passed area, for example the defaultProjectArea from
			// getProjectAreas, chooses which area's solutions come back.
			String icnRestUrl = String.format(ICNPLUGINREST_GETSOLUTIONS, bawAdminDesktop.getDefaultRepository(), objectStore.getSymbolicName(), defaultProjectArea.getName());
			
			String icnClientApiRestFullUrl = icnLogin.getICNBaseUrl() + icnRestUrl;
			HTTPResponseWrapper solutionsRsp = executeRESTGetRequest(log, rConfig, icnLogin.getCookieStore(), icnClientApiRestFullUrl, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, "Get Solutions");

			if(solutionsRsp.getResponseCode() == 200 && solutionsRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Get solutions response:\n").append(solutionsRsp.getPrettyFormatted()).toString());
				}
				// getSolution on this result is how a caller later picks one solution by name, as
				// main does.
				result.setJSON(solutionsRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get solutions - response code '")
						.append(solutionsRsp.getResponseCode())
						.append("', response phrase '")
						.append(solutionsRsp.getReasonPhrase())
						.append("' Response: ")
						.append(solutionsRsp.getPrettyFormatted()).toString());
				}
				result.setError((new StringBuilder("Unable to get solutions - response code '")
							.append(solutionsRsp.getResponseCode())
							.append("', response phrase '")
							.append(solutionsRsp.getReasonPhrase())
							.append("' Response: ")
							.append(solutionsRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get solutions - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			result.setError((new StringBuilder("Unable to get solutions - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		
		return result;
	}
	
	
	/**
	 * Get locks for solution
	 * @param icnLogin
	 * @param bawAdminDesktop
	 * @param objectStore
	 * @param solution
	 * @return
	 */
	public static SolutionLocksServiceResult getSolutionLocks(ICNLogin icnLogin, Desktop bawAdminDesktop, ObjectStoreServiceResult.ObjectStore objectStore, SolutionsServiceResult.Solution solution) {
		// Lists the objects locked inside one solution. The Lock entries of the returned result
		// are what deleteSolutionLocks expects as input.
		final String METHOD = "getSolutionLocks";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering - baseUrl '")
					.append(icnLogin.getICNBaseUrl())
					.append("'").toString());
		}
		
		SolutionLocksServiceResult result = new SolutionLocksServiceResult();
		
		
		try {
			// Uses getSolutionNameEncoded for the solutionName parameter, so the value goes into
			// the query already in encoded form.
			String icnRestUrl = String.format(ICNPLUGINREST_LOCKSFORSOLUTION, bawAdminDesktop.getDefaultRepository(), objectStore.getSymbolicName(), solution.getSolutionNameEncoded());
			
			String icnClientApiRestFullUrl = icnLogin.getICNBaseUrl() + icnRestUrl;
			HTTPResponseWrapper solutionLocksRsp = executeRESTGetRequest(log, rConfig, icnLogin.getCookieStore(), icnClientApiRestFullUrl, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, "Get Solution Locks");

			if(solutionLocksRsp.getResponseCode() == 200 && solutionLocksRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Get solution locks response:\n").append(solutionLocksRsp.getPrettyFormatted()).toString());
				}
				// Stores the lock list JSON; getAllLocks on this result returns the entries that
				// main passes to deleteSolutionLocks.
				result.setJSON(solutionLocksRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get solution locks - response code '")
						.append(solutionLocksRsp.getResponseCode())
						.append("', response phrase '")
						.append(solutionLocksRsp.getReasonPhrase())
						.append("' Response: ")
						.append(solutionLocksRsp.getPrettyFormatted()).toString());
				}
				result.setError((new StringBuilder("Unable to get solution locks - response code '")
							.append(solutionLocksRsp.getResponseCode())
							.append("', response phrase '")
							.append(solutionLocksRsp.getReasonPhrase())
							.append("' Response: ")
							.append(solutionLocksRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get solution locks - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			result.setError((new StringBuilder("Unable to get solution locks - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		
		return result;
	}
	
	
	/**
	 * Delete locks for a solution
	 * @param icnLogin
	 * @param bawAdminDesktop
	 * @param objectStore
	 * @param solution
	 * @param locks
	 * @return
	 */
	public static DeleteSolutionLocksServiceResult deleteSolutionLocks(ICNLogin icnLogin, Desktop bawAdminDesktop, ObjectStoreServiceResult.ObjectStore objectStore, SolutionsServiceResult.Solution solution, List<SolutionLocksServiceResult.Lock> locks) {
		// Removes the given locks from one solution with a single POST. The object store and
		// solution must match the ones used when the locks were listed.
		final String METHOD = "deleteSolutionLocks";
		ILog log = icnLogin.getDebug();
		
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering baseUrl '")
				.append(icnLogin.getICNBaseUrl())
				.append("'").toString());
		}
	
		DeleteSolutionLocksServiceResult result = new DeleteSolutionLocksServiceResult();
		
		try {
			// The body is a JSON array with one entry per lock, each built by Lock.toJSON from its
			// list position. For three locks, the entries get indexes 0, 1 and 2 in list order.
			JSONArray body = new JSONArray();
			// An empty list still sends the request with the body []. A null list throws at size()
			// and comes back as an error result.
			int size = locks.size();
			for(int i=0;i<size;i++) {
				SolutionLocksServiceResult.Lock lock = locks.get(i);
				body.put(lock.toJSON(i));
			}
			// StringEntity with APPLICATION_JSON declares the body's content type for the POST.
			HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
			
			// String.valueOf turns a null base URL into the text null instead of throwing, so that
			// case fails later, at the request.
			String icnPutUrl = new StringBuilder(String.valueOf(icnLogin.getICNBaseUrl()))
						.append(String.format(ICNPLUGINREST_DELETELOCKSFORSOLUTION, bawAdminDesktop.getDefaultRepository(), objectStore.getSymbolicName(), solution.getSolutionNameEncoded())).toString();

			// A POST instead of a GET. Success still requires status 200 with a JSON body.
			HTTPResponseWrapper deleteLocksRsp = executeRESTPostRequest(log, rConfig, icnLogin.getCookieStore(), icnPutUrl, getSecurityTokenHeader(icnLogin), AUTHTARGET.CP4BA, "Delete Solution Locks", httpEntity);
			if(deleteLocksRsp.getResponseCode() == 200 && deleteLocksRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Delete solution locks response:\n")
							.append(deleteLocksRsp.getPrettyFormatted()).toString());
				}
				result.setJSON(deleteLocksRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to delete solution locks - response code '")
							.append(deleteLocksRsp.getResponseCode())
							.append("', response phrase '")
							.append(deleteLocksRsp.getReasonPhrase())
							.append("' Response: ")
							.append(deleteLocksRsp.getPrettyFormatted()).toString());
				}
				result.setError((new StringBuilder("Unable to delete solution locks - response code '")
								.append(deleteLocksRsp.getResponseCode())
								.append("', response phrase '")
								.append(deleteLocksRsp.getReasonPhrase())
								.append("' Response: ")
								.append(deleteLocksRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to delete solution locks - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString());
			}
			result.setError((new StringBuilder("Unable to delete solution locks - Error: '")
				.append(e)
				.append("'\n'")
				.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		return result;
	}
	
	
	
	/**
	 * Get a usable progress monitor ID for IBM ICN
	 * @param icnLogin
	 * @return result carrying the error if one occurred
	 */
	public static ProgressServiceMonitorIdResult getProgressMonitorId(ICNLogin icnLogin) {
		// Needs only the login. The monitorId field of the returned result is what
		// modifyProjectArea, getProgressInfo and completeProgressMonitor place in their URLs.
		final String METHOD = "getProgressMonitorId";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering - baseUrl '")
					.append(icnLogin.getICNBaseUrl())
					.append("'").toString());
		}
		
		ProgressServiceMonitorIdResult result = new ProgressServiceMonitorIdResult();
		
		
		try {
			// The template has no placeholder, so no formatting happens before the base URL is
			// prefixed.
			String icnRestUrl = ICNPLUGINREST_PROGRESSMONITORID;
			
			String icnClientApiRestFullUrl = icnLogin.getICNBaseUrl() + icnRestUrl;
			HTTPResponseWrapper monitorIdRsp = executeRESTGetRequest(log, rConfig, icnLogin.getCookieStore(), icnClientApiRestFullUrl, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, "Get ProgressId");

			if(monitorIdRsp.getResponseCode() == 200 && monitorIdRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Get progressMonitorId response:\n").append(monitorIdRsp.getPrettyFormatted()).toString());
				}
				// The id is taken from this JSON into the result's monitorId field, which the
				// three calls that follow read directly.
				result.setJSON(monitorIdRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get progressMonitorId - response code '")
						.append(monitorIdRsp.getResponseCode())
						.append("', response phrase '")
						.append(monitorIdRsp.getReasonPhrase())
						.append("' Response: ")
						.append(monitorIdRsp.getPrettyFormatted()).toString());
				}
				result.setError((new StringBuilder("Unable to get progressMonitorId - response code '")
							.append(monitorIdRsp.getResponseCode())
							.append("', response phrase '")
							.append(monitorIdRsp.getReasonPhrase())
							.append("' Response: ")
							.append(monitorIdRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get progressMonitorId - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			result.setError((new StringBuilder("Unable to get progressMonitorId - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		return result;
	}
	
	
	/**
	 * Modify the given project area
	 * @param icnLogin
	 * @param bawAdminDesktop
	 * @param projectArea
	 * @param objectStore
	 * @param monitorId
	 * @return
	 */
	public static ModifyProjectAreaServiceResult modifyProjectArea(ICNLogin icnLogin, Desktop bawAdminDesktop, ProjectAreaServiceResult projectArea, ObjectStoreServiceResult.ObjectStore objectStore, ProgressServiceMonitorIdResult monitorId) {
		// The calls fit together in this order: get a monitor id, load the area with
		// getProjectArea, call this method, poll with waitForModifyToComplete, then close the id
		// with completeProgressMonitor.
		final String METHOD = "modifyProjectArea";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering baseUrl '")
				.append(icnLogin.getICNBaseUrl())
				.append("'").toString());
		}
	
		ModifyProjectAreaServiceResult result = new ModifyProjectAreaServiceResult();
		
		try {
			// The body comes from the loaded project area result via toModifyDataJSON. Calling
			// toString(1) indents the JSON by one space per level, which only affects whitespace.
			HttpEntity httpEntity = new StringEntity(projectArea.toModifyDataJSON().toString(1), ContentType.APPLICATION_JSON);
			
			// The monitor id goes into the query so the server reports the work under that id. The
			// design object store sits beside it, and the server is again the default repository.
			String icnPutUrl = new StringBuilder(String.valueOf(icnLogin.getICNBaseUrl()))
						.append(String.format(ICNPLUGINREST_MODIFYPROJECTAREA, bawAdminDesktop.getDefaultRepository(), objectStore.getSymbolicName(), monitorId.monitorId)).toString();

			// The outcome of the change itself is read separately through getProgressInfo with the
			// same monitor id.
			HTTPResponseWrapper updatePARsp = executeRESTPostRequest(log, rConfig, icnLogin.getCookieStore(), icnPutUrl, getSecurityTokenHeader(icnLogin), AUTHTARGET.CP4BA, "Update ProjectArea", httpEntity);
			if(updatePARsp.getResponseCode() == 200 && updatePARsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Modify project area response:\n")
							.append(updatePARsp.getPrettyFormatted()).toString());
				}
				result.setJSON(updatePARsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to modify project area - response code '")
							.append(updatePARsp.getResponseCode())
							.append("', response phrase '")
							.append(updatePARsp.getReasonPhrase())
							.append("' Response: ")
							.append(updatePARsp.getPrettyFormatted()).toString());	
				}
				result.setError((new StringBuilder("Unable to modify project area - response code '")
								.append(updatePARsp.getResponseCode())
								.append("', response phrase '")
								.append(updatePARsp.getReasonPhrase())
								.append("' Response: ")
								.append(updatePARsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to modify project area - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString());
			}
			result.setError((new StringBuilder("Unable to modify project area - Error: '")
				.append(e)
				.append("'\n'")
				.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		return result;
	}
	
	
	/**
	 * Get progress information
	 * @param icnLogin
	 * @param monitorId
	 * @return
	 */
	public static ProgressServiceProgressResult getProgressInfo(ICNLogin icnLogin, ProgressServiceMonitorIdResult monitorId) {
		// Makes one status read for the monitor id. The complete and failed flags of the result
		// are what waitForModifyToComplete tests. The METHOD label used for logging here is
		// getProgress.
		final String METHOD = "getProgress";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering - baseUrl '")
					.append(icnLogin.getICNBaseUrl())
					.append("'").toString());
		}
		
		ProgressServiceProgressResult result = new ProgressServiceProgressResult();
		
		
		try {
			// Only the monitor id is formatted in, so this call does not depend on the desktop or
			// the object store.
			String icnRestUrl = String.format(ICNPLUGINREST_PROGESSINFO, monitorId.monitorId);
			
			String icnClientApiRestFullUrl = icnLogin.getICNBaseUrl() + icnRestUrl;
			HTTPResponseWrapper progressInfoRsp = executeRESTGetRequest(log, rConfig, icnLogin.getCookieStore(), icnClientApiRestFullUrl, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, "Get Progress Information");

			if(progressInfoRsp.getResponseCode() == 200 && progressInfoRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Get progress information response:\n").append(progressInfoRsp.getPrettyFormatted()).toString());
				}
				result.setJSON(progressInfoRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get progress information - response code '")
						.append(progressInfoRsp.getResponseCode())
						.append("', response phrase '")
						.append(progressInfoRsp.getReasonPhrase())
						.append("' Response: ")
						.append(progressInfoRsp.getPrettyFormatted()).toString());
				}
				result.setError((new StringBuilder("Unable to get progress information - response code '")
							.append(progressInfoRsp.getResponseCode())
							.append("', response phrase '")
							.append(progressInfoRsp.getReasonPhrase())
							.append("' Response: ")
							.append(progressInfoRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to get progress information - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			result.setError((new StringBuilder("Unable to get progress information - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		
		return result;
	}
	
	
	
	/**
	 * Wait for the completion of project area
	 * @param icnLogin
	 * @param monitorId
	 * @return
	 */
	public static ProgressServiceProgressResult waitForModifyToComplete(ICNLogin icnLogin, ProgressServiceMonitorIdResult monitorId, int maxRepeat, long sleep) {
		// Polls getProgressInfo until the progress reports complete or failed, the poll limit is
		// reached, or the thread is interrupted. It always returns a result object rather than
		// throwing.
		final String METHOD = "waitForModifyToComplete";
		ILog log = icnLogin.getDebug();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, "> Entering");
		}
		
		// counter counts polls. The condition counter <= maxRepeat allows maxRepeat + 1 polls:
		// with maxRepeat 3, the counter runs 1, 2, 3, 4, and the check 4 <= 3 ends the loop.
		int counter = 0;
		try {
			ProgressServiceProgressResult result = null;
			do {
				counter ++;
				// A poll that failed, where isSucess is false, matches neither exit below, so it
				// is waited on and retried like a poll that is not finished yet.
				result = getProgressInfo(icnLogin, monitorId);
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("ProgressInfo ").append(result).toString());
				}
				// Finished successfully, so the result is returned at once without another sleep.
				if(result.isSucess() && result.complete) {
					if(isFineLoggable) {
						log.log(LogLevel.FINE, CLASSNAME, METHOD, "Modification successfully completed");
					}
					return result;
				}
				// A failed modification is returned as well. Callers tell the two outcomes apart
				// through the complete and failed flags.
				if(result.isSucess() && result.failed) {
					if(isFineLoggable) {
						log.log(LogLevel.FINE, CLASSNAME, METHOD, "Modification failed");
					}
					return result;
				}
				
				try {
					// sleep is given in seconds and converted to milliseconds: a sleep of 5 waits
					// 5000 ms between polls. The sleep also runs after the last poll before the
					// loop condition ends it.
					Thread.sleep(sleep * 1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag for the caller and stops polling. The last
					// result, which is neither complete nor failed, is returned below.
					Thread.currentThread().interrupt();
					break;
					
				}
			} while(counter <= maxRepeat);
			
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Project area modification did not completed successfully within '")
					.append(sleep * maxRepeat).append("' seconds").toString());
			}
			// Once the limit is reached, the last poll's result is returned as it is, so callers
			// must check complete themselves before treating the change as done.
			return result;
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "getProgress", new StringBuilder("Unable to wait for completion of project area modificaation - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			// Builds a fresh result from the error text, so even an unexpected exception inside
			// the loop reaches the caller as a result object.
			return (new ProgressServiceProgressResult(new StringBuilder("Unable to wait for completion of project area modificaation  - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
	}
	
	
	
	
	/**
	 * Complete a progress monitor instance
	 * @param icnLogin
	 * @param monitorId
	 * @return
	 */
	public static ProgressServiceCompleteResult completeProgressMonitor(ICNLogin icnLogin, ProgressServiceMonitorIdResult monitorId) {
		// Closes the monitor id on the progress service with a GET whose type is completed, after
		// polling has ended.
		final String METHOD = "completeProgressMonitor";
		ILog log = icnLogin.getDebug();
		RetrievalConfig rConfig = icnLogin.getRetrievalConfig();
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME); 
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("> Entering - baseUrl '")
					.append(icnLogin.getICNBaseUrl())
					.append("'").toString());
		}
		
		ProgressServiceCompleteResult result = new ProgressServiceCompleteResult();
		
		
		try {
			// Only the monitor id is formatted into the template, the same way getProgressInfo
			// does it.
			String icnRestUrl = String.format(ICNPLUGINREST_PROGRESSCOMPLETE, monitorId.monitorId);
			
			String icnClientApiRestFullUrl = icnLogin.getICNBaseUrl() + icnRestUrl;
			HTTPResponseWrapper completeRsp = executeRESTGetRequest(log, rConfig, icnLogin.getCookieStore(), icnClientApiRestFullUrl, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, "Complete Progress Monitor");

			if(completeRsp.getResponseCode() == 200 && completeRsp.isJSON()) {
				if(isFinestLoggable) {
					log.log(LogLevel.FINEST, CLASSNAME, METHOD, new StringBuilder("Complete progress monitor response:\n").append(completeRsp.getPrettyFormatted()).toString());
				}
				// The JSON reply is stored in the result; any non-200 or non-JSON reply becomes an
				// error text instead.
				result.setJSON(completeRsp.getAsJSONObject());
			}
			else {
				if(isFineLoggable) {
					log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to complete progress monitor id - response code '")
						.append(completeRsp.getResponseCode())
						.append("', response phrase '")
						.append(completeRsp.getReasonPhrase())
						.append("' Response: ")
						.append(completeRsp.getPrettyFormatted()).toString());
				}
				result.setError((new StringBuilder("Unable to complete progress monitor id - response code '")
							.append(completeRsp.getResponseCode())
							.append("', response phrase '")
							.append(completeRsp.getReasonPhrase())
							.append("' Response: ")
							.append(completeRsp.getPrettyFormatted()).toString()));
			}
		}
		catch(Exception e) {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, new StringBuilder("Unable to close progress monitor id - Error: '")
						.append(e)
						.append("'\n'")
						.append(Util.getStacktrace(e)).toString());
			}
			result.setError((new StringBuilder("Unable to complete progress monitor id - Error: '")
					.append(e)
					.append("'\n'")
					.append(Util.getStacktrace(e)).toString()));
		}
		finally {
			if(isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, System.currentTimeMillis() - start, "< Exiting");
			}	
		}
		
		
		return result;
	}
	
	
	/**
	 * Runs the lock removal path end to end against a configured deployment: login, desktop,
	 * object stores, project areas, solutions, one solution's locks, and their deletion.
	 */
	public static void main(String[] args) {
		// Enables FINEST for every class, so each response body is printed by the methods above.
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		
		HttpUtil.trustAllCerts();
		// The configuration is written inline as JSON and parsed below into a RetrievalConfig for
		// local use.
		String rConfigJSON = "{\r\n"
				+ " \"graphQLUrl\": \"https://cpd-ibm-cp4ba.cluster.example\",\r\n"
				+ " \"otherData\": {\"cpeUrlPrefixStateless\": \"cpe-stless-ibm-cp4ba\"},\r\n"
				+ " \"cp4baVersionWithFP\": \"23.0.1-IF005\",\r\n"
				+ " \"statefulBASReqs\": false,\r\n"
				+ " \"cp4baVersion\": \"23.0.1\",\r\n"
				+ " \"geo\": \"DEFAULT\",\r\n"
				+ " \"cpdUrl\": \"https://cpd-ibm-cp4ba.cluster.example\",\r\n"
				+ " \"protocol\": \"https://\",\r\n"
				+ " \"readFromFile\": false,\r\n"
				+ " \"cp4baAdminUserName\": \"cn=cp4badmin,dc=example,dc=com\",\r\n"
				+ " \"ocpBaseUrl\": \"cluster.example\",\r\n"
				+ " \"disableSSLCheck\": true,\r\n"
				+ " \"basUrl\": \"https://cpd-ibm-cp4ba.cluster.example/bas\",\r\n"
				+ " \"cp4baAdminPassword\": \"<password>\",\r\n"
				+ " \"cp4baAdminGroup\": \"cn=cp4badmins,dc=example,dc=com\",\r\n"
				+ " \"cmisUrl\": \"https://cpd-ibm-cp4ba.cluster.example\",\r\n"
				+ " \"iamIdentityUrl\": \"https://cp-console-ibm-cp4ba.cluster.example\"\r\n"
				+ "}";
		
		
		JSONObject rConfigJSONObj = new JSONObject(rConfigJSON);
		RetrievalConfig rConfig = RetrievalConfig.readConfigForLocalUsageFromJSON(log, rConfigJSONObj);
		
		// The navigator endpoint is cpdUrl followed by /icn, and the login targets the bawadmin
		// desktop that the URL templates also name.
		String icnRESTEndpointUrl =  new StringBuilder(String.valueOf(rConfig.cpdUrl)).append("/icn").toString();
		ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICN(log, rConfig, icnRESTEndpointUrl, "bawadmin");
		System.out.println(icnLogin);
		
		Desktop bawAdminDesktop = ICNManagerUtil.getDesktop(icnLogin, "bawadmin");
		System.out.println(bawAdminDesktop.getDefaultRepository());
		
		ObjectStoreServiceResult objectStores = getObjectStores(icnLogin, bawAdminDesktop);
		// The dos field of the object store result is the design object store passed to every
		// later call.
		ObjectStoreServiceResult.ObjectStore designObjectStore = objectStores.dos;
		
		ProjectAreasServiceResult projectAreas = getProjectAreas(icnLogin, bawAdminDesktop, designObjectStore);
		
		
		// The defaultProjectArea of the list decides which area's solutions are read.
		SolutionsServiceResult solutions = getSolutions(icnLogin, bawAdminDesktop, designObjectStore, projectAreas.defaultProjectArea);
		System.out.println(solutions);
		
		// Picks the solution named LockSample out of the list; that solution object then drives
		// both the lock lookup and the deletion.
		SolutionsServiceResult.Solution lockSampleSolution = solutions.getSolution("LockSample");
		
		SolutionLocksServiceResult lockSampleSolutionLocks = getSolutionLocks(icnLogin, bawAdminDesktop, designObjectStore, lockSampleSolution);
		System.out.println(lockSampleSolutionLocks);
		
		
		// getAllLocks hands over every lock that was found, so all locks of that solution are
		// removed in one POST.
		DeleteSolutionLocksServiceResult loclSampleDeletionResult = deleteSolutionLocks(icnLogin, bawAdminDesktop, designObjectStore, lockSampleSolution, lockSampleSolutionLocks.getAllLocks());
		System.out.println(loclSampleDeletionResult);
	}
	
	
	
}
