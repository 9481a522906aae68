/*
 * Keeps all indices and their documents in memory only, so nothing outlives the process, unlike
 * Elasticsearch and the Business Performance Center.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the insights services: the Business Performance Center REST API (dashboards and
 * goals, under /bai-bpc) and its Elasticsearch (indices and documents, under /_cat and the
 * /icp4ba-bai... index paths). Dashboards and goals are kept as documents of the store indices
 * icp4ba-bai-store-dashboards and icp4ba-bai-store-goals, all in memory.
 */
public class BAIHandler extends StudioHandlerBase {

	static final String DASHBOARDS = "icp4ba-bai-store-dashboards";
	static final String GOALS = "icp4ba-bai-store-goals";
	private static final Pattern BPC = Pattern.compile("/bai-bpc/(dashboards|goals)(?:/([^/]+))?");
	private static final Pattern ES = Pattern.compile("/([^/_][^/]*)/(_count|_search|_delete_by_query|_bulk|_update)(?:/([^/]+))?");

	private final Map<String, Map<String, JSONObject>> indices = new LinkedHashMap<>();

	private synchronized Map<String, JSONObject> index(String name) {
		return indices.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	@Override
	protected synchronized boolean route(HttpExchange ex, String method, String path, Map<String, String> query, String body) throws IOException {
		Matcher m = BPC.matcher(path);
		if (m.matches()) return bpc(ex, method, m.group(1), m.group(2), query, body);
		if (path.startsWith("/_cat/indices") && "GET".equals(method)) {
			JSONArray arr = new JSONArray();
			indices.forEach((name, docs) -> arr.put(new JSONObject().put("index", name).put("docs.count", String.valueOf(docs.size()))));
			send(ex, 200, arr.toString());
			return true;
		}
		m = ES.matcher(path);
		if (!m.matches()) return false;
		// Any request that names an index creates that index, even a count or a search, where
		// Elasticsearch answers 404 for an index that does not exist.
		Map<String, JSONObject> docs = index(decode(m.group(1)));
		switch (m.group(2)) {
		case "_count":
			send(ex, 200, new JSONObject().put("count", docs.size()).toString());
			return true;
		case "_delete_by_query":
			// Deletes every document of the index, whatever query the body holds; Elasticsearch
			// deletes only the matches, and _count likewise counts them.
			int deleted = docs.size();
			docs.clear();
			send(ex, 200, new JSONObject().put("deleted", deleted).toString());
			return true;
		case "_search":
			// Reads only size from the body: query, sort and from are ignored, and hits come in
			// the order the documents were stored.
			int size = body.isEmpty() ? 10 : new JSONObject(body).optInt("size", 10);
			JSONArray hits = new JSONArray();
			docs.forEach((id, doc) -> { if (hits.length() < size) hits.put(new JSONObject().put("_id", id).put("_source", doc)); });
			send(ex, 200, new JSONObject().put("hits", new JSONObject().put("total", new JSONObject().put("value", docs.size())).put("hits", hits)).toString());
			return true;
		case "_update":
			JSONObject doc = docs.get(m.group(3));
			if (doc == null) return false;
			JSONObject changes = new JSONObject(body).getJSONObject("doc");
			changes.keySet().forEach(k -> doc.put(k, changes.get(k)));
			send(ex, 200, new JSONObject().put("_id", m.group(3)).put("result", "updated").toString());
			return true;
		default: // _bulk: action line, then document line
			// Reads only index actions, each paired with the next line; Elasticsearch also takes
			// create, update and delete, the last with no document line.
			String[] lines = body.split("\n");
			JSONArray items = new JSONArray();
			for (int i = 0; i + 1 < lines.length; i += 2) {
				JSONObject action = new JSONObject(lines[i]).getJSONObject("index");
				String id = action.optString("_id", UUID.randomUUID().toString());
				docs.put(id, new JSONObject(lines[i + 1]));
				items.put(new JSONObject().put("index", new JSONObject().put("_id", id).put("status", 201)));
			}
			send(ex, 200, new JSONObject().put("errors", false).put("items", items).toString());
			return true;
		}
	}

	private boolean bpc(HttpExchange ex, String method, String kind, String id, Map<String, String> query, String body) throws IOException {
		Map<String, JSONObject> store = index("dashboards".equals(kind) ? DASHBOARDS : GOALS);
		if (id == null && "GET".equals(method)) {
			JSONArray arr = new JSONArray();
			store.values().forEach(doc -> arr.put("goals".equals(kind) ? withDashboardName(doc) : doc));
			send(ex, 200, arr.toString());
			return true;
		}
		if (("import".equals(id) || (id == null && "goals".equals(kind))) && "POST".equals(method)) {
			JSONObject doc = new JSONObject(body);
			if (!(doc.has("id") && "true".equals(query.get("keepId")))) doc.put("id", UUID.randomUUID().toString());
			if (store.values().stream().anyMatch(d -> d.optString("name").equals(doc.optString("name")))) {
				send(ex, 409, new JSONObject().put("error", "'" + doc.optString("name") + "' already exists").toString());
				return true;
			}
			store.put(doc.getString("id"), doc);
			send(ex, 201, doc.toString());
			return true;
		}
		if (id == null || !store.containsKey(id)) return false;
		if ("GET".equals(method)) {
			send(ex, 200, store.get(id).toString());
		} else if ("PUT".equals(method)) {
			JSONObject doc = new JSONObject(body).put("id", id);
			store.put(id, doc);
			send(ex, 200, doc.toString());
		} else if ("DELETE".equals(method)) {
			store.remove(id);
			send(ex, 204, null);
		} else {
			return false;
		}
		return true;
	}

	/** A goal as listed: with the name of the first dashboard that shows it, if any. */
	private JSONObject withDashboardName(JSONObject goal) {
		JSONObject result = new JSONObject(goal.toString());
		for (JSONObject dashboard : index(DASHBOARDS).values()) {
			JSONArray visualizations = dashboard.optJSONArray("visualizations");
			for (int i = 0; visualizations != null && i < visualizations.length(); i++) {
				JSONArray goals = visualizations.getJSONObject(i).optJSONArray("goals");
				if (goals != null && goals.toList().contains(goal.getString("id"))) return result.put("dashboardName", dashboard.optString("name"));
			}
		}
		return result;
	}
}
