package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the decision designer (/ads/designer/v1), its build service (/ads/build/v1) and
 * the decision runtime's storage (/ads/runtime/v1). Per decision project (by studio project id) it
 * keeps the decision services imported from zip files (each top-level folder is one decision
 * service, files under <folder>/models/ its predictive models), uncommitted changes, commits with
 * their version tags, the Git connection, ML providers and model bindings, and the deployments of
 * each version; the runtime holds the archives deployed. All in memory. A test prediction answers
 * with the input it was sent, under "result". A version also becomes a snapshot of the project in
 * the studio stand-in.
 */
public class DecisionsHandler extends StudioHandlerBase {

	private static final Pattern DESIGNER = Pattern.compile("/ads/designer/v1/projects/([^/]+)/([a-zA-Z]+)(?:/(.*))?");
	private static final Pattern BUILD = Pattern.compile("/ads/build/v1/projects/([^/]+)/versions/([^/]+)/(status|details)");
	private static final Pattern STORAGE = Pattern.compile("/ads/runtime/v1/storage/(metadata|archive)/(.+)");

	private final StudioHandler studio;
	private final Map<String, JSONObject> projects = new LinkedHashMap<>();
	/** Deployed archives (decision ids) with their metadata. */
	private final Map<String, JSONObject> runtime = new LinkedHashMap<>();

	/** A version is also a snapshot of the decision project in the studio, with the decision services as its automation services. */
	public DecisionsHandler(StudioHandler studio) {
		this.studio = studio;
	}

	private JSONObject project(String id) {
		return projects.computeIfAbsent(id, k -> new JSONObject().put("decisionServices", new JSONObject()).put("changes", 0).put("commits", new JSONArray())
				.put("mlProviders", new JSONArray()).put("builds", new JSONObject()));
	}

	@Override
	protected synchronized boolean route(HttpExchange ex, String method, String path, Map<String, String> query, String body) throws IOException {
		Matcher m;
		if ("/ads/designer/v1/status".equals(path)) {
			send(ex, 200, new JSONObject().put("status", "OK").put("projects", projects.size()).toString());
		} else if ("/ads/designer/v1/git/autoconnect".equals(path)) {
			send(ex, 200, new JSONObject().put("enabled", false).toString());
		} else if ((m = BUILD.matcher(path)).matches()) {
			JSONObject project = project(decode(m.group(1)));
			JSONObject build = project.getJSONObject("builds").optJSONObject(decode(m.group(2)));
			if ("status".equals(m.group(3))) {
				// every decision service of the project, with the result of its last build of the version
				JSONArray results = new JSONArray();
				for (String folder : project.getJSONObject("decisionServices").keySet()) {
					JSONObject result = new JSONObject().put("project", new JSONObject().put("name", folder).put("path", folder).put("designProjectFolder", folder));
					if (build != null && build.has(folder)) result.put("buildResult", build.getJSONObject(folder));
					results.put(result);
				}
				send(ex, 200, new JSONObject().put("projectsWithBuildResults", results).toString());
			} else {
				String decisionId = decode(m.group(1)) + "/" + query.get("folder") + "/" + decode(m.group(2));
				send(ex, 200, new JSONObject().put("content", "deploy".equals(query.get("operation"))
						? "Deploy archive to the runtime with spaceId embedded and decisionId " + decisionId + " on endpoint runtime"
						: "deleting embedded archive " + decisionId + " on endpoint runtime" + (runtime.containsKey(decisionId) ? "" : "\nArchive was not deployed in runtime, no need to delete it")).toString());
			}
		} else if ("/ads/runtime/v1/deployed".equals(path)) {
			JSONArray arr = new JSONArray();
			runtime.keySet().stream().filter(id -> id.contains("/" + query.get("folder") + "/")).forEach(id -> arr.put(new JSONObject().put("name", id)));
			send(ex, 200, arr.toString());
		} else if ((m = STORAGE.matcher(path)).matches() && "DELETE".equals(method)) {
			String decisionId = decode(m.group(2)).replaceFirst("^embedded/", "");
			JSONObject deployed = runtime.get(decisionId);
			if (deployed == null || deployed.remove(m.group(1)) == null) return false;
			if (deployed.isEmpty()) runtime.remove(decisionId);
			send(ex, 204, null);
		} else if ((m = DESIGNER.matcher(path)).matches()) {
			return designer(ex, method, project(decode(m.group(1))), decode(m.group(1)), m.group(2), m.group(3) == null ? null : decode(m.group(3)), body);
		} else {
			return false;
		}
		return true;
	}

	private boolean designer(HttpExchange ex, String method, JSONObject project, String projectId, String resource, String rest, String body) throws IOException {
		JSONObject decisionServices = project.getJSONObject("decisionServices");
		switch (resource + ":" + method) {
		case "decisionServices:GET":
			if (rest == null) {
				JSONArray arr = new JSONArray();
				decisionServices.keySet().forEach(name -> arr.put(new JSONObject().put("name", name).put("designProjectFolder", name)));
				send(ex, 200, arr.toString());
				return true;
			}
			// <decision service>/models/<model>
			String[] parts = rest.split("/");
			JSONObject models = decisionServices.has(parts[0]) ? decisionServices.getJSONObject(parts[0]) : null;
			if (parts.length != 3 || models == null || !models.has(parts[2])) return false;
			send(ex, 200, models.getJSONObject(parts[2]).toString());
			return true;
		case "decisionServices:PUT":
			String[] ref = rest.split("/");
			if (ref.length != 3 || !decisionServices.has(ref[0]) || !decisionServices.getJSONObject(ref[0]).has(ref[2])) return false;
			decisionServices.getJSONObject(ref[0]).put(ref[2], new JSONObject(body));
			project.put("changes", project.getInt("changes") + 1);
			send(ex, 200, body);
			return true;
		case "decisionServices:POST": // <decision service>/models/<model>/predict
			send(ex, 200, new JSONObject().put("result", new JSONObject(body)).toString());
			return true;
		case "import:POST":
			JSONArray imported = new JSONArray();
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(multipartPart(ex, "file")))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					String[] names = entry.getName().split("/");
					if (!decisionServices.has(names[0])) {
						decisionServices.put(names[0], new JSONObject());
						imported.put(names[0]);
					}
					if (names.length == 3 && "models".equals(names[1]) && !names[2].isEmpty()) decisionServices.getJSONObject(names[0]).put(names[2], new JSONObject());
				}
			}
			project.put("changes", project.getInt("changes") + imported.length());
			send(ex, 200, new JSONObject().put("importedProjects", imported).put("successFileCount", 1).put("warningMessages", new JSONArray()).toString());
			return true;
		case "changes:GET":
			send(ex, 200, new JSONObject().put("count", project.getInt("changes")).toString());
			return true;
		case "commits:POST":
			if (!project.has("remoteUri")) {
				send(ex, 409, new JSONObject().put("message", "project is not connected to a Git repository").toString());
				return true;
			}
			// This commit exists only in this map. Nothing is pushed to the connected repository,
			// and its id and hash are random UUIDs. Its author is the same fixed name whoever
			// calls, whereas the designer commits the decision services to Git under the calling
			// user.
			JSONObject commit = new JSONObject().put("id", UUID.randomUUID().toString()).put("commit", UUID.randomUUID().toString().replace("-", "")).put("author", "cp4badmin")
					.put("commitMessage", new JSONObject(body).getString("message")).put("commitTime", System.currentTimeMillis()).put("tags", new JSONArray()).put("state", "completed");
			project.getJSONArray("commits").put(commit);
			project.put("changes", 0);
			send(ex, 201, commit.toString());
			return true;
		case "commits:GET":
			for (Object c : project.getJSONArray("commits")) {
				if (((JSONObject) c).getString("id").equals(rest)) {
					send(ex, 200, c.toString());
					return true;
				}
			}
			return false;
		case "history:GET":
			send(ex, 200, new JSONObject().put("log", new JSONObject().put("totalSize", project.getJSONArray("commits").length()).put("objects", project.getJSONArray("commits"))).toString());
			return true;
		case "versions:GET":
			JSONArray versions = new JSONArray();
			for (Object c : project.getJSONArray("commits")) {
				for (Object tag : ((JSONObject) c).getJSONArray("tags")) versions.put(new JSONObject().put("tagName", ((JSONObject) tag).getString("tagName")).put("commitId", ((JSONObject) c).getString("commit")));
			}
			send(ex, 200, versions.toString());
			return true;
		case "versions:POST":
			JSONObject request = new JSONObject(body);
			JSONObject target = null;
			for (Object c : project.getJSONArray("commits")) {
				for (Object tag : ((JSONObject) c).getJSONArray("tags")) {
					if (((JSONObject) tag).getString("tagName").equals(request.getString("tagName"))) {
						send(ex, 400, new JSONObject().put("message", "version '" + request.getString("tagName") + "' already exists").toString());
						return true;
					}
				}
				if (((JSONObject) c).getString("commit").equals(request.optString("commit"))) target = (JSONObject) c;
			}
			if (target == null) {
				send(ex, 400, new JSONObject().put("message", "commit '" + request.optString("commit") + "' not found").toString());
			} else if ("validate".equals(rest)) {
				send(ex, 200, new JSONObject().put("valid", true).toString());
			} else {
				target.getJSONArray("tags").put(new JSONObject().put("tagName", request.getString("tagName")).put("tagMessage", request.optString("description")));
				JSONArray assets = new JSONArray();
				decisionServices.keySet().forEach(name -> assets.put(new JSONObject().put("name", name).put("id", projectId + "/" + name).put("version", request.getString("tagName"))));
				studio.addSnapshot(projectId, request.getString("tagName"), assets);
				send(ex, 201, new JSONObject().put("tagName", request.getString("tagName")).put("commitId", target.getString("commit")).toString());
			}
			return true;
		case "git:GET":
			send(ex, 200, new JSONObject().put("remoteUri", project.optString("remoteUri", "")).toString());
			return true;
		case "git:POST":
			JSONObject git = new JSONObject(body);
			boolean changed = !git.getString("remoteUri").equals(project.optString("remoteUri", null));
			// The URI and token are stored without contacting the repository, so any remoteUri is
			// accepted and the answer reports success.
			project.put("remoteUri", git.getString("remoteUri")).put("gitToken", git.optString("token"));
			send(ex, 200, new JSONObject().put("success", true).put("successMessage", "connected to " + git.getString("remoteUri")).put("newRemoteUriProvided", changed)
					.put("remoteUriUpdated", changed).toString());
			return true;
		case "mlProviders:GET":
			send(ex, 200, project.getJSONArray("mlProviders").toString());
			return true;
		case "mlProviders:POST":
			JSONObject provider = new JSONObject(body);
			// Reachability is judged from the URL's form alone and no request goes to the
			// provider. A "test" therefore succeeds for any http or https URL with a host, whether
			// or not a provider answers there.
			boolean reachable = provider.optString("url").matches("https?://[^/\\s]+.*");
			if ("test".equals(rest)) {
				send(ex, 200, new JSONObject().put("success", reachable).toString());
			} else if (!reachable) {
				send(ex, 400, new JSONObject().put("message", "invalid ML provider URL").toString());
			} else {
				project.getJSONArray("mlProviders").put(provider);
				send(ex, 201, provider.toString());
			}
			return true;
		case "deploy:POST":
		case "undeploy:POST":
			JSONObject deployment = new JSONObject(body);
			String version = deployment.getString("version");
			String folder = deployment.getString("folder");
			if (!decisionServices.has(folder) || !project.getJSONArray("commits").toString().contains("\"tagName\":\"" + version + "\"")) {
				send(ex, 400, new JSONObject().put("message", "unknown decision service '" + folder + "' or version '" + version + "'").toString());
				return true;
			}
			String decisionId = projectId + "/" + folder + "/" + version;
			boolean deploy = "deploy".equals(resource);
			// Nothing is built or deployed. The runtime entry and a SUCCESS build result are
			// recorded at once, although the answer only says the build has started, so a status
			// request right after already shows it finished.
			if (deploy) runtime.put(decisionId, new JSONObject().put("metadata", true).put("archive", true));
			else runtime.remove(decisionId);
			JSONObject builds = project.getJSONObject("builds");
			if (!builds.has(version)) builds.put(version, new JSONObject());
			builds.getJSONObject(version).put(folder, new JSONObject().put("buildPipeline", deploy ? "buildPipeline" : "undeployPipeline").put("status", "SUCCESS").put("tagName", version));
			send(ex, 200, new JSONObject().put("started", true).toString());
			return true;
		default:
			return false;
		}
	}
}
