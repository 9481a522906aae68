/*
 * Every request is served from fields of this object and an in-memory H2 database. Installs, case
 * deployments, commits and process starts take effect before the reply is sent, and no process or
 * case engine runs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the workflow server's REST services as the program reaches them through the
 * platform front door (below /bas, or /bawaut for older releases, and /ae-workspace for Workplace):
 * process apps and their snapshots (installed from TWX files, exported, environment variables,
 * activation), the case part (design/target object store, connection definition, case solutions,
 * their commit, upgrade and deployment, cases), exposed processes, process instances and their
 * user tasks, BPM groups, the BPE database helper service (an in-memory H2 database runs the
 * statements it is sent), Workplace saved views, teams and business fields, and the automation
 * services made from an external workflow server's services (temp projects, remote callable
 * items, their publishing) with the studio platform's connection and common assets.
 *
 * All state is kept in memory and comes from what was sent: a TWX file's META-INF/package.xml
 * names the project (target/project: shortName, name, id, type), its snapshot (target/snapshot)
 * and its objects (objects/object: type, id, name). Objects of type "bpd" become exposed
 * processes, "caseType" case types (a project with case types is also a case solution),
 * "participant" Workplace teams, "businessDataAlias" process business fields and "serviceFlow"
 * the automation services of the snapshot in the studio.
 * The studio and the workflow authoring server share one repository: an installed process app
 * is entered into the studio's projects (type processapp, repository bpmRepo) and one the studio
 * has deleted is gone here too. A request needs an Authorization header or a cookie; their
 * values are not checked.
 */
public class WorkflowHandler implements HttpHandler {

	public static final String DOS = "DESIGN";
	public static final String TOS = "BAWTOS";
	public static final String CONNECTIONDEFINITION = "BAWTOS_ProjectArea";

	private static class Snapshot {
		String acronym, name, id;
		byte[] twx;
		List<String[]> objects = new ArrayList<>(); // type, id, name
		Map<String, String> envVars = new LinkedHashMap<>();
		boolean active, isDefault;
	}

	private static class ProcessApp {
		String acronym, name, id;
		List<Snapshot> snapshots = new ArrayList<>();
	}

	private static class CaseSolution {
		String name, prefix, description = "", iconURI = "";
		boolean uncommittedChanges = true, deployed;
		List<String> caseTypes = new ArrayList<>();
	}

	private final Map<String, ProcessApp> processApps = new LinkedHashMap<>();
	private final Map<String, JSONObject> asyncTasks = new LinkedHashMap<>();
	private final Map<String, JSONObject> groups = new LinkedHashMap<>();
	private final Map<String, CaseSolution> solutions = new LinkedHashMap<>();
	private final Map<String, JSONObject> cases = new LinkedHashMap<>();
	private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
	private final List<JSONObject> savedViews = new ArrayList<>();
	private final Map<String, JSONObject> tempProjects = new LinkedHashMap<>();
	private final Map<String, JSONObject> connectionAssets = new LinkedHashMap<>();
	private int counter = 100;
	private final Connection bpeDB;
	private final StudioHandler studio;

	public WorkflowHandler(StudioHandler studio) {
		this.studio = studio;
		for (String name : new String[] { "tw_admins", "tw_authors" }) {
			groups.put(name, new JSONObject().put("groupID", String.valueOf(++counter)).put("groupName", name).put("description", name)
					.put("deleted", false).put("userMembers", new JSONArray()).put("groupMembers", new JSONArray()));
		}
		try {
			bpeDB = DriverManager.getConnection("jdbc:h2:mem:bpe" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestURI().getPath().startsWith("/bas/dba/studio/platform/common-assets-")) {
			studio.handle(ex); // the studio's own services that share the prefix
			return;
		}
		synchronized (studio) {
			processApps.values().removeIf(pa -> studio.getProjectByAcronym(pa.acronym) == null);
			solutions.values().removeIf(s -> !processApps.containsKey(s.prefix));
		}
		try {
			if (ex.getRequestHeaders().getFirst("Authorization") == null && ex.getRequestHeaders().getFirst("Cookie") == null) {
				json(ex, 401, new JSONObject().put("errorMessage", "Not authenticated"));
				return;
			}
			String path = ex.getRequestURI().getRawPath();
			String prefix = path.startsWith("/bas/") ? "/bas" : path.startsWith("/bawaut/") ? "/bawaut" : "";
			path = decode(path.substring(prefix.length()).replace("+", "%2B"));
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/ops/"))
				ops(ex, prefix, path, method, q, body);
			else if (path.startsWith("/rest/bpm/wle/v1/"))
				bpm(ex, path.substring("/rest/bpm/wle/v1".length()), method, q);
			else if (path.startsWith("/bpm/user-tasks"))
				userTasks(ex, path, method, q, body);
			else if (path.startsWith("/CaseManager/") || path.startsWith("/CaseBuilder/"))
				caseService(ex, path, method, q, body);
			else if (path.startsWith("/automationservices/rest/") && path.endsWith("/dbMgtService/invoke"))
				dbMgtService(ex, path.split("/")[3], new JSONObject(new String(body, StandardCharsets.UTF_8)));
			else if (path.startsWith("/rest/bpm/wle/pd/v1/"))
				automationServices(ex, path, method, body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject());
			else if (path.startsWith("/dba/studio/platform/"))
				platformAssets(ex, path, method, body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject());
			else if (path.startsWith("/ae-workspace/"))
				workplace(ex, path, method, body);
			else
				json(ex, 404, new JSONObject().put("errorMessage", "Not found: " + path));
		} catch (Exception e) {
			json(ex, 500, new JSONObject().put("errorMessage", e.toString()));
		}
	}

	/* ----- process apps (/ops) ----- */

	private void ops(HttpExchange ex, String prefix, String path, String method, Map<String, String> q, byte[] body) throws Exception {
		String[] p = path.split("/");
		if (path.equals("/ops/system/login")) {
			// Answers with a random token without looking at any credentials, unlike a real login.
			json(ex, 201, new JSONObject().put("csrf_token", UUID.randomUUID().toString()));
		} else if (path.equals("/ops/std/bpm/containers/install")) {
			String id = String.valueOf(++counter);
			JSONObject task = new JSONObject().put("url", "https://" + ex.getRequestHeaders().getFirst("Host") + prefix + "/ops/std/bpm/tasks/" + id);
			try {
				// The install runs within this request, and its task is stored already ended as
				// success or failure, so the first poll of its URL sees the outcome.
				Snapshot snapshot = install(multipartFile(ex, body, "install_file"));
				task.put("state", "success").put("description", "Installed snapshot '" + snapshot.acronym + "'");
			} catch (Exception e) {
				task.put("state", "failure").put("description", "Installation failed - " + e.getMessage());
			}
			asyncTasks.put(id, task);
			json(ex, 202, new JSONObject().put("url", task.getString("url")));
		} else if (p.length == 6 && path.startsWith("/ops/std/bpm/tasks/") && asyncTasks.containsKey(p[5])) {
			json(ex, 200, asyncTasks.get(p[5]));
		} else if (p.length >= 6 && path.startsWith("/ops/std/bpm/containers/")) {
			ProcessApp pa = processApps.get(p[5]);
			Snapshot snapshot = p.length >= 8 && pa != null ? snapshot(pa, p[7]) : null;
			if (pa == null || (p.length >= 8 && snapshot == null)) {
				json(ex, 400, new JSONObject().put("error_number", "CWTBG0624E").put("error_message", "Container '" + p[5] + "'" + (p.length >= 8 ? " version '" + p[7] + "'" : "") + " not found"));
			} else if (p.length == 6) {
				JSONArray versions = new JSONArray();
				for (Snapshot s : pa.snapshots)
					versions.put(new JSONObject().put("version", s.acronym).put("name", s.name).put("active", s.active).put("is_default", s.isDefault));
				json(ex, 200, new JSONObject().put("container", pa.acronym).put("name", pa.name).put("branches", new JSONArray().put(new JSONObject().put("versions", versions))));
			} else if ("export".equals(p[8])) {
				respond(ex, 200, "application/octet-stream", snapshot.twx);
			} else if ("env_vars".equals(p[8])) {
				if ("POST".equals(method)) {
					JSONArray pairs = new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONArray("pairs");
					for (int i = 0; pairs != null && i < pairs.length(); i++)
						snapshot.envVars.put(pairs.getJSONObject(i).getString("name"), pairs.getJSONObject(i).getString("value"));
				}
				JSONArray pairs = new JSONArray();
				snapshot.envVars.forEach((k, v) -> pairs.put(new JSONObject().put("name", k).put("value", v).put("container", pa.acronym)));
				json(ex, 200, new JSONObject().put("pairs", pairs));
			} else if ("activate".equals(p[8]) || "make_default".equals(p[8])) {
				snapshot.active = true;
				if ("make_default".equals(p[8]))
					for (Snapshot s : pa.snapshots)
						s.isDefault = s == snapshot;
				json(ex, 200, new JSONObject().put("version", snapshot.acronym).put("active", true).put("is_default", snapshot.isDefault));
			} else {
				json(ex, 404, new JSONObject().put("error_message", "Not found"));
			}
		} else {
			json(ex, 404, new JSONObject().put("error_message", "Not found"));
		}
	}

	private Snapshot install(byte[] twx) throws Exception {
		byte[] packageXML = null;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(twx))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
				if ("META-INF/package.xml".equals(entry.getName()))
					packageXML = zip.readAllBytes();
		}
		if (packageXML == null)
			throw new IllegalArgumentException("No META-INF/package.xml in TWX");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(packageXML));
		Element target = (Element) doc.getElementsByTagName("target").item(0);
		Element project = (Element) target.getElementsByTagName("project").item(0);
		Element snapshotElem = (Element) target.getElementsByTagName("snapshot").item(0);
		ProcessApp pa = processApps.computeIfAbsent(project.getAttribute("shortName"), k -> new ProcessApp());
		pa.acronym = project.getAttribute("shortName");
		pa.name = project.getAttribute("name");
		pa.id = project.getAttribute("id");
		Snapshot snapshot = snapshot(pa, snapshotElem.getAttribute("acronym"));
		if (snapshot == null) {
			snapshot = new Snapshot();
			pa.snapshots.add(snapshot);
		}
		snapshot.acronym = snapshotElem.getAttribute("acronym");
		snapshot.name = snapshotElem.getAttribute("name");
		snapshot.id = snapshotElem.getAttribute("id");
		snapshot.twx = twx;
		snapshot.active = true;
		snapshot.objects.clear();
		NodeList objects = doc.getElementsByTagName("object");
		for (int i = 0; i < objects.getLength(); i++) {
			Element o = (Element) objects.item(i);
			snapshot.objects.add(new String[] { o.getAttribute("type"), o.getAttribute("id"), o.getAttribute("name") });
		}
		NodeList envVars = doc.getElementsByTagName("envVar");
		for (int i = 0; i < envVars.getLength(); i++)
			snapshot.envVars.put(((Element) envVars.item(i)).getAttribute("name"), ((Element) envVars.item(i)).getAttribute("defaultValue"));
		synchronized (studio) {
			JSONObject studioProject = studio.getProjectByAcronym(pa.acronym);
			if (studioProject == null) {
				studioProject = new JSONObject().put("id", pa.id).put("name", pa.acronym).put("display_name", pa.name).put("type", "processapp")
						.put("toolkit", "true".equals(project.getAttribute("isToolkit"))).put("template", "true".equals(project.getAttribute("isTemplate"))).put("archived", false)
						.put("repo_id", "bpmRepo").put("default_branch_id", pa.id + "-main").put("default_branch_name", "main").put("snapshots", new JSONArray())
						.put("dependencies", new JSONArray()).put("principals", new JSONArray());
				studio.projects.put(pa.id, studioProject);
			}
			JSONArray snapshots = studioProject.getJSONArray("snapshots");
			boolean known = false;
			for (int i = 0; i < snapshots.length(); i++)
				known |= snapshot.acronym.equals(snapshots.getJSONObject(i).getString("name"));
			JSONArray automationServices = new JSONArray();
			for (String[] o : snapshot.objects)
				if ("serviceFlow".equals(o[0]))
					automationServices.put(new JSONObject().put("name", o[2]).put("id", pa.id + "/" + o[1]).put("version", snapshot.acronym));
			if (!known)
				studio.addSnapshot(pa.id, snapshot.acronym, automationServices);
		}
		if (!objectNames(snapshot, "caseType").isEmpty()) {
			CaseSolution solution = solutions.computeIfAbsent(pa.name, k -> new CaseSolution());
			solution.name = pa.name;
			solution.prefix = pa.acronym;
			solution.uncommittedChanges = true;
			solution.caseTypes = objectNames(snapshot, "caseType");
		}
		return snapshot;
	}

	private static Snapshot snapshot(ProcessApp pa, String acronym) {
		for (Snapshot s : pa.snapshots)
			if (s.acronym.equals(acronym))
				return s;
		return null;
	}

	private static List<String> objectNames(Snapshot snapshot, String type) {
		List<String> result = new ArrayList<>();
		for (String[] o : snapshot.objects)
			if (type.equals(o[0]))
				result.add(o[2]);
		return result;
	}

	/* ----- BPM REST API (groups, exposed processes, process start) ----- */

	private void bpm(HttpExchange ex, String path, String method, Map<String, String> q) throws IOException {
		String[] p = path.split("/");
		if (path.equals("/groups")) {
			json(ex, 200, new JSONObject().put("status", "200").put("data", new JSONObject().put("groups", new JSONArray(groups.values()))));
		} else if (p.length == 3 && "group".equals(p[1])) {
			JSONObject group = groups.get(p[2]);
			if (group == null) {
				json(ex, 404, new JSONObject().put("status", "404").put("errorMessage", "Group '" + p[2] + "' not found"));
				return;
			}
			if ("PUT".equals(method) && q.get("action") != null) {
				boolean add = "addMember".equals(q.get("action"));
				member(group.getJSONArray("groupMembers"), q.get("group"), add);
				member(group.getJSONArray("userMembers"), q.get("user"), add);
			}
			json(ex, 200, new JSONObject().put("status", "200").put("data", group));
		} else if (path.equals("/exposed/process")) {
			JSONArray items = new JSONArray();
			for (ProcessApp pa : processApps.values()) {
				for (Snapshot s : pa.snapshots) {
					for (String[] o : s.objects) {
						if ("bpd".equals(o[0]))
							items.put(new JSONObject().put("ID", s.id + "-" + o[1]).put("itemID", o[1]).put("processAppID", pa.id).put("processAppName", pa.name)
									.put("processAppAcronym", pa.acronym).put("snapshotID", s.id).put("snapshotName", s.name).put("display", o[2])
									.put("tip", s == pa.snapshots.get(pa.snapshots.size() - 1)).put("isDefault", s.isDefault)
									.put("startURL", "/rest/bpm/wle/v1/process?action=start&bpdId=" + o[1] + "&snapshotId=" + s.id + "&processAppId=" + pa.id));
					}
				}
			}
			json(ex, 200, new JSONObject().put("status", "200").put("data", new JSONObject().put("exposedItemsList", items)));
		} else if (p.length == 3 && "processModel".equals(p[1])) {
			// Always returns an empty set of inputs whatever process is named, while a real
			// process model lists the inputs the process declares.
			json(ex, 200, new JSONObject().put("status", "200").put("data", new JSONObject().put("DataModel", new JSONObject().put("inputs", new JSONObject()))));
		} else if (path.equals("/process") && "start".equals(q.get("action"))) {
			String display = null;
			for (ProcessApp pa : processApps.values())
				for (Snapshot s : pa.snapshots)
					for (String[] o : s.objects)
						if ("bpd".equals(o[0]) && o[1].equals(q.get("bpdId")) && s.id.equals(q.get("snapshotId")))
							display = o[2];
			if (display == null) {
				json(ex, 404, new JSONObject().put("status", "404").put("errorMessage", "Process '" + q.get("bpdId") + "' not found"));
				return;
			}
			String piid = String.valueOf(++counter);
			JSONObject params = q.get("params") != null ? new JSONObject(q.get("params")) : new JSONObject();
			JSONArray input = new JSONArray();
			for (String key : params.keySet())
				input.put(new JSONObject().put("name", key).put("data", String.valueOf(params.get(key))));
			String taskId = String.valueOf(++counter);
			// Each start makes exactly one ready task named Step and nothing more happens; a real
			// process instance follows its modelled flow.
			tasks.put(taskId, new JSONObject().put("id", "task." + taskId).put("name", "Step").put("display_name", "Step: " + display).put("model", display)
					.put("process_id", "proc." + piid).put("process_name", display + ":" + piid).put("state", "ready").put("input", input).put("output", new JSONArray()));
			json(ex, 200, new JSONObject().put("status", "200").put("data", new JSONObject().put("name", display + ":" + piid).put("piid", piid).put("executionState", "Active")));
		} else {
			json(ex, 404, new JSONObject().put("status", "404").put("errorMessage", "Not found"));
		}
	}

	private static void member(JSONArray members, String name, boolean add) {
		if (name == null)
			return;
		for (int i = members.length() - 1; i >= 0; i--)
			if (name.equals(members.getString(i)))
				members.remove(i);
		if (add)
			members.put(name);
	}

	/* ----- user tasks ----- */

	private void userTasks(HttpExchange ex, String path, String method, Map<String, String> q, byte[] body) throws IOException {
		String[] p = path.split("/");
		if (p.length == 3) {
			Set<String> states = new LinkedHashSet<>();
			if (q.get("states") != null)
				for (String s : q.get("states").split(","))
					states.add(s);
			JSONArray result = new JSONArray();
			for (JSONObject task : tasks.values()) {
				if ((q.get("process_id") == null || task.getString("process_id").equals("proc." + q.get("process_id"))) && (q.get("model") == null || task.getString("model").equals(q.get("model")))
						&& (states.isEmpty() || states.contains(task.getString("state"))))
					result.put(withActions(task));
			}
			json(ex, 200, new JSONObject().put("user_task_instances", result));
			return;
		}
		JSONObject task = p.length == 5 ? tasks.get(p[3]) : null;
		if (task == null || !"POST".equals(method)) {
			json(ex, 404, new JSONObject().put("error_message", "Task not found"));
		} else if ("completed".equals(task.getString("state"))) {
			json(ex, 409, new JSONObject().put("error_message", "Task '" + p[3] + "' is already completed"));
		} else if ("claim".equals(p[4])) {
			json(ex, 200, withActions(task.put("state", "claimed")));
		} else if ("complete".equals(p[4])) {
			JSONObject data = new JSONObject(new String(body, StandardCharsets.UTF_8));
			json(ex, 200, withActions(task.put("state", "completed").put("output", data.optJSONArray("output") != null ? data.getJSONArray("output") : new JSONArray())));
		} else {
			json(ex, 404, new JSONObject().put("error_message", "Not found"));
		}
	}

	private static JSONObject withActions(JSONObject task) {
		String state = task.getString("state");
		return task.put("actions", new JSONArray("ready".equals(state) ? "[\"claim\",\"complete\",\"view\"]" : "claimed".equals(state) ? "[\"complete\",\"cancel_claim\",\"view\"]" : "[\"view\"]"));
	}

	/* ----- case part ----- */

	private void caseService(HttpExchange ex, String path, String method, Map<String, String> q, byte[] body) throws IOException {
		String[] p = path.split("/");
		String text = new String(body, StandardCharsets.UTF_8);
		if (path.equals("/CaseBuilder/designer/DeployHelperServlet")) {
			// Returns the same design object store for every request and ignores its body.
			json(ex, 200, new JSONObject().put("statusCode", "0").put("successResponse", new JSONObject().put("designObjectStore", DOS)));
		} else if (path.equals("/CaseManager/CASEREST/v1/connectiondefinitions")) {
			JSONArray result = new JSONArray();
			if (DOS.equalsIgnoreCase(q.get("DesignObjectStore")))
				result.put(new JSONObject().put("Name", CONNECTIONDEFINITION));
			json(ex, 200, result);
		} else if (p.length >= 5 && "connectiondefinition".equals(p[4])) {
			if (!CONNECTIONDEFINITION.equals(p[5]) || !DOS.equalsIgnoreCase(q.get("DesignObjectStore"))) {
				json(ex, 404, new JSONObject().put("errorMessage", "Connection definition '" + p[5] + "' not found"));
			} else if (p.length == 6) {
				json(ex, 200, new JSONObject().put("IntegrationType", "P8").put("Value", TOS));
			} else {
				JSONArray result = new JSONArray();
				for (CaseSolution s : solutions.values())
					result.put(solutionJSON(s));
				json(ex, 200, result);
			}
		} else if (path.equals("/CaseManager/CASEREST/v1/solutions") && "POST".equals(method)) {
			CaseSolution s = solutions.get(q.get("SolutionName"));
			if (s == null || !CONNECTIONDEFINITION.equals(q.get("ConnectionDefinitionName")) || !DOS.equalsIgnoreCase(q.get("DesignObjectStore"))) {
				json(ex, 404, new JSONObject().put("Status", "Failed").put("Error Info", "Solution '" + q.get("SolutionName") + "' not found"));
			} else {
				// The deployment counts as finished at once, so deploymentstatus reports Completed
				// from the next call on, with no in-progress phase.
				s.deployed = true;
				json(ex, 202, new JSONObject().put("Status", "Initiated").put("Error Info", "NONE"));
			}
		} else if (p.length == 7 && "solution".equals(p[4]) && "deploymentstatus".equals(p[6])) {
			CaseSolution s = solutions.get(p[5]);
			boolean deployed = s != null && s.deployed && TOS.equalsIgnoreCase(q.get("TargetObjectStore"));
			json(ex, 200, new JSONObject().put("SolutionName", p[5]).put("DeploymentStatus", deployed ? "Completed" : "NotDeployed").put("Synchronized", deployed));
		} else if (path.equals("/CaseBuilder/designer/CommitServlet")) {
			JSONObject data = new JSONObject(text);
			CaseSolution s = solutions.get(data.optString("solutionName"));
			if (s == null || !s.prefix.equals(data.optString("solutionPrefix"))) {
				json(ex, 200, new JSONObject().put("statusCode", "1").put("errorResponse", "Solution '" + data.optString("solutionName") + "' not found"));
			} else {
				s.uncommittedChanges = false;
				json(ex, 200, new JSONObject().put("statusCode", "0").put("successResponse", new JSONObject().put("status", "Success")));
			}
		} else if (path.equals("/CaseBuilder/designer/EditServlet")) {
			CaseSolution s = solutions.get(text.trim());
			json(ex, 200, s == null ? new JSONObject().put("statusCode", "1").put("errorResponse", "Solution '" + text + "' not found")
					: new JSONObject().put("statusCode", "0").put("successResponse", solutionJSON(s)));
		} else if (path.equals("/CaseBuilder/designer/SaveAndCloseServlet")) {
			CaseSolution s = solutions.get(q.get("solutionName"));
			if (s == null) {
				json(ex, 200, new JSONObject().put("statusCode", "1").put("errorResponse", "Solution '" + q.get("solutionName") + "' not found"));
			} else {
				JSONObject solution = new JSONObject(text).getJSONObject("solution");
				s.description = solution.optString("description", s.description);
				s.uncommittedChanges = true;
				json(ex, 200, new JSONObject().put("statusCode", "0").put("successResponse", solutionJSON(s)));
			}
		} else if (path.equals("/CaseManager/CASEREST/v1/cases") && "POST".equals(method)) {
			JSONObject data = new JSONObject(text);
			if (!TOS.equalsIgnoreCase(data.optString("TargetObjectStore")) || !deployedCaseType(data.optString("CaseType"))) {
				json(ex, 404, new JSONObject().put("errorMessage", "Case type '" + data.optString("CaseType") + "' is not deployed to '" + data.optString("TargetObjectStore") + "'"));
				return;
			}
			String id = data.optString("CaseType") + "_" + (++counter);
			JSONObject c = new JSONObject().put("CaseIdentifier", id).put("CaseTitle", id).put("CaseFolderId", UUID.randomUUID().toString())
					.put("CaseType", data.getString("CaseType")).put("Properties", data.optJSONArray("Properties"));
			cases.put(id, c);
			json(ex, 201, c);
		} else if (path.equals("/CaseManager/CASEREST/v1/cases")) {
			JSONArray result = new JSONArray();
			for (JSONObject c : cases.values())
				if (c.getString("CaseType").equals(q.get("CaseType")))
					result.put(c);
			json(ex, 200, new JSONObject().put("Cases", result));
		} else if (p.length == 6 && "case".equals(p[4]) && "GET".equals(method)) {
			JSONObject c = cases.get(p[5]);
			json(ex, c != null ? 200 : 404, c != null ? c : new JSONObject().put("errorMessage", "Case '" + p[5] + "' not found"));
		} else if (path.equals("/CaseManager/CASEREST/v1/deletecase")) {
			JSONObject data = new JSONObject(text);
			int deleted = 0;
			if (TOS.equalsIgnoreCase(data.optString("tos")) && !data.optString("connectionpoint").isEmpty()) {
				for (Iterator<JSONObject> iter = cases.values().iterator(); iter.hasNext();) {
					JSONObject c = iter.next();
					if (c.getString("CaseIdentifier").equals(data.optString("caseid", null)) || c.getString("CaseType").equals(data.optString("casetype", null))) {
						iter.remove();
						deleted++;
					}
				}
			}
			json(ex, 200, deleted > 0 || data.has("casetype") ? new JSONObject().put("deletecaseresult", "success")
					: new JSONObject().put("deletecaseresult", "failed").put("errormessage", "No case found to delete"));
		} else {
			json(ex, 404, new JSONObject().put("errorMessage", "Not found"));
		}
	}

	private boolean deployedCaseType(String caseType) {
		for (CaseSolution s : solutions.values())
			if (s.deployed && s.caseTypes.contains(caseType))
				return true;
		return false;
	}

	private static JSONObject solutionJSON(CaseSolution s) {
		return new JSONObject().put("SolutionName", s.name).put("SolutionPrefix", s.prefix).put("Description", s.description).put("IconURI", s.iconURI)
				.put("HasUncommittedChanges", s.uncommittedChanges).put("CaseTypes", new JSONArray(s.caseTypes));
	}

	/* ----- BPE database helper service ----- */

	private void dbMgtService(HttpExchange ex, String acronym, JSONObject request) throws IOException {
		if (!processApps.containsKey(acronym)) {
			json(ex, 404, new JSONObject().put("errorMessage", "No process app '" + acronym + "'"));
			return;
		}
		JSONObject in = request.getJSONObject("input");
		String table = in.optString("data1");
		JSONObject result = new JSONObject().put("success", true).put("skipped", false).put("debug", new JSONArray());
		JSONArray rows = new JSONArray();
		try (Statement st = bpeDB.createStatement()) {
			String sub = "versionInfo".equals(in.optString("command")) ? "versionInfo" : in.optString("subCommand");
			boolean isTableCommand = !sub.equals("versionInfo") && !sub.equals("executeQuery") && !sub.equals("executeUpdate");
			if (isTableCommand && !table.matches("[A-Za-z_][A-Za-z0-9_]*"))
				throw new SQLException("Invalid table name '" + table + "'");
			boolean exists = isTableCommand && tableExists(table);
			switch (sub) {
			case "versionInfo":
				DatabaseMetaData md = bpeDB.getMetaData();
				rows.put(new JSONObject().put("databaseProductName", md.getDatabaseProductName()).put("databaseProductVersion", md.getDatabaseProductVersion()));
				break;
			case "tableExists":
				result.put("count", exists ? 1 : 0);
				break;
			case "dropTable":
			case "createTable":
			case "recreateTable":
				if (exists && !sub.equals("createTable"))
					st.execute("DROP TABLE " + table);
				if (!sub.equals("dropTable") && (!exists || sub.equals("recreateTable")))
					st.execute("CREATE TABLE " + table + " ()");
				result.put("skipped", sub.equals("createTable") ? exists : !exists && sub.equals("dropTable"));
				break;
			case "importCSV":
			case "importCSVCheckCount":
				if (!exists)
					throw new SQLException("Table '" + table + "' does not exist");
				if (sub.equals("importCSVCheckCount") && count(table) > 0) {
					result.put("skipped", true).put("count", 0);
					break;
				}
				result.put("count", importCSV(table, in.optString("data2")));
				break;
			case "executeUpdate":
				result.put("count", st.executeUpdate(table));
				break;
			case "executeQuery":
			case "getTableContent":
				try (ResultSet rs = st.executeQuery(sub.equals("executeQuery") ? table : "SELECT * FROM " + table)) {
					ResultSetMetaData rmd = rs.getMetaData();
					while (rs.next()) {
						JSONObject row = new JSONObject();
						for (int i = 1; i <= rmd.getColumnCount(); i++)
							row.put(rmd.getColumnLabel(i), rs.getObject(i) == null ? JSONObject.NULL : String.valueOf(rs.getObject(i)));
						rows.put(row);
					}
				}
				result.put("count", rows.length());
				break;
			default:
				throw new SQLException("Unknown command '" + in.optString("command") + "/" + sub + "'");
			}
		} catch (SQLException e) {
			result.put("success", false);
			rows.put(new JSONObject().put("error", e.getMessage()));
		}
		json(ex, 200, new JSONObject().put("result", result.put("result", rows).toString()));
	}

	private boolean tableExists(String table) throws SQLException {
		try (ResultSet rs = bpeDB.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
			return rs.next();
		}
	}

	private int count(String table) throws SQLException {
		try (Statement st = bpeDB.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** The first line names the columns; columns the table lacks are added. Values go in as parameters. */
	private int importCSV(String table, String csv) throws SQLException {
		String[] lines = csv.trim().split("\r?\n");
		String[] columns = lines[0].split(",");
		Set<String> existing = new LinkedHashSet<>();
		try (ResultSet rs = bpeDB.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
			while (rs.next())
				existing.add(rs.getString("COLUMN_NAME"));
		}
		StringBuilder names = new StringBuilder(), marks = new StringBuilder();
		try (Statement st = bpeDB.createStatement()) {
			for (String column : columns) {
				column = column.trim();
				if (!column.matches("[A-Za-z_][A-Za-z0-9_]*"))
					throw new SQLException("Invalid column name '" + column + "'");
				if (!existing.contains(column.toUpperCase()))
					st.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " VARCHAR(1000)");
				names.append(names.length() > 0 ? "," : "").append(column);
				marks.append(marks.length() > 0 ? "," : "").append("?");
			}
		}
		try (PreparedStatement ps = bpeDB.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")")) {
			for (int i = 1; i < lines.length; i++) {
				String[] values = lines[i].split(",", -1);
				for (int c = 0; c < columns.length; c++)
					ps.setString(c + 1, c < values.length ? values[c].trim() : null);
				ps.executeUpdate();
			}
		}
		return lines.length - 1;
	}

	/* ----- Workplace (saved views, teams, business fields) ----- */

	private void workplace(HttpExchange ex, String path, String method, byte[] body) throws IOException {
		if (path.startsWith("/ae-workspace/Workplace")) {
			ex.getResponseHeaders().add("Set-Cookie", "CSRF-TOKEN=" + UUID.randomUUID() + "; Path=/");
			// A fixed placeholder page is sent, not the Workplace application; only the CSRF
			// cookie set above matters to later calls.
			respond(ex, 200, "text/html", "<html><body>Workplace</body></html>".getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/rest/bpm/federated/v2/search/queries") && "POST".equals(method)) {
			String csrf = ex.getRequestHeaders().getFirst("X-CSRF-TOKEN");
			String cookies = ex.getRequestHeaders().getFirst("Cookie");
			if (csrf == null || cookies == null || !cookies.contains("CSRF-TOKEN=" + csrf)) {
				json(ex, 403, new JSONObject().put("errorMessage", "CSRF token missing or wrong"));
				return;
			}
			JSONObject view = new JSONObject(new String(body, StandardCharsets.UTF_8)).put("id", String.valueOf(++counter));
			JSONArray shared = view.getJSONObject("metadata").has("sharing") ? view.getJSONObject("metadata").getJSONObject("sharing").optJSONArray("teams") : null;
			for (int i = 0; shared != null && i < shared.length(); i++)
				if (!globalTeams().toString().contains("\"teamId\":\"" + shared.getJSONObject(i).optString("teamId") + "\"")) {
					json(ex, 400, new JSONObject().put("errorMessage", "Unknown team '" + shared.getJSONObject(i).optString("teamId") + "'"));
					return;
				}
			savedViews.add(view);
			json(ex, 201, view);
		} else if (path.endsWith("/rest/bpm/federated/v2/search/queries")) {
			json(ex, 200, new JSONObject().put("results", new JSONArray(savedViews)));
		} else if (path.endsWith("/rest/bpm/federated/v1/globalTeams")) {
			json(ex, 200, new JSONObject().put("teams", globalTeams()));
		} else if (path.endsWith("/rest/bpm/federated/v1/searches/meta/businessDataFields")) {
			JSONArray fields = new JSONArray();
			for (ProcessApp pa : processApps.values())
				for (String name : objectNames(pa.snapshots.get(pa.snapshots.size() - 1), "businessDataAlias"))
					fields.put(new JSONObject().put("name", name).put("kind", "Instance"));
			json(ex, 200, new JSONObject().put("result", fields));
		} else {
			json(ex, 404, new JSONObject().put("errorMessage", "Not found"));
		}
	}

	/** The teams (participant objects) of the process apps' latest snapshots. */
	private JSONArray globalTeams() {
		JSONArray teams = new JSONArray();
		for (ProcessApp pa : processApps.values())
			for (String[] o : pa.snapshots.get(pa.snapshots.size() - 1).objects)
				if ("participant".equals(o[0]))
					teams.put(new JSONObject().put("teamName", o[2]).put("teamId", o[1]).put("processAppName", pa.name));
		return teams;
	}

	/* ----- automation services of an external workflow server ----- */

	private void automationServices(HttpExchange ex, String path, String method, JSONObject body) throws IOException {
		String[] p = path.split("/");
		if (path.endsWith("/automationService/createTempProject")) {
			String id = String.valueOf(++counter);
			JSONObject temp = new JSONObject().put("container_id", "tc" + id).put("project_id", "tp" + id);
			tempProjects.put(temp.getString("container_id"), temp);
			json(ex, 200, new JSONObject().put("data", temp));
		} else if (path.endsWith("/automationService/remoteCallableItemToProject")) {
			if (!tempProjects.containsKey(body.optString("container_id")) || !connectionAssets.containsKey(body.optString("connection_asset_id")) || body.optString("name").isEmpty()) {
				json(ex, 400, new JSONObject().put("errorMessage", "Unknown temp project or connection asset, or no name"));
				return;
			}
			synchronized (studio) {
				String acronym = body.getString("name").replaceAll("[^A-Za-z]", "").toUpperCase() + (++counter);
				JSONObject project = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", acronym).put("display_name", body.getString("name")).put("type", "automation_srvc")
						.put("toolkit", false).put("template", false).put("archived", false).put("repo_id", "bpmRepo").put("default_branch_id", acronym + "-main").put("default_branch_name", "main")
						.put("snapshots", new JSONArray().put(new JSONObject().put("name", "V1").put("display_name", "V1").put("published", false))).put("dependencies", new JSONArray())
						.put("principals", new JSONArray()).put("connection_asset_id", body.getString("connection_asset_id"));
				studio.projects.put(project.getString("id"), project);
				json(ex, 200, new JSONObject().put("data", new JSONObject().put("project_acronym", acronym).put("snapshot_display_name", "V1")));
			}
		} else if (p.length == 10 && "automationService".equals(p[6]) && "DELETE".equals(method)) {
			json(ex, tempProjects.remove(p[7]) != null ? 200 : 404, new JSONObject());
		} else if (p.length >= 10 && "automationservices".equals(p[6])) {
			synchronized (studio) {
				JSONObject project = studio.getProjectByAcronym(p[7]);
				for (JSONObject candidate : studio.projects.values())
					if (project == null && "automation_srvc".equals(candidate.getString("type")) && candidate.getString("display_name").equals(p[7]))
						project = candidate;
				JSONObject snapshot = null;
				JSONArray snapshots = project != null ? project.getJSONArray("snapshots") : new JSONArray();
				for (int i = 0; i < snapshots.length(); i++)
					if (snapshots.getJSONObject(i).getString("display_name").equals(p[9]))
						snapshot = snapshots.getJSONObject(i);
				if (snapshot == null) {
					json(ex, 404, new JSONObject().put("errorMessage", "Automation service '" + p[7] + "' snapshot '" + p[9] + "' not found"));
					return;
				}
				snapshot.put("published", p.length == 11 && "publish".equals(p[10]));
				json(ex, 200, new JSONObject().put("project_acronym", project.getString("name")).put("snapshot", snapshot));
			}
		} else {
			json(ex, 404, new JSONObject().put("errorMessage", "Not found"));
		}
	}

	private void platformAssets(HttpExchange ex, String path, String method, JSONObject body) throws IOException {
		String[] p = path.split("/");
		if (path.equals("/dba/studio/platform/connection-assets") && "GET".equals(method)) {
			JSONArray result = new JSONArray();
			for (JSONObject asset : connectionAssets.values())
				if (asset.getString("repo_id").equals(ex.getRequestHeaders().getFirst("repo_id")))
					result.put(asset);
			json(ex, 200, new JSONObject().put("connection_assets", result));
		} else if (path.equals("/dba/studio/platform/connection-assets") && "POST".equals(method)) {
			for (JSONObject asset : connectionAssets.values())
				if (asset.getString("name").equals(body.optString("name"))) {
					json(ex, 409, new JSONObject().put("errorMessage", "Connection asset '" + body.optString("name") + "' exists"));
					return;
				}
			JSONObject asset = body.put("id", UUID.randomUUID().toString()).put("repo_id", String.valueOf(ex.getRequestHeaders().getFirst("repo_id")));
			connectionAssets.put(asset.getString("id"), asset);
			json(ex, 200, asset);
		} else if (p.length == 6 && "connection-assets".equals(p[4]) && "DELETE".equals(method)) {
			json(ex, connectionAssets.remove(p[5]) != null ? 200 : 404, new JSONObject());
		} else if (p.length >= 5 && "common-assets".equals(p[4])) {
			synchronized (studio) {
				JSONObject project = studio.projects.get(p.length > 5 ? p[5] : body.optString("project_id"));
				JSONArray snapshots = project != null ? project.getJSONArray("snapshots") : new JSONArray();
				String snapshotName = p.length > 7 ? p[7] : body.optString("snapshot_name");
				boolean found = false;
				for (int i = 0; i < snapshots.length(); i++) {
					JSONObject snapshot = snapshots.getJSONObject(i);
					if (p.length == 7 && "DELETE".equals(method)) {
						found |= snapshot.remove("common_assets") != null;
					} else if (snapshot.getString("display_name").equals(snapshotName)) {
						found = true;
						if (p.length == 9)
							snapshot.put("principals", body.optJSONArray("principals"));
						else
							snapshot.put("common_assets", new JSONArray().put(body.put("id", project.getString("id") + "-" + snapshotName)));
					}
				}
				json(ex, found ? 200 : 404, found ? body : new JSONObject().put("errorMessage", "No such automation service version"));
			}
		} else {
			json(ex, 404, new JSONObject().put("errorMessage", "Not found"));
		}
	}

	/* ----- HTTP helpers ----- */

	private static byte[] multipartFile(HttpExchange ex, byte[] body, String partName) {
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + partName + "\"")) {
				String content = part.substring(headerEnd + 4);
				return content.substring(0, content.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		throw new IllegalArgumentException("No part '" + partName + "' in request");
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> result = new LinkedHashMap<>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&"))
				if (!pair.isEmpty())
					result.put(decode(pair.contains("=") ? pair.substring(0, pair.indexOf('=')) : pair), pair.contains("=") ? decode(pair.substring(pair.indexOf('=') + 1)) : "");
		return result;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void json(HttpExchange ex, int code, Object json) throws IOException {
		respond(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void respond(HttpExchange ex, int code, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
