package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.AddRemoteCallableItemResponse;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.BasicResponse;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.DeleteAutomationServiceResponse;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.DeleteCommonAssetResponse;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.PublishAutomationServiceResponse;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.PublishCommonAssetResponse;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.SetPermissionsActiveForAutomationServiceResponse;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.SetPermissionsForAutomationServiceResponse;
import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.tools.util.bas.StudioConfig;
import com.ibm.dba.swat.cp4ba.util.BaseCP4BAHttpRetriever;
import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for the BAS REST endpoints. Lookups return null on a failed request. Most create,
 * delete and publish calls return a result object carrying the error text. Exceptions raised while
 * building or sending a request are rethrown as RuntimeException by those calls.
 */
public class BASManageUtil extends BaseCP4BAHttpRetriever {
	
	/**
	 * Shadows the CLASSNAME inherited from the base class, so log entries name this class.
	 */
	@SuppressWarnings("hiding")
	public static final String CLASSNAME = BASManageUtil.class.getName();

	/**
	 * POST target of login. The JSON answer to a successful login carries the csrf_token that
	 * other calls send as a header.
	 */
	private static final String BAS_LOGIN = "/bas/artmgt/system/login";
	/**
	 * Read by getStudioConfig. importProject depends on it to find the repository id for a project
	 * type.
	 */
	private static final String STUDIOCONFIG = "/bas/dba/studio/repo/config?context=bastudio";
	/**
	 * Each search reads one page: offset 0, size 1000, most recently updated first. Projects
	 * beyond the first 1000 hits are never seen. The %2C sequences are encoded commas, so these
	 * templates are filled with replace() and not with String.format.
	 */
	private static final String APP_APPSEARCH = "/bas/dba/studio/repo/projects?type=app&filter=not_archived%2Cnot_template%2Cnot_toolkit%2Cregular_app&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
	/**
	 * Toolkit variant of the application search: it takes both general and app projects, but only
	 * those flagged as toolkits.
	 */
	private static final String APP_TKSEARCH = "/bas/dba/studio/repo/projects?type=general%2Capp&filter=not_archived%2Cnot_template%2Ctoolkit&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
	/**
	 * Template variant of the application search: the filter asks for templates and excludes
	 * toolkits.
	 */
	private static final String APP_TMPLSEARCH = "/bas/dba/studio/repo/projects?type=app&filter=not_archived%2Ctemplate%2Cnot_toolkit%2Cregular_app&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
	/**
	 * Workflow solution search: process apps and case solutions that are neither templates nor
	 * toolkits.
	 */
	private static final String WF_PASEARCH = "/bas/dba/studio/repo/projects?type=processapp%2Ccasesolution&filter=not_archived%2Cnot_template%2Cnot_toolkit&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
	/**
	 * Workflow toolkit search. It mirrors APP_TKSEARCH, but the second project type is processapp.
	 */
	private static final String WF_TKSEARCH = "/bas/dba/studio/repo/projects?type=general%2Cprocessapp&filter=not_archived%2Cnot_template%2Ctoolkit&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
	/**
	 * Workflow template search: the same types as WF_PASEARCH, but the filter asks for templates.
	 */
	private static final String WF_TEMPLATESEARCH = "/bas/dba/studio/repo/projects?type=processapp%2Ccasesolution&filter=not_archived%2Ctemplate%2Cnot_toolkit&sort_by=recently_updated(desc)&search=%s&offset=0&size=1000";
	
	/**
	 * Uses an empty search term, so all decision projects are returned and filtered in this
	 * client.
	 */
	private static final String ADS_SEARCH = "/bas/dba/studio/repo/projects?type=decision&filter=not_archived%2Cnot_template%2Cnot_toolkit&sort_by=recently_updated(desc)&search=&offset=0&size=1000";

	/**
	 * Carries no size parameter, unlike the other searches.
	 */
	private static final String ADP_SEARCH = "/bas/dba/studio/repo/projects?type=content&filter=not_archived%2Cnot_template%2Cnot_toolkit";

	/**
	 * Carries no search term and no offset. It is used both by searchForBASProjects for type AS
	 * and by getAutomationServiceProjects, and both add a repo_id header of platformRepo to it.
	 */
	private static final String AS_SEARCH = "/bas/dba/studio/repo/projects?type=automation_srvc&filter=not_archived%2Cnot_template%2Cnot_toolkit&size=1000";
	
	/**
	 * Same path as DELETEAUTOMATIONSERVICEPROJECT. force=true is sent with every delete.
	 */
	private static final String DELETEPROJECT = ("/bas/dba/studio/repo/projects/%s?force=true");
	
	/**
	 * Listed with a GET by getConnectionAssets, scoped by the repo_id header the caller supplies.
	 */
	private static final String QUERYCONNECTIONSASSETS = "/bas/dba/studio/platform/connection-assets";
	/**
	 * Read with a single GET that sends no repo_id header.
	 */
	private static final String QUERYAUTOMATIONSERVICEIMPORTER = "/bas/rest/bpm/wle/v1/designerExtension/automationServiceImporter/getAll";
	
	/**
	 * Called with a POST that has no body. The data object in the answer is parsed into a
	 * TempProject.
	 */
	private static final String CREATETEMPPROJECT = "/bas/rest/bpm/wle/pd/v1/automationService/createTempProject";
	
	/**
	 * The first placeholder takes the container id and the second the project id, in the order
	 * removeTempProject passes them.
	 */
	private static final String DELETETEMPPROJECT = "/bas/rest/bpm/wle/pd/v1/automationService/%s/project/%s";
	
	/**
	 * POST target whose JSON body is supplied complete by the caller of
	 * addRemoteCallableItemToTempProject.
	 */
	private static final String ADDREMOTECALLABLEITEMTOTEMPPROJECT = "/bas/rest/bpm/wle/pd/v1/automationService/remoteCallableItemToProject";
	
	/**
	 * Used by deleteExternalAutomationServiceProject, which inserts the project id as given, while
	 * deleteProject URL-encodes the name it puts into DELETEPROJECT.
	 */
	private static final String DELETEAUTOMATIONSERVICEPROJECT = "/bas/dba/studio/repo/projects/%s?force=true";
	
	/**
	 * Filled with the project acronym and the snapshot display name taken from an
	 * AddRemoteCallableItemResponse. Every publish is sent as the default and not as a preview.
	 */
	private static final String PUBLISHAUTOMATIONSERVICE = "/bas/rest/bpm/wle/pd/v1/automationservices/%s/snapshot/%s/publish?isDefault=true&isPreview=false";
	/**
	 * Target of a DELETE with no body. The service name is encoded with spaces as %20, and the
	 * snapshot name is inserted as given.
	 */
	private static final String DELETEAUTOMATIONSERVICE = "/bas/rest/bpm/wle/pd/v1/automationservices/%s/snapshot/%s";
	/**
	 * POST target for publishing a common asset. DELETECOMMENASSET extends the same path with an
	 * id and a versions segment.
	 */
	private static final String PUBLISHCOMMENASSET = "/bas/dba/studio/platform/common-assets";
	
	/**
	 * Takes the automation service project id, inserted without encoding.
	 */
	private static final String DELETECOMMENASSET = "/bas/dba/studio/platform/common-assets/%s/versions";
	
	/**
	 * Same path as QUERYCONNECTIONSASSETS. A GET lists connection assets, and a POST here
	 * publishes one.
	 */
	private static final String PUBLISHCONNECTIONASSET = "/bas/dba/studio/platform/connection-assets";
	
	/**
	 * Takes the connection asset id, inserted without encoding, for a DELETE that has no body.
	 */
	private static final String DELETECONNECTIONASSET = "/bas/dba/studio/platform/connection-assets/%s";
	
	/**
	 * The first placeholder is the automation service project id and the second the snapshot
	 * display name. A POST here replaces the principal list.
	 */
	private static final String SETPRINCIPALSFORAS = "/bas/dba/studio/platform/common-assets/%s/versions/%s/principals";
	/**
	 * Same path shape as SETPRINCIPALSFORAS, ending in principals_active. Its POST body only
	 * switches the principal check on or off.
	 */
	private static final String SETPRINCIPALSACTIVEFORAS = "/bas/dba/studio/platform/common-assets/%s/versions/%s/principals_active";

	/**
	 * The filter value is inserted as given, so it must already be URL-safe. At most 100
	 * principals come back.
	 */
	private static final String FINDGROUPBYNAME = "/bas/artmgt/std/bpm/principals?principal_type=group&filter=%s&sort_by_name=false&max_size=100";
	/**
	 * User counterpart of FINDGROUPBYNAME, with the same 100-result cap.
	 */
	private static final String FINDUSERBYNAME = "/bas/artmgt/std/bpm/principals?principal_type=user&filter=%s&sort_by_name=false&max_size=100";
	
	/**
	 * A POST here creates a project. The body names the project type, and the repository comes
	 * from the repo_id header.
	 */
	private static final String CREATEPROJECT = "/bas/dba/studio/repo/projects";
	
	/**
	 * Filled with the URL-encoded project id, the default branch name and the snapshot name, the
	 * last two as given.
	 */
	private static final String COMMONASSETS = "/bas/dba/studio/repo/projects/%s/branches/%s/snapshots/%s/common-assets";
	
	/**
	 * Filled with the repository id and project id unencoded. getAssetDefaultPrincipals also sends
	 * the repository id as a header.
	 */
	private static final String DEFAULTPRINCIPLES = "/bas/dba/studio/platform/common-assets-default-principals?repo_id=%s&project_id=%s";

	/**
	 * One endpoint for both directions: a POST publishes and a DELETE unpublishes. Each answers
	 * with the id of an async task.
	 */
	private static final String ASSETPUBLISHER = "/bas/dba/studio/platform/common-assets-publisher-2";

	/**
	 * A GET on this path lists the collaborators of a project.
	 */
	private static final String COLLABORATORS = "/bas/dba/studio/repo/projects/%s/principals";
	/**
	 * Same path as COLLABORATORS. addCollaborators posts new principals to it.
	 */
	private static final String ADDCOLLABORATORS = "/bas/dba/studio/repo/projects/%s/principals";

	/**
	 * Multipart upload target of the private importProject.
	 */
	private static final String IMPORTPROJECT = "/bas/dba/studio/repo/projects/import";
	/**
	 * Polled by queryAsyncExecStatus with the task id returned by publishAssets or
	 * unpublishAssets.
	 */
	private static final String TASKENQUERY = "/bas/dba/studio/platform/tasks/%s";
	
	/**
	 * Filled with the URL-encoded project id and the default branch name as given.
	 */
	private static final String QUERYSNAPSHOTS = "/bas/dba/studio/repo/projects/%s/branches/%s/snapshots";
	
	/**
	 * getArtmgtSystemConfig reads it with a BPMCSRFToken header obtained from a fresh login.
	 */
	private static final String GETSYSTEMCONFIGURATION ="/bas/artmgt/system/configuration";

	
	/**
	 * Single GET with no retry. Returns a StudioConfig parsed from a 200 JSON answer, and null
	 * otherwise. importProject relies on the null to stop before uploading.
	 */
	public static StudioConfig getStudioConfig(ILog debug, RetrievalConfig rConfig, String baseUrl) {
		final String METHODNAME = "getStudioConfig";
		// The log levels are read once at entry, so the entry and exit lines of one call follow
		// the same decision even if the level changes meanwhile.
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		// The try exists for the finally block, which logs the elapsed milliseconds on every
		// return path and also when an exception escapes.
		try {
			// Only a Content-Type header is sent. No CSRF token or repo_id is needed for this
			// read.
			Header[] headers = new Header[] { new BasicHeader("Content-Type", "application/json") };
			
			HTTPResponseWrapper configResp = executeRESTGetRequest(debug,rConfig,baseUrl + STUDIOCONFIG,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Get Studio Config");
			// Both conditions are needed: a 200 answer with a non-JSON body goes to the error
			// branch just like any other status.
			if(configResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(configResp.isJSON())) {
				
				JSONObject respObj = configResp.getAsJSONObject();
				if (isFinestLoggable) {
					debug.log(LogLevel.FINEST, CLASSNAME, METHODNAME, "Get studio config response:\n" + respObj.toString(1));
				}

				// The logger is passed on so that StudioConfig can log while it parses the answer.
				return new StudioConfig(debug, respObj);
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing get studio config " + configResp.getAsString());
			}
			// Reached after the error log, and also when the status was wrong but FINE logging is
			// off.
			return null;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}

	}
	/**
	 * Sends one login POST and returns the csrf_token from the JSON answer, or null when the
	 * status is not 201, the body is not JSON or the token field is missing.
	 */
	public static String login(ILog debug,RetrievalConfig rConfig,String baseUrl) {
		final String METHODNAME="login";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The csrf_token returned for this request is what getArtmgtSystemConfig sends as
			// BPMCSRFToken.
			HttpEntity httpEntity = new StringEntity("{\"refresh_groups\":true,\"requested_lifetime\":7200,\"avoidBasicAuthChallenge\":true}",
					ContentType.APPLICATION_JSON);

			// The header list is null, so no repo_id or token headers go out. The JSON content
			// type comes from the entity.
			HTTPResponseWrapper loginRsp = executeRESTPostRequest(debug, rConfig, baseUrl + BAS_LOGIN, null,
					AUTHTARGET.CP4BA, "Login", httpEntity);

			// Only 201 Created counts as a successful login; 200 is treated as a failure. A
			// failure is always printed to SysOut, whatever the log level.
			if (loginRsp.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
				// The detailed failure goes to the debug log only at FINE, while the console line
				// below is printed in every case.
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Unable to login to BAS - response code '" + loginRsp.getResponseCode()
							+ "', response phrase '" + loginRsp.getReasonPhrase() + "' Response: " + loginRsp.getPrettyFormatted());
				}
				SysOut.println("    Unable to login to BAS  - response code '" + loginRsp.getResponseCode()+"', response phrase '" + loginRsp.getReasonPhrase() + "' Response: " + loginRsp.getPrettyFormatted());
				return null;
			}else if (!loginRsp.isJSON()) {
				// A 201 with a non-JSON body also yields null, so null covers every kind of login
				// failure.
				return null;
			}
			// Reached only for a 201 answer with a JSON body.
			JSONObject loginRespJSON = loginRsp.getAsJSONObject();
			// A 201 JSON answer without csrf_token also yields null, the same as a failed login.
			if(loginRespJSON.has("csrf_token")) {
			    return loginRespJSON.getString("csrf_token");
			}
			return null;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	
	/**
	 * Makes two requests per call, a login and then the GET, and returns an ArtmgtSystemConfig or
	 * null. Nothing is cached, so repeated calls repeat the login.
	 */
	public static ArtmgtSystemConfig getArtmgtSystemConfig(ILog debug, RetrievalConfig rConfig, String baseUrl) {
		final String METHODNAME = "getArtmgtSystemConfig";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Logs in again on every call to get a fresh token. If the login fails, the header is
			// built with a null value.
			Header[] headers = new Header[] { new BasicHeader("BPMCSRFToken", login(debug, rConfig, baseUrl)),
					new BasicHeader("Content-Type", "application/json") };
			
			// The request label carries a trailing space, which shows up only in the messages the
			// request helper produces.
			HTTPResponseWrapper configResp = executeRESTGetRequest(debug,rConfig,baseUrl + GETSYSTEMCONFIGURATION,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Get Artmgt System Config ");
			// As in getStudioConfig, only a 200 JSON answer is parsed, and everything else gives
			// null.
			if(configResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(configResp.isJSON())) {
				
				JSONObject respObj = configResp.getAsJSONObject();
				if (isFinestLoggable) {
					debug.log(LogLevel.FINEST, CLASSNAME, METHODNAME, "Get artmgt system config response:\n" + respObj.toString(1));
				}

				// Unlike StudioConfig, this object is built from the JSON alone, without the
				// logger.
				return new ArtmgtSystemConfig(respObj);
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing get artmgt system config " + configResp.getAsString());
			}
			return null;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}

		
	}

	/**
	 * Typed wrapper for CONTENT projects. The cast holds because convertToBASType builds an
	 * ADP_PRJ for CONTENT. The IllegalArgumentException for a missing name and acronym passes
	 * through unchanged.
	 */
	public static ADP_PRJ searchForADPProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String solutionName, String acronym, int maxRetries) {
		final String METHODNAME = "searchForADPProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// For CONTENT the search URL carries no term, so every project of that type is fetched
			// and compared here by display name and, if given, by acronym.
			return (ADP_PRJ)searchForBASProject(debug, rConfig, baseUrl, BAS_PROJECT_TYPE.CONTENT, solutionName, acronym, maxRetries);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Typed wrapper for WF_PA, whose projects are built as WF_PA by convertToBASType. With an
	 * acronym the match is on the acronym; without one, a single hit from the server-side search
	 * is taken.
	 */
	public static WF_PA searchForWFPA(ILog debug, RetrievalConfig rConfig, String baseUrl, String solutionName, String acronym, int maxRetries) {
		final String METHODNAME = "searchForWFPA";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The server filters by the URL-encoded solution name, and searchForBASProjects then
			// picks the match from that page.
			return (WF_PA)searchForBASProject(debug, rConfig, baseUrl, BAS_PROJECT_TYPE.WF_PA, solutionName, acronym, maxRetries);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Typed wrapper for WF_TK: the same matching rules as the workflow solution search, with the
	 * toolkit URL template.
	 */
	public static WF_TK searchForWFTK(ILog debug, RetrievalConfig rConfig, String baseUrl, String toolkitName, String acronym, int maxRetries) {
		final String METHODNAME = "searchForWFTK";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// convertToBASType turns a WF_TK type into a WF_TK instance, which makes this cast
			// hold.
			return (WF_TK)searchForBASProject(debug, rConfig, baseUrl, BAS_PROJECT_TYPE.WF_TK, toolkitName, acronym, maxRetries);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Typed wrapper for WF_TEMPLATE, built as WF_TMPL, using the workflow template URL with the
	 * name as search term.
	 */
	public static WF_TMPL searchForWFTemplate(ILog debug, RetrievalConfig rConfig, String baseUrl, String templateName, String acronym, int maxRetries) {
		final String METHODNAME = "searchForWFTemplate";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The enum value WF_TEMPLATE maps to the WF_TMPL class in convertToBASType.
			return (WF_TMPL)searchForBASProject(debug, rConfig, baseUrl, BAS_PROJECT_TYPE.WF_TEMPLATE, templateName, acronym, maxRetries);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Typed wrapper for BAA_APP, built as APP_APP, using the regular application search URL.
	 */
	public static APP_APP searchForAPPApp(ILog debug, RetrievalConfig rConfig, String baseUrl, String appName, String acronym, int maxRetries) {
		final String METHODNAME = "searchForAPPApp";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Matching follows the non-CONTENT, non-AS rules: an acronym when given, otherwise a
			// single server hit.
			return (APP_APP)searchForBASProject(debug, rConfig, baseUrl, BAS_PROJECT_TYPE.BAA_APP, appName, acronym, maxRetries);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Typed wrapper for BAA_TEMPLATE, built as APP_TMPL, using the application template search
	 * URL.
	 */
	public static APP_TMPL searchForAPPTemplate(ILog debug, RetrievalConfig rConfig, String baseUrl, String templateName, String acronym, int maxRetries) {
		final String METHODNAME = "searchForAPPTemplate";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// BAA_TEMPLATE maps to APP_TMPL in convertToBASType.
			return (APP_TMPL)searchForBASProject(debug, rConfig, baseUrl, BAS_PROJECT_TYPE.BAA_TEMPLATE, templateName, acronym, maxRetries);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Typed wrapper for BAA_TK, built as APP_TK, using the application toolkit search URL.
	 */
	public static APP_TK searchForAPPTK(ILog debug, RetrievalConfig rConfig, String baseUrl, String toolkitName, String acronym, int maxRetries) {
		final String METHODNAME = "searchForAPPTK";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// BAA_TK maps to APP_TK in convertToBASType.
			return (APP_TK)searchForBASProject(debug, rConfig, baseUrl, BAS_PROJECT_TYPE.BAA_TK, toolkitName, acronym, maxRetries);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	
	/**
	 * Looks up a decision project by exact display name with a single GET of all decision
	 * projects. Unlike the generic search, it parses the complete project JSON through
	 * ADS_PRJ.parse and does not compare acronyms.
	 */
	public static ADS_PRJ searchForADSProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, int maxRetries) {
		final String METHODNAME = "searchForADSProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering - name '" + name + "'");
		}
		try {
			// TODO consider max_retries
			
			
			Header[] headers = new Header[] {  new BasicHeader("Content-Type", "application/json") };
			
			// ADS_SEARCH has no search term, so the whole list of up to 1000 decision projects is
			// downloaded on every call.
			HTTPResponseWrapper searchResp = executeRESTGetRequest(debug,rConfig,baseUrl + ADS_SEARCH,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for ADS project");
			
			// Any status other than 200, or a non-JSON body, ends in the error log and a null
			// result with no further attempt.
			if(searchResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(searchResp.isJSON())) {
				
				JSONObject respObj = searchResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Search for ADS project response:\n" + respObj.toString(1));
				}
				// A 200 JSON answer without a projects key is logged as not found, the same as a
				// list with no match.
				if (respObj.has("projects")) {
					JSONArray arr = respObj.getJSONArray("projects");
					int size = arr.length();
					// The list comes sorted by most recent update, so when two decision projects
					// share a display name, the one updated last is returned.
					for (int i=0; i<size; i++) {
						JSONObject project = arr.getJSONObject(i);
						String displayName =project.has("display_name")? project.getString("display_name"):null;
						// The comparison is exact and case-sensitive: "Loan" does not match
						// "loan".
						if(displayName.equals(name)) {
							return ADS_PRJ.parse(project);
						}
					}
				}
				// Reached when the list is missing or no display name matched.
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "No ADS project with name '" + name + "' found");
				}
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing ADS project search " + searchResp.getAsString());
			}
			// Null covers both a failed request and a missing project, so callers cannot tell them
			// apart.
			return null;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Typed wrapper for AS projects. They match on display name, or on acronym when the name is
	 * blank.
	 */
	public static AS_PRJ searchForASProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String solutionName, String acronym, int maxRetries) {
		final String METHODNAME = "searchForASProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// For AS the search runs against AS_SEARCH, which sends the platformRepo repo_id
			// header and carries no name filter.
			return (AS_PRJ)searchForBASProject(debug, rConfig, baseUrl, BAS_PROJECT_TYPE.AS, solutionName, acronym, maxRetries);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	
	//searchByAcronymOnly meaning the name is not used, not that the search result might not contain 1 project but many
	public static BASType searchForBASProject(ILog debug, RetrievalConfig rConfig, String baseUrl, BAS_PROJECT_TYPE type, String name, String acronym, int maxRetries) {
		// A name made only of whitespace counts as missing for this check, so an acronym is then
		// required.
		boolean searchByAcronymOnly =name==null||name.trim().length()==0;
		// An empty acronym counts as missing here. A blank name together with a null or empty
		// acronym therefore never reaches the search.
		if (searchByAcronymOnly&&(acronym==null||acronym.length()==0)) {
			throw new IllegalArgumentException("Name and acronym cannot be both null or empty");
		}
		// Because the check above guarantees a name or an acronym, the inner search always runs in
		// lookup mode from here, and the false and nulls for the exclusions are never read.
		List<BASType> result = searchForBASProjects(debug,rConfig,baseUrl,type,name,acronym,false,null,null,maxRetries);
		// An empty list means either that no match was found within maxRetries attempts or that
		// maxRetries was zero or less.
		if (result.isEmpty()) {
			return null;
		}else {
			// Returns only the first match; any others are dropped.
			return result.get(0);
		}
	}

	/**
	 * Lists every project of one type. The exclusions drop system-provided projects and exact
	 * display-name or acronym matches, and the first attempt that leaves a non-empty list wins.
	 */
	public static List<BASType> searchForAllBASProjects(ILog debug, RetrievalConfig rConfig, String baseUrl, BAS_PROJECT_TYPE type, boolean excludeSystemProvided,
			List<String> excludeNames, List<String> excludeAcronyms,
			int maxRetries) {
		// Passing null for both name and acronym selects list-all mode, the only mode that applies
		// the exclusion arguments.
		return searchForBASProjects(debug, rConfig, baseUrl, type, null, null, excludeSystemProvided, excludeNames, excludeAcronyms, maxRetries);
	}
	
	/**
	 * Core search. Picks the URL template for the type, repeats the GET up to maxRetries times,
	 * scans the returned page and either collects the kept projects (list-all mode) or returns a
	 * one-element list for the first match (lookup mode).
	 */
	private static List<BASType> searchForBASProjects(ILog debug, RetrievalConfig rConfig, String baseUrl, BAS_PROJECT_TYPE type, String name, String acronym, boolean excludeSystemProvided,
			List<String> excludeNames, List<String> excludeAcronyms,
			int maxRetries) {
		final String METHODNAME = "searchForBASProjects";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering - type '" + type + "', name '"+ ((name!=null&&name.length()>0)?name:"-not set-") + "', acronym '" + (acronym!=null?acronym:"-not set-"));
		}
		try {
			// Replaces a null name with an empty string so that the URL encoding and equals calls
			// below never see null.
			if (name==null) {
				name = "";
			}
			// From here on name is never null. An empty name marks an acronym-only search. With no
			// acronym as well, it marks the list-all mode that applies the exclusion lists.
			boolean searchByAcronymOnly ="".equals(name);
			// List-all mode needs both an empty name and a null acronym. An empty-string acronym
			// leaves it in lookup mode.
			boolean retrieveAllProjects = searchByAcronymOnly&&acronym==null;
			
			// Filled by the type switch below. The label only feeds log and request messages.
			String searchURL = null;
			String label =  null;
			BasicHeader repoHeader = null;
			// The six workflow and application types send the name as a server-side search term;
			// CONTENT, ADS and AS fetch an unfiltered list.
			if (type==BAS_PROJECT_TYPE.WF_TK) {
				// The search term is put in with replace() rather than String.format because the
				// templates contain %2C, an encoded comma, which format would read as a
				// conversion. The name is URL-encoded first, so "a b" is sent as "a+b".
				searchURL = baseUrl + WF_TKSEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
				label = "Workflow toolkit";
			}else if (type==BAS_PROJECT_TYPE.WF_PA) {
				// Spaces in the name become "+" after URLEncoder, for example "Loan App" is sent
				// as "Loan+App".
				searchURL = baseUrl + WF_PASEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
				label = "Workflow solution";
			}else if (type==BAS_PROJECT_TYPE.WF_TEMPLATE) {
				// Same encoding as above. An empty name leaves search= empty, so the server
				// returns all templates of this kind.
				searchURL = baseUrl + WF_TEMPLATESEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
				label = "Workflow template";
			}else if (type==BAS_PROJECT_TYPE.BAA_APP) {
				// Same scheme as the workflow types, with the regular application search template.
				searchURL = baseUrl + APP_APPSEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
				label = "Application APP";
			}else if (type==BAS_PROJECT_TYPE.BAA_TEMPLATE) {
				// Same scheme with the application template search template.
				searchURL = baseUrl + APP_TMPLSEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
				label = "Application template";
			}else if (type==BAS_PROJECT_TYPE.BAA_TK) {
				// Same scheme with the application toolkit search template.
				searchURL = baseUrl + APP_TKSEARCH.replace("%s", URLEncoder.encode(name, "UTF8"));
				label = "Application toolkit";
			}else if (type==BAS_PROJECT_TYPE.CONTENT) {
				// These URLs carry no search term. The name and acronym are matched in this client
				// against the returned list.
				searchURL = baseUrl + ADP_SEARCH;
				label = "Automation document processing";
			}else if (type==BAS_PROJECT_TYPE.ADS) {
				// The ADS path here uses the fixed list URL. searchForADSProject does not come
				// through this method.
				searchURL = baseUrl + ADS_SEARCH;
				label = "ADS project";
			}else if (type==BAS_PROJECT_TYPE.AS) {
				// AS is the only type that needs the repo header, which is attached on every
				// attempt below.
				searchURL = baseUrl + AS_SEARCH;
				label = "Automation Service solution";
				// AS projects are queried with a repo_id header of platformRepo, the same header
				// getAutomationServiceProjects sends.
				repoHeader = new BasicHeader("repo_id", "platformRepo");
			}else {
				// Thrown inside the try, so the finally still logs the exit. The encoding catch
				// does not intercept it.
				throw new IllegalArgumentException("Unsupported BAS project type '" + type + "'");
			}
			// Declared outside the retry loop so that the values of the project matched before the
			// break are still available when the result is built.
			@SuppressWarnings("unused")
			String displayName=null,respAcronym=null,id=null,defaultBranchId=null,defaultBranchName=null,repoId=null,designerUrl=null;
			
			// Only list-all mode adds to this list. Lookup mode returns a fresh one-element list
			// on a match.
			List<BASType> result = new ArrayList<>();
			
			// Counts attempts. A parsed response without a match advances it in its own branch,
			// and every other outcome reaches the shared increment at the loop end.
			int counter= 0;
			// Makes at most maxRetries requests. For example, maxRetries 3 gives 3 attempts,
			// and maxRetries 0 or less sends no request and returns the empty list.
			while (counter < maxRetries){
				// Rebuilt on each attempt, though the content stays the same. This loop adds no
				// pause between attempts.
				Header[] headers = (repoHeader==null) ? new Header[] { new BasicHeader("Content-Type", "application/json") }
						: new Header[] { new BasicHeader("Content-Type", "application/json"), repoHeader };

				// Every attempt repeats the identical GET. A retry only helps when the server
				// answer changes between calls.
				HTTPResponseWrapper searchResp = executeRESTGetRequest(debug,rConfig,searchURL,
						Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for " + label);

				// A non-200 status or non-JSON body skips parsing and only consumes one attempt.
				if(searchResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(searchResp.isJSON())) {
					JSONObject respObj = searchResp.getAsJSONObject();
					if (isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Search for " +label+ " response:\n" + respObj.toString(1));
					}
					// Without a projects key the attempt is logged as not found and counted at the
					// loop end.
					if (respObj.has("projects")) {
						JSONArray arr = respObj.getJSONArray("projects");
						// Cleared on every attempt so that fields read in an earlier attempt can
						// never be returned for a later one.
						displayName=null;
						respAcronym=null;
						id=null;
						defaultBranchId=null;
						defaultBranchName=null;
						repoId=null;
						designerUrl=null;
						// Decides how many returned projects are examined. If the type is CONTENT
						// or AS (lists that carry no search term) or an acronym was given, every
						// hit is scanned. If the search is by acronym only, every hit is scanned
						// too. For any other name-only search, only a lone hit is scanned. For
						// example, such a search that returns 3 projects gives size 0: nothing is
						// examined, id stays null and the attempt counts as a miss. The same
						// search returning 1 project gives size 1.
						int size=(type==BAS_PROJECT_TYPE.CONTENT||type==BAS_PROJECT_TYPE.AS||acronym!=null)?arr.length():(arr.length()==1||searchByAcronymOnly)?arr.length():0;
						// Walks the first size entries in server order, which is most recently
						// updated first for the searches that sort.
						for (int i=0; i<size; i++) {
							JSONObject project = arr.getJSONObject(i);
							
							// Each field falls back to null when its key is missing, so a project
							// without an id can never be returned in lookup mode.
							displayName =project.has("display_name")? project.getString("display_name"):null;
							respAcronym =project.has("name")? project.getString("name"):null;
							id = project.has("id")?project.getString("id"):null;
							defaultBranchId = project.has("default_branch_id")?project.getString("default_branch_id"):null;
							defaultBranchName = project.has("default_branch_name")?project.getString("default_branch_name"):null;
							repoId = project.has("repo_id")?project.getString("repo_id"):null;
							designerUrl = project.has("designerUrl")?project.getString("designerUrl"):null;
							
							
							// In list-all mode every scanned project is tested against the
							// exclusions and kept unless one applies. The match test below is
							// skipped.
							if (retrieveAllProjects) {
								if (excludeSystemProvided) {
									// System-provided projects are skipped in three cases: the
									// project is flagged immutable, its name field starts with
									// SYS, or its creator user name starts with BAS- or BAW-.
									if (project.has("immutable")&&project.getBoolean("immutable")) {
										continue;
									}else if (respAcronym.startsWith("SYS")){
										continue;
									}else {
										String creatorUserName =project.has("creator_user_name")?project.getString("creator_user_name"):null;
										if (creatorUserName!=null&&(creatorUserName.startsWith("BAS-")||creatorUserName.startsWith("BAW-"))){
											continue;
										}
									}
								}
								// Exclusions compare the display name and the name field exactly,
								// case included, using List.equals semantics.
								if (excludeNames!=null&&excludeNames.contains(displayName)) {
									continue;
								}
								// Acronym exclusions compare against the name field of the
								// project, which is what this class treats as the acronym.
								if (excludeAcronyms!=null&&excludeAcronyms.contains(respAcronym)) {
									continue;
								}
								
								// Kept projects keep the server order, so the returned list is
								// sorted as the page was.
								result.add(convertToBASType(type,displayName,respAcronym,id,defaultBranchId,defaultBranchName,repoId,designerUrl));
								
							}else if (type==BAS_PROJECT_TYPE.CONTENT ?
									(searchByAcronymOnly&&acronym!=null?respAcronym.equals(acronym):
										name.equals(displayName) && (acronym==null || respAcronym.equals(acronym))
									) :
									(type==BAS_PROJECT_TYPE.AS?(searchByAcronymOnly&&acronym!=null?respAcronym.equals(acronym):name.equals(displayName)):respAcronym.equals(acronym))
									) {
								// Stops at the first project that matches, so the locals still
								// hold that project's fields for the checks after the loop.
								// CONTENT matches on display name, and on acronym as well when one
								// is given. AS matches on display name. Every other type matches
								// only on acronym, so without an acronym nothing breaks. In that
								// case the locals end up holding the last project scanned, which
								// for a name-only search is the single hit; an AS project is only
								// taken when its display name matches.
								break;
							}
						}
						
						// In list-all mode a result is returned as soon as one attempt yields a
						// non-empty list after exclusions. A list that the exclusions filtered
						// down to empty counts as a miss and the request is repeated.
						if (retrieveAllProjects&&!result.isEmpty()) {
							// Returns at once, so a later attempt cannot add duplicates to the
							// list.
							return result;
						}else if (!retrieveAllProjects&&(id!=null)&&((acronym==null&&type!=BAS_PROJECT_TYPE.AS&&(type!=BAS_PROJECT_TYPE.CONTENT||name.equals(displayName))) || respAcronym.equals(acronym)||(type == BAS_PROJECT_TYPE.AS && name!=null && name.equals(displayName)))) {
							// Lookup success needs an id plus one of three cases. First, no
							// acronym and a type other than AS, and for CONTENT an equal display
							// name; for example, a WF_PA name search with exactly one hit returns
							// that hit without comparing names. Second, an acronym equal to the
							// name field. Third, an AS project whose display name equals the name.
							return Arrays.asList(new BASType[] {convertToBASType(type,displayName,respAcronym,id,defaultBranchId,defaultBranchName,repoId,designerUrl)});
						}
						
						// Logged for any miss in lookup mode, and also in list-all mode when the
						// exclusions removed every project.
						if (isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Expected to find one hit but found '" + arr.length() + "' results or acronym specified '"
									+ acronym + "' but search result did not contain it");
						}
						// A miss on a parsed response advances the counter here. The continue
						// skips the shared increment below, so each attempt is counted exactly
						// once.
						counter+=1;
						// Jumps back to the loop test, which ends the loop once counter reaches
						// maxRetries.
						continue;
					} else if (isFineLoggable) {
						// Only logged. The attempt is counted by the shared increment below.
						debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "No " + label + " with name '" + name + "' found"); 
					}
				}else if (isFineLoggable) {
					// The failure text comes from the response body as a string, because no JSON
					// parse happened on this path.
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing " + label + " search " + searchResp.getAsString());
				}
				// Shared increment for failed requests and responses without a projects key.
				counter+=1;
			}
			// Reached once the attempts are used up. In lookup mode the list is empty here,
			// because a single match returns earlier.
			return result;
		} catch (UnsupportedEncodingException e) {
			// UTF8 encoding is always available
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
		// Reached only through the encoding catch above; every other path returns inside the try.
		return null;
	}

	/**
	 * Maps a project type and the fields read from a search hit to the matching typed project
	 * class. Only ADS_PRJ receives designerUrl; the other constructors take six fields, and an
	 * unknown type throws.
	 */
	private static BASType convertToBASType(BAS_PROJECT_TYPE type, String displayName, String respAcronym, String id, String defaultBranchId, String defaultBranchName,String repoId, String designerUrl) {
		if (type==BAS_PROJECT_TYPE.WF_TK) {
			return new WF_TK(displayName,respAcronym,id,defaultBranchId,defaultBranchName, repoId);
		}
		else if (type==BAS_PROJECT_TYPE.WF_PA) {
			return new WF_PA(displayName,respAcronym,id,defaultBranchId,defaultBranchName, repoId);
		}
		else if (type==BAS_PROJECT_TYPE.BAA_APP) {
			return new APP_APP(displayName,respAcronym,id,defaultBranchId,defaultBranchName, repoId);
		}
		else if (type==BAS_PROJECT_TYPE.BAA_TEMPLATE) {
			return new APP_TMPL(displayName,respAcronym,id,defaultBranchId,defaultBranchName, repoId);
		}
		else if (type==BAS_PROJECT_TYPE.BAA_TK) {
			return new APP_TK(displayName,respAcronym,id,defaultBranchId,defaultBranchName, repoId);
		}
		else if (type==BAS_PROJECT_TYPE.CONTENT) {
			// CONTENT projects become ADP_PRJ, the class searchForADPProject casts to.
			return new ADP_PRJ(displayName,respAcronym,id,defaultBranchId,defaultBranchName, repoId);
		}
		else if (type==BAS_PROJECT_TYPE.ADS) {
			// ADS is the only type whose designer URL is carried into the result.
			return new ADS_PRJ(displayName,respAcronym,id,defaultBranchId,defaultBranchName,repoId,designerUrl);
		}
		else if (type==BAS_PROJECT_TYPE.AS) {
			return new AS_PRJ(displayName,respAcronym,id,defaultBranchId,defaultBranchName,repoId);
		}else {
			// Not reachable from searchForBASProjects, which rejects unsupported types before any
			// request.
			throw new IllegalArgumentException("Project type '" + type + "' is unknown");
		}
	}
	/**
	 * Returns every AS project from the platform repository, built from the full project JSON. An
	 * empty projects array is retried, and a failed or empty run yields an empty list.
	 */
	public static List<AS_PRJ> getAutomationServiceProjects(ILog debug, RetrievalConfig rConfig, String baseUrl, int maxRetries) {
		final String METHODNAME = "getAutomationServiceProjects";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// No search term is added, so the list contains up to 1000 projects whatever their
			// names.
			String searchURL = baseUrl + AS_SEARCH;
			String label = "automation services";
			
			// Shared across attempts but filled only on the attempt that returns, so projects are
			// never added twice.
			List<AS_PRJ> result = new ArrayList<>();
			
			int counter= 0;
			// At most maxRetries requests. A 200 answer with an empty projects array is
			// retried. When the attempts are used up, the empty list is returned, never null.
			while (counter < maxRetries){
				// Sends the same platformRepo repo_id header as the AS branch of
				// searchForBASProjects.
				Header[] headers =  new Header[] { new BasicHeader("Content-Type", "application/json"), new BasicHeader("repo_id", "platformRepo") };

				HTTPResponseWrapper searchResp = executeRESTGetRequest(debug,rConfig,searchURL,
						Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for " + label);

				// A failed request or non-JSON body is logged and falls through to the shared
				// increment, with no pause.
				if(searchResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(searchResp.isJSON())) {
					JSONObject respObj = searchResp.getAsJSONObject();
					if (isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Search for " +label+ " response:\n" + respObj.toString(1));
					}
					// A 200 JSON answer without a projects key is logged and counted like a failed
					// request.
					if (respObj.has("projects")) {
						JSONArray arr = respObj.getJSONArray("projects");
						int size = arr.length();
						for (int i=0; i<size; i++) {
							JSONObject project = arr.getJSONObject(i);
							
							// Every returned project is kept; no name or system-provided filtering
							// is done here.
							result.add(new AS_PRJ(project));
						}
						// A non-empty page ends the search at once. An empty array uses up one
						// attempt.
						if (!result.isEmpty()) {
							return result;
						} else {
							// Counted here because the continue skips the shared increment at the
							// loop end.
							counter+=1;
							continue;
						}
					} else if (isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "No " + label + " found"); 
					}
				}else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing " + label + " search " + searchResp.getAsString());
				}
				// Shared increment for failed requests and answers without a projects key.
				counter+=1;
			}
			// Reached only after maxRetries attempts without a non-empty page, or immediately when
			// maxRetries is zero or less.
			return result;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "searchForBASProject", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Reports whether the project's default branch holds a snapshot with the given name. It lists
	 * all snapshots through getSnapshots and scans them in server order.
	 */
	public static boolean hasSnapshot(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project, String snapshot, int maxRetries) {
		// Retries and failures are handled inside getSnapshots, so this check makes up to
		// maxRetries requests.
		List<Snapshot> snapshots = getSnapshots(debug, rConfig, baseUrl, project, maxRetries);
		// A failed snapshot lookup (null) is treated the same as a project with no snapshots.
		int size = snapshots!=null? snapshots.size():0;
		// The first exact name match ends the scan. Tip entries were already dropped by
		// getSnapshots.
		for (int i=0;i<size;i++) {
			Snapshot s = snapshots.get(i);
			// The snapshot name must match exactly, case included.
			if (s.name.equals(snapshot)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Lists the non-tip snapshots of a project's default branch. A 200 JSON answer returns at
	 * once, and other answers are retried up to maxRetries times.
	 */
	public static List<Snapshot> getSnapshots(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project, int maxRetries) {
		final String METHODNAME = "getSnapshots";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Built once outside the loop and reused for every attempt. The repository id comes
			// from the project.
			Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()), new BasicHeader("Content-Type", "application/json") };
			// Counts attempts. Only the error branch increments it, because both success branches
			// return.
			int counter= 0;
			// At most maxRetries requests, and only non-200 or non-JSON answers are retried. A
			// 200 JSON answer returns right away, as an empty list when it has no snapshots key.
			while (counter < maxRetries){
				// The project id is URL-encoded, but the default branch name is inserted as given.
				HTTPResponseWrapper snapshotsResp = executeRESTGetRequest(debug,rConfig,baseUrl + String.format(QUERYSNAPSHOTS, URLEncoder.encode(project.getId(),"UTF8"), project.getDefaultBranchName()),
						Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for project");

				// Any 200 JSON answer ends the loop, even without snapshots, so only transport or
				// status failures are retried.
				if(snapshotsResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(snapshotsResp.isJSON())) {
					JSONObject respObj = snapshotsResp.getAsJSONObject();
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST, CLASSNAME, METHODNAME, "Get snapshots response:\n" + respObj.toString(1));
					}
					// Without a snapshots key the method returns an empty list after the log below
					// instead of retrying.
					if (respObj.has("snapshots")) {
						JSONArray arr = respObj.getJSONArray("snapshots");
						List<Snapshot> result = new ArrayList<>();
						int size = arr.length();
						for (int i=0; i<size; i++) {
							// The tip entry is not a real snapshot, so it is left out of the list
							// and hasSnapshot can never match it.
							if (Snapshot.isTip(arr.getJSONObject(i))){
								// ignore tip snapshot
								continue;
							}
							// Each entry is parsed twice, once for the tip test and once for the
							// Snapshot, and the server order is kept.
							result.add(new Snapshot(arr.getJSONObject(i)));
						}
						// May be empty when the branch holds only the tip entry.
						return result;
					} else if (isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "No snapshots found for project Id '" + project.getId() + "'");
					}
					// Reached for a 200 JSON answer whose body lacks the snapshots key.
					return new ArrayList<>();
				}else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing get snapshots query " + snapshotsResp.getAsString());
				}
				counter+=1;
			}
			// After maxRetries failed requests the caller gets the same empty list as for a
			// project without snapshots.
			return new ArrayList<>();
		} catch (UnsupportedEncodingException e) {
			
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
		// Reached only through the encoding catch; every request failure returns an empty list
		// instead.
		return null;
	}
	
	/**
	 * Single request, no retry. Returns null on any failure, but an empty list when common_assets
	 * is present and empty. publishAutomationServices treats the two cases differently.
	 */
	public static List<Asset> getCommonAssets(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project, String snapshot) {
		final String METHODNAME = "getCommonAssets";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The repository id goes into the repo_id header, and the project id is URL-encoded
			// into the path.
			Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()), new BasicHeader("Content-Type", "application/json") };
			// The branch and snapshot names are inserted as given, so they must already be
			// URL-safe.
			HTTPResponseWrapper commonAssetResp = executeRESTGetRequest(debug,rConfig,baseUrl +
					String.format(COMMONASSETS, URLEncoder.encode(project.getId(),"UTF8"), project.getDefaultBranchName(),snapshot),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for project");

			// Any other status or a non-JSON body falls through to the final null.
			if(commonAssetResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(commonAssetResp.isJSON())) {
				
				JSONObject respObj = commonAssetResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Common assets response:\n" + respObj.toString(1));
				}
				
				// A missing common_assets key also leads to null, the same as a failed request.
				if (respObj.has("common_assets")) {
					JSONArray arr = respObj.getJSONArray("common_assets");
					List<Asset> result = new ArrayList<>();
					int size = arr.length();
					// Each asset keeps only name, id and version. A missing field becomes null in
					// the Asset.
					for (int i=0; i<size; i++) {
						JSONObject jsonAsset = arr.getJSONObject(i);
						String name =jsonAsset.has("name")? jsonAsset.getString("name"):null;
						String id =jsonAsset.has("id")? jsonAsset.getString("id"):null;
						String version =jsonAsset.has("version")? jsonAsset.getString("version"):null;
						result.add(new Asset(name,id,version));
					}
					// An empty JSON array gives an empty list, which publishAutomationServices
					// treats as a solution without automation services.
					return result;
				} else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Common assets not found for project Id '" + project.getId() + "'");
				}
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing common assets query " + commonAssetResp.getAsString());
			}
		} catch (UnsupportedEncodingException e) {
			
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
		
		// Also reached through the encoding catch above, which is left empty.
		return null;
	}
	/**
	 * The repo and project ids go both into the query string, unencoded, and into the repo_id
	 * header.
	 */
	public static List<AssetPrincipal> getAssetDefaultPrincipals(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project) {
		// Single GET of the default principals of a project's common assets. Returns the parsed
		// list, or null on failure or when the principals key is missing.
		final String METHODNAME = "getAssetDefaultPrincipals";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The same repository id is sent both as this header and in the query string built
			// below.
			Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()), new BasicHeader("Content-Type", "application/json") };
			// No URL encoding is applied to either id here.
			HTTPResponseWrapper assetDefaultPrincResp = executeRESTGetRequest(debug,rConfig,baseUrl +
					String.format(DEFAULTPRINCIPLES,project.getRepoId(), project.getId()),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Retrieve Asset Default Principles");

			// Only a 200 JSON answer is parsed. Other answers are logged at FINE and end in null.
			if(assetDefaultPrincResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(assetDefaultPrincResp.isJSON())) {
				
				JSONObject respObj = assetDefaultPrincResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Asset Default Principals response:\n" + respObj.toString(1));
				}
				
				// Without a principals key the result is null. publishAutomationServices treats
				// that the same as an empty list.
				if (respObj.has("principals")) {
					JSONArray arr = respObj.getJSONArray("principals");
					List<AssetPrincipal> result = new ArrayList<>();
					int size = arr.length();
					for (int i=0; i<size; i++) {
						JSONObject principal = arr.getJSONObject(i);
					// The raw principal JSON is kept in AssetPrincipal. publishAssets later turns
					// each one back into JSON through getJSONForPublishing.
					result.add(new AssetPrincipal(principal));
					}
					// Keeps the server order, and publishAssets sends the principals in that
					// order.
					return result;
				} else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Asset Default Principals not found for repo Id '" + project.getRepoId() + "' and projectId '" + project.getId() + "'");
				}
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing asset default principals query " + assetDefaultPrincResp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
		// Null covers a failed request and a missing principals key alike.
		return null;
	}
	
	/**
	 * Starts async publishing of the common assets in one snapshot of the project's default branch
	 * and returns the task id, or null. The snapshotId parameter fills the snapshot_name field.
	 */
	public static String publishAssets(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project, String snapshotId, boolean securityActive, List<AssetPrincipal> principals) {
		final String METHODNAME = "publishAssets";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Scopes the request to the project's repository; the same id also appears in the
			// body.
			Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()), new BasicHeader("Content-Type", "application/json") };
			// Identifies the snapshot by repository, project, default branch name and snapshot
			// name.
			JSONObject snapshotJSON = new JSONObject();
			snapshotJSON.put("repo_id", project.getRepoId());
			snapshotJSON.put("project_id", project.getId());
			snapshotJSON.put("branch_name", project.getDefaultBranchName());
			snapshotJSON.put("snapshot_name", snapshotId);
			
			// The principals are nested under new_principals inside a principals object.
			JSONObject principalsJSON = new JSONObject();
			JSONArray arr = new JSONArray();
			// principals must not be null. An empty list publishes with an empty new_principals
			// array.
			for (AssetPrincipal principal : principals) {
				arr.put(principal.getJSONForPublishing());
			}
			principalsJSON.put("new_principals", arr);
			
			// Final shape: {"snapshot": {...}, "principals_active": true|false, "principals":
			// {"new_principals": [...]}}.
			JSONObject root = new JSONObject();
			root.put("snapshot", snapshotJSON);
			// publishAutomationServices passes false here.
			root.put("principals_active", securityActive);
			root.put("principals", principalsJSON);
			
			// The body is serialised with an indent of one. This only adds whitespace and leaves
			// the JSON content unchanged.
			HttpEntity httpEntity = new StringEntity(
					root.toString(1),
					ContentType.APPLICATION_JSON);

			// A single POST with no retry. The caller decides whether to poll the task.
			HTTPResponseWrapper publishResp = executeRESTPostRequest(debug,rConfig,baseUrl +
					ASSETPUBLISHER,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Publish assets", httpEntity);

			// Only a 200 JSON answer can yield a task id. Any other answer is logged and gives
			// null.
			if(publishResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(publishResp.isJSON())) {
				
				JSONObject respObj = publishResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Publish Assets response:\n" + respObj.toString(1));
				}
				
				// The returned id is an async task id, meant to be polled with
				// queryAsyncExecStatus.
				if (respObj.has("id")) {
					// The id is read with getString, so a non-string id in the answer throws and
					// escapes the method.
					return respObj.getString("id");
				} else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Triggering assets publishing for repo Id '" + project.getRepoId() + "' and projectId '" + project.getId() + "', branchId '"+project.getDefaultBranchName()+"', snapshot '" + snapshotId + "' failed");
				}
				// A 200 answer without an id counts as a failed trigger.
				return null;
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error triggering assets publishing " + publishResp.getAsString());
			}
			// Reached for any non-200 status or non-JSON body.
			return null;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Starts async unpublishing of one snapshot's assets and returns the task id or null. The body
	 * carries the snapshot identity only, with no principals.
	 */
	public static String unpublishAssets(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project, String snapshotId) {
		final String METHODNAME = "unpublishAssets";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Same header pair as publishAssets.
			Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()), new BasicHeader("Content-Type", "application/json") };

			// The snapshot fields form the root object here. publishAssets nests the same four
			// fields under a snapshot key.
			JSONObject root = new JSONObject();
			root.put("repo_id", project.getRepoId());
			root.put("project_id", project.getId());
			root.put("branch_name", project.getDefaultBranchName());
			root.put("snapshot_name", snapshotId);
			
			HttpEntity httpEntity = new StringEntity(
					root.toString(1),
					ContentType.APPLICATION_JSON);

			// Unpublishing sends a DELETE with a JSON body to the same publisher endpoint that the
			// publish POST uses.
			HTTPResponseWrapper unpublishResp = executeRESTDeleteRequest(debug,rConfig,baseUrl +
					ASSETPUBLISHER,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Unpublish assets", httpEntity);

			// As with publishing, only a 200 JSON answer is read for the task id.
			if(unpublishResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(unpublishResp.isJSON())) {
				
				JSONObject respObj = unpublishResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Publish Assets response:\n" + respObj.toString(1));
				}
				
				// The id is the task that unpublishAutomationServices polls with
				// queryAsyncExecStatus.
				if (respObj.has("id")) {
					return respObj.getString("id");
				} else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Triggering assets unpublishing for repo Id '" + project.getRepoId() + "' and projectId '" + project.getId() + "', branchId '"+project.getDefaultBranchName()+"', snapshot '" + snapshotId + "' failed");
				}
				return null;
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error triggering assets unpublishing " + unpublishResp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
		// Reached for a failed request, after the FINE log when that level is on.
		return null;
	}

	/**
	 * Looks up users or groups by a filter value and wraps the raw answer in
	 * CollaboratorPrincipals. The token, the project's repository id and the case-sensitivity flag
	 * are passed through.
	 */
	public static CollaboratorPrincipals getPrincipalsByName(ILog debug, RetrievalConfig rConfig, String baseUrl, String bpmCSRFToken, BASType project, String searchValue, boolean isUserSearch, boolean isNonCaseSensitive) {
		final String METHODNAME = "getPrincipalsByName";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The caller supplies the CSRF token, for example from login. A null token is sent as
			// a null header value.
			Header[] headers = new Header[] { new BasicHeader("BPMCSRFToken", bpmCSRFToken), new BasicHeader("repo_id", project.getRepoId()), new BasicHeader("Content-Type", "application/json") };
			String url;
			// The flag only picks the template. Both searches cap the result at 100 principals.
			if (isUserSearch) {
				url = String.format(FINDUSERBYNAME, searchValue);
			}else {
				url = String.format(FINDGROUPBYNAME, searchValue);
			}
			// A single GET. Status handling is left to CollaboratorPrincipals, which also receives
			// the case flag.
			HTTPResponseWrapper principalsResp = executeRESTGetRequest(debug,rConfig,baseUrl + url,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Retrieve " + (isUserSearch?"User ":"Group ") + "Principals");
			// The raw response is wrapped without any status check, so the caller must check it
			// for success.
			return new CollaboratorPrincipals(principalsResp, isNonCaseSensitive);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Single request. Returns null on failure, and an empty list when principals is present but
	 * empty.
	 */
	public static List<CollaboratorPrincipal> getCollaboratorPrincipals(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project) {
		// Reads the collaborators of a project from its principals endpoint.
		final String METHODNAME = "getCollaboratorPrincipals";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The repository id goes in the header, and the project id goes unencoded into the
			// path below.
			Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()), new BasicHeader("Content-Type", "application/json") };
			// Unlike getSnapshots, the project id is not URL-encoded here.
			HTTPResponseWrapper collaboratorsResp = executeRESTGetRequest(debug,rConfig,baseUrl +
					String.format(COLLABORATORS, project.getId()),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Retrieve Collaborators");

			// Only a 200 JSON answer is parsed. Anything else falls through to null.
			if(collaboratorsResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(collaboratorsResp.isJSON())) {
				
				JSONObject respObj = collaboratorsResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Collaborators response:\n" + respObj.toString(1));
				}
				
				// A missing principals key also ends in null.
				if (respObj.has("principals")) {
					JSONArray arr = respObj.getJSONArray("principals");
					List<CollaboratorPrincipal> result = new ArrayList<>();
					int size = arr.length();
					for (int i=0; i<size; i++) {
						JSONObject principal = arr.getJSONObject(i);
						// Each collaborator keeps its JSON. addCollaborators later turns
						// collaborators back into JSON through getJSONForPost.
						result.add(new CollaboratorPrincipal(principal));
					}
					return result;
				} else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Asset Default Principals not found for repo Id '" + project.getRepoId() + "' and projectId '" + project.getId() + "'");
				}
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing asset default principals query " + collaboratorsResp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
		// Null for a failed request or a missing principals key.
		return null;
	}
	/**
	 * Posts a list of collaborators to a project and wraps the raw answer in
	 * AddCollaboratorsResult.
	 */
	public static AddCollaboratorsResult addCollaborators(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project, List<CollaboratorPrincipal> principals) {
		final String METHODNAME = "addCollaborators";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}

		try {
			// The repository id comes from the project; the project id goes into the path
			// unencoded.
			Header[] headers = new Header[] { new BasicHeader("repo_id", project.getRepoId()), new BasicHeader("Content-Type", "application/json") };

			// Each principal is turned into JSON in list order. An empty list posts an empty
			// array.
			JSONArray arr = new JSONArray();
			// principals must not be null.
			for (CollaboratorPrincipal principal : principals) {
				arr.put(principal.getJSONForPost());
			}
			// Body shape: {"new_principals": [...]}, the same key publishAssets uses for asset
			// principals.
			JSONObject root = new JSONObject();
			root.put("new_principals", arr);
			
			HttpEntity httpEntity = new StringEntity(
					root.toString(1),
					ContentType.APPLICATION_JSON);

			// Same path as the collaborator GET, used here with POST.
			HTTPResponseWrapper addCollabResp = executeRESTPostRequest(debug,rConfig,baseUrl +
					String.format(ADDCOLLABORATORS,project.getId()),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Add collaborator", httpEntity);
			
			// No status check here; AddCollaboratorsResult is built from the raw response in every
			// case.
			return new AddCollaboratorsResult(addCollabResp);
			
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Finds one connection asset of a repository by exact, case-sensitive name, with a single
	 * listing request per call.
	 */
	public static ConnectionAsset getConnectionAssetByName(ILog debug, RetrievalConfig rConfig, String baseUrl, String repoId, String name) {
		final String METHODNAME = "getConnectionAssetByName";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			 // Reuses the full connection asset list. The first asset whose name matches exactly
			 // is returned, and null covers both a failed lookup and no match.
			 List<ConnectionAsset> connectionAsssets = getConnectionAssets(debug, rConfig, baseUrl, repoId);
			 // When the listing failed, the loop is skipped and null is returned.
			 if (connectionAsssets!=null) {
				 for (ConnectionAsset asset : connectionAsssets) {
					 // The first asset in server order whose name equals the argument wins.
					 if (asset.name.equals(name)) {
						 return asset;
					 }
				 }
			 }
			return null;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Lists all connection assets of one repository with a single GET. Returns null on failure or
	 * when the connection_assets key is missing.
	 */
	public static List<ConnectionAsset> getConnectionAssets(ILog debug, RetrievalConfig rConfig, String baseUrl, String repoId) {
		final String METHODNAME = "getConnectionAssets";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The caller's repository id scopes the listing. This is the only filter sent.
			Header[] headers = new Header[] { new BasicHeader("repo_id", repoId), new BasicHeader("Content-Type", "application/json") };
			
			// No retry. A failed request gives null at once.
			HTTPResponseWrapper connectionAssetsResp = executeRESTGetRequest(debug,rConfig,baseUrl + 
					QUERYCONNECTIONSASSETS,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for project");

			if(connectionAssetsResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(connectionAssetsResp.isJSON())) {
				
				JSONObject respObj = connectionAssetsResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Connection assets response:\n" + respObj.toString(1));
				}
				
				// A 200 JSON answer without connection_assets is logged and ends in null.
				if (respObj.has("connection_assets")) {
					JSONArray arr = respObj.getJSONArray("connection_assets");
					List<ConnectionAsset> result = new ArrayList<>();
					int size = arr.length();
					for (int i=0; i<size; i++) {
						JSONObject jsonConnectionAsset = arr.getJSONObject(i);
						// Each asset is built from its JSON and kept in server order.
						result.add(new ConnectionAsset(jsonConnectionAsset));
					}
					return result;
				} else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Connection assets not found for repo Id '" + repoId + "'");
				}
				
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing connection assets query " + connectionAssetsResp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
		// Null covers both a failed request and a missing connection_assets key.
		return null;
		
	}
	
/**
 * Lists the registered automation service importers with one GET and no repository header. Returns
 * null on failure or a missing list key.
 */
public static List<AutmationServiceImporter> getAutomationServiceImporter(ILog debug, RetrievalConfig rConfig, String baseUrl) {
		final String METHODNAME = "getAutmationServiceImporter";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Only a Content-Type header is sent. This endpoint is not scoped to a repository.
			Header[] headers = new Header[] { new BasicHeader("Content-Type", "application/json") };
			
			// Single GET with no retry.
			HTTPResponseWrapper importerResp = executeRESTGetRequest(debug,rConfig,baseUrl +
					QUERYAUTOMATIONSERVICEIMPORTER,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Search for project");

			// Anything other than a 200 JSON answer goes to the error log and null.
			if(importerResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(importerResp.isJSON())) {
				
				JSONObject respObj = importerResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Automation service importer response:\n" + respObj.toString(1));
				}
				
				// The list lives under automationServiceImporterList, and without it the result is
				// null.
				if (respObj.has("automationServiceImporterList")) {
					JSONArray arr = respObj.getJSONArray("automationServiceImporterList");
					List<AutmationServiceImporter> result = new ArrayList<>();
					int size = arr.length();
					for (int i=0; i<size; i++) {
						JSONObject jsonAutomationServiceImporter = arr.getJSONObject(i);
						// Each importer is built from its JSON entry, in server order.
						result.add(new AutmationServiceImporter(jsonAutomationServiceImporter));
					}
					return result;
				} else if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Automation service importer not found");
				}		
			}else if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error executing automation service importer query " + importerResp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
		// Null for a failed request or a missing list key.
		return null;
	}

	
	/**
	 * Creates a content project in cp4ba-cdraRepo and returns it as ADP_PRJ. On a server error the
	 * returned ADP_PRJ carries the message, and transport failures surface as RuntimeException.
	 */
	public static ADP_PRJ createADPProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, String displayName, String description) {
		final String METHODNAME = "createADPProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// ADP projects are created in the cp4ba-cdraRepo repository as regular projects:
			// neither toolkit nor template.
			return (ADP_PRJ)createProject(debug, rConfig, baseUrl, "cp4ba-cdraRepo", name, displayName, description, "content", false, false);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Creates a decision or content project in the given repository with one POST. Returns the
	 * parsed project, or a project of the same class that carries the error text. Any other type
	 * is rejected before the request.
	 */
	public static BASType createProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String repoId, String name, String displayName, String description, String type, boolean toolkit, boolean template) {
		// Checked before the try, so an unsupported type throws IllegalArgumentException directly:
		// no entry log, and not wrapped in RuntimeException.
		if (!("decision".equals(type) || "content".equals(type))) {
			throw new IllegalArgumentException("Currently only creating decisions and ADP projects are supported");
		}
		// Set up after the type check, so a rejected type produces no entry or exit log.
		final String METHODNAME = "createProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The target repository is picked only by this header. The body does not name it.
			Header[] headers = new Header[] { new BasicHeader("repo_id", repoId), new BasicHeader("Content-Type", "application/json") };

			// The name becomes the acronym-like name field. display_name is what the searches
			// compare by name.
			JSONObject root = new JSONObject();
			root.put("name", name);
			root.put("display_name", displayName);
			// The description is omitted from the body when null, not sent as an empty value.
			if (description!=null) {
				root.put("description", description);
			}
			// Both flags are sent even when false. createADPProject passes false for both.
			root.put("toolkit", toolkit);
			root.put("template", template);
			root.put("type", type);
			HttpEntity httpEntity = new StringEntity(
					root.toString(1),
					ContentType.APPLICATION_JSON);
			// Single POST with no retry.
			HTTPResponseWrapper createProjectResponse = executeRESTPostRequest(debug,rConfig,baseUrl + CREATEPROJECT,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Create Project", httpEntity);
			// Only 200 with a JSON body counts as created.
			if(createProjectResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(createProjectResponse.isJSON())) {
				
				JSONObject respObj = createProjectResponse.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Create project response:\n" + respObj.toString(1));
				}
				
				// The type check at the top guarantees one of these two branches.
				if("decision".equals(type)) {
					return ADS_PRJ.parse(respObj);
				}else if ("content".equals(type)){
					return ADP_PRJ.parse(respObj);
				}else {
					// not yet supported
					return null;
				}
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error creating project " + createProjectResponse.getPrettyFormatted());
				}
				// A failed creation returns a typed object that carries the message, not null, so
				// callers must check it for an error.
				String errorMsg = "Error creating project " + createProjectResponse.getPrettyFormatted();
				// The error object has the same class as a success, so callers must check it for
				// the error rather than for null.
				if("decision".equals(type)) {
					return new ADS_PRJ(errorMsg);
				}else if ("content".equals(type)){
					return new ADP_PRJ(errorMsg);
				}else {
					// not yet supported
					return null;
				}
			}
		} catch (Exception e) {
			// Any exception in the try, including JSON parsing of the response, is rethrown as
			// RuntimeException.
			throw new RuntimeException("Error creating project " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Deletes a project by name with force=true and returns a DeleteProjectResult built from the
	 * raw answer. Any exception becomes a RuntimeException.
	 */
	public static DeleteProjectResult deleteProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String repoId, String name, String type) {
		final String METHODNAME = "deleteProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The repository is chosen by this header. The type argument is not read.
			Header[] headers = new Header[] { new BasicHeader("repo_id", repoId), new BasicHeader("Content-Type", "application/json") };

			JSONObject root = new JSONObject();
			// Serialises an empty JSONObject, which gives "{}" as the DELETE body.
			HttpEntity httpEntity = new StringEntity(
					root.toString(1),
					ContentType.APPLICATION_JSON);
			
			// The project name is URL-encoded into the path. The body is an empty JSON object.
			HTTPResponseWrapper deleteProjectResponse = executeRESTDeleteRequest(debug,rConfig,
					baseUrl + String.format(DELETEPROJECT, URLEncoder.encode(name,"UTF8")),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Delete Project",
					httpEntity);
			// Only 204 counts as deleted. Both branches return a result built from the response,
			// so callers decide from that object.
			if(deleteProjectResponse.getResponseCode()==HttpURLConnection.HTTP_NO_CONTENT) {
				
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,"Project successfully deleted");
				}
				
				// Success and failure return the same wrapper. Only the log line differs.
				return new DeleteProjectResult(deleteProjectResponse);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error deleting project " + deleteProjectResponse.getPrettyFormatted());
				}
				// Callers must inspect DeleteProjectResult to tell a failed delete apart.
				return new DeleteProjectResult(deleteProjectResponse);
			}
		} catch (Exception e) {
			// Covers request errors and the name-encoding exception alike.
			throw new RuntimeException("Error executing delete project request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	/**
	 * Creates a temporary automation service project and returns a TempProject, filled from the
	 * data object of the answer or carrying an error text.
	 */
	public static TempProject createTempProject(ILog debug, RetrievalConfig rConfig, String baseUrl) {
		final String METHODNAME = "createTempProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Created before the request, so success and failure return the same object type.
			TempProject result = new TempProject();
			
			// No repo_id header is sent for temporary projects.
			Header[] headers = new Header[] {  new BasicHeader("Content-Type", "application/json") };

			// The POST is sent with no entity.
			HTTPResponseWrapper tempProjectResponse = executeRESTPostRequest(debug,rConfig,baseUrl + CREATETEMPPROJECT,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Create temp project", null);

			
			// Any status but 200, or a non-JSON body, is recorded as an error with the wrapper's
			// text.
			if(tempProjectResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(tempProjectResponse.isJSON())) {
				
				JSONObject respObj = tempProjectResponse.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Create temp project response:\n" + respObj.toString(1));
				}
				
				// A 200 JSON answer without a data object is still recorded as an error on the
				// result.
				if(respObj.has("data")) {
					// The nested data object holds the temp project fields, not the root.
					JSONObject jsonTempProject = respObj.getJSONObject("data");
					// removeTempProject later reads container_id and project_id from this object.
					result.parseData(jsonTempProject);
					
				}else {
					if (isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error creating temp project " + tempProjectResponse.getAsJSONObject().toString(1));
					}
					// The whole JSON answer is parsed a second time to build the error text.
					result.setError("Error creating temp project " + tempProjectResponse.getAsJSONObject().toString(1));
				}

			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error creating temp project " + tempProjectResponse.toString(false));
				}
				// toString(false) renders the response wrapper as text for the error message.
				result.setError("Error creating temp project " + tempProjectResponse.toString(false));
			}
			// Returned in both cases, so the caller checks the error set on it.
			return result;
		} catch (Exception e) {
			// Parse failures of the JSON answer also end up here.
			throw new RuntimeException("Error executing temp project creation request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	/**
	 * body is sent as given and must be a JSON document.
	 */
	public static AddRemoteCallableItemResponse addRemoteCallableItemToTempProject(ILog debug, RetrievalConfig rConfig,
			String baseUrl, String body) {
		// Posts a caller-built JSON body that adds a remote callable item to the temp project and
		// parses the answer into an AddRemoteCallableItemResponse.
		final String METHODNAME = "addRemoteCallableItemToTempProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Created before the request, so both outcomes return the same object.
			AddRemoteCallableItemResponse result = new AddRemoteCallableItemResponse();
			
			Header[] headers = new Header[] {  new BasicHeader("Content-Type", "application/json") };

			// The body is passed through unchanged; nothing here checks that it is JSON.
			HttpEntity httpEntity = new StringEntity(
					body,
					ContentType.APPLICATION_JSON);
			
			// No repo_id header, the same as for creating the temp project.
			HTTPResponseWrapper addRemoteCallableItemResponse = executeRESTPostRequest(debug,rConfig,baseUrl + ADDREMOTECALLABLEITEMTOTEMPPROJECT,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Add remote callable object to temp project", httpEntity);

			
			// Only a 200 JSON answer is parsed. Anything else is stored as the error.
			if(addRemoteCallableItemResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(addRemoteCallableItemResponse.isJSON())) {
				
				JSONObject respObj = addRemoteCallableItemResponse.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Add remote callable item to project response:\n" + respObj.toString(1));
				}
				// Among other fields, this fills project_acronym and snapshot_display_name, which
				// publishExternalAutomationService puts into its URL.
				result.parseData(respObj);
				
				
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error adding remote callable item to project" + addRemoteCallableItemResponse.toString(false));
				}
				// The error text contains the wrapper's rendering of the failed response.
				result.setError("Error adding remote callable item to project " + addRemoteCallableItemResponse.toString(false));
			}
			// The caller must check the error before using the parsed fields.
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error executing add remote callable item to project request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	/**
	 * Deletes an automation service project from a repository with force=true and returns a
	 * BasicResponse that carries an error text on failure.
	 */
	public static BasicResponse deleteExternalAutomationServiceProject(ILog debug, RetrievalConfig rConfig,
			String baseUrl, String repoId, String automationServiceProjectId) {
		final String METHODNAME = "deleteExternalAutomationServiceProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// A fresh response with no error set. Only the failure branch adds one.
			BasicResponse result = new BasicResponse();
			
			// The repository is chosen by the caller's repo_id.
			Header[] headers = new Header[] { new BasicHeader("repo_id", repoId), new BasicHeader("Content-Type", "application/json") };

			// A literal "{}" body is sent with the DELETE.
			HttpEntity httpEntity = new StringEntity(
					"{}",
					ContentType.APPLICATION_JSON);
			
			// The project id is inserted into the path unencoded. An empty JSON object is sent as
			// the body.
			HTTPResponseWrapper deleteASProjectResponse = executeRESTDeleteRequest(debug,rConfig,
					baseUrl + String.format(DELETEAUTOMATIONSERVICEPROJECT, automationServiceProjectId),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Delete internal automation service project", httpEntity);

			
			// Only 204 counts as success. The result is returned without an error in that case.
			if(deleteASProjectResponse.getResponseCode()==HttpURLConnection.HTTP_NO_CONTENT) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Delete automation service project response:" + deleteASProjectResponse.getAsString());
				}
				
				
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error deleting automation service project" + deleteASProjectResponse.toString(false));
				}
				// Any status other than 204 is recorded as an error, including 200.
				result.setError("Error deleting automation service project " + deleteASProjectResponse.toString(false));
			}
			// Returned in both cases, so the caller checks its error state.
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error executing delete automation service project request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	/**
	 * Publishes the automation service named in an add-remote-callable-item answer with one POST
	 * and returns a PublishAutomationServiceResponse.
	 */
	public static PublishAutomationServiceResponse publishExternalAutomationService(ILog debug, RetrievalConfig rConfig,
			String baseUrl, AddRemoteCallableItemResponse addRemoteRsp) {
		final String METHODNAME = "publishExternalAutomationService";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// No repo_id header is sent; the target is identified only by the URL.
			Header[] headers = new Header[] {  new BasicHeader("Content-Type", "application/json") };

			// The POST carries an empty JSON object as body.
			HttpEntity httpEntity = new StringEntity(
					"{}",
					ContentType.APPLICATION_JSON);
			
			// The acronym and snapshot display name are inserted without URL encoding.
			HTTPResponseWrapper publishASResponse = executeRESTPostRequest(debug,rConfig,
					baseUrl + String.format(PUBLISHAUTOMATIONSERVICE,addRemoteRsp.project_acronym,addRemoteRsp.snapshot_display_name),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Publish automation service", httpEntity);
			
			// Created after the request, so an exception from the request skips it and surfaces as
			// RuntimeException.
			PublishAutomationServiceResponse result = new PublishAutomationServiceResponse();
			// Only 200 with a JSON body counts as published.
			if (publishASResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(publishASResponse.isJSON())) {
				JSONObject respObj = publishASResponse.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Publish automation service response:\n" + respObj.toString(1));
				}
				// The response object is filled from the JSON answer.
				result.parseData(respObj);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error publishing automation service " + publishASResponse.toString(false));
				}
				// The error text contains the wrapper's rendering of the failed answer.
				result.setError("Error publishing automation service: " + publishASResponse.toString(false));
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error executing publishing automation service request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,System.currentTimeMillis() - start,"< Exiting");
			}	
		}
	}
	
	/**
	 * Deletes one snapshot of an automation service by name and snapshot display name, and returns
	 * a DeleteAutomationServiceResponse parsed from the raw answer text or carrying the error.
	 */
	public static DeleteAutomationServiceResponse deleteExternalAutomationService(ILog debug, RetrievalConfig rConfig,
			String baseUrl, String automationServiceName,String snapshotDisplayName) {
		final String METHODNAME = "deleteExternalAutomationService";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {

			// Only a Content-Type header is sent; no repository is named.
			Header[] headers = new Header[] {  new BasicHeader("Content-Type", "application/json") };
			
			// URLEncoder writes spaces as "+", which the replace turns into "%20", so "My Service"
			// becomes "My%20Service". The snapshot name is inserted as given, and the DELETE has
			// no body.
			HTTPResponseWrapper deleteASResponse = executeRESTDeleteRequest(debug,rConfig,
					baseUrl + String.format(DELETEAUTOMATIONSERVICE,URLEncoder.encode(automationServiceName,"UTF8").replace("+", "%20"), snapshotDisplayName),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Delete automation service", null);
			
			// Created after the request; exceptions skip it and become RuntimeException.
			DeleteAutomationServiceResponse result = new DeleteAutomationServiceResponse();
			// Success needs 200 and a body recognised as JSON.
			if(deleteASResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(deleteASResponse.isJSON())) {
				// The body is kept as a string and passed to parseData unparsed.
				String rspBody = deleteASResponse.getAsString();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Delete automation service response: " + rspBody);
				}
				// Parsed from the raw string rather than from a JSONObject.
				result.parseData(rspBody);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error deleting automation service " + deleteASResponse.toString(false));
				}
				// The error text contains the wrapper's rendering of the response.
				result.setError("Error deleting automation service: " + deleteASResponse.toString(false));
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error executing delete automation service request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	
	
	/**
	 * Posts a caller-built JSON body that publishes an automation service as a common asset, and
	 * parses the answer into a PublishCommonAssetResponse.
	 */
	public static PublishCommonAssetResponse publishCommonAsset(ILog debug, RetrievalConfig rConfig, String baseUrl,
			String body) {
		final String METHODNAME = "publishCommonAsset";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// No repo_id header is sent for this publish.
			Header[] headers = new Header[] {  new BasicHeader("Content-Type", "application/json") };
			

			// The body is sent unchanged as JSON.
			HttpEntity httpEntity = new StringEntity(
					body,
					ContentType.APPLICATION_JSON);
			
			// Single POST with no retry.
			HTTPResponseWrapper publishCommonAssetResponse = executeRESTPostRequest(debug,rConfig,
					baseUrl + PUBLISHCOMMENASSET,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Publish automation service as common asset", httpEntity);
			
			// Created after the request, so an exception during sending skips it.
			PublishCommonAssetResponse result = new PublishCommonAssetResponse();
			// Only a 200 JSON answer is parsed. Every other answer is recorded as an error.
			if (publishCommonAssetResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(publishCommonAssetResponse.isJSON())) {
				JSONObject respObj = publishCommonAssetResponse.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Publish common asset response:\n" + respObj.toString(1));
				}
				result.parseData(respObj);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error publishing automation service as common asset " + publishCommonAssetResponse.toString(false));
				}
				// The caller checks this error before using the parsed data.
				result.setError("Error publishing automation service as common asset: " + publishCommonAssetResponse.toString(false));
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error executing publishing automation service as common asset request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	
	
	/**
	 * Deletes every version of the common asset for an automation service project id and returns a
	 * DeleteCommonAssetResponse.
	 */
	public static DeleteCommonAssetResponse deleteCommonAsset(ILog debug, RetrievalConfig rConfig, String baseUrl,
			String automationServiceProjectId) {
		final String METHODNAME = "deleteCommonAsset";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The repo_id header carries the literal text null, not a missing value.
			Header[] headers = new Header[] {  new BasicHeader("repo_id", "null"),new BasicHeader("Content-Type", "application/json") };
			// The project id is inserted without encoding, and the DELETE has no body.
			HTTPResponseWrapper deleteCommonAssetResponse = executeRESTDeleteRequest(debug,rConfig,
					baseUrl + String.format(DELETECOMMENASSET, automationServiceProjectId),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Delete automation service as common asset", null);
			// Filled from the answer below, or marked with an error.
			DeleteCommonAssetResponse result = new DeleteCommonAssetResponse();
			// Only a 200 JSON answer is parsed.
			if(deleteCommonAssetResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(deleteCommonAssetResponse.isJSON())) {
				JSONObject respObj = deleteCommonAssetResponse.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "publishCommonAsset",  "Delete common asset response:\n" + respObj.toString(1));
				}
				result.parseData(respObj);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error deleting automation service as common asset " + deleteCommonAssetResponse.toString(false));
				}
				// Any other status or a non-JSON body is stored as the error.
				result.setError("Error deleting automation service as common asset: " + deleteCommonAssetResponse.toString(false));
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error executing deleting automation service as common asset request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	/**
	 * Publishes a connection asset in a repository from a caller-built JSON body and returns a
	 * ConnectionAsset filled from the answer, left empty for an empty 200 body, or carrying an
	 * error.
	 */
	public static ConnectionAsset publishConnectionAsset(ILog debug, RetrievalConfig rConfig, String baseUrl,
			String repoId, String body) {
		final String METHODNAME = "publishConnectionAsset";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		// Created before the try, so the early return for an empty body can hand it back unfilled.
		ConnectionAsset result = new ConnectionAsset();
		try {
			// The repository is chosen by the caller's repo_id.
			Header[] headers = new Header[] { new BasicHeader("repo_id", repoId), new BasicHeader("Content-Type", "application/json") };
			HttpEntity httpEntity = new StringEntity(
					body,
					ContentType.APPLICATION_JSON);
			
			// Same path that getConnectionAssets reads with GET.
			HTTPResponseWrapper publishConnAssetResponse = executeRESTPostRequest(debug,rConfig,
					baseUrl + PUBLISHCONNECTIONASSET,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Publish automation service connection as asset", httpEntity);
			// Both 200 and a JSON body are required before the body is read.
			if(publishConnAssetResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(publishConnAssetResponse.isJSON())) {
				// The raw body text is read first so that an empty body can be detected.
				String rspBody = publishConnAssetResponse.getAsString();
				// An empty 200 body counts as success and returns the result unpopulated. The
				// check runs before any JSON parsing is attempted.
				if (rspBody==null||rspBody.trim().length()==0) {
					return result;
				}
				// Parsed only when the body has content.
				JSONObject respObj = publishConnAssetResponse.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Publish connection asset response:\n" + respObj.toString(1));
				}
				// Fills the same object that the early return hands back empty.
				result.parseData(respObj);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error publishing automation service connection as asset " + publishConnAssetResponse.toString(false));
				}
				// The error text contains the wrapper's rendering of the response.
				result.setError("Error publishing automation service connection as asset: " + publishConnAssetResponse.toString(false));
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error executing publishing automation service connection asset request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	/**
	 * Deletes a connection asset by id and returns a ConnectionAsset filled from the answer, left
	 * empty for an empty 200 body, or carrying an error.
	 */
	public static ConnectionAsset deleteConnectionAsset(ILog debug, RetrievalConfig rConfig, String baseUrl,
			String connectionAssetId) {
		final String METHODNAME = "deleteConnectionAsset";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		// Created before the try, so the empty-body return hands back an unfilled object.
		ConnectionAsset result = new ConnectionAsset();
		
		try {
			// The repo_id header carries the literal text null.
			Header[] headers = new Header[] {  new BasicHeader("repo_id", "null"),new BasicHeader("Content-Type", "application/json") };
			// The id is inserted without encoding, and the DELETE has no body.
			HTTPResponseWrapper deleteConnAssetResponse = executeRESTDeleteRequest(debug,rConfig,
					baseUrl + String.format(DELETECONNECTIONASSET, connectionAssetId),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Delete connection asset", null);
			// Non-200 or non-JSON answers become an error on the result.
			if(deleteConnAssetResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(deleteConnAssetResponse.isJSON())) {
				// Read as text first so that an empty body can skip JSON parsing.
				String rspBody = deleteConnAssetResponse.getAsString();
				// An empty 200 body counts as success and returns the result unpopulated. The
				// check runs before any JSON parsing is attempted.
				if (rspBody==null||rspBody.trim().length()==0) {
					return result;
				}
				JSONObject respObj = deleteConnAssetResponse.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Delete connection asset response:\n" + respObj.toString(1));
				}
				result.parseData(respObj);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error deleting connection asset " + deleteConnAssetResponse.toString(false));
				}
				// The error text contains the wrapper's rendering of the response.
				result.setError("Error deleting connection asset: " + deleteConnAssetResponse.toString(false));
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error executing deleting connection asset request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	
	/**
	 * Uses the container and project ids stored when the temp project was created.
	 */
	public static TempProject removeTempProject(ILog debug, RetrievalConfig rConfig, String baseUrl, TempProject tmpProject) {
		// Passes the two ids stored on the temp project to the overload below.
		return removeTempProject(debug, rConfig, baseUrl, tmpProject.container_id, tmpProject.project_id);
	}
	/**
	 * Deletes a temporary automation service project by container and project id, and returns a
	 * fresh TempProject filled from the answer text or carrying the error.
	 */
	public static TempProject removeTempProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String containerId, String projectId) {
		final String METHODNAME = "removeTempProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// A new object, not the one passed to the other overload, so that one keeps its ids.
			TempProject result = new TempProject();
			// Only a Content-Type header is sent, the same as for creating the temp project.
			Header[] headers = new Header[] {  new BasicHeader("Content-Type", "application/json") };

			// Both ids are inserted into the path unencoded.
			HTTPResponseWrapper tempProjectDeletionResponse = executeRESTDeleteRequest(debug,rConfig,
					baseUrl + String.format(DELETETEMPPROJECT, containerId, projectId),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Delete temp project", null);
			
			// Only a 200 JSON answer counts as deleted.
			if(tempProjectDeletionResponse.getResponseCode()==HttpURLConnection.HTTP_OK&&(tempProjectDeletionResponse.isJSON())) {
				// The body is kept as text, and that text is what parseData receives.
				String responseBody = tempProjectDeletionResponse.getAsString();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Delete temp project response:\n" + responseBody);
				}
				// The string variant of parseData is used here, while createTempProject passes a
				// JSONObject.
				result.parseData(responseBody);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error deleting temp project " + tempProjectDeletionResponse.toString(false));
				}
				// Any other answer is stored as the error.
				result.setError("Error deleting temp project " + tempProjectDeletionResponse.toString(false));
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error executing deletion temp project request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	/**
	 * Posts a caller-built principal list for one automation service snapshot and returns a
	 * SetPermissionsForAutomationServiceResponse filled from the answer or carrying the error.
	 */
	public static SetPermissionsForAutomationServiceResponse setPermissionsForAutomationService(ILog debug,
			RetrievalConfig rConfig, String baseUrl, String repoId, String automationServiceProjectId,
			String snapshotDisplayname, String body) {
		final String METHODNAME = "setPermissionsForAutomationService";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Created before the request; both outcomes return it.
			SetPermissionsForAutomationServiceResponse result = new SetPermissionsForAutomationServiceResponse();
			// The repository is chosen by the caller's repo_id.
			Header[] headers = new Header[] { new BasicHeader("repo_id", repoId), new BasicHeader("Content-Type", "application/json") };
			// body is sent as given and must be a JSON document listing the principals.
			HttpEntity httpEntity = new StringEntity(
					body,
					ContentType.APPLICATION_JSON);

			// The project id and snapshot display name go into the path without encoding.
			HTTPResponseWrapper setPrincipalsResp = executeRESTPostRequest(debug,rConfig,
					baseUrl + String.format(SETPRINCIPALSFORAS, automationServiceProjectId, snapshotDisplayname),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Set automation service permissions", httpEntity);

			// Only a 200 JSON answer is parsed.
			if(setPrincipalsResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(setPrincipalsResp.isJSON())) {
				JSONObject respObj = setPrincipalsResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Set automation service permissions response:\n" + respObj.toString(1));
				}
				// Fills the response from the JSON answer.
				result.parseData(respObj);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Error setting permissions for automation service " + setPrincipalsResp.toString(false));
				}
				result.setError("Error setting permissions for automation service " + setPrincipalsResp.toString(false));
				
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error setting permissions for automation service request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	/**
	 * Switches the principal check of one automation service snapshot on or off, and returns a
	 * response filled from the answer or carrying the error.
	 */
	public static SetPermissionsActiveForAutomationServiceResponse setPermissionsActiveForAutomationService(
			ILog debug, RetrievalConfig rConfig, String baseUrl, String repoId, String automationServiceProjectId,
			String snapshotDisplayname, boolean active) {
		final String METHODNAME = "setPermissionsActiveForAutomationService";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Created before the request; both outcomes return it.
			SetPermissionsActiveForAutomationServiceResponse result = new SetPermissionsActiveForAutomationServiceResponse();
			// Same repository header as setPermissionsForAutomationService.
			Header[] headers = new Header[] { new BasicHeader("repo_id", repoId), new BasicHeader("Content-Type", "application/json") };

			// Sends {"active":true} or {"active":false}.
			HttpEntity httpEntity = new StringEntity(
					"{\"active\":"+active+"}",
					ContentType.APPLICATION_JSON);
			// Same path placeholders as the principal-list call, on the principals_active
			// endpoint.
			HTTPResponseWrapper setPrincipalsActiveResp = executeRESTPostRequest(debug,rConfig,
					baseUrl + String.format(SETPRINCIPALSACTIVEFORAS, automationServiceProjectId, snapshotDisplayname),
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Set automation service permissions active", httpEntity);

			// Only a 200 JSON answer is parsed; anything else becomes the error.
			if(setPrincipalsActiveResp.getResponseCode()==HttpURLConnection.HTTP_OK&&(setPrincipalsActiveResp.isJSON())) {
				JSONObject respObj = setPrincipalsActiveResp.getAsJSONObject();
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Set automation service active permissions response:\n" + respObj.toString(1));
				}
				result.parseData(respObj);
			}else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Error setting permissions active for automation service " + setPrincipalsActiveResp.toString(false));
				}
				result.setError("Error setting permissions active for automation service " + setPrincipalsActiveResp.toString(false));
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error setting permissions active for automation service request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,System.currentTimeMillis() - start,"< Exiting");
			}
		}
	}
	
	// resolves the target repository for the project type from the studio config before importing
	public static ImportProjectResult importProject(ILog debug, RetrievalConfig rConfig, String baseUrl, BAS_PROJECT_TYPE projectType, String fileName, byte[] content) {
		// Resolves the repository for the project type, then uploads the file.
		final String METHODNAME = "importProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The target repository id is looked up from the studio config for the given project
			// type, so one extra request precedes every import.
			StudioConfig studioConfig = getStudioConfig(debug, rConfig, baseUrl);
			// Thrown inside the try, so it leaves unwrapped after the exit log.
			if (studioConfig==null) {
				throw new RuntimeException("Studio config could not be retrieved, project cannot be imported");
			}
			// The returned project type supplies the repository id for the upload.
			StudioConfig.ProjectType studioProjectType = studioConfig.getProjectType(debug, projectType, true);
			
			// The overload wraps every failure of the upload in RuntimeException.
			return importProject(debug,rConfig,baseUrl,studioProjectType.repoId,fileName, content);
		}finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Uploads the file as multipart form data into the given repository and wraps the raw answer
	 * in ImportProjectResult.
	 */
	private static ImportProjectResult importProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String repoId, String fileName, byte[] content) {
		final String METHODNAME = "importProject";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// The file_name header carries the URL-encoded name, while the multipart part carries
			// the raw file name. The Referer includes the CP4BA version label from rConfig.
			Header[] headers = new Header[] { new BasicHeader("repo_id", repoId),
					new BasicHeader("file_name", URLEncoder.encode(fileName,"UTF8")),
					new BasicHeader("Referer",baseUrl + "/bas/BAStudio/build/index.jsp?v=" + rConfig.cp4baVersion.getLabel()) };

			// Builds the multipart body that replaces the JSON entity the other calls send.
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// Sets the multipart mode of the body builder.
			builder.setMode(HttpMultipartMode.EXTENDED);
			// The file is sent as a single binary part named import_file.
			builder.addBinaryBody("import_file", content, ContentType.APPLICATION_OCTET_STREAM, fileName);
			// The built entity carries its own multipart content type. No Content-Type header is
			// listed above, unlike the JSON calls.
			HttpEntity httpEntity = builder.build();
			
			// Single POST with no retry.
			HTTPResponseWrapper response = executeRESTPostRequest(debug,rConfig,baseUrl + IMPORTPROJECT,
					Arrays.asList(headers), AUTHTARGET.CP4BA, "Import Project", httpEntity);
			
			// The raw response is wrapped without a status check.
			return new ImportProjectResult(response);
				
		} catch (Exception e) {
			// Every failure, including the encoding of the file name, is rethrown as
			// RuntimeException.
			throw new RuntimeException("Error executing Install TWX POST request " + e,e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Polls one async task until it completes, fails or maxRepeat runs out. For example, maxRepeat
	 * 3 allows 4 queries, and sleep 5 pauses 5000 ms after each in-progress answer. The
	 * AsyncStatusResult reports success, a failed nested task, a failed task or a timeout.
	 */
	public static AsyncStatusResult queryAsyncExecStatus(ILog debug, RetrievalConfig rConfig, String baseUrl, String taskId, int maxRepeat, long sleep) {
		final String METHODNAME = "queryAsyncExecStatus";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		// Declared outside the try so the counter survives each pass of the loop.
		int counter=0;
		try {
			// Keeps the last 200 JSON answer so that the timeout message can show its state and
			// result.
			JSONObject respObj = null;
			// Starts empty, so nothing counts as completed before the first answer.
			String lastState="";
			// A do-while runs the first query even when maxRepeat is zero or negative.
			do {
				// Incremented before the request, so the first query is iteration 1 in the logs.
				counter+=1;
				try {
					// The same header array is rebuilt on each pass; no repository header is
					// needed.
					Header[] headers = new Header[] { new BasicHeader("Content-Type", "application/json") };
					// The task id goes into the path without encoding.
					HTTPResponseWrapper response = executeRESTGetRequest(debug,rConfig,baseUrl + String.format(TASKENQUERY, taskId),
							Arrays.asList(headers), AUTHTARGET.CP4BA, "Query task status");
					// A non-200 or non-JSON answer is not paused on. The next query follows at
					// once and still counts toward maxRepeat.
					if(response.getResponseCode()==HttpURLConnection.HTTP_OK&&(response.isJSON())) {
						// Replaces the previous answer, so only the latest state is reported on
						// timeout.
						respObj = response.getAsJSONObject();
						// A missing state is read as "failure". That value matches neither
						// terminal check below, so polling continues.
						lastState = respObj.has("state")?respObj.getString("state"):"failure";
						if (isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Task '" + taskId + "', state '"+ lastState +"' (Iteration '" + counter + "') Result:\n"
										+ respObj.optString("result"));
						}
						
						// Completed is compared ignoring case, while failed below must match
						// exactly.
						if ("completed".equalsIgnoreCase(lastState)) {
							// A completed task without a result field counts as success.
							if (respObj.has("result")) {
								// Read with getString, so a non-string result throws and is
								// rethrown below as RuntimeException.
								String resultStr = respObj.getString("result");
								// The task result is inspected only when it is a JSON object
								// string. Any other completed result is reported as success.
								if (resultStr.startsWith("{")) {
									// The result string is itself JSON and is parsed into a second
									// object.
									JSONObject resultJSON = new JSONObject(resultStr);
									// Without a tasks array the completed task counts as success.
									if (resultJSON.has("tasks")) {
										JSONArray tasksJSON = resultJSON.getJSONArray("tasks");
										// Scans the nested tasks in order; one marked failed
										// decides the outcome.
										for (int i=0; i<tasksJSON.length(); i++) {
											JSONObject obj = tasksJSON.getJSONObject(i);
											if (obj.has("state")){
												// A single nested task in state failed turns the
												// whole completed task into a failure. Only the
												// first failed one is reported.
												if ("failed".equals(obj.getString("state"))) {
													// Success is false, and the message list starts with
													// a short summary.
													AsyncStatusResult result = new AsyncStatusResult(false);
													result.addMessage("Task failed");
													if (obj!=null) {
														// The nested task's result string is parsed as JSON
														// and shown with indentation.
														result.addMessage("State '"+obj.getString("state")+"', Result:\n" + new JSONObject(obj.getString("result")).toString(1));
													}
													return result;
												}
											}
										}
									}
								}
							}
							if (isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, taskId + " completed successfully (Iteration '" + counter + "') ");
							}
							// Reached when no nested task reported failed.
							return new AsyncStatusResult(true);
						}else if ("failed".equals(lastState)){
							if (isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, taskId + " completed successfully (Iteration '" + counter + "') ");
							}
							// The whole task failed. A false result with the state and parsed
							// result is returned.
							AsyncStatusResult result = new AsyncStatusResult(false);
							result.addMessage("Task failed");
							if (respObj!=null) {
								// The result field is parsed as JSON for display, just like for
								// nested tasks.
								result.addMessage("State '"+respObj.getString("state")+"', Result:\n" + new JSONObject(respObj.getString("result")).toString(1));
							}
							return result;
						}else {
							// sleep is in seconds and is turned into milliseconds here. The pause
							// happens only after a 200 JSON answer whose state is neither
							// completed nor failed.
							Thread.sleep(sleep * 1000);
							
						}
					}
				}
				catch (Exception e) {
					// Every error inside a pass ends polling at once, including an interrupted
					// sleep and JSON parse errors.
					throw new RuntimeException("Error executing queue status GET request " + e,e);
				}
		} while (counter<=maxRepeat);
		// Reached when every allowed query was used without a terminal state.
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, taskId + " did not completed successfully within '" + (sleep*maxRepeat) + "' seconds");
		}
		// A timeout is reported as failure, with the same message for a late and a failed task.
		AsyncStatusResult result = new AsyncStatusResult(false);
		result.addMessage("Task did not complete in time or failed");
		// Null when no query ever returned a 200 JSON answer, and then only the summary message is
		// added.
		if (respObj!=null) {
			result.addMessage("State '"+respObj.getString("state")+"', Result:\n" + new JSONObject(respObj.getString("result")).toString(1));
		}
		// Returned inside the outer try, so the exit log still runs.
		return result;
		}finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Finds the workflow solution by name or acronym and hands it to publishAutomationServices
	 * with the same polling limits.
	 */
	public static AutomationServicePublishResult publishWFAutomationServices(ILog debug, RetrievalConfig rConfig,
			String basRESTEndpointUrl, String solutionName, String acronym, String snapshot, int maxRetries,
			int maxNumCompletionPolls, int sleepBetweenPolls) {
		// Up to maxRetries search requests. A miss yields null.
		WF_PA project = BASManageUtil.searchForWFPA(debug, rConfig, basRESTEndpointUrl, solutionName, acronym, maxRetries);
		// Read here only for the single log line, since this method logs no entry or exit.
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		if(isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "publishWFAutomationServices", "Project found for solution name '" + solutionName + "': \n" + project);
		}
		// A search that found nothing passes null on, and publishAutomationServices turns that
		// into a failed result rather than an exception.
		return BASManageUtil.publishAutomationServices(debug,rConfig,basRESTEndpointUrl,project,solutionName,snapshot,maxNumCompletionPolls,sleepBetweenPolls);
	}
	/**
	 * Publishes every common asset of one snapshot with the project's default principals, waits
	 * for the async task, and returns an AutomationServicePublishResult that records the first
	 * failing step or the polling outcome.
	 */
	public static AutomationServicePublishResult publishAutomationServices(ILog debug, RetrievalConfig rConfig,
			String basRESTEndpointUrl, BASType project, String solutionName, String snapshot,
			int maxNumCompletionPolls, int sleepBetweenPolls) {
		final String METHODNAME = "publishAutomationServices";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Created first so that every early exit returns it with a failure status set.
			AutomationServicePublishResult result = new AutomationServicePublishResult(solutionName, snapshot);
			
			// A null project ends the run before any request is made.
			if(project==null) {
				result.setStatus(false, "Project for solution name '" + solutionName + "' could not be found");
				return result;
			}
			// One GET of the snapshot's common assets, with no retry.
			List<Asset> assets = BASManageUtil.getCommonAssets(debug, rConfig, basRESTEndpointUrl, project, snapshot);
			if(isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Found assets for solution '" + solutionName + "': \n" + assets);
			}
			// Only an empty asset list stops publishing. A null from a failed lookup lets
			// publishing go ahead.
			if(assets!=null&&assets.isEmpty()) {
				result.setStatus(false, "No automation services found in solution name '" + solutionName + "'");
				return result;
			}
			// The second lookup runs only when the asset list was not empty.
			List<AssetPrincipal> defaultAssetPrinciples = BASManageUtil.getAssetDefaultPrincipals(debug, rConfig, basRESTEndpointUrl, project);
			if(isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Found default assets principles for solution '" + solutionName + "': \n" + defaultAssetPrinciples);
			}
			// The default principals are what get published, so both a null and an empty list stop
			// here.
			if(defaultAssetPrinciples==null||defaultAssetPrinciples.isEmpty()) {
				result.setStatus(false, "Default asset princiapls for solution name '" + solutionName + "' could not be found");
				return result;
			}
			// Publishes with principals_active set to false, using the default principals
			// unchanged.
			String taskId = BASManageUtil.publishAssets(debug, rConfig, basRESTEndpointUrl, project, snapshot, false, defaultAssetPrinciples);
			if(isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Task id for triggered asset publishing '" + taskId + "'");
			}
			// A null task id means the publish POST failed or returned no id, and no polling is
			// done.
			if(taskId==null) {
				result.setStatus(false, "Asset publishing for solution name '" + solutionName + "' and snapshot '" + snapshot + "' could not be triggered");
				return result;
			}
			// Polls the publish task with up to maxNumCompletionPolls+1 status queries, pausing
			// sleepBetweenPolls seconds after each in-progress answer.
			AsyncStatusResult pollingResult = BASManageUtil.queryAsyncExecStatus(debug, rConfig, basRESTEndpointUrl, taskId, maxNumCompletionPolls, sleepBetweenPolls);
			if(isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Publishing result " + pollingResult);
			}
			// The polling outcome, success or failure, is attached to the overall result.
			result.addAsyncStatusResult(pollingResult);
			
			return result;
		}finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	/**
	 * Unpublishes the assets of one snapshot and waits for the async task. Unlike publishing, it
	 * reads no assets or principals before sending the request.
	 */
	public static AutomationServiceUnpublishResult unpublishAutomationServices(ILog debug, RetrievalConfig rConfig,
			String basRESTEndpointUrl, BASType project, String solutionName, String snapshot,
			int maxNumCompletionPolls, int sleepBetweenPolls) {
		final String METHODNAME = "unpublishAutomationServices";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		}
		try {
			// Created first; each early exit returns it with a failure status.
			AutomationServiceUnpublishResult result = new AutomationServiceUnpublishResult(solutionName, snapshot);
			
			// A missing project stops the run before any request.
			if(project==null) {
				result.setStatus(false, "Project for solution name '" + solutionName + "' could not be found");
				return result;
			}
			// A single DELETE to the publisher endpoint, which returns the task id to poll.
			String taskId = BASManageUtil.unpublishAssets(debug, rConfig, basRESTEndpointUrl, project, snapshot);
			if(isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Task id for triggered asset unpublishing '" + taskId + "'");
			}
			// Without a task id there is nothing to poll, so the run ends as failed.
			if(taskId==null) {
				result.setStatus(false, "Asset unpublishing for solution name '" + solutionName + "' and snapshot '" + snapshot + "' could not be triggered");
				return result;
			}
			// Same polling limits as publishing: up to maxNumCompletionPolls+1 queries, sleepBetweenPolls seconds apart.
			AsyncStatusResult pollingResult = BASManageUtil.queryAsyncExecStatus(debug, rConfig, basRESTEndpointUrl, taskId, maxNumCompletionPolls, sleepBetweenPolls);
			if(isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Unpublishing result " + pollingResult);
			}
			// Attaches the polling outcome, whether it succeeded, failed or timed out.
			result.addAsyncStatusResult(pollingResult);
			
			return result;
		}finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
}
