/*
 * Every project, snapshot, task and principal lives only in the maps of this object, so nothing
 * outlasts the process. Imports and publishing are done before the reply is sent, whereas the real
 * service hands back tasks that are polled until the work ends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the studio's REST services (under /bas/dba/studio and /bas/artmgt): the project
 * repositories (search, create, delete, snapshots, collaborators), project imports (a .twx export
 * is read for its META-INF/package.xml: project, snapshot and toolkit dependencies) with their
 * asynchronous tasks, the common-assets publisher and the principal directory. All in memory;
 * the directory's users and groups are read at start from standin/studio-principals.json.
 */
public class StudioHandler extends StudioHandlerBase {

	private static final Map<String, String> REPOS = new LinkedHashMap<>();
	static {
		REPOS.put("casesolution", "bpmRepo");
		REPOS.put("app", "appRepo");
		REPOS.put("decision", "decisionsRepo");
		REPOS.put("content", "contentRepo");
		REPOS.put("general", "generalRepo");
	}
	private static final Pattern PROJECT = Pattern.compile("/bas/dba/studio/repo/projects/([^/]+)(/principals|/branches/[^/]+/snapshots(?:/([^/]+)/common-assets)?)?");

	/** Projects by id. */
	final Map<String, JSONObject> projects = new LinkedHashMap<>();
	final Map<String, JSONObject> tasks = new LinkedHashMap<>();
	private final List<JSONObject> directory = new ArrayList<>();

	public StudioHandler() {
		try (java.io.InputStream in = StudioHandler.class.getResourceAsStream("/standin/studio-principals.json")) {
			JSONArray principals = new JSONArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
			for (int i = 0; i < principals.length(); i++) directory.add(principals.getJSONObject(i));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** The first user of the directory, taken as the one who creates and imports projects. */
	private JSONObject creator() {
		JSONObject user = directory.stream().filter(p -> "user".equals(p.getString("type"))).findFirst().get();
		return new JSONObject(user.toString()).put("permissions", new JSONObject().put("read", true).put("write", true).put("administration", true));
	}

	/** Adds a snapshot with the given common assets (automation services) to the project with the id; false when there is no such project. */
	synchronized boolean addSnapshot(String projectId, String name, JSONArray commonAssets) {
		JSONObject project = projects.get(projectId);
		if (project == null) return false;
		project.getJSONArray("snapshots").put(new JSONObject().put("name", name).put("display_name", name).put("published", false).put("common_assets", commonAssets));
		return true;
	}

	/** The project with the acronym, or null. */
	public synchronized JSONObject getProjectByAcronym(String acronym) {
		return projects.values().stream().filter(p -> acronym.equals(p.optString("name"))).findFirst().orElse(null);
	}

	@Override
	protected synchronized boolean route(HttpExchange ex, String method, String path, Map<String, String> query, String body) throws IOException {
		if ("/bas/artmgt/system/login".equals(path) && "POST".equals(method)) {
			// Any POST gets a fresh random token here, and the body is never read; a real login
			// checks the credentials it is sent.
			send(ex, 201, new JSONObject().put("csrf_token", UUID.randomUUID().toString()).toString());
		} else if ("/bas/dba/studio/repo/config".equals(path)) {
			JSONArray supported = new JSONArray();
			REPOS.forEach((type, repo) -> supported.put(new JSONObject().put("type", type).put("display_name", type)
					.put("platform_properties", new JSONArray().put(new JSONObject().put("name", "repoId").put("value", repo)))));
			send(ex, 200, new JSONObject().put("supported_projects", supported).toString());
		} else if ("/bas/artmgt/std/bpm/principals".equals(path)) {
			JSONArray found = new JSONArray();
			for (JSONObject principal : directory) {
				// Principals come only from the fixed list loaded in the constructor and match by
				// a name substring, not from a real server's user registry.
				if (principal.getString("type").equals(query.get("principal_type")) && principal.getString("name").toLowerCase().contains(query.getOrDefault("filter", "").toLowerCase())) found.put(principal);
			}
			send(ex, 200, new JSONObject().put("principals", found).toString());
		} else if ("/bas/dba/studio/repo/projects".equals(path) && "GET".equals(method)) {
			send(ex, 200, new JSONObject().put("projects", search(query)).toString());
		} else if ("/bas/dba/studio/repo/projects".equals(path) && "POST".equals(method)) {
			JSONObject request = new JSONObject(body);
			if (getProjectByAcronym(request.getString("name")) != null) {
				send(ex, 409, new JSONObject().put("error_number", "CWTBG0001E").put("error_message", "Project '" + request.getString("name") + "' already exists").toString());
				return true;
			}
			JSONObject project = newProject(null, request.getString("name"), request.optString("display_name"), request.getString("type"), request.optBoolean("toolkit"),
					request.optBoolean("template"), ex.getRequestHeaders().getFirst("repo_id"));
			if (request.has("description")) project.put("description", request.getString("description"));
			send(ex, 200, project.toString());
		} else if ("/bas/dba/studio/repo/projects/import".equals(path) && "POST".equals(method)) {
			send(ex, 202, importProject(ex).toString());
		} else if (path.startsWith("/bas/dba/studio/platform/tasks/")) {
			JSONObject task = tasks.get(path.substring(path.lastIndexOf('/') + 1));
			if (task == null) return false;
			send(ex, 200, task.toString());
		} else if ("/bas/dba/studio/platform/common-assets-publisher-2".equals(path)) {
			return publish(ex, method, body);
		} else if (path.startsWith("/bas/dba/studio/platform/common-assets-default-principals")) {
			JSONObject project = projects.get(query.get("project_id"));
			if (project == null) return false;
			send(ex, 200, new JSONObject().put("principals", project.getJSONArray("principals")).toString());
		} else {
			return project(ex, method, path, body);
		}
		return true;
	}

	private boolean project(HttpExchange ex, String method, String path, String body) throws IOException {
		Matcher m = PROJECT.matcher(path);
		if (!m.matches()) return false;
		String idOrName = decode(m.group(1));
		JSONObject project = projects.containsKey(idOrName) ? projects.get(idOrName) : getProjectByAcronym(idOrName);
		if (project == null) return false;
		if (m.group(2) == null && "DELETE".equals(method)) {
			List<String> referencing = new ArrayList<>();
			for (JSONObject other : projects.values()) {
				if (other.getJSONArray("dependencies").toList().contains(project.getString("name"))) referencing.add(other.getString("name"));
			}
			if (!referencing.isEmpty()) {
				send(ex, 409, new JSONObject().put("error_number", "CWTBG0544E").put("error_message", "Project '" + project.getString("name") + "' is referenced by other projects")
						.put("referencing_projects", referencing).toString());
			} else {
				projects.remove(project.getString("id"));
				send(ex, 204, null);
			}
		} else if ("/principals".equals(m.group(2)) && "GET".equals(method)) {
			send(ex, 200, new JSONObject().put("principals", project.getJSONArray("principals")).toString());
		} else if ("/principals".equals(m.group(2)) && "POST".equals(method)) {
			JSONArray added = new JSONObject(body).getJSONArray("new_principals");
			JSONArray principals = project.getJSONArray("principals");
			for (int i = 0; i < added.length(); i++) {
				JSONObject principal = added.getJSONObject(i);
				for (int j = principals.length() - 1; j >= 0; j--) {
					if (principals.getJSONObject(j).getString("name").equals(principal.getString("name"))) principals.remove(j);
				}
				if (principal.has("permission_details")) principal.put("permissions", principal.remove("permission_details"));
				principals.put(principal);
			}
			send(ex, 200, new JSONObject().put("principals", principals).toString());
		} else if (m.group(3) != null) {
			JSONObject snapshot = snapshot(project, decode(m.group(3)));
			if (snapshot == null) return false;
			send(ex, 200, new JSONObject().put("common_assets", snapshot.optJSONArray("common_assets") != null ? snapshot.getJSONArray("common_assets") : new JSONArray()).toString());
		} else if (m.group(2) != null && "GET".equals(method)) {
			send(ex, 200, new JSONObject().put("snapshots", project.getJSONArray("snapshots")).toString());
		} else {
			return false;
		}
		return true;
	}

	private JSONArray search(Map<String, String> query) {
		List<String> types = Arrays.asList(query.getOrDefault("type", "").split(","));
		List<String> filter = Arrays.asList(query.getOrDefault("filter", "").split(","));
		String term = query.getOrDefault("search", "").toLowerCase();
		JSONArray result = new JSONArray();
		for (JSONObject project : projects.values()) {
			if (!types.contains(project.getString("type"))) continue;
			if ((filter.contains("template") && !project.getBoolean("template")) || (filter.contains("not_template") && project.getBoolean("template"))) continue;
			if ((filter.contains("toolkit") && !project.getBoolean("toolkit")) || (filter.contains("not_toolkit") && project.getBoolean("toolkit"))) continue;
			if (!term.isEmpty() && !project.getString("display_name").toLowerCase().contains(term) && !project.getString("name").toLowerCase().contains(term)) continue;
			result.put(project);
		}
		return result;
	}

	private JSONObject newProject(String id, String acronym, String displayName, String type, boolean toolkit, boolean template, String repoId) {
		JSONObject project = new JSONObject().put("id", id != null ? id : UUID.randomUUID().toString()).put("name", acronym).put("display_name", displayName).put("type", type)
				.put("toolkit", toolkit).put("template", template).put("archived", false).put("repo_id", repoId).put("default_branch_id", UUID.randomUUID().toString())
				.put("default_branch_name", "main").put("snapshots", new JSONArray()).put("dependencies", new JSONArray()).put("principals", new JSONArray().put(creator()));
		projects.put(project.getString("id"), project);
		return project;
	}

	private static JSONObject snapshot(JSONObject project, String name) {
		JSONArray snapshots = project.getJSONArray("snapshots");
		for (int i = 0; i < snapshots.length(); i++) {
			if (name.equals(snapshots.getJSONObject(i).getString("name"))) return snapshots.getJSONObject(i);
		}
		return null;
	}

	/** Reads the project, its snapshot and its toolkit dependencies from the export's package.xml. */
	private JSONObject importProject(HttpExchange ex) throws IOException {
		byte[] file = multipartPart(ex, "import_file");
		Element target = null;
		List<String> dependencies = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!"META-INF/package.xml".equals(entry.getName())) continue;
				// Only META-INF/package.xml is read and every other entry of the export is
				// skipped, so no artifacts are imported, unlike a real import.
				org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes()));
				target = (Element) doc.getElementsByTagName("target").item(0);
				NodeList deps = doc.getElementsByTagName("dependency");
				for (int i = 0; i < deps.getLength(); i++) dependencies.add(((Element) ((Element) deps.item(i)).getElementsByTagName("project").item(0)).getAttribute("shortName"));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a project export: " + e);
		}
		if (target == null) throw new IllegalArgumentException("Not a project export: no META-INF/package.xml");
		Element prj = (Element) target.getElementsByTagName("project").item(0);
		Element snap = (Element) target.getElementsByTagName("snapshot").item(0);
		// a project is known by its id; a new one whose acronym is taken gets the acronym with a number appended
		JSONObject project = projects.get(prj.getAttribute("id"));
		if (project == null) {
			String acronym = prj.getAttribute("shortName");
			for (int i = 2; getProjectByAcronym(acronym) != null; i++) acronym = prj.getAttribute("shortName") + i;
			project = newProject(prj.getAttribute("id").isEmpty() ? null : prj.getAttribute("id"), acronym, prj.getAttribute("name"),
					"app".equals(prj.getAttribute("type")) ? "app" : "processapp", "true".equals(prj.getAttribute("isToolkit")), "true".equals(prj.getAttribute("isTemplate")),
					ex.getRequestHeaders().getFirst("repo_id"));
		}
		project.put("dependencies", dependencies);
		if (snapshot(project, snap.getAttribute("acronym")) == null) {
			project.getJSONArray("snapshots").put(new JSONObject().put("name", snap.getAttribute("acronym")).put("display_name", snap.getAttribute("name")).put("published", false));
		}
		// The task is stored as completed before the 202 reply, so the first poll of the tasks
		// route already sees it finished.
		JSONObject task = new JSONObject().put("id", UUID.randomUUID().toString()).put("state", "completed").put("result", new JSONObject().put("project_id", project.getString("id")).toString());
		tasks.put(task.getString("id"), task);
		return task;
	}

	/** Publishing (POST) or unpublishing (DELETE) the automation services of a snapshot. */
	private boolean publish(HttpExchange ex, String method, String body) throws IOException {
		JSONObject request = new JSONObject(body);
		JSONObject snapshotRef = request.has("snapshot") ? request.getJSONObject("snapshot") : request;
		JSONObject project = projects.get(snapshotRef.getString("project_id"));
		JSONObject snapshot = project == null ? null : snapshot(project, snapshotRef.getString("snapshot_name"));
		if (snapshot == null) return false;
		// Publishing only sets the snapshot's published flag and returns a task that is already
		// completed with an empty result; no services are deployed anywhere.
		snapshot.put("published", "POST".equals(method));
		JSONObject task = new JSONObject().put("id", UUID.randomUUID().toString()).put("state", "completed").put("result", "{}");
		tasks.put(task.getString("id"), task);
		send(ex, 200, task.toString());
		return true;
	}
}
