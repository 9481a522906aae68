package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the document processing designer's project services (under /adp/v1): the Git
 * server connection of the instance, designer projects bootstrapped from studio projects, their
 * document types (with deployment mark and properties), versions and deployments. All in memory;
 * versions and deployments complete at once. A Git connection is tested and set only when its URL
 * names the Git stand-in of the same front door, which knows its access token and organization.
 */
public class DocumentProcessingHandler extends StudioHandlerBase {

	private static final Pattern PROJECT = Pattern.compile("/adp/v1/projects/([^/]+)(?:/(bootstrap|documentTypes|versions)(?:/([^/]+)(/deploy)?)?)?");

	private final GitServerHandler git;
	private JSONObject gitConnection = new JSONObject();
	/** Designer projects by studio project id. */
	private final Map<String, JSONObject> projects = new LinkedHashMap<>();

	public DocumentProcessingHandler(GitServerHandler git) {
		this.git = git;
	}

	private JSONObject byCAProjectId(String caProjectId) {
		return projects.values().stream().filter(p -> caProjectId.equals(p.getString("caProjectId"))).findFirst().orElse(null);
	}

	@Override
	protected synchronized boolean route(HttpExchange ex, String method, String path, Map<String, String> query, String body) throws IOException {
		if ("/adp/v1/git/connection".equals(path) && "GET".equals(method)) {
			send(ex, 200, gitConnection.toString());
			return true;
		}
		if (path.startsWith("/adp/v1/git/connection")) {
			JSONObject request = new JSONObject(body);
			for (String key : new String[] { "serverType", "serverUrl", "userName", "token", "orgName" }) {
				if (request.optString(key, "").isEmpty()) {
					send(ex, 400, new JSONObject().put("apiStatus", "INVALID").put("apiErrorMessage", "'" + key + "' is missing").toString());
					return true;
				}
			}
			URI server = URI.create(request.getString("serverUrl"));
			// Only a server on this machine passes, at the front door's own port and at its root
			// or /api/v1. Any other URL is refused without any attempt to reach a Git server
			// there.
			String refusal = server.getPort() != ex.getLocalAddress().getPort() || !("localhost".equals(server.getHost()) || "127.0.0.1".equals(server.getHost()))
					|| !server.getPath().replaceAll("/+$", "").matches("(/api/v1)?") ? "no Git server at '" + server + "'" : git.refusal(request.getString("token"), request.getString("orgName"));
			if (refusal != null) {
				send(ex, 400, new JSONObject().put("apiStatus", "INVALID").put("apiErrorMessage", refusal).toString());
				return true;
			}
			if ("PUT".equals(method)) {
				gitConnection = new JSONObject().put("serverType", request.getString("serverType")).put("serverUrl", request.getString("serverUrl")).put("orgName", request.getString("orgName"));
			}
			send(ex, 200, new JSONObject().put("status", "OK").put("message", ("PUT".equals(method) ? "Connected to " : "Can connect to ") + request.getString("serverUrl")).toString());
			return true;
		}
		if ("/adp/v1/projects".equals(path)) {
			send(ex, 200, new JSONArray(projects.values()).toString());
			return true;
		}
		Matcher m = PROJECT.matcher(path);
		if (!m.matches()) return false;
		String id = decode(m.group(1));
		if ("bootstrap".equals(m.group(2)) && "POST".equals(method)) {
			JSONObject request = new JSONObject(body);
			boolean isNew = !projects.containsKey(id);
			if (isNew) {
				projects.put(id, new JSONObject().put("projectTitle", request.optString("projectTitle")).put("caProjectId", UUID.randomUUID().toString()).put("caProjectStatus", "ready")
						.put("documentTypes", new JSONObject()).put("versions", new JSONArray()));
			}
			send(ex, 200, projects.get(id).put("isNewProject", isNew).toString());
			return true;
		}
		if (m.group(2) == null) {
			if (!projects.containsKey(id)) return false;
			send(ex, 200, projects.get(id).toString());
			return true;
		}
		JSONObject project = byCAProjectId(id);
		if (project == null) return false;
		String item = m.group(3) == null ? null : decode(m.group(3));
		if ("documentTypes".equals(m.group(2))) {
			JSONObject types = project.getJSONObject("documentTypes");
			if (item == null && "GET".equals(method)) {
				send(ex, 200, new JSONArray(types.toMap().values()).toString());
			} else if (item != null && "PUT".equals(method)) {
				types.put(item, new JSONObject(body).put("name", item));
				send(ex, 200, types.getJSONObject(item).toString());
			} else {
				return false;
			}
			return true;
		}
		JSONArray versions = project.getJSONArray("versions");
		if (item == null && "GET".equals(method)) {
			send(ex, 200, versions.toString());
		} else if (item == null && "POST".equals(method)) {
			JSONObject version = new JSONObject().put("id", "v" + (versions.length() + 1)).put("comment", new JSONObject(body).optString("comment")).put("state", "completed")
					.put("deployState", "notDeployed").put("documentTypes", new JSONObject(project.getJSONObject("documentTypes").toString()));
			versions.put(version);
			send(ex, 201, version.toString());
		} else {
			JSONObject version = null;
			for (int i = 0; i < versions.length(); i++) {
				if (versions.getJSONObject(i).getString("id").equals(item)) version = versions.getJSONObject(i);
			}
			if (version == null) return false;
			if (m.group(4) != null && "POST".equals(method)) {
				for (int i = 0; i < versions.length(); i++) versions.getJSONObject(i).put("deployState", "notDeployed");
				version.put("deployState", "deployed");
			}
			send(ex, 200, version.toString());
		}
		return true;
	}
}
