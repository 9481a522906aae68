/*
 * Static helpers that drive remote workflow servers over REST. They cover getting a CSRF token;
 * installing, exporting, activating and defaulting process application snapshots; reading and
 * writing environment variables; querying, upgrading, committing and deploying case solutions;
 * managing BPM group members; and starting processes, creating cases and listing, claiming and
 * completing user tasks. Each public method builds a URL from a base URL and one of the path
 * templates below, sends it through a request helper inherited from WorkflowRESTAPIBase, and
 * checks the status code and JSON-ness of the HTTPResponseWrapper. It then throws, returns JSON,
 * or fills a result object. Token-based calls need getCsrfToken or getCsrfTokenForUser first, and
 * long installs and case deployments are followed by polling loops that sleep between requests.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.ACTION;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.CaseProperties;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.ExposedProcessInfo;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.ExposedProcessInfos;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.Group;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.Groups;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.TASKSTATE;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.UserTaskInfo;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.UserTaskInfos;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Extends WorkflowRESTAPIBase to reach its executeRESTGetRequest, executeRESTPostRequest and
 * executeRESTPutRequest overloads. Every member here is static, so no instance is needed, and no
 * mutable state is shared between calls.
 */
public class WorkflowManagerUtil extends WorkflowRESTAPIBase {

	/**
	 * Logger category passed to every isFineLoggable and log call, so FINE tracing for all methods
	 * in this class is switched on or off together.
	 */
	public static final String CLASSNAME = WorkflowManagerUtil.class.getName();

	// PA APIs
	private static final String SYSTEMLOGIN = "/ops/system/login";
	/**
	 * Target of the multipart upload in installTWX; its JSON reply names a status URL that is then
	 * polled by queryAsyncExecStatus.
	 */
	private static final String INSTALLTWX = "/ops/std/bpm/containers/install";
	// URL must by formatted with PA acronym and version
	private static final String EXPORTTWX = "/ops/std/bpm/containers/%s/versions/%s/export";
	/**
	 * Formatted with the acronym only; checkPAExistence walks the branches and versions this
	 * returns to look for one snapshot.
	 */
	private static final String QUERYPAVERSIONS = "/ops/std/bpm/containers/%s?optional_parts=versions"; // use GET
	/**
	 * Shared by getEnvVars (GET) and updateEnvVarsInternal (POST), both formatting it with the
	 * acronym first and the snapshot second.
	 */
	private static final String QUERYUPDATEENVVARS = "/ops/std/bpm/containers/%s/versions/%s/env_vars"; // GET and POST
	/**
	 * Formatted with acronym then snapshot and sent by activateSnapshot as a POST without a body.
	 */
	private static final String ACTIVATE = "/ops/std/bpm/containers/%s/versions/%s/activate";
	/**
	 * Formatted with acronym then snapshot and sent by makeSnapshotDefault as a POST without a
	 * body.
	 */
	private static final String MAKEDEFAULT = "/ops/std/bpm/containers/%s/versions/%s/make_default";

	// Case related
	private static final String CASEDEPLOYHELPER = "/CaseBuilder/designer/DeployHelperServlet";
	/**
	 * Lists the connection definitions of a design object store; getConnectionDefinitions accepts
	 * the reply only when the array holds exactly one entry.
	 */
	private static final String CASEGETCONNECTIONDEFS = "/CaseManager/CASEREST/v1/connectiondefinitions?DesignObjectStore=%s";
	/**
	 * Used by both getTOSName and getConnectionDefinitionDetails, which read the target object
	 * store name from the "Value" field of the reply.
	 */
	private static final String CASEGETCONNECTIONDEFDETAILS = "/CaseManager/CASEREST/v1/connectiondefinition/%s?DesignObjectStore=%s&Type=TargetOS";
	private static final String CASEGETTOSNAME = "/CaseManager/CASEREST/v1/connectiondefinition/%s?DesignObjectStore=%s&Type=TargetOS";
	/**
	 * Filled with the connection definition name, the design object store and the URL-encoded
	 * solution name; getCaseSolutionStatus filters the returned array by SolutionName and
	 * SolutionPrefix.
	 */
	private static final String CASEGETSOLUTIONSTATUS = "/CaseManager/CASEREST/v1/connectiondefinition/%s/solutions?DesignObjectStore=%s&getWorkflowSol=%s";
	/**
	 * The lock-ignoring, incremental deployment flags are fixed in the template;
	 * deployCaseSolution sends it as a POST without a body and expects 202.
	 */
	private static final String CASEDEPLOYSOLUTION = "/CaseManager/CASEREST/v1/solutions?SolutionName=%s&ConnectionDefinitionName=%s&DesignObjectStore=%S&IgnoreLocks=true&DeployIncrementally=true";
	/**
	 * Polled by getCaseDeploymentStatus, which encodes the solution name as a path segment with
	 * spaces as %20.
	 */
	private static final String CASEDEPLOYSTATUS = "/CaseManager/CASEREST/v1/solution/%s/deploymentstatus?TargetObjectStore=%s";
	/**
	 * commitCaseSolution posts a small JSON body naming the solution and its prefix to this
	 * servlet.
	 */
	private static final String CASECOMMITSERVLET = "/CaseBuilder/designer/CommitServlet";
	/**
	 * getCaseSolutionDesignDetails posts the bare solution name as a plain-text body here, with
	 * the target object store in the query.
	 */
	private static final String CASEEDITSERVLET = "/CaseBuilder/designer/EditServlet?tos=%s";
	/**
	 * Used by getCaseSolutionsInfo, which hands the whole returned array to
	 * CaseSolutionsInfo.parse instead of filtering it.
	 */
	private static final String CASESOLUTIONS = "/CaseManager/CASEREST/v1/connectiondefinition/%s/solutions?DesignObjectStore=%S&getWorkflowSol=%s";
	/**
	 * upgradeCaseSolution fills this with the encoded solution name and the connection
	 * definition's target object store; mode and forceUpgrade are fixed.
	 */
	private static final String CASESOLUTIONUPDATE = "/CaseBuilder/designer/SaveAndCloseServlet?mode=upgrade&solutionName=%s&forceUpgrade=false&tosName=%s";
	/**
	 * deleteCase posts a JSON body naming either a single case id or a case type.
	 */
	private static final String DELETECASE = "/CaseManager/CASEREST/v1/deletecase";

	// BPM APIs REST API
	private static final String BPMRESTAPI_GROUPS = "/rest/bpm/wle/v1/groups?includeDeleted=%s%s";
	/**
	 * The group name is path-encoded into the first slot; the last slot takes the parts suffix
	 * from getParts.
	 */
	private static final String BPMRESTAPI_GROUPDETAILS = "/rest/bpm/wle/v1/group/%s?includeDeleted=%s%s";
	/**
	 * Four slots: group name, an optional "&group=" member, an optional "&user=" member and the
	 * parts suffix; an absent member fills its slot with an empty string.
	 */
	private static final String BPMRESTAPI_ADDMEMBERTOGROUP = "/rest/bpm/wle/v1/group/%s?action=addMember%s%s%s";
	/**
	 * Same four-slot layout as the add-member template, used by removeMemberFromBPMGroup.
	 */
	private static final String BPMRESTAPI_REMOVEMEMBERFROMGROUP = "/rest/bpm/wle/v1/group/%s?action=removeMember%s%s%s";
	/**
	 * Asks for exposed processes with their start URLs included, which startExposedProcessForUser
	 * later needs; "&forUser=" may be appended.
	 */
	private static final String GETEXPOSEDPROCESSES = "/rest/bpm/wle/v1/exposed/process?excludeProcessStartUrl=false";
	/**
	 * Same as the previous template but also passes excludeReferencedFromToolkit=all; chosen when
	 * the caller sets exludeTKs.
	 */
	private static final String GETEXPOSEDPROCESSESEXCLUDETKS = "/rest/bpm/wle/v1/exposed/process?excludeProcessStartUrl=false&excludeReferencedFromToolkit=all";
	/**
	 * Filled with the URL-encoded item id, snapshot id and process app id, asking only for the
	 * dataModel part.
	 */
	private static final String GETPROCESSESDATAMODEL = "/rest/bpm/wle/v1/processModel/%s?snapshotId=%s&processAppId=%s&parts=dataModel";
	// BPM APIs REST API (NEW one with token)
	private static final String GETUSERTASKS = "/bpm/user-tasks?%s";
	/**
	 * Filled with the task id; claimTaskForUser appends the optional_parts query itself.
	 */
	private static final String CLAIMUSERTASKPOST = "/bpm/user-tasks/%s/claim";
	/**
	 * Filled with the task id; completeTaskForUser appends the optional_parts query and posts the
	 * output data.
	 */
	private static final String COMPLETEUSERTASKPOST = "/bpm/user-tasks/%s/complete";
	// CASE API
	private static final String CREATECASEPOST = "/CaseManager/CASEREST/v1/cases";
	// CASE API
	private static final String GETCASETYPE = "/CaseManager/CASEREST/v1/casetype/%s?TargetObjectStore=%s";
	// Other API
	private static final String TECHJAMSTATS_TECHJAMADMINGROUP = "/automationservices/rest/%s/Admin/handleTechJamAdminGroup";

	/**
	 * Admin variant: passing null for both user and password makes getCsrfTokenForUser take its
	 * admin request branch.
	 */
	public static String getCsrfToken(ILog debug, RetrievalConfig rConfig, String baseUrl) {
		return getCsrfTokenForUser(debug, rConfig, baseUrl, null, null);
	}

	/**
	 * Logs in through the system login endpoint and returns the csrf_token string from the reply.
	 * That token is later handed to install, export, snapshot, environment variable and user task
	 * calls. The per-user login is used only when both user and pwd are non-null; if either is
	 * null, the admin request path is taken. Every failure, including the checks below, surfaces
	 * as a RuntimeException wrapping the cause, so callers never receive null.
	 */
	public static String getCsrfTokenForUser(ILog debug, RetrievalConfig rConfig, String baseUrl, String user,
			String pwd) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getCsrfTokenForUser", "> Entering");
		try {
			// The JSON payload that follows asks the login not to refresh groups and passes a
			// requested_lifetime of 7200 for the token.
			String url = baseUrl + SYSTEMLOGIN;

			// build payload
			HttpEntity httpEntity = new StringEntity("{ \"refresh_groups\": false, \"requested_lifetime\": 7200 }",
					ContentType.APPLICATION_JSON);

			HTTPResponseWrapper response = null;
			// If user login requested:
			if (user != null && pwd != null) {
				// The credentials are passed explicitly with AUTHTARGET.CP4BA, so the token
				// belongs to this user rather than to the configured admin.
				response = executeRESTPostRequest(debug, rConfig, url, null, AUTHTARGET.CP4BA, user, pwd,
						"CsrfToken for user '" + user + "'", null, httpEntity);
			} else { // admin user
				response = executeRESTPostRequest(debug, rConfig, url, null, "CsrfToken for admin user", null,
						httpEntity);
			}
			// A login counts as successful only with status 201 and a JSON body; a 200 or an HTML
			// error page both end here as an exception that carries the response text.
			if (response.getResponseCode() != 201 || !response.isJSON())
				throw new RuntimeException("Could not retrieve CsrfToken" + " - " + "ResponseCode "
						+ response.getResponseCode() + " - " + response.getReasonPhrase() + "\n"
						+ response.getAsString());
			JSONObject respObj = response.getAsJSONObject();
			// A 201 JSON reply without csrf_token is also treated as a failure, so the method
			// never returns null.
			if (!respObj.has("csrf_token"))
				throw new RuntimeException("Could not retrieve CsrfToken" + " - " + "ResponseCode "
						+ response.getResponseCode() + " - " + response.getReasonPhrase() + "\n"
						+ response.getAsString());
			return respObj.getString("csrf_token");
		} catch (Exception e) {
			// This catch also receives the RuntimeExceptions thrown above, so those reach the
			// caller wrapped once more with this prefix.
			throw new RuntimeException("Error executing getCsrfToken POST request " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getCsrfTokenForUser", System.currentTimeMillis() - start,
						"< Exiting");
		}
	}

	/**
	 * Lists BPM groups. includeDeleted is formatted as true or false into the query, and the two
	 * parts flags pick the suffix via getParts. For example, includeDeleted=false, partsAll=false
	 * and partsMembers=true yield "groups?includeDeleted=false&parts=members". Only a 200 JSON
	 * reply is accepted, and parsing is left to Groups.parse.
	 */
	public static Groups getBPMGroups(ILog debug, RetrievalConfig rConfig, String baseUrl, boolean includeDeleted,
			boolean partsAll, boolean partsMembers) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getBPMGroups", "> Entering" + " - includeDeleted '" + includeDeleted
					+ "', partsAll '" + partsAll + "', partsMembers '" + partsMembers + "'");
		try {
			String url = baseUrl + String.format(BPMRESTAPI_GROUPS, includeDeleted, getParts(partsAll, partsMembers));

			HTTPResponseWrapper response = executeRESTGetRequest(debug, rConfig, url, null, "Get Groups", null);

			// A non-200 status or a non-JSON body raises an exception here; the catch below wraps
			// it a second time.
			if (response.getResponseCode() != 200 || !response.isJSON())
				throw new RuntimeException("Unable to retrieve groups from environment" + " - " + "Response: "
						+ response.getResponseCode() + " - " + response.getReasonPhrase() + "\n"
						+ response.getAsString());

			JSONObject respObj = response.getAsJSONObject();
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getBPMGroups", "Groups:\n" + respObj.toString(1));

			return Groups.parse(respObj);
		} catch (Exception e) {
			throw new RuntimeException("Error executing GET request to retrieve groups " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getBPMGroups", System.currentTimeMillis() - start, "< Exiting");
		}
	}

	/**
	 * Fetches one group by name. Unlike getBPMGroups, the status code is not checked here: any
	 * JSON body, error replies included, is passed with the code to Group.parseDetails, which
	 * decides how to read it.
	 */
	public static Group getBPMGroupDetails(ILog debug, RetrievalConfig rConfig, String baseUrl, String groupName,
			boolean includeDeleted, boolean partsAll, boolean partsMembers) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getBPMGroupDetails", "> Entering" + " - includeDeleted '"
					+ includeDeleted + "', partsAll '" + partsAll + "', partsMembers '" + partsMembers + "'");
		try {
			// URLEncoder produces form encoding, where spaces become '+'. Swapping '+' for %20
			// makes the name a valid path segment, e.g. "Team Leads" becomes "Team+Leads" and then
			// "Team%20Leads". A literal plus sign in the name was already encoded as %2B, so the
			// swap leaves it alone.
			String url = baseUrl
					+ String.format(BPMRESTAPI_GROUPDETAILS, URLEncoder.encode(groupName, "UTF8").replace("+", "%20"), includeDeleted, getParts(partsAll, partsMembers));

			HTTPResponseWrapper response = executeRESTGetRequest(debug, rConfig, url, null, "Get Group", null);

			if (!response.isJSON())
				throw new RuntimeException("Unable to retrieve groups from environment" + " - " + "Response: "
						+ response.getResponseCode() + " - " + response.getReasonPhrase() + "\n"
						+ response.getAsString());

			JSONObject respObj = response.getAsJSONObject();
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getBPMGroupDetails", "Group:\n" + respObj.toString(1));

			// ACTION.GET and a null member tell parseDetails that this was a plain read rather
			// than a membership change.
			return Group.parseDetails(response.getResponseCode(), ACTION.GET, groupName, null, respObj);
		} catch (Exception e) {
			throw new RuntimeException("Error executing GET request to retrieve groups " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getBPMGroupDetails", System.currentTimeMillis() - start,
						"< Exiting");
		}
	}

	/**
	 * Adds a group member, a user member or both to group.groupName with a PUT that has no body.
	 * The returned Group comes from parseDetails with ACTION.UPDATE, the original group and the
	 * member name, where the group member takes precedence when both are given.
	 */
	public static Group addMemberToBPMGroup(ILog debug, RetrievalConfig rConfig, String baseUrl, Group group,
			boolean partsAll, boolean partsMembers, String newGroupMember, String newUserMember) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "addMemberToBPMGroup",
					"> Entering" + " - partsAll '" + partsAll + "', partsMembers '" + partsMembers + "'");
		try {
			// Example: group "Sales Team", newUserMember "user1", no group member, both parts
			// flags false gives "group/Sales%20Team?action=addMember&user=user1&parts=none".
			String url = baseUrl + String.format(BPMRESTAPI_ADDMEMBERTOGROUP,
					URLEncoder.encode(group.groupName, "UTF8").replace("+", "%20"),
					newGroupMember != null ? "&group=" + URLEncoder.encode(newGroupMember, "UTF8") : "",
					newUserMember != null ? "&user=" + URLEncoder.encode(newUserMember, "UTF8") : "",
					getParts(partsAll, partsMembers));

			HTTPResponseWrapper response = executeRESTPutRequest(debug, rConfig, url, null, AUTHTARGET.CP4BA,
					"Add Group Member", null, null);

			// Only non-JSON replies are rejected here; whether the HTTP status means success is
			// left to Group.parseDetails.
			if (!response.isJSON())
				throw new RuntimeException("Unable to add group member" + " - " + "Response: "
						+ response.getResponseCode() + " - " + response.getReasonPhrase() + "\n"
						+ response.getAsString());

			JSONObject respObj = response.getAsJSONObject();
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "addMemberToBPMGroup", "Group:\n" + respObj.toString(1));

			// The member name is passed so parseDetails can relate the reply to the member just
			// added.
			return Group.parseDetails(response.getResponseCode(), ACTION.UPDATE, group,
					newGroupMember != null ? newGroupMember : newUserMember, respObj);
		} catch (Exception e) {
			throw new RuntimeException("Error executing PUT request to add group member " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "addMemberToBPMGroup", System.currentTimeMillis() - start,
						"< Exiting");
		}

	}

	/**
	 * Mirror of addMemberToBPMGroup using the removeMember action. The URL layout is the same, the
	 * PUT has no body, and the returned Group is built by parseDetails with the removed member's
	 * name, where the group member takes precedence over the user member.
	 */
	public static Group removeMemberFromBPMGroup(ILog debug, RetrievalConfig rConfig, String baseUrl, Group group,
			boolean partsAll, boolean partsMembers, String removeGroupMember, String removeUserMember) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "removeMemberFromBPMGroup",
					"> Entering" + " - partsAll '" + partsAll + "', partsMembers '" + partsMembers + "'");
		try {
			String url = baseUrl + String.format(BPMRESTAPI_REMOVEMEMBERFROMGROUP,
					URLEncoder.encode(group.groupName, "UTF8").replace("+", "%20"),
					removeGroupMember != null ? "&group=" + URLEncoder.encode(removeGroupMember, "UTF8") : "",
					removeUserMember != null ? "&user=" + URLEncoder.encode(removeUserMember, "UTF8") : "",
					getParts(partsAll, partsMembers));

			HTTPResponseWrapper response = executeRESTPutRequest(debug, rConfig, url, null, AUTHTARGET.CP4BA,
					"Remove Group Member", null, null);

			// As with adding, a JSON reply of any status is passed on, and only a non-JSON body
			// throws.
			if (!response.isJSON())
				throw new RuntimeException("Unable to remove group member" + " - " + "Response: "
						+ response.getResponseCode() + " - " + response.getReasonPhrase() + "\n"
						+ response.getAsString());

			JSONObject respObj = response.getAsJSONObject();
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "removeMemberFromBPMGroup", "Group:\n" + respObj.toString(1));

			return Group.parseDetails(response.getResponseCode(), ACTION.UPDATE, group,
					removeGroupMember != null ? removeGroupMember : removeUserMember, respObj);
		} catch (Exception e) {
			throw new RuntimeException("Error executing PUT request to remove group member " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "removeMemberFromBPMGroup", System.currentTimeMillis() - start,
						"< Exiting");
		}

	}

	/**
	 * Maps the two flags to the parts query suffix. Every branch returns a non-empty string
	 * starting with '&', so the templates can append it after an existing parameter. Both flags
	 * true give "&parts=all%7Cmembers", where %7C is the encoded '|' joining the two part names.
	 */
	private static String getParts(boolean partsAll, boolean partsMembers) {
		if (!partsAll && !partsMembers)
			return "&parts=none";
		else if (partsAll && partsMembers)
			return "&parts=all%7Cmembers";
		else if (!partsAll && partsMembers)
			return "&parts=members";
		else
			return "&parts=all";
	}

	/**
	 * Uploads TWX content as a multipart form and then waits for the server's asynchronous import.
	 * maxRepeat and sleep (seconds) go straight to queryAsyncExecStatus, whose final AsyncStatus
	 * is returned. A failure to start the import throws a RuntimeException; a failed or timed-out
	 * import comes back as a status instead.
	 */
	public static AsyncStatus installTWX(ILog debug, RetrievalConfig rConfig, String baseUrl, String csrfToken,
			String fileName, byte[] content, int maxRepeat, long sleep) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "installTWX", "> Entering");
		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.EXTENDED);
			// The bytes go under the form field "install_file", typed as octet-stream and carrying
			// fileName as the part's file name.
			builder.addBinaryBody("install_file", content, ContentType.APPLICATION_OCTET_STREAM, fileName);

			HttpEntity httpEntity = builder.build();

			String url = baseUrl + INSTALLTWX;
			HTTPResponseWrapper response = executeRESTPostRequest(debug, rConfig, url, null, "InstallTWX", csrfToken,
					httpEntity);

			// Only the JSON-ness of the reply is checked; the status code is not, so a JSON error
			// reply is caught by the missing "url" check below.
			if (!response.isJSON())
				throw new RuntimeException("Error installing/importing" + " - " + "ResponseCode "
						+ response.getResponseCode() + " - " + response.getReasonPhrase() + "\n"
						+ response.getAsString());
			JSONObject respObj = response.getAsJSONObject();
			// The reply must name a "url", the status resource of the running import; without it
			// there is nothing to poll, so the whole JSON reply goes into the exception.
			if (!respObj.has("url"))
				throw new RuntimeException("Error installing/importing '" + fileName + "' - " + "Message:\n"
						+ respObj.toString(1));
			String queryUrl = respObj.getString("url");

			// as installation is asynchronous we need to poll for completion
			return queryAsyncExecStatus(debug, rConfig, queryUrl, "Install/Import", csrfToken, maxRepeat, sleep);
		} catch (Exception e) {
			throw new RuntimeException("Error executing Install TWX POST request " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "installTWX", System.currentTimeMillis() - start, "< Exiting");
		}
	}

	/**
	 * Downloads a snapshot export into fileName through the GET overload that takes an output
	 * File, with an octet-stream Accept header. success is true only for status 200; any other
	 * status still returns a result holding the code and reason. Only RuntimeExceptions are
	 * caught, and they become a failed result rather than reaching the caller.
	 */
	public static ExportSolutionResult exportTWX(ILog debug, RetrievalConfig rConfig, String baseUrl, String csrfToken,
			String acronym, String snapshot, String fileName) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "exportTWX", "> Entering");
		try {
			String url = baseUrl + String.format(EXPORTTWX, acronym, snapshot);

			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("Accept", "application/octet-stream"));

			File outputFile = new File(fileName);

			// Is a GET method!
			HTTPResponseWrapper exportResponse = executeRESTGetRequest(debug, rConfig, url, headers, "ExportTWX",
					csrfToken, outputFile);

			// The File is returned whatever the status, so callers check the success flag before
			// trusting its contents.
			return new ExportSolutionResult(exportResponse.getResponseCode() == 200,
					exportResponse.getResponseCode() + " - " + exportResponse.getReasonPhrase(), outputFile);
		} catch (RuntimeException e) {
			return new ExportSolutionResult("Error executing Export TWX GET request " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "exportTWX", System.currentTimeMillis() - start, "< Exiting");
		}
	}

	/**
	 * Polls url with GET until AsyncStatus reports success or failure, or until the loop runs out.
	 * The counter is increased before each request and the loop repeats while it is at most
	 * maxRepeat, so up to maxRepeat + 1 requests are made. Example: maxRepeat=3 and sleep=5 give
	 * requests at counter 1 to 4, each non-final one followed by a 5-second pause.
	 */
	public static AsyncStatus queryAsyncExecStatus(ILog debug, RetrievalConfig rConfig, String url, String activity,
			String csrfToken, int maxRepeat, long sleep) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus", "> Entering");

		int counter = 0;
		try {
			AsyncStatus asyncStatus = null;
			do {
				counter++;
				try {

					HTTPResponseWrapper response = executeRESTGetRequest(debug, rConfig, url, null, "Queue", csrfToken);

					// A non-200 or non-JSON reply is not an error here: it is skipped, the loop
					// sleeps and retries, and the last good asyncStatus is kept.
					if (response.getResponseCode() == 200 && response.isJSON()) {
						JSONObject respObj = response.getAsJSONObject();
						asyncStatus = new AsyncStatus(respObj);
						if (isFineLoggable)
							debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus",
									activity + " state '" + asyncStatus.getState() + "' (Iteration '" + counter
											+ "')\n" + respObj.toString(1));
						// Success ends the polling at once and returns the status as received.
						if (asyncStatus.isSuccessful()) {
							if (isFineLoggable)
								debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus",
										activity + " completed successfully (Iteration '" + counter + "') ");
							return asyncStatus;
						}
						// Failure also ends the polling at once; callers tell the two outcomes
						// apart with isSuccessful and isFailure.
						if (asyncStatus.isFailure()) {
							if (isFineLoggable)
								debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus",
										activity + " completed successfully (Iteration '" + counter + "') ");
							return asyncStatus;
						}
					}
					// sleep is in seconds, and multiplying by 1000 gives the milliseconds
					// Thread.sleep expects; since sleep is a long, the product is computed in long
					// arithmetic.
					Thread.sleep(sleep * 1000);
				} catch (Exception e) {
					// Any exception inside the loop, including an InterruptedException from the
					// sleep, stops the polling with a RuntimeException instead of retrying.
					throw new RuntimeException("Error executing queue status GET request " + e, e);
				}
			} while (counter <= maxRepeat);
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus",
						activity + " did not completed successfully within '" + (sleep * maxRepeat) + "' seconds");
			// After the loop, the latest in-progress status is returned if at least one poll
			// parsed. Otherwise a synthetic AsyncStatus with neither flag set carries the timeout
			// message.
			if (asyncStatus != null)
				return asyncStatus;
			else {
				return new AsyncStatus("", false, false,
						activity + " did not completed successfully within '" + (sleep * maxRepeat) + "' seconds", "");
			}
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "queryAsyncExecStatus", System.currentTimeMillis() - start,
						"< Exiting");
		}
	}

	/**
	 * Activates a snapshot with a POST that has no body and returns the reply's "active" boolean,
	 * or false when that field is absent. There is no catch, so the RuntimeException for a non-200
	 * reply, and any exception from the request helper, reaches the caller unwrapped; the finally
	 * block still logs the outcome.
	 */
	public static boolean activateSnapshot(ILog debug, RetrievalConfig rConfig, String baseUrl, String acronym,
			String snapshot, String csrfToken) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "activateSnapshot", "> Entering");

		boolean snapshotActivated = false;
		try {
			String url = baseUrl + String.format(ACTIVATE, acronym, snapshot);

			HTTPResponseWrapper response = executeRESTPostRequest(debug, rConfig, url, null, "ActivateSnapshot",
					csrfToken, null);

			// Anything but a 200 JSON reply throws; a 200 with active=false is returned as false,
			// not thrown.
			if (response.getResponseCode() != 200 || !response.isJSON())
				throw new RuntimeException("Unable to check existance of PA snapshot" + " for acronym '" + acronym
						+ "' and snapshot '" + snapshot + "'" + " - " + "Response: " + response.getResponseCode()
						+ " - " + response.getReasonPhrase() + "\n" + response.getAsString());

			JSONObject respObj = response.getAsJSONObject();
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "activateSnapshot",
						"Activation response:\n" + respObj.toString(1));

			if (!respObj.has("active"))
				return false;

			snapshotActivated = respObj.getBoolean("active");
			return snapshotActivated;
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "activateSnapshot", System.currentTimeMillis() - start,
						"< Exiting - Snapshot activated '" + snapshotActivated + "'");
		}
	}

	/**
	 * Makes a snapshot the default with a POST that has no body. It is shaped like
	 * activateSnapshot: a non-200 reply throws without wrapping, and the result is read from the
	 * reply's "active" flag, with false when that flag is missing.
	 */
	public static boolean makeSnapshotDefault(ILog debug, RetrievalConfig rConfig, String baseUrl, String acronym,
			String snapshot, String csrfToken) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "makeSnapshotDefault", "> Entering");

		boolean snapshotMadeDefault = false;
		try {
			String url = baseUrl + String.format(MAKEDEFAULT, acronym, snapshot);

			HTTPResponseWrapper response = executeRESTPostRequest(debug, rConfig, url, null, "MakeDefault", csrfToken,
					null);

			if (response.getResponseCode() != 200 || !response.isJSON())
				throw new RuntimeException("Unable to make snapshot '" + snapshot + "'" + " for acronym '" + acronym
						+ "' default" + " - " + "Response: " + response.getResponseCode() + " - "
						+ response.getReasonPhrase() + "\n" + response.getAsString());

			JSONObject respObj = response.getAsJSONObject();
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "makeSnapshotDefault",
						"Make Defaultresponse:\n" + respObj.toString(1));

			if (!respObj.has("active"))
				return false;

			snapshotMadeDefault = respObj.getBoolean("active");
			return snapshotMadeDefault;
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "makeSnapshotDefault", System.currentTimeMillis() - start,
						"< Exiting - Snapshot made default '" + snapshotMadeDefault + "'");
		}
	}

	/**
	 * Returns the raw environment-variable JSON for one snapshot; the static
	 * getEnvVars(JSONObject, String) and getEnvVarValue below read values out of it.
	 */
	public static JSONObject getEnvVars(ILog debug, RetrievalConfig rConfig, String baseUrl, String acronym,
			String snapshot, String csrfToken) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getEnvVars", "> Entering");

		try {

			String url = baseUrl + String.format(QUERYUPDATEENVVARS, acronym, snapshot);

			HTTPResponseWrapper response = executeRESTGetRequest(debug, rConfig, url, null, "EnvVars", csrfToken);

			if (response.getResponseCode() != 200 || !response.isJSON())
				throw new RuntimeException("Unable to retrieve environment variables" + " for acronym '" + acronym
						+ "' and snapshot '" + snapshot + "'" + " - " + "Response: " + response.getResponseCode()
						+ " - " + response.getReasonPhrase() + "\n" + response.getAsString());

			JSONObject respObj = response.getAsJSONObject();
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getEnvVars", "Environment variables:\n" + respObj.toString(1));

			return respObj;
		} catch (Exception e) {
			throw new RuntimeException("Error executing query env variables GET request " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getEnvVars", System.currentTimeMillis() - start, "< Exiting");
		}
	}

	/**
	 * Boolean facade over updateEnvVarsInternal. Any RuntimeException becomes false, with its
	 * message and stack trace printed to standard output rather than sent to the ILog.
	 */
	public static boolean updateEnvVars(ILog debug, RetrievalConfig rConfig, String baseUrl, String acronym,
			String snapshot, String csrfToken, JSONObject newEnvVars) {
		try {
			updateEnvVarsInternal(debug, rConfig, baseUrl, acronym, snapshot, csrfToken, newEnvVars);
			return true;
		} catch (RuntimeException e) {
			System.out.println("Error updating environment variables - Error: " + e + "\nStacktrace\n"
					+ Util.getStacktrace(e));
			return false;
		}
	}

	/**
	 * POSTs newEnvVars as the JSON body to the same URL getEnvVars reads. The reply is only logged
	 * and nothing is returned; success is signalled by not throwing. A null newEnvVars fails at
	 * toString, is wrapped by the catch below, and ends as false in updateEnvVars.
	 */
	private static void updateEnvVarsInternal(ILog debug, RetrievalConfig rConfig, String baseUrl, String acronym,
			String snapshot, String csrfToken, JSONObject newEnvVars) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "updateEnvVars", "> Entering");

		try {
			HttpEntity httpEntity = new StringEntity(newEnvVars.toString(), ContentType.APPLICATION_JSON);

			String url = baseUrl + String.format(QUERYUPDATEENVVARS, acronym, snapshot);

			HTTPResponseWrapper response = executeRESTPostRequest(debug, rConfig, url, null, "EnvVars", csrfToken,
					httpEntity);

			// Only a 200 JSON reply counts as an accepted update.
			if (response.getResponseCode() != 200 || !response.isJSON())
				throw new RuntimeException("Unable to update environment variables" + " for acronym '" + acronym
						+ "' and snapshot '" + snapshot + "'" + " - " + "Response: " + response.getResponseCode()
						+ " - " + response.getReasonPhrase() + "\n" + response.getAsString());

			JSONObject respObj = response.getAsJSONObject();
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "updateEnvVars",
						"Updated environment variables:\n" + respObj.toString(1));
		} catch (Exception e) {
			throw new RuntimeException("Error executing update environment variables status POST request " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "updateEnvVars", System.currentTimeMillis() - start, "< Exiting");
		}
	}

	/**
	 * Checks whether a snapshot version exists for an acronym. It returns true on the first
	 * version whose "version" string equals snapshot. It returns false when none matches, or on a
	 * 400 carrying the error number checked below. Every other reply throws a RuntimeException
	 * without wrapping, since there is no catch.
	 */
	public static boolean checkPAExistence(ILog debug, RetrievalConfig rConfig, String baseUrl, String acronym,
			String snapshot, String csrfToken) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "checkPAExistance", "> Entering");

		boolean paSnapshotExists = false;
		try {
			String url = baseUrl + String.format(QUERYPAVERSIONS, acronym);

			HTTPResponseWrapper response = executeRESTGetRequest(debug, rConfig, url, null, "CheckPAExistance",
					csrfToken);

			if (response.getResponseCode() == 200 && response.isJSON()) {
				JSONObject respObj = response.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "checkPAExistance", "PA Versions:\n" + respObj.toString(1));
				// A reply without "branches", or a branch below without "versions", is treated as
				// malformed and throws rather than returning false.
				JSONArray branches = respObj.has("branches") ? respObj.getJSONArray("branches") : null;
				if (branches == null)
					throw new RuntimeException("Response did not contain 'branches'");
				for (int iBranches = 0; iBranches < branches.length(); iBranches++) {
					JSONObject branch = branches.getJSONObject(iBranches);
					JSONArray versions = branch.has("versions") ? branch.getJSONArray("versions") : null;
					if (versions == null)
						throw new RuntimeException("Response did not contain 'versions'");
					for (int iVersions = 0; iVersions < versions.length(); iVersions++) {
						JSONObject version = versions.getJSONObject(iVersions);
						// Entries without a version string give null here, which never equals
						// snapshot.
						String versionStr = version.has("version") ? version.getString("version") : null;
						if (snapshot.equals(versionStr)) {
							paSnapshotExists = true;
							return true;
						}
					}
				}
				return false;
			} else if (response.getResponseCode() == 400 && response.isJSON()) { // special case as 400 is returned if
																				// acronym does not exist
				JSONObject respObj = response.getAsJSONObject();
				// Only this exact error number maps to false; any other 400 falls through to the
				// exception below.
				if (respObj.has("error_number") && "CWTBG0624E".equals(respObj.getString("error_number"))) {
					return false;
				}
			}

			// Reached for statuses other than 200 and 400, for non-JSON bodies, and for 400
			// replies with another error number.
			throw new RuntimeException("Unable to check existance of PA snapshot" + " for acronym '" + acronym
					+ "' and snapshot '" + snapshot + "'" + " - " + "Response: " + response.getResponseCode() + " - "
					+ response.getReasonPhrase() + "\n" + response.getAsString());
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "checkPAExistance", System.currentTimeMillis() - start,
						"< Exiting - paSnapshotExists '" + paSnapshotExists + "'");
		}
	}

	/**
	 * Asks the deploy helper servlet for the design object store name. It returns null instead of
	 * throwing when the status is not 200, the body is not JSON, statusCode is not "0" or
	 * successResponse is missing, so callers must check for null. These failure messages are
	 * logged at FINE even when isFineLoggable is false.
	 */
	public static String getDOSName(ILog debug, RetrievalConfig rConfig, String baseUrl) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getDesignObjectStoreName", "> Entering");
		try {
			String url = baseUrl + CASEDEPLOYHELPER;

			HTTPResponseWrapper helperResponse = executeRESTGetRequest(debug, rConfig, url, null,
					"Get design object store name", null);

			if (helperResponse.getResponseCode() != 200 || !helperResponse.isJSON()) {
				// TODO - no error?
				debug.log(LogLevel.FINE, CLASSNAME, "getDesignObjectStoreName",
						"Could not retrieve design object store name" + "\n" + helperResponse.getPrettyFormatted());
			} else {
				JSONObject resp = helperResponse.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "getDesignObjectStoreName",
							"Get DeployHelperServlet response:\n" + resp.toString(1));
				// statusCode is compared as the string "0", so a numeric 0 in the JSON would not
				// pass.
				if (resp.has("statusCode") && "0".equals(resp.getString("statusCode"))
						&& resp.has("successResponse")) {
					return resp.getJSONObject("successResponse").getString("designObjectStore");
				} else { // TODO - no error?
					debug.log(LogLevel.FINE, CLASSNAME, "getDesignObjectStoreName",
							"Could not retrieve design object store name" + "\n" + resp.toString(1));
				}
			}
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getDesignObjectStoreName", System.currentTimeMillis() - start,
						"< Exiting");
		}
		return null;
	}

	/**
	 * Returns the target object store name from the "Value" field of the connection definition
	 * details, or null on any unexpected reply. It uses the same details template as
	 * getConnectionDefinitionDetails.
	 */
	public static String getTOSName(ILog debug, RetrievalConfig rConfig, String baseUrl,
			ConnectionDefinitions.ConnectionDefinition connectionDefinition, String dos) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getTOSName", "> Entering");
		try {
			String url = baseUrl
					+ String.format(CASEGETCONNECTIONDEFDETAILS, connectionDefinition.connectionDefinitionName, dos);

			HTTPResponseWrapper getTOSResponse = executeRESTGetRequest(debug, rConfig, url, null, "Get TOS", null);

			if (getTOSResponse.getResponseCode() != 200 || !getTOSResponse.isJSON()) {
				// TODO - no error?
				debug.log(LogLevel.FINE, CLASSNAME, "getTOSName",
						"Could not retrieve Target Object Store (TOS) name" + " for Design Object Store (DOS) '" + dos
								+ "'" + "\n" + getTOSResponse.getPrettyFormatted());
			} else {
				JSONObject resp = getTOSResponse.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "getTOSName", "Get TOS response:\n" + resp.toString(1));
				if (resp.has("Value")) {
					return resp.getString("Value");
				} else { // TODO - no error?
					debug.log(LogLevel.FINE, CLASSNAME, "getTOSName",
							"Could not retrieve Target Object Store (TOS) name" + " for Design Object Store (DOS) '"
									+ dos + "'");
				}
			}
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getTOSName", System.currentTimeMillis() - start, "< Exiting");
		}
		return null;
	}

	/**
	 * Always returns a non-null ConnectionDefinitions for dos. Problems are recorded with
	 * addMessage rather than thrown, so callers inspect its messages.
	 */
	public static ConnectionDefinitions getConnectionDefinitions(ILog debug, RetrievalConfig rConfig, String baseUrl,
			String dos) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getConnectionDefinitions", "> Entering");

		ConnectionDefinitions result = new ConnectionDefinitions(dos);
		try {
			String url = baseUrl + String.format(CASEGETCONNECTIONDEFS, dos);

			HTTPResponseWrapper conDefResponse = executeRESTGetRequest(debug, rConfig, url, null,
					"Get connection definitions", null);

			if (conDefResponse.getResponseCode() != 200 || !conDefResponse.isJSON()) {
				// TODO - no error?
				debug.log(LogLevel.FINE, CLASSNAME, "getConnectionDefinitions",
						"Could not retrieve connection definitions" + " for design object store '" + dos + "'");
				result.addMessage("Could not retrieve connection definitions" + " for design object store '" + dos + "'");
			} else {
				JSONArray respArr = conDefResponse.getAsJSONArray();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "getConnectionDefinitions",
							"Get connection definitions response:\n" + respArr.toString(1));
				// An empty array and an array with several definitions both count as failure and
				// add the same message as a bad HTTP reply.
				if (respArr.length() == 1) { // Should be exactly one entry
					result.setConnections(respArr);
				} else { // TODO - no error?
					debug.log(LogLevel.FINE, CLASSNAME, "getConnectionDefinitions",
							"Could not retrieve connection definitions" + " for design object store '" + dos + "'");
					result.addMessage("Could not retrieve connection definitions" + " for design object store '" + dos
							+ "'");
				}
			}
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getConnectionDefinitions", System.currentTimeMillis() - start,
						"< Exiting");
		}
		return result;
	}

	/**
	 * Fills the details into the given conDef and returns that same instance, so the caller's
	 * object is changed in place. On a bad reply it calls setError instead of setDetails.
	 */
	public static ConnectionDefinitions.ConnectionDefinition getConnectionDefinitionDetails(ILog debug,
			RetrievalConfig rConfig, String baseUrl, String dos, ConnectionDefinitions.ConnectionDefinition conDef) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getConnectionDefinitionDetails", "> Entering");
		try {
			String url = baseUrl + String.format(CASEGETCONNECTIONDEFDETAILS, conDef.connectionDefinitionName, dos);

			HTTPResponseWrapper conDefResponse = executeRESTGetRequest(debug, rConfig, url, null,
					"Get connection def details", null);

			if (conDefResponse.getResponseCode() != 200 || !conDefResponse.isJSON()) {
				// TODO - no error?
				debug.log(LogLevel.FINE, CLASSNAME, "getConnectionDefinitionDetails",
						"Could not retrieve connection definition details" + " for '"
								+ conDef.connectionDefinitionName + "'" + " for design object store '" + dos + "'");
				conDef.setError("Could not retrieve connection definition details" + " for '"
						+ conDef.connectionDefinitionName + "'" + " for design object store '" + dos + "'");
			} else {
				JSONObject resp = conDefResponse.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "getConnectionDefinitionDetails",
							"Get connection def details response:\n" + resp.toString(1));
				// A missing IntegrationType or Value becomes null and is passed to setDetails as
				// is.
				String integrationType = resp.has("IntegrationType") ? resp.getString("IntegrationType") : null;
				String tos = resp.has("Value") ? resp.getString("Value") : null;
				conDef.setDetails(integrationType, tos);
			}
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getConnectionDefinitionDetails", System.currentTimeMillis() - start,
						"< Exiting");
		}
		return conDef;
	}

	/**
	 * Returns the CaseSolutionsInfo parsed from the solutions listed through one connection
	 * definition. A bad reply sets an error that holds the pretty-printed response. An encoding
	 * failure of the solution name is caught and recorded as an error.
	 */
	public static CaseSolutionsInfo getCaseSolutionsInfo(ILog debug, RetrievalConfig rConfig, String baseUrl,
			ConnectionDefinitions.ConnectionDefinition connectionDefinition, String dos, String solutionName) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionsInfo", "> Entering");

		CaseSolutionsInfo result = new CaseSolutionsInfo();
		try {
			// The solution name is form-encoded here, so spaces become '+' rather than the %20
			// used for the path segments in other methods.
			String url = baseUrl + String.format(CASESOLUTIONS, connectionDefinition.connectionDefinitionName, dos,
					URLEncoder.encode(solutionName, "UTF8"));

			HTTPResponseWrapper solutionInfoRsp = executeRESTGetRequest(debug, rConfig, url, null,
					"Get Solutions Info", null);

			if (solutionInfoRsp.getResponseCode() != 200 || !solutionInfoRsp.isJSON()) {
				// TODO - no error?
				debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionsInfo",
						"Could not retrieve details for solutions '" + solutionName + "'" + " for connection'"
								+ connectionDefinition.connectionDefinitionName + "'" + " and DOS '" + dos + "'\n"
								+ solutionInfoRsp.getPrettyFormatted());
				result.setError("Could not retrieve details for solutions '" + solutionName + "'" + " for connection'"
						+ connectionDefinition.connectionDefinitionName + "'" + " and DOS '" + dos + "'\n"
						+ solutionInfoRsp.getPrettyFormatted());
			} else {
				JSONArray resp = solutionInfoRsp.getAsJSONArray();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionsInfo",
							"Get solutions info response:\n" + resp.toString(1));
				result.parse(resp);
			}
		} catch (UnsupportedEncodingException e) {
			debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionsInfo",
					"Could not determine info for case solutions '" + solutionName + "'");
			result.setError("Could not determine info for case solutions '" + solutionName + "'" + " - " + e);
			return result;
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionsInfo", System.currentTimeMillis() - start,
						"< Exiting");
		}
		return result;
	}

	/**
	 * Opens a solution's design details by posting its name as a plain-text body to the edit
	 * servlet for tos. Success needs status 200, a JSON body, statusCode "0" and successResponse;
	 * the whole reply then goes to result.setStatus. Any other reply becomes setStatus(false,
	 * text).
	 */
	public static CaseSolutionDetailsResult getCaseSolutionDesignDetails(ILog debug, RetrievalConfig rConfig,
			String baseUrl, String tos, String solutionName) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionDetails", "> Entering");

		CaseSolutionDetailsResult result = new CaseSolutionDetailsResult(solutionName);
		try {
			HttpEntity httpEntity = new StringEntity(solutionName, ContentType.TEXT_PLAIN);

			String url = baseUrl + String.format(CASEEDITSERVLET, tos);

			HTTPResponseWrapper editRsp = executeRESTPostRequest(debug, rConfig, url, null, "Get Solution Details",
					null, httpEntity);

			if (editRsp.getResponseCode() != 200 || !editRsp.isJSON()) {
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionDetails",
							"Unexpected edit response:\n" + editRsp);
				result.setStatus(false, "Unexpected edit response:\n" + editRsp);
			} else {
				JSONObject respObj = editRsp.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionDetails", "Edit response:\n" + respObj.toString(1));
				// The statusCode string "0" together with successResponse is the same success test
				// getDOSName uses on its servlet reply.
				if (respObj.has("statusCode") && respObj.getString("statusCode").equals("0")
						&& respObj.has("successResponse")) {
					result.setStatus(respObj);
				} else {
					result.setStatus(false, respObj.toString(1));
				}
			}
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionDetails", System.currentTimeMillis() - start,
						"< Exiting");
		}
		return result;
	}

	/**
	 * Looks up one solution's status among those listed for a connection definition. A match needs
	 * SolutionName equal to solutionName and, when solutionAcroynm is non-null, SolutionPrefix
	 * equal to it. A non-200 or non-JSON reply returns the result with neither status nor message
	 * set.
	 */
	public static CaseSolutionStatus getCaseSolutionStatus(ILog debug, RetrievalConfig rConfig, String baseUrl,
			ConnectionDefinitions.ConnectionDefinition connectionDefinition, String solutionName,
			String solutionAcroynm) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionStatus", "> Entering");

		CaseSolutionStatus result = new CaseSolutionStatus(connectionDefinition.dos, solutionName);
		try {
			String url = baseUrl
					+ String.format(CASEGETSOLUTIONSTATUS, connectionDefinition.connectionDefinitionName,
							connectionDefinition.dos, URLEncoder.encode(solutionName, "UTF8"));

			HTTPResponseWrapper solutionStatusResponse = executeRESTGetRequest(debug, rConfig, url, null,
					"Get case solution status", null);

			if (solutionStatusResponse.getResponseCode() == 200 && solutionStatusResponse.isJSON()) {
				JSONArray respObj = solutionStatusResponse.getAsJSONArray();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionStatus",
							"Get case solution status response:\n" + respObj.toString(1));

				JSONObject foundProject = null;
				int numFoundProjects = 0;
				// Example: entries {Claims, CL} and {Claims, CX}. With acronym "CL" there is one
				// match and setSolutionStatus runs. With a null acronym both match,
				// numFoundProjects is 2, and the "could not be determined" message is added
				// instead.
				for (int i = 0; i < respObj.length(); i++) {
					JSONObject project = respObj.getJSONObject(i);
					String _solutionName = project.has("SolutionName") ? project.getString("SolutionName") : null;
					String _solutionPrefix = project.has("SolutionPrefix") ? project.getString("SolutionPrefix") : null;
					if (solutionName.equals(_solutionName)) {
						if (solutionAcroynm != null) {
							if (solutionAcroynm.equals(_solutionPrefix)) {
								foundProject = project;
								numFoundProjects++;
							}
						} else {
							foundProject = project;
							numFoundProjects++;
						}
					}
				}
				// Both zero and duplicate matches are rejected; foundProject is used only when
				// exactly one entry matched.
				if (numFoundProjects != 1) {
					result.addMessage("Case solution status for solution '" + solutionName + "'"
							+ " from design object store '" + connectionDefinition.dos + "'" + " could not be determined");
				} else {
					result.setSolutionStatus(foundProject);
				}
			}
		} catch (UnsupportedEncodingException e) {
			debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionStatus",
					"Could not determine case solution status for solution '" + solutionName + "'" + " in design object store '"
							+ connectionDefinition.dos + "'");
			result.addMessage("Could not determine case solution status for solution '" + solutionName + "'"
					+ " in design object store '" + connectionDefinition.dos + "'");
			return result;
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getCaseSolutionStatus", System.currentTimeMillis() - start,
						"< Exiting");
		}
		return result;
	}

	/**
	 * Makes a single deployment status request and fills result from a 200 JSON reply; any other
	 * reply leaves result unchanged without a message. deployCaseSolution calls this once per
	 * poll.
	 */
	public static CaseSolutionDeploymentStatus getCaseDeploymentStatus(ILog debug, RetrievalConfig rConfig,
			String baseUrl, String dos, String tos, String solutionName) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "getCaseDeploymentStatus", "> Entering");

		CaseSolutionDeploymentStatus result = new CaseSolutionDeploymentStatus(dos, tos, solutionName);
		try {

			// The solution name becomes a path segment, so '+' from form encoding is turned into
			// %20 as in the group methods.
			String url = baseUrl + String.format(CASEDEPLOYSTATUS, URLEncoder.encode(solutionName, "UTF8").replace("+", "%20"), tos);

			HTTPResponseWrapper deployStatusResponse = executeRESTGetRequest(debug, rConfig, url, null,
					"Get case solution deployment status", null);

			if (deployStatusResponse.getResponseCode() == 200 && deployStatusResponse.isJSON()) {
				JSONObject respObj = deployStatusResponse.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "getCaseDeploymentStatus",
							"Get case solution deployment status response:\n" + respObj.toString(1));

				result.setStatus(respObj);
			}
		} catch (UnsupportedEncodingException e) {
			debug.log(LogLevel.FINE, CLASSNAME, "getCaseDeploymentStatus",
					"Could not determine case solution deployment status for solution '" + solutionName + "'"
							+ " in target object store '" + tos + "'");
			result.addMessage("Could not determine case solution deployment status for solution '" + solutionName + "'"
					+ " in target object store '" + tos + "'");
			return result;
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "getCaseDeploymentStatus", System.currentTimeMillis() - start,
						"< Exiting");
		}

		return result;
	}

	/**
	 * Upgrades a solution through the save-and-close servlet. The JSON body is built from
	 * solutionInfo and the connection definition. A non-200 or non-JSON reply sets an error;
	 * otherwise the whole reply is stored with setJSON.
	 */
	public static CaseSolutionUpgradeStatus upgradeCaseSolution(ILog debug, RetrievalConfig rConfig, String baseUrl,
			ConnectionDefinitions.ConnectionDefinition connectionDefinition, CaseSolutionInfo solutionInfo) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "upgradeCaseSolution", "> Entering");

		CaseSolutionUpgradeStatus result = new CaseSolutionUpgradeStatus();
		try {
			// Body shape is {"solution": {projectArea, name, description, prefix, integrationType,
			// iconType, icon: {uri}}}; integrationType and iconType are fixed literals, and the
			// rest comes from the arguments.
			JSONObject solution = new JSONObject();
			solution.put("projectArea", connectionDefinition.connectionDefinitionName);
			solution.put("name", solutionInfo.solutionName);
			solution.put("description", solutionInfo.description);
			solution.put("prefix", solutionInfo.solutionPrefix);
			solution.put("integrationType", "P8");
			solution.put("iconType", "builtin");
			JSONObject icon = new JSONObject();
			icon.put("uri", solutionInfo.iconURI);
			solution.put("icon", icon);
			JSONObject body = new JSONObject();
			body.put("solution", solution);

			// toString(1) only indents the JSON; the server receives the same content either way.
			HttpEntity httpEntity = new StringEntity(body.toString(1), ContentType.APPLICATION_JSON);

			String url = baseUrl + String.format(CASESOLUTIONUPDATE, URLEncoder.encode(solutionInfo.solutionName, "UTF8"),
					connectionDefinition.tos);

			HTTPResponseWrapper upgradeRsp = executeRESTPostRequest(debug, rConfig, url, null, "Upgrade Solution", null,
					httpEntity);

			if (upgradeRsp.getResponseCode() != 200 || !upgradeRsp.isJSON()) {
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "upgradeCaseSolution",
							"Unexpected upgrade response:\n" + upgradeRsp);
				result.setError("Unexpected upgrade response:\n" + upgradeRsp.getPrettyFormatted());
			} else {
				JSONObject respObj = upgradeRsp.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "upgradeCaseSolution", "Upgrade response:\n" + respObj.toString(1));
				result.setJSON(respObj);
			}
		} catch (UnsupportedEncodingException e) {
			debug.log(LogLevel.FINE, CLASSNAME, "upgradeCaseSolution",
					"Could upgrade case solutions '" + solutionInfo.solutionName + "'");
			result.setError("Could upgrade case solutions '" + solutionInfo.solutionName + "'" + " - " + e);
			return result;
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "upgradeCaseSolution", System.currentTimeMillis() - start,
						"< Exiting");
		}

		return result;
	}

	/**
	 * Commits a solution by posting its name and prefix as JSON. The finally block logs
	 * result.success, which setStatus has set on each path below.
	 */
	public static CaseSolutionCommitResult commitCaseSolution(ILog debug, RetrievalConfig rConfig, String baseUrl,
			String solutionName, String solutionPrefix) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "commitCaseSolution", "> Entering");

		CaseSolutionCommitResult result = new CaseSolutionCommitResult(solutionName, solutionPrefix);
		try {
			JSONObject body = new JSONObject();
			body.put("solutionName", solutionName);
			body.put("solutionPrefix", solutionPrefix);

			HttpEntity httpEntity = new StringEntity(body.toString(1), ContentType.APPLICATION_JSON);

			String url = baseUrl + CASECOMMITSERVLET;

			HTTPResponseWrapper commitRsp = executeRESTPostRequest(debug, rConfig, url, null, "Commit Solution", null,
					httpEntity);

			if (commitRsp.getResponseCode() != 200 || !commitRsp.isJSON()) {
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "commitCaseSolution",
							"Unexpected commit response:\n" + commitRsp);
				result.setStatus(false, "Unexpected commit response:\n" + commitRsp);
			} else {
				JSONObject respObj = commitRsp.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "commitCaseSolution", "Commit response:\n" + respObj.toString(1));
				// Success needs all four at once: statusCode "0", successResponse present, its
				// status present and exactly "Success" (case-sensitive). Anything else stores
				// false with the full reply as the message.
				if (respObj.has("statusCode") && respObj.getString("statusCode").equals("0")
						&& respObj.has("successResponse")
						&& respObj.getJSONObject("successResponse").has("status")
						&& respObj.getJSONObject("successResponse").getString("status").equals("Success")) {
					result.setStatus(true, null);
				} else {
					result.setStatus(false, respObj.toString(1));
				}
			}
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "commitCaseSolution", System.currentTimeMillis() - start,
						"< Exiting - Case part committed '" + result.success + "'");
		}
		return result;
	}

	/**
	 * Starts a solution deployment and then polls getCaseDeploymentStatus until it reports
	 * deployed or maxNumCompletionPolls is reached. The result is a CaseSolutionDeploymentStatus
	 * either way; failures are recorded with setStatus or addMessage, not thrown.
	 */
	public static CaseSolutionDeploymentStatus deployCaseSolution(ILog debug, RetrievalConfig rConfig, String baseUrl,
			ConnectionDefinitions.ConnectionDefinition connectionDefinition, String tos, String solutionName,
			int maxNumCompletionPolls, int sleepBetweenPolls) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "deployCaseSolution", "> Entering");

		CaseSolutionDeploymentStatus result = new CaseSolutionDeploymentStatus(connectionDefinition.dos, tos,
				solutionName);
		try {

			String url = baseUrl + String.format(CASEDEPLOYSOLUTION, URLEncoder.encode(solutionName, "UTF8"),
					connectionDefinition.connectionDefinitionName, connectionDefinition.dos);

			HTTPResponseWrapper initDeployResponse = executeRESTPostRequest(debug, rConfig, url, null,
					"Deploy Solution", null, null);

			// Only 202 with a JSON body counts as an accepted start; a 200 here is reported as an
			// unexpected response.
			if (initDeployResponse.getResponseCode() != 202 || !initDeployResponse.isJSON()) {
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "deployCaseSolution",
							"Unexpected deployment response:\n" + initDeployResponse);
				result.setStatus(false, false, "Unexpected deployment response:\n" + initDeployResponse);
			} else {
				JSONObject respObj = initDeployResponse.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "deployCaseSolution",
							"Deployment response:\n" + respObj.toString(1));
				if (respObj.has("Status") && respObj.has("Error Info")) {
					String status = respObj.getString("Status");
					String errorInfo = respObj.getString("Error Info");
					// Polling starts only when the reply says Status "Initiated" with Error Info
					// "NONE"; any other pair is reported with both values.
					if ("Initiated".equals(status) && "NONE".equals(errorInfo)) {
						// poll until deployed or the maximum number of polls is reached
						for (int counter = 0; true; counter++) {
							CaseSolutionDeploymentStatus deploymentResult = getCaseDeploymentStatus(debug, rConfig,
									baseUrl, connectionDefinition.dos, tos, solutionName);
							if (deploymentResult != null && deploymentResult.isDeployed()) {
								// On success the polled status object replaces result, so the
								// caller receives what getCaseDeploymentStatus filled, with the
								// same DOS, TOS and solution name.
								result = deploymentResult;
								break;
							} else {
								if (isFineLoggable)
									debug.log(LogLevel.FINE, CLASSNAME, "deployCaseSolution",
											"Deployment status for solution '" + solutionName
													+ "' in target object store '" + tos + "'" + " - Status '"
													+ deploymentResult.deploymentStatus + "', Synchronized '"
													+ deploymentResult.isSynchronized + "'");
								// On the last allowed poll, the reported deployment status, the
								// synchronisation flag and a polling summary are added as messages
								// before the loop ends.
								if (counter == (maxNumCompletionPolls - 1)) {
									if (!deploymentResult.isDeployed())
										result.addMessage("Solution '" + solutionName + "' deployment status is not 'Completed' but '"
												+ deploymentResult.deploymentStatus + "'");
									if (!deploymentResult.isSynchronized)
										result.addMessage("Solution '" + solutionName + "' is not synchronized");
									result.addMessage("Completed polling after '" + maxNumCompletionPolls + "' rounds with '"
											+ sleepBetweenPolls + "' seconds delay in between");
									break;
								}
							}
							try {
								// sleepBetweenPolls is in seconds; the int product is converted to
								// milliseconds for Thread.sleep.
								Thread.sleep(sleepBetweenPolls * 1000);
							} catch (InterruptedException e) {
								// Restores the interrupt flag so the caller can still see the
								// interruption, then stops polling; result keeps its messages but
								// gets no final status.
								Thread.currentThread().interrupt();
								break;
							}
						}
					} else {
						result.setStatus(false, false, "Initiating solution deployment for solution '" + solutionName
								+ "'" + " from design object store '" + connectionDefinition.dos + "' failed"
								+ " - Status '" + status + "'" + ", Error info '" + errorInfo + "'");
					}
				} else {
					result.setStatus(false, false,
							"Initiating solution deployment for solution '" + solutionName + "' from design object store '"
									+ connectionDefinition.dos + "' failed" + " - Result:\n" + respObj.toString(1));
				}
			}
		} catch (UnsupportedEncodingException e) {
			debug.log(LogLevel.FINE, CLASSNAME, "deployCaseSolution",
					"Could not deployment solution '" + solutionName + "' in target object store '" + tos + "'");
			result.setStatus(false, false, "Could not deployment solution '" + solutionName + "' in target object store '"
					+ tos + "'");
			return result;
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "deployCaseSolution", System.currentTimeMillis() - start,
						"< Exiting - Case part deployed '" + result.success + "'");
		}

		return result;
	}

	/**
	 * Deletes either one case or cases selected by case type, and never throws. HTTP failures, a
	 * "failed" result and exceptions all become errors in the returned DeleteCaseResult.
	 */
	public static DeleteCaseResult deleteCase(ILog debug, RetrievalConfig rConfig, String baseUrl, String tos,
			String connectionPoint, String casetype, String caseid) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "deleteCase", "> Entering");

		DeleteCaseResult result = new DeleteCaseResult();
		try {
			JSONObject body = new JSONObject();
			body.put("connectionpoint", connectionPoint);
			body.put("tos", tos);
			// caseid wins: when it is given, casetype is not sent even if non-null; only when
			// caseid is null does the body name the case type.
			if (caseid != null)
				body.put("caseid", caseid);
			else
				body.put("casetype", casetype);

			HttpEntity htppEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);

			String url = baseUrl + DELETECASE;
			HTTPResponseWrapper deletionResponse = executeRESTPostRequest(debug, rConfig, url, null, "Delete case(s)", null,
					htppEntity);
			if (deletionResponse.getResponseCode() != 200 || !deletionResponse.isJSON()) {
				debug.log(LogLevel.FINE, CLASSNAME, "deleteCase",
						"Could not delete case(s)" + "\n" + deletionResponse.getPrettyFormatted());
				result.setError("Could not delete case(s)" + "\n" + deletionResponse.getPrettyFormatted());
				return result;
			} else {
				JSONObject resp = deletionResponse.getAsJSONObject();
				if (isFineLoggable)
					debug.log(LogLevel.FINE, CLASSNAME, "deleteCase", "Delete case(s) response:\n" + resp.toString(1));
				// Missing fields fall back to "-not set-". A reply without deletecaseresult
				// therefore counts as success, and a failed reply without errormessage yields the
				// error text "-not set-".
				String deletecaseResult = resp.has("deletecaseresult") ? resp.getString("deletecaseresult") : "-not set-";
				String errorMessage = resp.has("errormessage") ? resp.getString("errormessage") : "-not set-";
				String unfileddocumentids = resp.has("unfileddocumentids") ? resp.getString("unfileddocumentids") : null;
				// Compared ignoring case, so "FAILED" or "Failed" are also treated as failure.
				if (deletecaseResult.equalsIgnoreCase("failed")) {
					result.setError(errorMessage);
				} else {
					// On success the unfiled document ids are handed over for the result's
					// message; they may be null when the reply omits them.
					result.setUnfilledDocIdsMsg(unfileddocumentids);
				}
				return result;
			}
		} catch (Exception e) {
			// The SEVERE log is written only when FINE is enabled; the error and stack trace
			// always reach the result.
			if (isFineLoggable)
				debug.log(LogLevel.SEVERE, CLASSNAME, "deleteCase",
						"Unable to delete case(s) - Error: '" + e + "\n" + Util.getStacktrace(e));
			result.setError("Error deleting case(s) - Error: " + e + "\n" + Util.getStacktrace(e));
			return result;
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "deleteCase", System.currentTimeMillis() - start, "< Exiting");
		}
	}

	/**
	 * POSTs without a body to the service path built from acronym and returns the raw JSON reply.
	 * Anything but a 200 JSON reply throws, and the catch wraps it a second time.
	 */
	public static JSONObject handleTechJamAdminGroup(ILog debug, RetrievalConfig rConfig, String baseUrl,
			String acronym) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			debug.log(LogLevel.FINE, CLASSNAME, "handleTechJamAdminGroup", "> Entering");
		try {
			String url = baseUrl + String.format(TECHJAMSTATS_TECHJAMADMINGROUP, acronym);

			HTTPResponseWrapper response = executeRESTPostRequest(debug, rConfig, url, null, "TechJamAdmin group", null,
					null);

			if (response.getResponseCode() != 200 || !response.isJSON())
				throw new RuntimeException("Unable to handle TechJamAdmin group" + " - " + "Response: "
						+ response.getResponseCode() + " - " + response.getReasonPhrase() + "\n"
						+ response.getAsString());

			JSONObject respObj = response.getAsJSONObject();
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "handleTechJamAdminGroup",
						"REST service response:\n" + respObj.toString(1));

			return respObj;
		} catch (Exception e) {
			throw new RuntimeException("Error executing TechJamAdmin group GET request " + e, e);
		} finally {
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "handleTechJamAdminGroup", System.currentTimeMillis() - start,
						"< Exiting");
		}
	}

	/*
	 * Helper methods
	 */

	public static Map<String, String> getEnvVars(JSONObject envVarJSON, String acronym) {
		// Turns the "pairs" array into a name-to-value map; a missing "pairs" yields an empty map
		// rather than an error.
		Map<String, String> result = new HashMap<String, String>();
		JSONArray array = envVarJSON.has("pairs") ? envVarJSON.getJSONArray("pairs") : new JSONArray();

		for (int i = 0; i < array.length(); i++) {
			JSONObject envVarDef = array.getJSONObject(i);
			// "container" is preferred, with "container_acronym" as fallback; with neither,
			// containerAcronym is null and the pair is kept only when acronym is null.
			String containerAcronym = envVarDef.has("container") ? envVarDef.getString("container")
					: envVarDef.has("container_acronym") ? envVarDef.getString("container_acronym") : null;
			// A null acronym keeps every pair. Names repeated across containers overwrite earlier
			// ones: pairs URL=a in P1 and URL=b in P2 give {URL=b} for a null acronym, and {URL=a}
			// for "P1". getString throws if a kept pair lacks name or value.
			if (acronym == null || acronym.equals(containerAcronym))
				result.put(envVarDef.getString("name"), envVarDef.getString("value"));
		}
		return result;
	}

	/**
	 * Returns the value of the first pair named envVarName, searching all containers, or null when
	 * no pair has that name.
	 */
	public static String getEnvVarValue(JSONObject envVarJSON, String envVarName) {
		JSONArray array = envVarJSON.has("pairs") ? envVarJSON.getJSONArray("pairs") : new JSONArray();

		for (int i = 0; i < array.length(); i++) {
			JSONObject envVarDef = array.getJSONObject(i);
			// get("name") throws a JSONException when an entry has no name; a null envVarName
			// never matches.
			if (envVarDef.get("name").equals(envVarName))
				return envVarDef.getString("value");
		}
		return null;
	}

	/**
	 * Admin variant: passing a null user makes getExposedProcessInfoForUser list processes without
	 * the forUser parameter.
	 */
	public static ExposedProcessInfo getExposedProcessInfo(ILog log, RetrievalConfig rConfig, String baseUrl,
			String paAcronym, String processName, boolean exludeTKs) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "getExposedProcessInfo", "> Entering");
		try {
			return getExposedProcessInfoForUser(log, rConfig, baseUrl, paAcronym, processName, null, exludeTKs);
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "getExposedProcessInfo", System.currentTimeMillis() - start,
						"< Exiting");
		}
	}

	/**
	 * Lists exposed processes and returns the one matching paAcronym and processName. user only
	 * adds the forUser query parameter; the request itself goes through the default request
	 * helper. The result is never null: it is either the found entry or a fresh ExposedProcessInfo
	 * carrying an error, and exceptions are caught and recorded too.
	 */
	public static ExposedProcessInfo getExposedProcessInfoForUser(ILog log, RetrievalConfig rConfig, String baseUrl,
			String paAcronym, String processName, String user, boolean exludeTKs) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "getExposedProcessInfoForUser", "> Entering");
		// Collects every exposed process from the reply; only the lookup below uses it.
		ExposedProcessInfos internalResult = new ExposedProcessInfos(user);
		ExposedProcessInfo result = new ExposedProcessInfo();
		try {
			// Example: exludeTKs true and user "user 1" append "&forUser=user+1" after the
			// toolkit-excluding template; a null user appends nothing.
			String url = baseUrl + (exludeTKs
					? GETEXPOSEDPROCESSESEXCLUDETKS
							+ ((user != null) ? String.format("&forUser=%s", URLEncoder.encode(user, "UTF8")) : "")
					: GETEXPOSEDPROCESSES
							+ ((user != null) ? String.format("&forUser=%s", URLEncoder.encode(user, "UTF8")) : ""));

			HTTPResponseWrapper exposedProcessesResponse = executeRESTGetRequest(log, rConfig, url, null,
					"Get exposed processes for user '" + user + "'", null);

			if (exposedProcessesResponse.getResponseCode() != 200 || !exposedProcessesResponse.isJSON()) {
				// With no user given, the error names the admin user from RetrievalConfig.
				result.setError("Error retrieving exposed processes for '" + (user != null ? user : rConfig.cp4baAdminUserName)
						+ "' - HTTP response code '" + exposedProcessesResponse.getResponseCode()
						+ " " + exposedProcessesResponse.getReasonPhrase() + "'");
			} else {
				JSONObject respObj = exposedProcessesResponse.getAsJSONObject();
				if (isFineLoggable)
					log.log(LogLevel.FINE, CLASSNAME, "getExposedProcessInfoForUser",
							"Get exposed processes for user response:\n" + respObj.toString(1));
				internalResult.addProcessInfos(respObj);
				ExposedProcessInfo foundProcessInfo = internalResult.getExposedProcessByAcronymAndName(paAcronym, processName);
				if (foundProcessInfo == null) { // TODO - no error?
					result.setError("No exposed process found for user '" + user + "' " + "and paAcronym '" + paAcronym + "'"
							+ ", processName '" + processName + "'");
				} else {
					result = foundProcessInfo;
				}
			}
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "getExposedProcessInfoForUser",
					"Could not determine exposed process - " + "paAcronym '" + paAcronym + "', " + "processName '"
							+ processName + "'" + " - Error: " + e + "\n" + Util.getStacktrace(e));
			result.setError("Could not determine exposed process - " + "paAcronym '" + paAcronym + "', " + "processName '"
					+ processName + "'" + " - Error: " + e);
			return result;
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "getExposedProcessInfoForUser", System.currentTimeMillis() - start,
						"< Exiting");

		}

		return result;
	}

	/**
	 * Adds the process's data-model variables to processInfo in place, with nothing returned. A
	 * null processInfo is rejected before any request. An already failed processInfo returns at
	 * once, so an error from the lookup is kept. Later problems are stored with setError.
	 */
	public static void populateInputVaribalesForProcessInfo(ILog log, RetrievalConfig rConfig, String baseUrl,
			ExposedProcessInfo processInfo) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "populateInputVaribalesForProcessInfo", "> Entering");

		if (processInfo == null)
			throw new IllegalArgumentException("ProcessInfo input may not be null");
		if (processInfo.isFailure())
			return;

		try {
			// Each of the three ids is URL-encoded; a null id makes the encoder throw, and the
			// catch records that as an error on processInfo.
			String url = baseUrl + String.format(GETPROCESSESDATAMODEL, URLEncoder.encode(processInfo.itemId, "UTF8"),
					URLEncoder.encode(processInfo.snapshotID, "UTF8"), URLEncoder.encode(processInfo.processAppID, "UTF8"));

			HTTPResponseWrapper dataModelProcessesResponse = executeRESTGetRequest(log, rConfig, url, null,
					"Get data model for processes", null);

			if (dataModelProcessesResponse.getResponseCode() != 200 || !dataModelProcessesResponse.isJSON()) {
				processInfo.setError(
						"Error retrieving input variables for processes" + " - HTTP response code '"
								+ dataModelProcessesResponse.getResponseCode() + " "
								+ dataModelProcessesResponse.getReasonPhrase() + "'");
			} else {
				JSONObject respObj = dataModelProcessesResponse.getAsJSONObject();
				if (isFineLoggable)
					log.log(LogLevel.FINE, CLASSNAME, "populateInputVaribalesForProcessInfo",
							"Get data model response:\n" + respObj.toString(1));
				processInfo.addVariables(respObj);
			}
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "populateInputVaribalesForProcessInfo",
					"Could not determine data model - " + "paAcronym '" + processInfo.processAppAcronym + "', "
							+ "processName '" + processInfo.display + "'" + " - Error: " + e + "\n" + Util.getStacktrace(e));
			processInfo.setError("Could not determine exposed process - " + "paAcronym '" + processInfo.processAppAcronym
					+ "', " + "processName '" + processInfo.display + "'" + " - Error: " + e);
			return;
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "populateInputVaribalesForProcessInfo",
						System.currentTimeMillis() - start, "< Exiting");

		}
	}

	/**
	 * Admin variant: null user and password make startExposedProcessForUser use the admin POST
	 * path.
	 */
	public static StartedProcessInfo startExposedProcess(ILog log, RetrievalConfig rConfig, String baseUrl,
			ExposedProcessInfo processInfo, JSONObject inputData) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "startExposedProcess", "> Entering");
		try {
			return startExposedProcessForUser(log, rConfig, baseUrl, processInfo, inputData, null, null);
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "startExposedProcess", System.currentTimeMillis() - start,
						"< Exiting");
		}
	}

	/**
	 * Starts an exposed process through its start URL and returns a StartedProcessInfo. The reply
	 * data is stored with setData, and errors with setError; exceptions do not reach the caller.
	 */
	public static StartedProcessInfo startExposedProcessForUser(ILog log, RetrievalConfig rConfig, String baseUrl,
			ExposedProcessInfo processInfo, JSONObject inputData, String user, String pwd) {

		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "startExposedProcessForUser", "> Entering");
		StartedProcessInfo result = new StartedProcessInfo(user, processInfo);
		try {
			// This avoids to provide double "bas" as baseUrl contains "bas"
			if (processInfo.startURL.substring(0, processInfo.startURL.indexOf("/", 1))
					.equals(baseUrl.substring(baseUrl.lastIndexOf("/")))) {
				// Example: with baseUrl ending in "/bas" and startURL beginning "/bas/rest/...",
				// the first segment "/bas" equals baseUrl's last segment, so it is cut from
				// baseUrl. A startURL without a second '/' makes indexOf return -1 and substring
				// throw, which the catch records as an error.
				baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
			}
			// Parameters are joined with '&', relying on startURL already having a query part.
			// inputData is sent as URL-encoded JSON in "params", and "&parts=header" is always
			// added.
			String url = baseUrl + processInfo.startURL
					+ (inputData != null ? "&params=" + URLEncoder.encode(inputData.toString(), "UTF8") : "")
					+ "&parts=header";
			// The user's own credentials are used only when both user and pwd are given; otherwise
			// the admin POST path is used.
			HTTPResponseWrapper startProcessResponse = user != null && pwd != null
					? executeRESTPostRequest(log, rConfig, url, null, AUTHTARGET.CP4BA, user, pwd,
							"Start exposed processes with user '" + user + "'", null, null)
					: executeRESTPostRequest(log, rConfig, url, null, "Start exposed processes with admin user", null,
							null);
			// Only a 200 JSON reply counts as a started process.
			if (startProcessResponse.getResponseCode() != 200 || !startProcessResponse.isJSON()) {
				result.setError("Error starting exposed processes" + " - HTTP response code '"
						+ startProcessResponse.getResponseCode() + " "
						+ startProcessResponse.getReasonPhrase() + "'");
			} else {
				JSONObject respObj = startProcessResponse.getAsJSONObject();
				if (isFineLoggable)
					log.log(LogLevel.FINE, CLASSNAME, "startExposedProcessForUser",
							"Start exposed processes response:\n" + respObj.toString(1));
				result.setData(respObj);
			}
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "startExposedProcessForUser",
					"Could not start exposed process - " + "paAcronym '" + processInfo.processAppAcronym + "', "
							+ "processName '" + processInfo.display + "'" + " - Error: " + e + "\n" + Util.getStacktrace(e));
			result.setError("Could not start exposed process - " + "paAcronym '" + processInfo.processAppAcronym + "', "
					+ "processName '" + processInfo.display + "'" + " - Error: " + e);
			return result;
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "startExposedProcessForUser", System.currentTimeMillis() - start,
						"< Exiting");

		}

		return result;
	}

	/**
	 * Reads a case type's properties from a target object store into a CaseProperties tagged with
	 * solutionPrefix. HTTP failures and exceptions are stored as errors on the result.
	 */
	public static CaseProperties getCaseTypeInfo(ILog log, RetrievalConfig rConfig, String baseUrl, String tos,
			String solutionPrefix, String caseTypeName) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "getCaseTypeInfo", "> Entering");

		// These argument checks run before the try, so the IllegalArgumentException reaches the
		// caller, unlike HTTP errors.
		if (tos == null)
			throw new IllegalArgumentException("TOS input may not be null");
		if (caseTypeName == null)
			throw new IllegalArgumentException("CaseTypeName input may not be null");

		CaseProperties result = new CaseProperties(solutionPrefix);

		try {
			String url = baseUrl + String.format(GETCASETYPE, URLEncoder.encode(caseTypeName, "UTF8"),
					URLEncoder.encode(tos, "UTF8"));

			HTTPResponseWrapper caseTypePropsResponse = executeRESTGetRequest(log, rConfig, url, null,
					"Get infos for CaseType", null);

			if (caseTypePropsResponse.getResponseCode() != 200 || !caseTypePropsResponse.isJSON()) {
				result.setError("Error retrieving input variables for processes" + " - HTTP response code '"
						+ caseTypePropsResponse.getResponseCode() + " "
						+ caseTypePropsResponse.getReasonPhrase() + "'");
			} else {
				JSONObject respObj = caseTypePropsResponse.getAsJSONObject();
				if (isFineLoggable)
					log.log(LogLevel.FINE, CLASSNAME, "getCaseTypeInfo",
							"Get CaseType info response:\n" + respObj.toString(1));
				result.addCaseProperties(respObj);
			}
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "getCaseTypeInfo",
					"Could not get info for CaseType '" + caseTypeName + "'" 
							+ " in TOS '" + tos + "'" + " - Error: " + e + "\n"
							+ Util.getStacktrace(e));
			result.setError("Could not get info for CaseType '" + caseTypeName + "'" 
					+ " in TOS '" + tos + "'" + " - Error: " + e);
			return result;
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "getCaseTypeInfo", System.currentTimeMillis() - start,
						"< Exiting");
		}

		return result;
	}

	/**
	 * Admin variant: null user and password make createCaseForUser use the admin POST path.
	 */
	public static CreatedCase createCase(ILog log, RetrievalConfig rConfig, String baseUrl, String tos, String caseType,
			JSONArray inputData) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "startCase", "> Entering");
		try {
			return createCaseForUser(log, rConfig, baseUrl, tos, caseType, inputData, null, null);
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "startCase", System.currentTimeMillis() - start, "< Exiting");
		}
	}

	/**
	 * Creates a case of caseType in tos and returns a CreatedCase that holds either the reply data
	 * or an error; exceptions are caught and recorded.
	 */
	public static CreatedCase createCaseForUser(ILog log, RetrievalConfig rConfig, String baseUrl, String tos,
			String caseType, JSONArray inputData, String user, String pwd) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "startCaseForUser", "> Entering");
		CreatedCase result = new CreatedCase(user, tos, caseType);
		try {
			String url = baseUrl + CREATECASEPOST;
			// Body shape is {CaseType, TargetObjectStore, ReturnUpdates:false, Properties}.
			// org.json drops a key put with null, so a null inputData sends no Properties at all.
			JSONObject root = new JSONObject();
			root.put("CaseType", caseType);
			root.put("TargetObjectStore", tos);
			root.put("ReturnUpdates", false);
			root.put("Properties", inputData);

			HttpEntity httpEntity = new StringEntity(root.toString(), ContentType.APPLICATION_JSON);

			HTTPResponseWrapper createCaseResponse = user != null && pwd != null
					? executeRESTPostRequest(log, rConfig, url, null, AUTHTARGET.CP4BA, user, pwd,
							"Create case with user '" + user + "'", null, httpEntity)
					: executeRESTPostRequest(log, rConfig, url, null, "Create case with admin user", null, httpEntity);
			// Case creation is accepted only with 201 and a JSON body; 200 is reported as an
			// error.
			if (createCaseResponse.getResponseCode() != 201 || !createCaseResponse.isJSON()) {
				result.setError(
						"Error creating case" + " - HTTP response code '"
								+ createCaseResponse.getResponseCode() + " "
								+ createCaseResponse.getReasonPhrase() + "'");
			} else {
				JSONObject respObj = createCaseResponse.getAsJSONObject();
				if (isFineLoggable)
					log.log(LogLevel.FINE, CLASSNAME, "startCaseForUser",
							"Create case response:\n" + respObj.toString(1));
				result.setData(respObj);
			}
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "startCaseForUser",
					"Could not create case - " + "tos '" + tos + "', "
							+ "case type '" + caseType + "'" + " - Error: " + e
							+ "\n" + Util.getStacktrace(e));
			result.setError("Could not create case - " + "tos '" + tos + "', "
					+ "case type '" + caseType + "'" + " - Error: " + e);
			return result;
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "startCaseForUser", System.currentTimeMillis() - start,
						"< Exiting");
		}

		return result;
	}

	/**
	 * Admin variant; a csrfToken is still required, because getTasksForUser rejects null.
	 */
	public static UserTaskInfos getTasks(ILog log, RetrievalConfig rConfig, String baseUrl, String csrfToken,
			String piid, String modelName, List<TASKSTATE> states) {
		return getTasksForUser(log, rConfig, baseUrl, csrfToken, piid, modelName, states, null, null);
	}

	/**
	 * Lists user tasks filtered by model name, process instance id and states, always asking for
	 * data, actions and container data. The token is mandatory. The result is labelled with the
	 * acting user, or with the admin name from RetrievalConfig, and errors are recorded in it
	 * rather than thrown.
	 */
	public static UserTaskInfos getTasksForUser(ILog log, RetrievalConfig rConfig, String baseUrl, String csrfToken,
			String piid, String modelName, List<TASKSTATE> states, String user, String pwd) {

		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "getTasksForUser", "> Entering");
		// Checked before the try, so a missing token throws IllegalArgumentException to the caller
		// rather than ending up in the result.
		if (csrfToken == null)
			throw new IllegalArgumentException("CsrfToken may not be null");
		UserTaskInfos result = new UserTaskInfos(user != null ? user : rConfig.cp4baAdminUserName);
		try {
			// Each filter contributes a "name=value&" piece only when given. Example: modelName
			// null, piid "128", no states give
			// "process_id=128&optional_parts=data%2Cactions%2Ccontainer_data", with the commas
			// encoded as %2C.
			String modelStr = (modelName != null ? "model=" + URLEncoder.encode(modelName, "UTF8") : null);
			String processIdStr = (piid != null ? "process_id=" + URLEncoder.encode(piid, "UTF8") : null);
			String statesStr = (states != null ? TASKSTATE.toString(states, true) : null);
			String queryParams = (modelStr != null ? modelStr : "") + (modelStr != null ? "&" : "")
					+ (processIdStr != null ? processIdStr : "") + (processIdStr != null ? "&" : "")
					+ (statesStr != null ? statesStr : "") + (statesStr != null ? "&" : "") + "optional_parts="
					+ URLEncoder.encode("data,actions,container_data", "UTF8");

			String url = baseUrl + String.format(GETUSERTASKS, queryParams);
			// The per-user overload carries the user's credentials with AUTHTARGET.CP4BA; without
			// both user and pwd the admin GET path is used with the same token.
			HTTPResponseWrapper userTasksResponse = user != null && pwd != null
					? executeRESTGetRequest(log, rConfig, url, null, AUTHTARGET.CP4BA, user, pwd,
							"Get UserTasks for user '" + user + "'", csrfToken, null, false)
					: executeRESTGetRequest(log, rConfig, url, null, "Get UserTasks for admin user", csrfToken, null);
			if (userTasksResponse.getResponseCode() != 200 || !userTasksResponse.isJSON()) {
				// For JSON error replies, the server's error_message is pulled out and appended to
				// the error text.
				String errorMsg = userTasksResponse.isJSON()
						&& userTasksResponse.getAsJSONObject().has("error_message")
								? userTasksResponse.getAsJSONObject().getString("error_message") : "";
				result.setError("Error retrieving user tasks" + " - HTTP response code '"
						+ userTasksResponse.getResponseCode() + " "
						+ userTasksResponse.getReasonPhrase()
						+ (errorMsg != null ? " - " + errorMsg : ""));
			} else {
				JSONObject respObj = userTasksResponse.getAsJSONObject();
				if (isFineLoggable)
					log.log(LogLevel.FINE, CLASSNAME, "getTasksForUser",
							"Get UserTasks response:\n" + respObj.toString(1));
				// The whole reply is handed to addUserTasks, which turns it into the task list.
				result.addUserTasks(respObj);
			}
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "getTasksForUser",
					"Could not UserTasks - Error: "
							+ e + "\n" + Util.getStacktrace(e));
			result.setError("Could not get UserTasls - Error: " + e);
			return result;
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "getTasksForUser", System.currentTimeMillis() - start,
						"< Exiting");

		}
		return result;
	}

	/**
	 * Admin variant: null user and password make claimTaskForUser use the admin POST path.
	 */
	public static UserTaskInfo claimTask(ILog log, RetrievalConfig rConfig, String baseUrl, String csrfToken,
			UserTaskInfo userTask) {
		return claimTaskForUser(log, rConfig, baseUrl, csrfToken, userTask, null, null);
	}

	/**
	 * Claims userTask through a POST without a body and returns a new UserTaskInfo for the acting
	 * user. The passed task only supplies its id and display name and is not changed. Errors,
	 * including exceptions, are recorded on the returned object.
	 */
	public static UserTaskInfo claimTaskForUser(ILog log, RetrievalConfig rConfig, String baseUrl, String csrfToken,
			UserTaskInfo userTask, String user, String pwd) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "claimTaskForUser", "> Entering");

		UserTaskInfo result = new UserTaskInfo(user != null ? user : rConfig.cp4baAdminUserName);
		try {
			// The optional_parts list is appended literally, with unencoded commas, unlike the
			// encoded form used in getTasksForUser.
			String url = baseUrl + String.format(CLAIMUSERTASKPOST, userTask.id)
					+ "?optional_parts=data,actions,container_data";
			HTTPResponseWrapper claimUserTaskResponse = user != null && pwd != null
					? executeRESTPostRequest(log, rConfig, url, null, AUTHTARGET.CP4BA, user, pwd,
							"Claim task with user '" + user + "'", csrfToken, null)
					: executeRESTPostRequest(log, rConfig, url, null, "Claim task with admin user", csrfToken, null);
			// Only a 200 JSON reply counts as a successful claim; for JSON error replies the
			// server's error_message is added to the text.
			if (claimUserTaskResponse.getResponseCode() != 200 || !claimUserTaskResponse.isJSON()) {
				String errorMsg = claimUserTaskResponse.isJSON()
						&& claimUserTaskResponse.getAsJSONObject().has("error_message")
								? claimUserTaskResponse.getAsJSONObject().getString("error_message") : "";
				result.setError("Error claiming UserTask" + " - HTTP response code '"
						+ claimUserTaskResponse.getResponseCode() + " "
						+ claimUserTaskResponse.getReasonPhrase()
						+ (errorMsg != null ? " - " + errorMsg : ""));
			} else {
				JSONObject respObj = claimUserTaskResponse.getAsJSONObject();
				if (isFineLoggable)
					log.log(LogLevel.FINE, CLASSNAME, "claimTaskForUser",
							"Claim task response:\n" + respObj.toString(1));
				result.setData(respObj);
			}
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "claimTaskForUser",
					"Could not claim task - " + "id '" + userTask.id + "', "
							+ "displayName '" + userTask.displayName + "'" + " - Error: "
							+ e + "\n" + Util.getStacktrace(e));
			result.setError("Could not claim task - " + "id '" + userTask.id + "', "
					+ "displayName '" + userTask.displayName + "'" + " - Error: "
					+ e);
			return result;
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "claimTaskForUser", System.currentTimeMillis() - start,
						"< Exiting");

		}
		return result;
	}

	/**
	 * Admin variant: null user and password make completeTaskForUser use the admin POST path.
	 */
	public static UserTaskInfo completeTask(ILog log, RetrievalConfig rConfig, String baseUrl, String csrfToken,
			UserTaskInfo userTask, JSONArray outputData) {
		return completeTaskForUser(log, rConfig, baseUrl, csrfToken, userTask, outputData, null, null);
	}

	/**
	 * Completes userTask by posting its output data and returns a new UserTaskInfo for the acting
	 * user, filled from the reply or carrying an error. The passed task supplies only its id and
	 * display name.
	 */
	public static UserTaskInfo completeTaskForUser(ILog log, RetrievalConfig rConfig, String baseUrl, String csrfToken,
			UserTaskInfo userTask, JSONArray outputData, String user, String pwd) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable)
			log.log(LogLevel.FINE, CLASSNAME, "completeTaskForUser", "> Entering");
		UserTaskInfo result = new UserTaskInfo(user != null ? user : rConfig.cp4baAdminUserName);
		try {
			// Body shape is {"output": outputData}; a null outputData leaves "output" out because
			// org.json drops keys put with null.
			JSONObject root = new JSONObject();
			root.put("output", outputData);

			HttpEntity httpEntity = new StringEntity(root.toString(), ContentType.APPLICATION_JSON);

			String url = baseUrl + String.format(COMPLETEUSERTASKPOST, userTask.id)
					+ "?optional_parts=data,actions,container_data";
			HTTPResponseWrapper completeUserTaskResponse = user != null && pwd != null
					? executeRESTPostRequest(log, rConfig, url, null, AUTHTARGET.CP4BA, user, pwd,
							"Complete task with user '" + user + "'", csrfToken, httpEntity)
					: executeRESTPostRequest(log, rConfig, url, null, "Complete task with admin user", csrfToken,
							httpEntity);
			// Only a 200 JSON reply counts as completion; for JSON error replies the server's
			// error_message is appended to the text.
			if (completeUserTaskResponse.getResponseCode() != 200 || !completeUserTaskResponse.isJSON()) {
				String errorMsg = completeUserTaskResponse.isJSON()
						&& completeUserTaskResponse.getAsJSONObject().has("error_message")
								? completeUserTaskResponse.getAsJSONObject().getString("error_message") : "";
				result.setError("Error completing UserTask" + " - HTTP response code '"
						+ completeUserTaskResponse.getResponseCode() + " "
						+ completeUserTaskResponse.getReasonPhrase() + "'"
						+ (errorMsg != null ? " - " + errorMsg : ""));
			} else {
				JSONObject respObj = completeUserTaskResponse.getAsJSONObject();
				if (isFineLoggable)
					log.log(LogLevel.FINE, CLASSNAME, "completeTaskForUser",
							"Complete task response:\n" + respObj.toString(1));
				result.setData(respObj);
			}
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "completeTaskForUser",
					"Could not complete task - " + "id '" + userTask.id + "', "
							+ "displayName '" + userTask.displayName + "'" + " - Error: "
							+ e + "\n" + Util.getStacktrace(e));
			result.setError("Could not complete task - " + "id '" + userTask.id + "', "
					+ "displayName '" + userTask.displayName + "'" + " - Error: "
					+ e);
			return result;
		} finally {
			if (isFineLoggable)
				log.log(LogLevel.FINE, CLASSNAME, "completeTaskForUser", System.currentTimeMillis() - start,
						"< Exiting");

		}
		return result;
	}

	/**
	 * Sample run of the user-task flow. It builds a RetrievalConfig from inline JSON and gets a
	 * token for one user. It then lists that user's ready and completed tasks for process instance
	 * 128 and claims and completes each one, printing every result.
	 */
	public static void main(String[] args) {
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		HttpUtil.trustAllCerts();

		String rConfigJSON = "{\r\n" +
				" \"graphQLUrl\": \"https://cpd.cluster.example\",\r\n"
				+
				" \"otherData\": {\r\n" +
				"  \"cpeUrlPrefixStateless\": \"cpe-stless-ibm-cp4ba\",\r\n" +
				"  \"cpeUrlPrefixStateful\": \"cpe-ibm-cp4ba\"\r\n" +
				" },\r\n" +
				" \"cp4baVersionWithFP\": \"25.0.0-IF000\",\r\n" +
				" \"statefulBASReqs\": false,\r\n" +
				" \"cp4baVersion\": \"25.0.0\",\r\n" +
				" \"geo\": \"DEFAULT\",\r\n" +
				" \"cpdUrl\": \"https://cpd.cluster.example\",\r\n"
				+
				" \"protocol\": \"https://\",\r\n" +
				" \"readFromFile\": false,\r\n" +
				" \"cp4baAdminUserName\": \"cn=cp4badmin,dc=example,dc=com\",\r\n" +
				" \"ocpBaseUrl\": \"cluster.example\",\r\n"
				+
				" \"disableSSLCheck\": true,\r\n" +
				" \"basUrl\": \"https://cpd.cluster.example/bas\",\r\n"
				+
				" \"cp4baAdminPassword\": \"<ADMIN_PASSWORD>\",\r\n" +
				" \"cp4baAdminGroup\": \"cn=cp4badmins,dc=example,dc=com\",\r\n" +
				" \"cmisUrl\": \"https://cpd.cluster.example\",\r\n"
				+
				" \"iamIdentityUrl\": \"https://cp-console.cluster.example\"\r\n"
				+
				"}";
		JSONObject rConfigJSONObj = new JSONObject(rConfigJSON);
		// basUrl from this configuration becomes the base URL for every call below.
		RetrievalConfig rConfig = RetrievalConfig.readConfigForLocalUsageFromJSON(log, rConfigJSONObj);

		String baseUrl = rConfig.basUrl;
		String user = "usr001";
		String pwd = "<USER_PASSWORD>";

		String piid = "128";
		String modelName = null;
		// The comma-separated state names become the TASKSTATE filter passed to getTasksForUser.
		List<TASKSTATE> states = TASKSTATE.parseList("ready,completed");

		// Output data for completing task
		String outputDataStr = "[\r\n" +
				"    {\r\n" +
				"      \"name\": \"CombinedName\",\r\n" +
				"      \"data\": \"Jane Doe\"\r\n" +
				"    }\r\n" +
				"  ]";

		// Each name/data entry in this array is sent as the task output when every listed task is
		// completed.
		JSONArray outputData = new JSONArray(outputDataStr);

		// The token must come first, because getTasksForUser rejects a null token; the same token
		// is reused for every claim and completion.
		String csrfToken = getCsrfTokenForUser(log, rConfig, baseUrl, user, pwd);
		UserTaskInfos userTasks = getTasksForUser(log, rConfig, baseUrl, csrfToken, piid, modelName, states, user,
				pwd);
		System.out.println(userTasks);

		List<UserTaskInfo> userTasksList = userTasks.getUserTasks();
		// Each task is claimed before it is completed, and failures appear in the printed objects
		// rather than as exceptions. completeTaskForUser gets the original task object, since only
		// its id is used.
		for (UserTaskInfo task : userTasksList) {
			UserTaskInfo claimedTask = claimTaskForUser(log, rConfig, baseUrl, csrfToken, task, user, pwd);
			System.out.println(claimedTask);
			UserTaskInfo completedTask = completeTaskForUser(log, rConfig, baseUrl, csrfToken, task, outputData, user,
					pwd);
			System.out.println(completedTask);
		}
	}

}
