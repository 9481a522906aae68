/*
 * Sends REST calls to the Business Performance Center for dashboards and goals and to
 * Elasticsearch for indices and documents, and turns the answers into result objects, booleans or
 * null. Elasticsearch calls authenticate as IAF_ES, and dashboard and goal calls as CP4BA.
 * Single-name lookups fetch the full list and look the name up in its by-name map. The owner
 * update searches an index and then sends one update per matching hit. Path values are inserted
 * with String.format and are not URL-encoded.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bai;

import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.BaseCP4BAHttpRetriever;
import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;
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
 * Static helpers for the BAI REST endpoints: the Business Performance Center (dashboards and
 * goals, CP4BA authentication) and Elasticsearch (indices and documents, basic authentication).
 */
public class BAIManagerUtil extends BaseCP4BAHttpRetriever {

	/**
	 * Used as the logger name for this class's FINE entries.
	 */
	@SuppressWarnings("hiding")
	public static final String CLASSNAME = BAIManagerUtil.class.getName();

	private static final String DASHBOARDS = "/dashboards";
	private static final String DASHBOARD = "/dashboards/%s";
	/**
	 * keepId is formatted as the text true or false.
	 */
	private static final String IMPORTDASHBOARD = "/dashboards/import?keepId=%s";
	private static final String GOALS = "/goals";
	private static final String GOAL = "/goals/%s";
	/**
	 * format=json makes the _cat endpoint answer with a JSON array, which getIndices requires.
	 */
	private static final String ES_INDICES = "/_cat/indices?format=json";
	private static final String ES_COUNT = "/%s/_count";
	private static final String ES_SEARCH = "/%s/_search";
	/**
	 * Used with a match_all query, so it removes every document in the index.
	 */
	private static final String ES_DELETEALL = "/%s/_delete_by_query";
	private static final String ES_UPDATE = "/%s/_update/%s";
	/**
	 * Takes newline-delimited action and document lines, as built in importData.
	 */
	private static final String ES_BULK = "/%s/_bulk";

	private static List<Header> jsonHeaders() {
		return Arrays.asList(new Header[] { new BasicHeader("Content-Type", "application/json") });
	}

	/**
	 * Puts the code, the reason phrase and the raw body into one error text, which is used for
	 * logs and error results.
	 */
	private static String failure(HTTPResponseWrapper rsp) {
		return "response code '" + rsp.getResponseCode() + "', response phrase '" + rsp.getReasonPhrase() + "' Response: " + rsp.getAsString();
	}

	/**
	 * All indices, or null when Elasticsearch could not be reached. An answer other than 200 gives
	 * an Indices without success.
	 */
	public static Indices getIndices(ILog debug, RetrievalConfig rConfig, String esUrl) {
		HTTPResponseWrapper rsp;
		// Only this call catches runtime exceptions, turning an unreachable Elasticsearch into
		// null. The other methods here let such exceptions reach the caller.
		try {
			rsp = executeRESTGetRequest(debug, rConfig, esUrl + ES_INDICES, jsonHeaders(), AUTHTARGET.IAF_ES, "Get indices");
		} catch (RuntimeException e) {
			debug.log(LogLevel.FINE, CLASSNAME, "getIndices", "Error retrieving indices - " + e.getMessage());
			return null;
		}
		if (rsp.getResponseCode() == HttpURLConnection.HTTP_OK && rsp.isJSONArray()) {
			return new Indices(rsp.getAsJSONArray());
		}
		// Any other answer becomes an Indices that carries the failure text.
		return new Indices(failure(rsp));
	}

	public static boolean isIndexEmpty(ILog debug, RetrievalConfig rConfig, String esUrl, String indexName) {
		HTTPResponseWrapper rsp = executeRESTGetRequest(debug, rConfig, esUrl + String.format(ES_COUNT, indexName), jsonHeaders(), AUTHTARGET.IAF_ES, "Count documents");
		// A 200 without count reads as 0 and so counts as empty. Any other code counts as not
		// empty.
		return rsp.getResponseCode() == HttpURLConnection.HTTP_OK && rsp.getAsJSONObject().optLong("count", 0) == 0;
	}

	public static boolean deleteAllDocsFromIndex(ILog debug, RetrievalConfig rConfig, String esUrl, String indexName) {
		HTTPResponseWrapper rsp = executeRESTPostRequest(debug, rConfig, esUrl + String.format(ES_DELETEALL, indexName), jsonHeaders(), AUTHTARGET.IAF_ES, "Delete all documents",
				new StringEntity("{\"query\":{\"match_all\":{}}}", ContentType.APPLICATION_JSON));
		if (rsp.getResponseCode() != HttpURLConnection.HTTP_OK) {
			debug.log(LogLevel.FINE, CLASSNAME, "deleteAllDocsFromIndex", "Error deleting documents of index '" + indexName + "' - " + failure(rsp));
			return false;
		}
		return true;
	}

	/**
	 * Indexes the documents into the index with one bulk request. The counter of the result holds
	 * the number of documents sent.
	 */
	public static BAIOperationResult importData(ILog debug, RetrievalConfig rConfig, String esUrl, String indexName, JSONArray documents) {
		StringBuilder body = new StringBuilder();
		// Each document becomes an index action line followed by the document line, each ending in
		// a newline. Two documents make four lines, and the final newline that the bulk API needs
		// is always present.
		for (int i = 0; i < documents.length(); i++) {
			body.append("{\"index\":{}}\n").append(documents.getJSONObject(i).toString()).append("\n");
		}
		// Headers are null, and the x-ndjson content type is carried by the entity.
		HTTPResponseWrapper rsp = executeRESTPostRequest(debug, rConfig, esUrl + String.format(ES_BULK, indexName), null, AUTHTARGET.IAF_ES, "Import data",
				new StringEntity(body.toString(), ContentType.create("application/x-ndjson")));
		// A 200 can still report failed items through the top-level errors flag, and this treats
		// that as a failure of the whole import.
		if (rsp.getResponseCode() != HttpURLConnection.HTTP_OK || (rsp.isJSON() && rsp.getAsJSONObject().optBoolean("errors", false))) {
			return new BAIOperationResult("Error importing data into index '" + indexName + "' - " + failure(rsp));
		}
		BAIOperationResult result = new BAIOperationResult();
		// The counter is the number of documents sent, not a count confirmed per item.
		result.setCounter(documents.length());
		return result;
	}

	/**
	 * Sets the owner of every artifact in the store index that is not built in, not owned by the
	 * owner already and not named in excludeNames. The counter holds the number changed, the
	 * messages their names.
	 */
	public static BAIOperationResult updateOwnerForNonBuiltInArtifact(ILog debug, RetrievalConfig rConfig, String esUrl, String storeIndex, List<String> excludeNames, String owner, int maxSize) {
		HTTPResponseWrapper rsp = executeRESTPostRequest(debug, rConfig, esUrl + String.format(ES_SEARCH, storeIndex), jsonHeaders(), AUTHTARGET.IAF_ES, "Search artifacts",
				new StringEntity("{\"size\":" + maxSize + ",\"query\":{\"match_all\":{}}}", ContentType.APPLICATION_JSON));
		if (rsp.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return new BAIOperationResult("Error searching index '" + storeIndex + "' - " + failure(rsp));
		}
		BAIOperationResult result = new BAIOperationResult();
		int counter = 0;
		// Follows the search answer's hits.hits path. getJSONObject and getJSONArray throw if
		// either level is missing.
		JSONArray hits = rsp.getAsJSONObject().getJSONObject("hits").getJSONArray("hits");
		for (int i = 0; i < hits.length(); i++) {
			JSONObject hit = hits.getJSONObject(i);
			JSONObject source = hit.getJSONObject("_source");
			String name = source.optString("name");
			// Skips built-in artifacts, excluded names and artifacts the owner already has.
			// excludeNames and owner must not be null, since contains and equals are called on
			// them.
			if (source.optBoolean("builtIn", false) || excludeNames.contains(name) || owner.equals(source.optString("owner"))) continue;
			// A partial update that changes only the owner field of the document, found by its
			// _id.
			HTTPResponseWrapper updRsp = executeRESTPostRequest(debug, rConfig, esUrl + String.format(ES_UPDATE, storeIndex, hit.getString("_id")), jsonHeaders(), AUTHTARGET.IAF_ES, "Update owner",
					new StringEntity(new JSONObject().put("doc", new JSONObject().put("owner", owner)).toString(), ContentType.APPLICATION_JSON));
			if (updRsp.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Stops at the first failed update. Updates already made stay applied, and the
				// error result carries no count of them.
				return new BAIOperationResult("Error updating owner of '" + name + "' - " + failure(updRsp));
			}
			counter++;
			result.addMessage(name);
		}
		result.setCounter(counter);
		return result;
	}

	public static Dashboards getDashboards(ILog debug, RetrievalConfig rConfig, String bpcUrl, boolean onlyNonBuiltIn, List<String> excludeNames) {
		HTTPResponseWrapper rsp = executeRESTGetRequest(debug, rConfig, bpcUrl + DASHBOARDS, jsonHeaders(), AUTHTARGET.CP4BA, "Get dashboards");
		// Logs at FINE and returns null on failure, so callers must handle null.
		if (rsp.getResponseCode() != HttpURLConnection.HTTP_OK || !rsp.isJSONArray()) {
			debug.log(LogLevel.FINE, CLASSNAME, "getDashboards", "Error retrieving dashboards - " + failure(rsp));
			return null;
		}
		Dashboards dashboards = new Dashboards();
		JSONArray arr = rsp.getAsJSONArray();
		for (int i = 0; i < arr.length(); i++) {
			Dashboard dashboard = new Dashboard(arr.getJSONObject(i));
			// onlyNonBuiltIn drops built-in dashboards, and excludeNames may be null here.
			if ((onlyNonBuiltIn && dashboard.isBuiltIn()) || (excludeNames != null && excludeNames.contains(dashboard.name))) continue;
			dashboards.addDashboard(dashboard);
		}
		return dashboards;
	}

	public static Dashboard getDashboard(ILog debug, RetrievalConfig rConfig, String bpcUrl, String name) {
		// Fetches every dashboard without filters, so a lookup by name can find built-in ones too.
		Dashboards dashboards = getDashboards(debug, rConfig, bpcUrl, false, null);
		// Keeps a failed read (error) apart from a name that is absent (notFound).
		if (dashboards == null) return Dashboard.error(name, "Dashboards could not be retrieved");
		Dashboard dashboard = dashboards.dashboardsByName.get(name);
		return dashboard != null ? dashboard : Dashboard.notFound(name);
	}

	public static Dashboard getDashboardDetails(ILog debug, RetrievalConfig rConfig, String bpcUrl, String id) {
		HTTPResponseWrapper rsp = executeRESTGetRequest(debug, rConfig, bpcUrl + String.format(DASHBOARD, id), jsonHeaders(), AUTHTARGET.CP4BA, "Get dashboard details");
		if (rsp.getResponseCode() == HttpURLConnection.HTTP_OK && rsp.isJSON()) return new Dashboard(rsp.getAsJSONObject());
		// The name is null because only the id is known here.
		return Dashboard.error(null, failure(rsp));
	}

	public static Dashboard importDashboard(ILog debug, RetrievalConfig rConfig, String bpcUrl, boolean keepId, String fileContent) {
		HTTPResponseWrapper rsp = executeRESTPostRequest(debug, rConfig, bpcUrl + String.format(IMPORTDASHBOARD, keepId), jsonHeaders(), AUTHTARGET.CP4BA, "Import dashboard",
				new StringEntity(fileContent, ContentType.APPLICATION_JSON));
		// Accepts 200 or 201 with a JSON body.
		if ((rsp.getResponseCode() == HttpURLConnection.HTTP_OK || rsp.getResponseCode() == HttpURLConnection.HTTP_CREATED) && rsp.isJSON()) return new Dashboard(rsp.getAsJSONObject());
		return Dashboard.error(null, failure(rsp));
	}

	/**
	 * Writes the dashboard (with its changed visibility or visualizations) back.
	 */
	public static Dashboard updateDashboard(ILog debug, RetrievalConfig rConfig, String bpcUrl, Dashboard dashboard) {
		// PUTs the dashboard's whole JSON to its id, so any changes made to that JSON are what
		// gets written.
		HTTPResponseWrapper rsp = executeRESTPutRequest(debug, rConfig, bpcUrl + String.format(DASHBOARD, dashboard.id), jsonHeaders(), AUTHTARGET.CP4BA, "Update dashboard",
				new StringEntity(dashboard.getJSON().toString(), ContentType.APPLICATION_JSON));
		if (rsp.getResponseCode() == HttpURLConnection.HTTP_OK && rsp.isJSON()) return new Dashboard(rsp.getAsJSONObject());
		// The error keeps the dashboard's name for reporting.
		return Dashboard.error(dashboard.name, failure(rsp));
	}

	public static Dashboard deleteDashboard(ILog debug, RetrievalConfig rConfig, String bpcUrl, String id) {
		HTTPResponseWrapper rsp = executeRESTDeleteRequest(debug, rConfig, bpcUrl + String.format(DASHBOARD, id), jsonHeaders(), AUTHTARGET.CP4BA, "Delete dashboard", null);
		// On success the result is a not-found Dashboard, marking that it is gone.
		if (rsp.getResponseCode() == HttpURLConnection.HTTP_OK || rsp.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) return Dashboard.notFound(null);
		return Dashboard.error(null, failure(rsp));
	}

	/**
	 * All goals, or null when they could not be retrieved.
	 */
	public static Goals getGoals(ILog debug, RetrievalConfig rConfig, String bpcUrl, boolean onlyNonBuiltIn, List<String> excludeNames) {
		// Uses the same failure handling as getDashboards, logging and returning null.
		HTTPResponseWrapper rsp = executeRESTGetRequest(debug, rConfig, bpcUrl + GOALS, jsonHeaders(), AUTHTARGET.CP4BA, "Get goals");
		if (rsp.getResponseCode() != HttpURLConnection.HTTP_OK || !rsp.isJSONArray()) {
			debug.log(LogLevel.FINE, CLASSNAME, "getGoals", "Error retrieving goals - " + failure(rsp));
			return null;
		}
		Goals goals = new Goals();
		JSONArray arr = rsp.getAsJSONArray();
		for (int i = 0; i < arr.length(); i++) {
			Goal goal = new Goal(arr.getJSONObject(i));
			// Filters in the same way as getDashboards.
			if ((onlyNonBuiltIn && goal.isBuiltIn()) || (excludeNames != null && excludeNames.contains(goal.name))) continue;
			goals.addGoal(goal);
		}
		return goals;
	}

	public static Goal getGoal(ILog debug, RetrievalConfig rConfig, String bpcUrl, String name) {
		// Fetches every goal without filters before looking up the name.
		Goals goals = getGoals(debug, rConfig, bpcUrl, false, null);
		if (goals == null) return Goal.error(name, "Goals could not be retrieved");
		Goal goal = goals.goalsByName.get(name);
		return goal != null ? goal : Goal.notFound(name);
	}

	public static Goal createGoal(ILog debug, RetrievalConfig rConfig, String bpcUrl, JSONObject goalJSON) {
		HTTPResponseWrapper rsp = executeRESTPostRequest(debug, rConfig, bpcUrl + GOALS, jsonHeaders(), AUTHTARGET.CP4BA, "Create goal",
				new StringEntity(goalJSON.toString(), ContentType.APPLICATION_JSON));
		if ((rsp.getResponseCode() == HttpURLConnection.HTTP_OK || rsp.getResponseCode() == HttpURLConnection.HTTP_CREATED) && rsp.isJSON()) return new Goal(rsp.getAsJSONObject());
		// The error carries the name from the submitted JSON, which is empty when that key is
		// missing.
		return Goal.error(goalJSON.optString("name"), failure(rsp));
	}

	public static Goal deleteGoal(ILog debug, RetrievalConfig rConfig, String bpcUrl, String id) {
		HTTPResponseWrapper rsp = executeRESTDeleteRequest(debug, rConfig, bpcUrl + String.format(GOAL, id), jsonHeaders(), AUTHTARGET.CP4BA, "Delete goal", null);
		// On success the result is a not-found Goal, marking that it is gone.
		if (rsp.getResponseCode() == HttpURLConnection.HTTP_OK || rsp.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) return Goal.notFound(null);
		return Goal.error(null, failure(rsp));
	}
}
