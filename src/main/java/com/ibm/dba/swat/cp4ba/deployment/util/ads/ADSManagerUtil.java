/*
 * Builds decision designer, build and runtime REST calls from path templates, sends them through
 * the inherited request methods, and turns the answers into result objects, strings, booleans or
 * null. Every templated path is filled by url, which URL-encodes each value before formatting, so
 * ids and names with reserved characters stay inside one segment or query value. Designer and
 * build calls authenticate as CP4BA, and the runtime deployed and storage calls as
 * ADS_RUNTIME_REST. commitChanges and the two wait methods sleep between polls, so they block the
 * calling thread for up to maxPolls times the delay.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ConnectWithGitResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADS_PRJ;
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

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Static helpers for the decision designer (projects' decision services, Git connection, history,
 * versions, machine learning providers, deployment) and the decision runtime's storage. The
 * build status of a deployment is read from the studio's base URL.
 */
public class ADSManagerUtil extends BaseCP4BAHttpRetriever {

	/**
	 * Used as the logger name for the FINE entries written by logFailure.
	 */
	@SuppressWarnings("hiding")
	public static final String CLASSNAME = ADSManagerUtil.class.getName();

	private static final String STATUS = "/ads/designer/v1/status";
	private static final String GITAUTOCONNECT = "/ads/designer/v1/git/autoconnect";
	/**
	 * PROJECT's %s is always the project id, so every template built on it takes the id as its
	 * first value and any further values in the order of their %s.
	 */
	private static final String PROJECT = "/ads/designer/v1/projects/%s";
	private static final String DECISIONSERVICES = PROJECT + "/decisionServices";
	private static final String MODEL = PROJECT + "/decisionServices/%s/models/%s";
	private static final String PREDICT = MODEL + "/predict";
	private static final String IMPORT = PROJECT + "/import";
	private static final String GIT = PROJECT + "/git";
	private static final String HISTORY = PROJECT + "/history";
	private static final String CHANGES = PROJECT + "/changes";
	private static final String COMMITS = PROJECT + "/commits";
	private static final String COMMIT = PROJECT + "/commits/%s";
	private static final String VERSIONS = PROJECT + "/versions";
	private static final String VALIDATEVERSION = PROJECT + "/versions/validate";
	private static final String MLPROVIDERS = PROJECT + "/mlProviders";
	private static final String TESTMLPROVIDER = PROJECT + "/mlProviders/test";
	private static final String DEPLOY = PROJECT + "/deploy";
	private static final String UNDEPLOY = PROJECT + "/undeploy";
	/**
	 * Build paths are appended to the base URL passed in as basUrl, not to the designer URL the
	 * other project calls use.
	 */
	private static final String BUILDSTATUS = "/ads/build/v1/projects/%s/versions/%s/status";
	/**
	 * folder and operation are query values, and url encodes them like the path values. The
	 * details methods pass deploy or undeploy as the operation.
	 */
	private static final String BUILDDETAILS = "/ads/build/v1/projects/%s/versions/%s/details?folder=%s&operation=%s";
	private static final String RUNTIMEDEPLOYED = "/ads/runtime/v1/deployed?folder=%s";
	/**
	 * deleteStorageArtifact appends a third segment, so the full path is
	 * storage/{kind}/{space}/{name}.
	 */
	private static final String RUNTIMESTORAGE = "/ads/runtime/v1/storage/%s/%s";

	/**
	 * Builds a new JSON Content-Type header list on every call. importDecisionService and
	 * importData pass null headers instead.
	 */
	private static List<Header> jsonHeaders() {
		return Arrays.asList(new Header[] { new BasicHeader("Content-Type", "application/json") });
	}

	private static StringEntity json(JSONObject json) {
		return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
	}

	/**
	 * Each value goes through String.valueOf before encoding, so a null value becomes the text
	 * null rather than failing. For url(base, COMMIT, "p 1", "c/2"), both values are encoded and
	 * placed into the template, and then base is prepended unencoded.
	 */
	private static String url(String baseUrl, String template, Object... values) {
		Object[] encoded = new Object[values.length];
		for (int i = 0; i < values.length; i++) encoded[i] = HttpUtil.urlEncode(String.valueOf(values[i]));
		return baseUrl + String.format(template, encoded);
	}

	/**
	 * Every designer GET goes through here, with the JSON header and CP4BA authentication.
	 */
	private static HTTPResponseWrapper get(ILog debug, RetrievalConfig rConfig, String url, String description) {
		return executeRESTGetRequest(debug, rConfig, url, jsonHeaders(), AUTHTARGET.CP4BA, description);
	}

	private static HTTPResponseWrapper post(ILog debug, RetrievalConfig rConfig, String url, String description, JSONObject body) {
		return executeRESTPostRequest(debug, rConfig, url, jsonHeaders(), AUTHTARGET.CP4BA, description, json(body));
	}

	/**
	 * Counts both 200 and 201 as success. Every other code counts as failure, 204 included.
	 */
	private static boolean isOK(HTTPResponseWrapper rsp) {
		return rsp.getResponseCode() == HttpURLConnection.HTTP_OK || rsp.getResponseCode() == HttpURLConnection.HTTP_CREATED;
	}

	/**
	 * Writes only when FINE is enabled for this class, so the response text is not built
	 * otherwise.
	 */
	private static void logFailure(ILog debug, String method, HTTPResponseWrapper rsp) {
		if (debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, method, "Request failed - " + rsp.toString(false));
	}

	/**
	 * "OK" when the designer answers, else the reason.
	 */
	public static String testADSConnection(ILog debug, RetrievalConfig rConfig, String adsUrl) {
		// Uses a plain concatenation instead of url because the status path has no values to
		// encode.
		HTTPResponseWrapper rsp = get(debug, rConfig, adsUrl + STATUS, "Test ADS connection");
		// On a JSON success this returns the status field, or the raw body when that field is
		// missing. Any other answer returns the response's description.
		return isOK(rsp) && rsp.isJSON() ? rsp.getAsJSONObject().optString("status", rsp.getAsString()) : rsp.toString(false);
	}

	public static boolean isAutomaticGitConnectConfigured(ILog debug, RetrievalConfig rConfig, String adsUrl) {
		HTTPResponseWrapper rsp = get(debug, rConfig, adsUrl + GITAUTOCONNECT, "Get automatic Git connection setting");
		// A failed call, a non-JSON body or a missing enabled key all give false, so errors read
		// as not configured.
		return isOK(rsp) && rsp.isJSON() && rsp.getAsJSONObject().optBoolean("enabled", false);
	}

	public static DecisionServices getDecisionServices(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj) {
		HTTPResponseWrapper rsp = get(debug, rConfig, url(adsUrl, DECISIONSERVICES, prj.id), "Get decision services");
		// Anything but a successful JSON array becomes a DecisionServices that carries the
		// response text as its error.
		if (!isOK(rsp) || !rsp.isJSONArray()) return new DecisionServices(rsp.toString(false));
		DecisionServices result = new DecisionServices();
		result.setJSON(rsp.getAsJSONArray());
		return result;
	}

	public static HasDecisionServiceResult hasDecisionService(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String name) {
		// Reads the full list again on each call.
		DecisionServices decisionServices = getDecisionServices(debug, rConfig, adsUrl, prj);
		// A read failure is reported as an error result instead of as false.
		if (decisionServices.isFailure()) return new HasDecisionServiceResult(decisionServices.getErrorMessage());
		return new HasDecisionServiceResult(decisionServices.hasDecisionService(name));
	}

	public static ImportDecisionServiceResult importDecisionService(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String fileName, byte[] content) {
		// Sends the bytes as a multipart part named file, with the given file name and an
		// octet-stream type. Headers are null here rather than the JSON header.
		HTTPResponseWrapper rsp = executeRESTPostRequest(debug, rConfig, url(adsUrl, IMPORT, prj.id), null, AUTHTARGET.CP4BA, "Import decision service",
				MultipartEntityBuilder.create().addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM, fileName).build());
		// A failed or non-JSON answer yields an ImportDecisionServiceResult built from the
		// response text.
		if (!isOK(rsp) || !rsp.isJSON()) return new ImportDecisionServiceResult(rsp.toString(false));
		ImportDecisionServiceResult result = new ImportDecisionServiceResult();
		result.setJSON(rsp.getAsJSONObject());
		return result;
	}

	/**
	 * The URL of the Git repository the project is connected to, or null.
	 */
	public static String getConncectedGitRepo(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj) {
		HTTPResponseWrapper rsp = get(debug, rConfig, url(adsUrl, GIT, prj.id), "Get connected Git repository");
		// Null covers both a project with no remoteUri and a failed or non-JSON call.
		return isOK(rsp) && rsp.isJSON() ? rsp.getAsJSONObject().optString("remoteUri", null) : null;
	}

	public static ConnectWithGitResult connectWithGit(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String gitRepoUrl, String token) {
		// The repository URL and token go in the JSON body. ConnectWithGitResult gets the raw
		// response, failures included, with no status check here.
		return new ConnectWithGitResult(post(debug, rConfig, url(adsUrl, GIT, prj.id), "Connect with Git", new JSONObject().put("remoteUri", gitRepoUrl).put("token", token)));
	}

	public static ChangeHistory getChangeHistory(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj) {
		HTTPResponseWrapper rsp = get(debug, rConfig, url(adsUrl, HISTORY, prj.id), "Get change history");
		// A failure is logged at FINE and returns null, so callers must check for null.
		if (isOK(rsp) && rsp.isJSON()) return new ChangeHistory(rsp.getAsJSONObject());
		logFailure(debug, "getChangeHistory", rsp);
		return null;
	}

	/**
	 * Shared by validateCreateVersionData and createVersion, so the data that is validated is
	 * exactly the data that createVersion later posts.
	 */
	private static JSONObject versionData(ChangeHistory.Object commit, String description, String tagName) {
		return new JSONObject().put("commit", commit.commit).put("description", description).put("tagName", tagName);
	}

	/**
	 * null when the version can be created, else the reason it cannot.
	 */
	public static String validateCreateVersionData(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, ChangeHistory.Object commit, String description, String tagName) {
		HTTPResponseWrapper rsp = post(debug, rConfig, url(adsUrl, VALIDATEVERSION, prj.id), "Validate version", versionData(commit, description, tagName));
		// Any 200 or 201 means valid, whatever the body says.
		if (isOK(rsp)) return null;
		// On failure the reason is the JSON message, then the raw body when message is missing,
		// and for a non-JSON body the response description.
		return rsp.isJSON() ? rsp.getAsJSONObject().optString("message", rsp.getAsString()) : rsp.toString(false);
	}

	public static Version createVersion(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, ChangeHistory.Object commit, String description, String tagName) {
		HTTPResponseWrapper rsp = post(debug, rConfig, url(adsUrl, VERSIONS, prj.id), "Create version", versionData(commit, description, tagName));
		// The returned Version still needs its success flag checked, because a JSON answer without
		// tagName gives success false.
		if (isOK(rsp) && rsp.isJSON()) return new Version(rsp.getAsJSONObject());
		logFailure(debug, "createVersion", rsp);
		return null;
	}

	public static Versions getVersions(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj) {
		HTTPResponseWrapper rsp = get(debug, rConfig, url(adsUrl, VERSIONS, prj.id), "Get versions");
		// A successful array becomes a Versions with success true, and any other answer becomes a
		// Versions that carries the response text.
		return isOK(rsp) && rsp.isJSONArray() ? new Versions(rsp.getAsJSONArray()) : new Versions(rsp.toString(false));
	}

	/**
	 * The number of changes not yet committed to the project's Git repository, or -1.
	 */
	public static int getUncommittedChanges(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj) {
		HTTPResponseWrapper rsp = get(debug, rConfig, url(adsUrl, CHANGES, prj.id), "Get uncommitted changes");
		// -1 stands both for a failed call and for a JSON answer without count, so the two cases
		// look the same to the caller.
		return isOK(rsp) && rsp.isJSON() ? rsp.getAsJSONObject().optInt("count", -1) : -1;
	}

	/**
	 * Commits the project's changes and polls until the commit is no longer in progress; returns
	 * the last state ("completed" on success) or null when the commit could not be started.
	 */
	public static String commitChanges(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String message, int maxPolls, int delayBetweenPolls) {
		// Starts the commit with only the message in the body.
		HTTPResponseWrapper rsp = post(debug, rConfig, url(adsUrl, COMMITS, prj.id), "Commit changes", new JSONObject().put("message", message));
		// A failed or non-JSON start is logged and gives null.
		if (!isOK(rsp) || !rsp.isJSON()) {
			logFailure(debug, "commitChanges", rsp);
			return null;
		}
		JSONObject commit = rsp.getAsJSONObject();
		// Polling stops once state is anything other than inProgress, a missing state included, or
		// after maxPolls polls. With maxPolls 0 the first answer's state is returned as is, and
		// with maxPolls 3 and a delay of 5 the sleeps total at most 15 seconds.
		for (int poll = 0; "inProgress".equals(commit.optString("state")) && poll < maxPolls; poll++) {
			try {
				// The seconds are multiplied as a long, so a large delay does not overflow int.
				Thread.sleep(delayBetweenPolls * 1000L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops polling, which returns the last state
				// seen, still inProgress.
				Thread.currentThread().interrupt();
				break;
			}
			// The id is read from the latest commit object, and getString throws a JSONException
			// when id is missing.
			rsp = get(debug, rConfig, url(adsUrl, COMMIT, prj.id, commit.getString("id")), "Get commit");
			// A failed poll returns null, the same result as a commit that could not be started.
			if (!isOK(rsp) || !rsp.isJSON()) return null;
			commit = rsp.getAsJSONObject();
		}
		// This can still be inProgress when the polls ran out.
		return commit.optString("state", null);
	}

	/**
	 * The provider with the name, or null. With refresh the designer reads its providers anew.
	 */
	public static MLProvider getMLProvider(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String name, boolean refresh) {
		// The refresh query is appended after url has encoded the path.
		HTTPResponseWrapper rsp = get(debug, rConfig, url(adsUrl, MLPROVIDERS, prj.id) + (refresh ? "?refresh=true" : ""), "Get ML providers");
		if (!isOK(rsp) || !rsp.isJSONArray()) return null;
		// The first provider whose name matches exactly is returned. name must not be null,
		// because equals is called on it.
		for (int i = 0; i < rsp.getAsJSONArray().length(); i++) {
			MLProvider provider = new MLProvider(rsp.getAsJSONArray().getJSONObject(i));
			if (name.equals(provider.name)) return provider;
		}
		return null;
	}

	private static JSONObject mlProvider(String type, String name, String url) {
		// The provider name doubles as its displayName.
		return new JSONObject().put("type", type).put("name", name).put("displayName", name).put("url", url);
	}

	public static boolean testConnectionToMLServer(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String type, String name, String mlServiceUrl) {
		HTTPResponseWrapper rsp = post(debug, rConfig, url(adsUrl, TESTMLPROVIDER, prj.id), "Test ML provider", mlProvider(type, name, mlServiceUrl));
		// Only a JSON answer with success true counts. A missing flag counts as false.
		return isOK(rsp) && rsp.isJSON() && rsp.getAsJSONObject().optBoolean("success", false);
	}

	public static MLProvider connectToMLServer(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String type, String name, String mlServiceUrl) {
		HTTPResponseWrapper rsp = post(debug, rConfig, url(adsUrl, MLPROVIDERS, prj.id), "Add ML provider", mlProvider(type, name, mlServiceUrl));
		// Returns the provider built from the answer, or null for any failure.
		return isOK(rsp) && rsp.isJSON() ? new MLProvider(rsp.getAsJSONObject()) : null;
	}

	/**
	 * The ML binding of a model of a decision service (provider, model and deployment), or null
	 * when the model does not exist.
	 */
	public static JSONObject getModelBinding(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String decisionService, String model) {
		HTTPResponseWrapper rsp = get(debug, rConfig, url(adsUrl, MODEL, prj.id, decisionService, model), "Get model binding");
		// Null also covers a failed call and a non-JSON body, not only a missing model.
		return isOK(rsp) && rsp.isJSON() ? rsp.getAsJSONObject() : null;
	}

	public static boolean setModelBinding(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String decisionService, String model, JSONObject binding) {
		// PUTs the whole binding object and judges the result by status code alone, logging a
		// failure at FINE.
		HTTPResponseWrapper rsp = executeRESTPutRequest(debug, rConfig, url(adsUrl, MODEL, prj.id, decisionService, model), jsonHeaders(), AUTHTARGET.CP4BA, "Set model binding", json(binding));
		if (!isOK(rsp)) logFailure(debug, "setModelBinding", rsp);
		return isOK(rsp);
	}

	/**
	 * The prediction the bound ML model gives for the input, or null.
	 */
	public static JSONObject testPrediction(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String decisionService, String model, String input) {
		// input is sent as a JSON entity exactly as given and is not parsed first.
		HTTPResponseWrapper rsp = executeRESTPostRequest(debug, rConfig, url(adsUrl, PREDICT, prj.id, decisionService, model), jsonHeaders(), AUTHTARGET.CP4BA, "Test prediction",
				new StringEntity(input, ContentType.APPLICATION_JSON));
		return isOK(rsp) && rsp.isJSON() ? rsp.getAsJSONObject() : null;
	}

	private static JSONObject deployment(String folder, String version) {
		return new JSONObject().put("folder", folder).put("version", version);
	}

	/**
	 * The outcome is judged by status code alone. Progress is followed through
	 * waitForDeploymentCompletion on the build endpoint.
	 */
	public static boolean deployProject(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String folder, String version) {
		HTTPResponseWrapper rsp = post(debug, rConfig, url(adsUrl, DEPLOY, prj.id), "Deploy decision project", deployment(folder, version));
		if (!isOK(rsp)) logFailure(debug, "deployProject", rsp);
		return isOK(rsp);
	}

	public static boolean undeployProject(ILog debug, RetrievalConfig rConfig, String adsUrl, ADS_PRJ prj, String folder, String version) {
		// Posts the same folder and version body as deployProject to the undeploy path.
		HTTPResponseWrapper rsp = post(debug, rConfig, url(adsUrl, UNDEPLOY, prj.id), "Undeploy decision project", deployment(folder, version));
		if (!isOK(rsp)) logFailure(debug, "undeployProject", rsp);
		return isOK(rsp);
	}

	/**
	 * The build results of the project version, or null when they could not be read.
	 */
	public static DeploymentStatus getDeploymentStatus(ILog debug, RetrievalConfig rConfig, String basUrl, ADS_PRJ prj, String version) {
		// Uses basUrl with the build path, not the designer URL.
		HTTPResponseWrapper rsp = get(debug, rConfig, url(basUrl, BUILDSTATUS, prj.id, version), "Get deployment status");
		if (isOK(rsp) && rsp.isJSON()) return new DeploymentStatus(rsp.getAsJSONObject());
		logFailure(debug, "getDeploymentStatus", rsp);
		return null;
	}

	public static DeploymentStatus waitForDeploymentCompletion(ILog debug, RetrievalConfig rConfig, String basUrl, ADS_PRJ prj, String decisionService, String version, int maxPolls,
			int delayBetweenPolls) {
		return waitForBuild(debug, rConfig, basUrl, prj, decisionService, version, maxPolls, delayBetweenPolls, true);
	}

	public static DeploymentStatus waitForUndeploymentCompletion(ILog debug, RetrievalConfig rConfig, String basUrl, ADS_PRJ prj, String decisionService, String version, int maxPolls,
			int delayBetweenPolls) {
		return waitForBuild(debug, rConfig, basUrl, prj, decisionService, version, maxPolls, delayBetweenPolls, false);
	}

	/**
	 * Reads the status once, then polls until the decision service is deployed or undeployed
	 * (depending on deploy) or has failed, or until maxPolls polls are used. A null status from a
	 * failed read keeps the loop going. With maxPolls 10 and a delay of 3, it makes at most ten
	 * more reads after the first, with 30 seconds of sleep in total.
	 */
	private static DeploymentStatus waitForBuild(ILog debug, RetrievalConfig rConfig, String basUrl, ADS_PRJ prj, String decisionService, String version, int maxPolls,
			int delayBetweenPolls, boolean deploy) {
		DeploymentStatus status = getDeploymentStatus(debug, rConfig, basUrl, prj, version);
		for (int poll = 0; poll < maxPolls && (status == null || !(deploy ? status.isSuccessfullyDeployed(decisionService) || status.isFailed(decisionService)
				: status.isSuccessfullyUndeployed(decisionService) || status.isFailed(decisionService))); poll++) {
			try {
				Thread.sleep(delayBetweenPolls * 1000L);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and returns the last status read.
				Thread.currentThread().interrupt();
				break;
			}
			status = getDeploymentStatus(debug, rConfig, basUrl, prj, version);
		}
		// A status built from an empty JSON object replaces null, so callers never receive null
		// even when every read failed.
		return status != null ? status : new DeploymentStatus(new JSONObject());
	}

	public static DeploymentStatusDetails getDeploymentStatusDetails(ILog debug, RetrievalConfig rConfig, String basUrl, ADS_PRJ prj, String folder, String version) {
		// The operation value deploy selects the deployment details. DeploymentStatusDetails
		// interprets the raw response, failures included.
		return new DeploymentStatusDetails(get(debug, rConfig, url(basUrl, BUILDDETAILS, prj.id, version, folder, "deploy"), "Get deployment details"));
	}

	public static DeploymentStatusDetails getUndeploymentStatusDetails(ILog debug, RetrievalConfig rConfig, String basUrl, ADS_PRJ prj, String folder, String version) {
		return new DeploymentStatusDetails(get(debug, rConfig, url(basUrl, BUILDDETAILS, prj.id, version, folder, "undeploy"), "Get undeployment details"));
	}

	public static DeployedDecisions getDeployedDecisionServicesOnRuntime(ILog debug, RetrievalConfig rConfig, String adsUrl, String folder) {
		// The folder goes into the query string. This call authenticates as ADS_RUNTIME_REST
		// instead of CP4BA.
		return new DeployedDecisions(executeRESTGetRequest(debug, rConfig, url(adsUrl, RUNTIMEDEPLOYED, folder), jsonHeaders(), AUTHTARGET.ADS_RUNTIME_REST, "Get deployed decision services"));
	}

	/**
	 * The space the artifact is stored under is taken as "embedded" when none is given.
	 */
	public static DeletedStorageArtifact deleteDeployedDecisionServicesMetadataOnRuntime(ILog debug, RetrievalConfig rConfig, String baseUrl, String space, String name) {
		// Differs from the archive deletion only in the kind segment metadata.
		return deleteStorageArtifact(debug, rConfig, baseUrl, "metadata", space, name);
	}

	public static DeletedStorageArtifact deleteDeployedDecisionServicesArchiveOnRuntime(ILog debug, RetrievalConfig rConfig, String baseUrl, String space, String name) {
		return deleteStorageArtifact(debug, rConfig, baseUrl, "archive", space, name);
	}

	private static DeletedStorageArtifact deleteStorageArtifact(ILog debug, RetrievalConfig rConfig, String baseUrl, String kind, String space, String name) {
		// With kind archive, space null and name X, the path ends in /storage/archive/embedded/X.
		// DeletedStorageArtifact treats a 404 as not found rather than as an error.
		return new DeletedStorageArtifact(executeRESTDeleteRequest(debug, rConfig, url(baseUrl, RUNTIMESTORAGE + "/%s", kind, space != null ? space : "embedded", name), jsonHeaders(),
				AUTHTARGET.ADS_RUNTIME_REST, "Delete " + kind, null));
	}
}
