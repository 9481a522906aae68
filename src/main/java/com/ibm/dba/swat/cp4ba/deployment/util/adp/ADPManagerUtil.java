/*
 * Static helpers that call the document processing designer's REST API under adpUrl with CP4BA
 * authentication and JSON headers. Path templates are filled with URL-encoded ids, and each method
 * turns the HTTP response into a result object, a JSON value or a boolean, giving null or false
 * when the status code or body type is not the expected one. bootstrapProject and
 * waitForVersionState follow a long-running operation by reading the project or version again
 * after a fixed delay in seconds. getCAProjectId gives the designer project id that the document
 * type and version calls take.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.adp;

import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADP_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.BaseCP4BAHttpRetriever;
import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.HttpUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for the document processing designer's REST endpoints: the Git server connection,
 * bootstrapping a studio project into a designer project, its document types, versions and
 * deployments.
 */
public class ADPManagerUtil extends BaseCP4BAHttpRetriever {

	/**
	 * Identifies this class in its log messages.
	 */
	@SuppressWarnings("hiding")
	public static final String CLASSNAME = ADPManagerUtil.class.getName();

	/**
	 * Path templates appended to adpUrl; each %s is filled with a URL-encoded project, document
	 * type or version id.
	 */
	private static final String PROJECTS = "/adp/v1/projects";
	private static final String PROJECT = "/adp/v1/projects/%s";
	private static final String BOOTSTRAP = "/adp/v1/projects/%s/bootstrap";
	private static final String DOCUMENTTYPES = "/adp/v1/projects/%s/documentTypes";
	private static final String DOCUMENTTYPE = "/adp/v1/projects/%s/documentTypes/%s";
	private static final String VERSIONS = "/adp/v1/projects/%s/versions";
	private static final String VERSION = "/adp/v1/projects/%s/versions/%s";
	private static final String DEPLOYVERSION = "/adp/v1/projects/%s/versions/%s/deploy";
	private static final String GITCONNECTION = "/adp/v1/git/connection";
	private static final String TESTGITCONNECTION = "/adp/v1/git/connection/test";

	/**
	 * A new fixed-size list on each call; every request here sends the JSON content type.
	 */
	private static List<Header> jsonHeaders() {
		return Arrays.asList(new Header[] { new BasicHeader("Content-Type", "application/json") });
	}

	private static StringEntity json(JSONObject json) {
		return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
	}

	/**
	 * Whether the designer answers a project listing.
	 */
	public static boolean testADPConnection(ILog debug, RetrievalConfig rConfig, String adpUrl) {
		HTTPResponseWrapper rsp = executeRESTGetRequest(debug, rConfig, adpUrl + PROJECTS, jsonHeaders(), AUTHTARGET.CP4BA, "Test ADP connection");
		if (rsp.getResponseCode() != HttpURLConnection.HTTP_OK) {
			debug.log(LogLevel.FINE, CLASSNAME, "testADPConnection", "ADP designer did not answer - " + rsp.toString(false));
		}
		return rsp.getResponseCode() == HttpURLConnection.HTTP_OK;
	}

	public static GitServerConnectionResult getGitServerConnection(ILog debug, RetrievalConfig rConfig, String adpUrl) {
		return new GitServerConnectionResult(executeRESTGetRequest(debug, rConfig, adpUrl + GITCONNECTION, jsonHeaders(), AUTHTARGET.CP4BA, "Get Git server connection"));
	}

	/**
	 * org.json drops a key whose value is null, so null arguments are left out of the body instead
	 * of being sent as null.
	 */
	private static JSONObject gitConnection(String serverType, String serverUrl, String userName, String authType, String token, String orgName) {
		return new JSONObject().put("serverType", serverType).put("serverUrl", serverUrl).put("userName", userName).put("authType", authType).put("token", token).put("orgName", orgName);
	}

	/**
	 * Posts the settings to the test endpoint; setGitServerConnection sends the same body to the
	 * connection endpoint with PUT.
	 */
	public static SetTestGitConnectionResult testGitServerConnection(ILog debug, RetrievalConfig rConfig, String adpUrl, String serverType, String serverUrl, String userName, String authType,
			String token, String orgName) {
		return new SetTestGitConnectionResult(executeRESTPostRequest(debug, rConfig, adpUrl + TESTGITCONNECTION, jsonHeaders(), AUTHTARGET.CP4BA, "Test Git server connection",
				json(gitConnection(serverType, serverUrl, userName, authType, token, orgName))));
	}

	public static SetTestGitConnectionResult setGitServerConnection(ILog debug, RetrievalConfig rConfig, String adpUrl, String serverType, String serverUrl, String userName, String authType,
			String token, String orgName) {
		return new SetTestGitConnectionResult(executeRESTPutRequest(debug, rConfig, adpUrl + GITCONNECTION, jsonHeaders(), AUTHTARGET.CP4BA, "Set Git server connection",
				json(gitConnection(serverType, serverUrl, userName, authType, token, orgName))));
	}

	/**
	 * Starts bootstrapping the studio project into a designer project and polls until it is no
	 * longer initializing or the polls are used up.
	 */
	public static BootstrapProjectResult bootstrapProject(ILog debug, RetrievalConfig rConfig, String adpUrl, ADP_PRJ adpPrj, int maxPolls, int delayBetweenPolls) {
		// The body carries the studio project's display name as the title and its acronym as the
		// name, and the first result is built from the POST response.
		BootstrapProjectResult result = new BootstrapProjectResult(adpPrj, executeRESTPostRequest(debug, rConfig, adpUrl + String.format(BOOTSTRAP, HttpUtil.urlEncode(adpPrj.id)), jsonHeaders(),
				AUTHTARGET.CP4BA, "Bootstrap ADP project", json(new JSONObject().put("projectTitle", adpPrj.displayName).put("projectName", adpPrj.acronym))));
		// Each round sleeps first and then reads the project. With maxPolls 3 and a delay of 10
		// there are at most three reads and 30 seconds of sleep; with maxPolls 0 the POST response
		// is returned as it is.
		for (int poll = 0; result.initializing && poll < maxPolls; poll++) {
			try {
				Thread.sleep(delayBetweenPolls * 1000L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can see it, and returns the last result
				// read, which may still be initializing.
				Thread.currentThread().interrupt();
				return result;
			}
			result = getProject(debug, rConfig, adpUrl, adpPrj);
		}
		return result;
	}

	public static BootstrapProjectResult getProject(ILog debug, RetrievalConfig rConfig, String adpUrl, ADP_PRJ adpPrj) {
		return new BootstrapProjectResult(adpPrj, executeRESTGetRequest(debug, rConfig, adpUrl + String.format(PROJECT, HttpUtil.urlEncode(adpPrj.id)), jsonHeaders(), AUTHTARGET.CP4BA,
				"Get ADP project"));
	}

	/**
	 * The designer project id of the studio project with the display name and acronym, or null
	 * when the project does not exist or is not bootstrapped.
	 */
	public static String getCAProjectId(ILog debug, RetrievalConfig rConfig, String basUrl, String adpUrl, String displayName, String acronym, int maxBASQueryRetries) {
		// Null from the studio search means no such project, and no designer call is made.
		ADP_PRJ adpPrj = BASManagerFacade.searchForADPProject(debug, rConfig, basUrl, displayName, acronym, maxBASQueryRetries);
		if (adpPrj == null) return null;
		BootstrapProjectResult project = getProject(debug, rConfig, adpUrl, adpPrj);
		return project.ready ? project.caProjectId : null;
	}

	/**
	 * The document types of the designer project, or null when they could not be read.
	 */
	public static JSONArray getDocumentTypes(ILog debug, RetrievalConfig rConfig, String adpUrl, String caProjectId) {
		HTTPResponseWrapper rsp = executeRESTGetRequest(debug, rConfig, adpUrl + String.format(DOCUMENTTYPES, HttpUtil.urlEncode(caProjectId)), jsonHeaders(), AUTHTARGET.CP4BA,
				"Get document types");
		// Both the status and the body type must match; a 200 with a body that is not an array
		// also gives null.
		return rsp.getResponseCode() == HttpURLConnection.HTTP_OK && rsp.isJSONArray() ? rsp.getAsJSONArray() : null;
	}

	/**
	 * Writes the document type (created when it does not exist); returns false on failure.
	 */
	public static boolean updateDocumentType(ILog debug, RetrievalConfig rConfig, String adpUrl, String caProjectId, JSONObject documentType) {
		// The document type's own name field picks the URL, so the JSON must hold a name or
		// getString throws before any request is sent.
		HTTPResponseWrapper rsp = executeRESTPutRequest(debug, rConfig, adpUrl + String.format(DOCUMENTTYPE, HttpUtil.urlEncode(caProjectId), HttpUtil.urlEncode(documentType.getString("name"))),
				jsonHeaders(), AUTHTARGET.CP4BA, "Update document type", json(documentType));
		// 200 and 201 both count as success, so an update and a create are handled alike.
		if (rsp.getResponseCode() != HttpURLConnection.HTTP_OK && rsp.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
			debug.log(LogLevel.FINE, CLASSNAME, "updateDocumentType", "Error updating document type '" + documentType.getString("name") + "' - " + rsp.toString(false));
			return false;
		}
		return true;
	}

	/**
	 * Starts creating a version of the designer project; returns the version or null.
	 */
	public static JSONObject createVersion(ILog debug, RetrievalConfig rConfig, String adpUrl, String caProjectId, String comment) {
		HTTPResponseWrapper rsp = executeRESTPostRequest(debug, rConfig, adpUrl + String.format(VERSIONS, HttpUtil.urlEncode(caProjectId)), jsonHeaders(), AUTHTARGET.CP4BA, "Create version",
				json(new JSONObject().put("comment", comment)));
		// Accepts 200 or 201 with a JSON body and returns that body as the server sent it.
		return (rsp.getResponseCode() == HttpURLConnection.HTTP_OK || rsp.getResponseCode() == HttpURLConnection.HTTP_CREATED) && rsp.isJSON() ? rsp.getAsJSONObject() : null;
	}

	/**
	 * The versions of the designer project, newest last, or null.
	 */
	public static JSONArray getVersions(ILog debug, RetrievalConfig rConfig, String adpUrl, String caProjectId) {
		HTTPResponseWrapper rsp = executeRESTGetRequest(debug, rConfig, adpUrl + String.format(VERSIONS, HttpUtil.urlEncode(caProjectId)), jsonHeaders(), AUTHTARGET.CP4BA, "Get versions");
		return rsp.getResponseCode() == HttpURLConnection.HTTP_OK && rsp.isJSONArray() ? rsp.getAsJSONArray() : null;
	}

	/**
	 * Starts deploying a version; returns the version or null.
	 */
	public static JSONObject deployVersion(ILog debug, RetrievalConfig rConfig, String adpUrl, String caProjectId, String versionId) {
		HTTPResponseWrapper rsp = executeRESTPostRequest(debug, rConfig, adpUrl + String.format(DEPLOYVERSION, HttpUtil.urlEncode(caProjectId), HttpUtil.urlEncode(versionId)), jsonHeaders(),
				AUTHTARGET.CP4BA, "Deploy version", json(new JSONObject()));
		// Unlike createVersion, only 200 counts here.
		return rsp.getResponseCode() == HttpURLConnection.HTTP_OK && rsp.isJSON() ? rsp.getAsJSONObject() : null;
	}

	/**
	 * Polls the version until the value under stateKey is no longer "inProgress" or the polls are
	 * used up; returns the last state read, or null when the version could not be read.
	 */
	public static String waitForVersionState(ILog debug, RetrievalConfig rConfig, String adpUrl, String caProjectId, String versionId, String stateKey, int maxPolls, int delayBetweenPolls) {
		String state = null;
		// The loop runs up to maxPolls + 1 times. With maxPolls 2 and a delay of 5 it reads up to
		// three times and sleeps after each read that still shows inProgress, up to 15 seconds in
		// all.
		for (int poll = 0; poll <= maxPolls; poll++) {
			HTTPResponseWrapper rsp = executeRESTGetRequest(debug, rConfig, adpUrl + String.format(VERSION, HttpUtil.urlEncode(caProjectId), HttpUtil.urlEncode(versionId)), jsonHeaders(),
					AUTHTARGET.CP4BA, "Get version");
			if (rsp.getResponseCode() != HttpURLConnection.HTTP_OK || !rsp.isJSON()) return null;
			// A missing key gives null, which is not inProgress and so ends the polling with null.
			state = rsp.getAsJSONObject().optString(stateKey, null);
			if (!"inProgress".equals(state)) return state;
			try {
				Thread.sleep(delayBetweenPolls * 1000L);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and returns the last state, which is inProgress at
				// this point.
				Thread.currentThread().interrupt();
				return state;
			}
		}
		// Reached only when every read showed inProgress, so the result is inProgress.
		return state;
	}
}
