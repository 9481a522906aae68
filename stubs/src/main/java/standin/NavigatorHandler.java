/*
 * Answers the navigator's JSON calls from maps filled from the seed and changed by each call, all
 * lost with the handler, while the real navigator keeps its configuration in its database; it
 * checks only the shape and references of requests, never a password or a role.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.core.ObjectStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the navigator web application's JSON services under /navigator and /icn/navigator
 * (not the real application). Keeps desktops, connections (repositories and application engine configurations),
 * repository settings, viewer maps, plug-ins (loaded from jars, see loadPlugin), applications and their permissions, entry templates,
 * redaction policies/roles/reasons, workflows, the administration settings and the users' settings and favorites in memory, seeded
 * from stubs/src/main/resources/standin/navigator.json, and answers each service from what it was
 * sent. The document classes of a repository also come from the content engine stand-in
 * (FileNetStore) when it holds the repository's object store. A logon opens a session (cookie plus security token) that every later call must carry.
 * Replies of saves and deletes carry one message with null adminResponse, explanation and
 * userResponse, as the callers check; refusals carry "errors".
 */
public class NavigatorHandler implements HttpHandler {

	private static final String PREFIX = "/navigator/jaxrs/";

	/**
	 * Sessions never expire here, unlike servlet sessions, which time out.
	 */
	private final Map<String, String> sessions = new HashMap<String, String>(); // security token -> user
	private final Map<String, JSONObject> desktops = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> connections = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> repositoryDetails = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> viewerMaps = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> plugins = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> loadedPlugins = new HashMap<String, JSONObject>(); // jar path -> plug-in loaded from it
	private final Map<String, Map<String, JSONObject>> apps = new HashMap<String, Map<String, JSONObject>>(); // config/type -> name -> app
	private final Map<String, JSONObject> transferedWorkflows = new LinkedHashMap<String, JSONObject>(); // connection point/work class -> transfer
	private final Map<String, Map<String, JSONObject>> entryTemplates = new HashMap<String, Map<String, JSONObject>>(); // repository -> id -> template
	private final Map<String, JSONObject> redactionReasons = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Map<String, JSONObject>> redactionRoles = new HashMap<String, Map<String, JSONObject>>(); // repository -> id -> role
	private final Map<String, Map<String, JSONObject>> redactionPolicies = new HashMap<String, Map<String, JSONObject>>(); // repository -> id -> policy
	private final Map<String, Boolean> progressMonitors = new HashMap<String, Boolean>(); // monitor id -> request complete
	private final Map<String, Properties> pendingImports = new HashMap<String, Properties>();
	private final JSONObject seed;

	public NavigatorHandler() {
		try (InputStream in = NavigatorHandler.class.getResourceAsStream("/standin/navigator.json")) {
			seed = new JSONObject(new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		index(seed.getJSONArray("desktops"), desktops);
		index(seed.getJSONArray("connections"), connections);
		index(seed.getJSONArray("viewerMaps"), viewerMaps);
		index(seed.getJSONArray("plugins"), plugins);
		JSONObject details = seed.getJSONObject("repositoryDetails");
		for (String id : details.keySet()) {
			repositoryDetails.put(id, details.getJSONObject(id));
		}
	}

	/** The users' settings and favorites (desktop, user, type Settings or Favorites, name), kept in the navigator's database. */
	JSONArray userData() {
		return seed.getJSONArray("userData");
	}

	boolean hasDesktop(String id) {
		return desktops.containsKey(id);
	}

	private static void index(JSONArray arr, Map<String, JSONObject> map) {
		for (int i = 0; i < arr.length(); i++) {
			map.put(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i));
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// the navigator is reached at /navigator (before 21.0.3) or at /icn/navigator on the platform's front door
		String service = path.contains(PREFIX) ? path.substring(path.indexOf(PREFIX) + PREFIX.length()) : path;
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		try {
			if ("logon".equals(service)) {
				logon(ex, parse(new String(body, StandardCharsets.UTF_8)));
				return;
			}
			// Only the header token is checked here, not that it belongs to the session of the
			// request's cookie, and any logged-on user may call the admin services, which the real
			// navigator keeps to administrators.
			String token = ex.getRequestHeaders().getFirst("security_token");
			if (token == null || !sessions.containsKey(token)) {
				send(ex, 401, errors("No valid session - log on first"));
				return;
			}
			send(ex, 200, serve(service, q, ex.getRequestHeaders().getFirst("Content-Type"), body));
		} catch (RuntimeException e) {
			send(ex, 200, errors(e.getMessage()));
		}
	}

	private void logon(HttpExchange ex, Map<String, String> form) throws IOException {
		JSONObject desktop = desktops.get(form.get("desktop"));
		// Any non-empty password is taken here; the real navigator refuses a logon whose
		// credentials its repository or application server does not accept.
		if (isEmpty(form.get("userid")) || isEmpty(form.get("password")) || desktop == null) {
			send(ex, 200, errors("Logon failed - unknown desktop or missing credentials"));
			return;
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, form.get("userid"));
		// The real navigator tracks the session by its application server's cookie, not by one of
		// this name.
		ex.getResponseHeaders().add("Set-Cookie", "navsession=" + token + "; Path=/navigator");
		send(ex, 200, new JSONObject().put("security_token", token).put("id", desktop.getString("id"))
				.put("name", desktop.getString("id")).put("user_displayname", form.get("userid")));
	}

	private JSONObject serve(String service, Map<String, String> q, String contentType, byte[] body) {
		switch (service) {
			case "admin/getDesktops": {
				JSONArray list = new JSONArray();
				for (JSONObject d : desktops.values()) {
					list.put(new JSONObject().put("id", d.getString("id")).put("name", d.optString("name")).put("description", d.optString("description"))
							.put("isDefault", d.optString("isDefault", "No")).put("defaultRepository", d.optString("defaultRepository")));
				}
				return new JSONObject().put("list", list);
			}
			case "admin/getDesktop": {
				JSONObject d = existing(desktops, q.get("id"), "Desktop");
				JSONArray servers = new JSONArray();
				JSONArray repos = d.optJSONArray("repositories", new JSONArray());
				for (int i = 0; i < repos.length(); i++) {
					JSONObject con = connections.get(repos.getString(i));
					if (con == null) continue;
					JSONObject repoConfig = repositoryDetails.containsKey(con.getString("id")) ? repositoryDetails.get(con.getString("id")).getJSONObject("repositoryConfig") : new JSONObject();
					servers.put(new JSONObject().put("displayName", con.getString("name")).put("repositoryId", con.getString("id")).put("serverType", con.getString("type"))
							.put("connectionPoint", repoConfig.optString("connectionPoint")).put("objectStoreDisplayName", con.optString("objectStoreName"))
							.put("objectStore", con.optString("objectStore")).put("objectStoreId", con.optString("objectStoreId", con.optString("objectStore"))));
				}
				return new JSONObject().put("id", d.getString("id")).put("name", d.optString("name")).put("applicationName", d.optString("applicationName"))
						.put("defaultRepositoryId", d.optString("defaultRepository")).put("servers", servers);
			}
			case "admin/getDesktopAdminData": {
				JSONObject d = existing(desktops, q.get("id"), "Desktop");
				JSONObject config = new JSONObject(d.toString());
				if ("true".equals(q.get("copy"))) {
					config.put("isDefault", "No");
				}
				JSONArray repositories = new JSONArray();
				for (JSONObject details : repositoryDetails.values()) {
					repositories.put(new JSONObject().put("id", details.getJSONObject("repositoryConfig").getString("id"))
							.put("connectionPoint", details.getJSONObject("repositoryConfig").optString("connectionPoint")));
				}
				return new JSONObject().put("desktopConfig", config).put("availablePlugins", new JSONArray(plugins.values())).put("repositories", repositories);
			}
			case "admin/saveDesktop": {
				JSONObject config = json(body).getJSONObject("desktopConfig");
				String id = config.getString("id");
				boolean isCopy = "true".equals(q.get("copy"));
				if (isCopy == desktops.containsKey(id)) {
					throw new IllegalArgumentException(isCopy ? "Desktop '" + id + "' already exists" : "Desktop '" + id + "' does not exist");
				}
				if (config.has("viewer") && !viewerMaps.containsKey(config.getString("viewer"))) {
					throw new IllegalArgumentException("Viewer map '" + config.getString("viewer") + "' does not exist");
				}
				if ("Yes".equalsIgnoreCase(config.optString("isDefault"))) {
					for (JSONObject d : desktops.values()) d.put("isDefault", "No");
				}
				desktops.put(id, config);
				return ok("Desktop '" + id + "' saved");
			}
			case "admin/deleteDesktop": {
				JSONObject d = existing(desktops, q.get("id"), "Desktop");
				if ("Yes".equalsIgnoreCase(d.optString("isDefault"))) throw new IllegalArgumentException("The default desktop cannot be deleted");
				desktops.remove(d.getString("id"));
				return ok("Desktop '" + d.getString("id") + "' deleted");
			}
			case "admin/checkImportDesktop": {
				Properties props = new Properties();
				try {
					props.load(new ByteArrayInputStream(Multipart.file(contentType, body)));
				} catch (IOException e) {
					throw new IllegalArgumentException("Desktop file cannot be read - " + e);
				}
				String importId = UUID.randomUUID().toString();
				pendingImports.put(importId, props);
				return new JSONObject().put("importId", importId).put("desktops", new JSONArray(desktopIds(props).keySet()));
			}
			case "admin/importDesktop": {
				Properties props = pendingImports.remove(q.get("importId"));
				if (props == null) throw new IllegalArgumentException("Unknown import '" + q.get("importId") + "'");
				StringBuilder summary = new StringBuilder("Import summary<br /><br />");
				for (Map.Entry<String, JSONObject> e : desktopIds(props).entrySet()) {
					boolean existed = desktops.containsKey(e.getKey());
					desktops.put(e.getKey(), e.getValue());
					summary.append("<div>Desktop '").append(e.getKey()).append("'<br />").append(existed ? "replaced" : "added").append("</div>");
				}
				return new JSONObject().put("summary", summary.toString());
			}
			case "admin/getServers":
				return new JSONObject().put("servers", seed.getJSONArray("servers"));
			case "admin/getConnections":
				return new JSONObject().put("list", new JSONArray(connections.values()));
			case "admin/getViewerMaps":
				return new JSONObject().put("list", new JSONArray(viewerMaps.values()));
			case "admin/saveViewerMap": {
				JSONObject viewerMap = json(body);
				if (viewerMaps.containsKey(viewerMap.getString("id"))) throw new IllegalArgumentException("Viewer map '" + viewerMap.getString("id") + "' already exists");
				viewerMaps.put(viewerMap.getString("id"), viewerMap);
				return ok("Viewer map '" + viewerMap.getString("id") + "' saved");
			}
			case "admin/deleteViewerMap": {
				String id = existing(viewerMaps, q.get("id"), "Viewer map").getString("id");
				for (JSONObject d : desktops.values()) {
					if (id.equals(d.optString("viewer"))) throw new IllegalArgumentException("Viewer map '" + id + "' is used by desktop '" + d.getString("id") + "'");
				}
				viewerMaps.remove(id);
				return ok("Viewer map '" + id + "' deleted");
			}
			case "admin/getPlugins":
				return new JSONObject().put("list", new JSONArray(plugins.values()));
			case "admin/loadPlugin": {
				JSONObject jar = loadPlugin(q.get("fileName"));
				loadedPlugins.put(q.get("fileName"), jar);
				return new JSONObject(jar.toString()).put("filename", q.get("fileName"));
			}
			case "admin/savePlugin": {
				JSONObject sent = json(body);
				JSONObject jar = loadedPlugins.get(sent.getString("filename"));
				if (jar == null) throw new IllegalArgumentException("Plugin file '" + sent.getString("filename") + "' was not loaded");
				JSONObject plugin = new JSONObject(sent.toString()).put("id", jar.getString("id"));
				plugin.put("configuration", new JSONObject(sent.getString("configuration")));
				plugins.put(plugin.getString("id"), plugin);
				return ok("Plugin '" + plugin.getString("name") + "' saved").put("configuration", new JSONObject().put("filename", sent.getString("filename")));
			}
			case "admin/deletePlugin": {
				String id = existing(plugins, q.get("id"), "Plugin").getString("id");
				plugins.remove(id);
				for (JSONObject d : desktops.values()) {
					JSONArray ids = d.optJSONArray("pluginIds", new JSONArray());
					for (int i = ids.length() - 1; i >= 0; i--) if (id.equals(ids.getString(i))) ids.remove(i);
				}
				JSONObject result = ok("Plugin '" + id + "' deleted");
				result.getJSONArray("messages").getJSONObject(0).put("number", "0");
				return result;
			}
			case "admin/verifyEDSPlugin": {
				JSONObject plugin = existing(plugins, q.get("id"), "Plugin");
				if (!plugin.has("configuration")) throw new IllegalArgumentException("Plugin '" + q.get("id") + "' is not configured");
				return ok("Plugin '" + q.get("id") + "' verified");
			}
			case "admin/getAdminSettings":
				return seed.getJSONObject("adminSettings");
			case "admin/saveAdminSettings":
				seed.put("adminSettings", json(body));
				return ok("Administration settings saved");
			case "admin/getRepositoryDetails":
				return existing(repositoryDetails, q.get("id"), "Repository");
			case "admin/saveRepositoryDetails": {
				JSONObject current = existing(repositoryDetails, q.get("id"), "Repository");
				JSONObject sent = json(body);
				JSONObject repoConfig = sent.getJSONObject("repositoryConfig");
				String connectionPoint = repoConfig.optString("connectionPoint");
				if (!connectionPoint.isEmpty() && !current.getJSONArray("p8ConnectionPoints").toList().contains(connectionPoint)) {
					throw new IllegalArgumentException("Connection point '" + connectionPoint + "' is not known");
				}
				for (String key : repoConfig.keySet()) {
					Object value = repoConfig.get(key);
					if (key.endsWith("Permissions") && value instanceof String) {
						current.put(key, new JSONArray((String) value));
					} else {
						current.getJSONObject("repositoryConfig").put(key, value);
					}
				}
				return ok("Repository '" + q.get("id") + "' saved");
			}
			case "p8/logon":
				if (!"p8".equals(existing(connections, q.get("repositoryId"), "Repository").optString("type"))) throw new IllegalArgumentException("Not a P8 repository");
				return new JSONObject().put("repositoryId", q.get("repositoryId"));
			case "p8/getDirectories":
				existing(connections, q.get("repositoryId"), "Repository");
				return new JSONObject().put("directories", seed.getJSONArray("directories"));
			case "p8/searchUsersGroups": {
				JSONArray items = new JSONArray();
				for (Object o : seed.getJSONArray("principals")) {
					JSONObject p = (JSONObject) o;
					if (p.getString("type").equals(q.get("type")) && p.getString("name").toLowerCase().contains(String.valueOf(q.get("name")).toLowerCase())) items.put(p);
				}
				return ok(items.length() + " found").put("items", items);
			}
			case "p8/getTransferedWorkflows":
			case "p8/transferWorkflow": {
				JSONObject details = existing(repositoryDetails, q.get("repositoryId"), "Repository");
				String connectionPoint = q.get("connectionPoint");
				if (!details.getJSONArray("p8ConnectionPoints").toList().contains(connectionPoint)) {
					throw new IllegalArgumentException("Connection point '" + connectionPoint + "' is not configured for repository '" + q.get("repositoryId") + "'");
				}
				String path = String.valueOf(q.get("path"));
				String workClass = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.pep$", "");
				String key = connectionPoint + "/" + workClass;
				if ("p8/transferWorkflow".equals(service)) {
					transferedWorkflows.put(key, new JSONObject().put("authoredName", path).put("name", workClass));
					return ok("Workflow '" + path + "' transferred").put("workclass_name", workClass).put("workclass_name_exists", true);
				}
				JSONArray items = new JSONArray();
				for (Map.Entry<String, JSONObject> e : transferedWorkflows.entrySet()) {
					if (e.getKey().startsWith(connectionPoint + "/")) items.put(e.getValue());
				}
				return new JSONObject().put("workclass_name", workClass).put("workclass_name_exists", transferedWorkflows.containsKey(key)).put("items", items);
			}
			case "p8/getContentClasses": {
				existing(connections, q.get("repositoryId"), "Repository");
				JSONArray items = contentClasses(q.get("repositoryId"));
				return new JSONObject().put("repositoryId", q.get("repositoryId")).put("num_templates", items.length())
						.put("parentclass", new JSONObject().put("repositoryId", "Document").put("allowsInstances", true)).put("datastore", new JSONObject().put("items", items));
			}
			case "p8/getEntryTemplates":
				return new JSONObject().put("list", new JSONArray(entryTemplates(q).values()));
			case "p8/saveEntryTemplate": {
				JSONObject template = json(body);
				boolean knownClass = false;
				for (Object c : contentClasses(q.get("repositoryId"))) {
					knownClass |= ((JSONObject) c).getString("template_name").equals(template.optString("targetClass"));
				}
				if (!knownClass) throw new IllegalArgumentException("Class '" + template.optString("targetClass") + "' does not exist");
				for (JSONObject t : entryTemplates(q).values()) {
					if (t.getString("name").equals(template.getString("name"))) throw new IllegalArgumentException("Entry template '" + template.getString("name") + "' already exists");
				}
				String id = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
				entryTemplates(q).put(id, template.put("id", id));
				return ok("Entry template '" + template.getString("name") + "' saved").put("id", id);
			}
			case "p8/deleteEntryTemplate":
				existing(entryTemplates(q), q.get("id"), "Entry template");
				entryTemplates(q).remove(q.get("id"));
				return ok("Entry template '" + q.get("id") + "' deleted");
			case "admin/getRedactionReasons":
				return new JSONObject().put("list", new JSONArray(redactionReasons.values()));
			case "admin/saveRedactionReason": {
				JSONObject reason = json(body);
				String id = reason.optString("id", UUID.randomUUID().toString());
				for (JSONObject r : redactionReasons.values()) {
					if (!r.getString("id").equals(id) && r.getString("name").equals(reason.getString("name"))) throw new IllegalArgumentException("Redaction reason '" + reason.getString("name") + "' already exists");
				}
				redactionReasons.put(id, reason.put("id", id));
				return ok("Redaction reason '" + reason.getString("name") + "' saved");
			}
			case "admin/deleteRedactionReason":
				redactionReasons.remove(existing(redactionReasons, q.get("id"), "Redaction reason").getString("id"));
				return ok("Redaction reason '" + q.get("id") + "' deleted");
			case "p8/getRedactionRoles":
				return new JSONObject().put("list", new JSONArray(redaction(redactionRoles, q).values()));
			case "p8/getRedactionPolicies":
				return new JSONObject().put("list", new JSONArray(redaction(redactionPolicies, q).values()));
			case "p8/saveRedactionRole":
			case "p8/saveRedactionPolicy": {
				boolean isRole = service.endsWith("Role");
				JSONObject sent = json(body);
				if (!isRole) {
					for (String reason : names(sent.getJSONArray("reasons"))) {
						if (!hasName(redactionReasons, reason)) throw new IllegalArgumentException("Redaction reason '" + reason + "' does not exist");
					}
					for (String role : names(sent.getJSONArray("editors"), sent.getJSONArray("viewers"))) {
						if (!hasName(redaction(redactionRoles, q), role)) throw new IllegalArgumentException("Redaction role '" + role + "' does not exist");
					}
				}
				Map<String, JSONObject> target = redaction(isRole ? redactionRoles : redactionPolicies, q);
				String id = sent.optString("id", UUID.randomUUID().toString());
				target.put(id, sent.put("id", id));
				return ok((isRole ? "Redaction role '" : "Redaction policy '") + sent.getString("name") + "' saved").put("list", new JSONArray(target.values()));
			}
			case "p8/deleteRedactionRole":
			case "p8/deleteRedactionPolicy": {
				Map<String, JSONObject> target = redaction(service.endsWith("Role") ? redactionRoles : redactionPolicies, q);
				target.remove(existing(target, q.get("id"), "Redaction artifact").getString("id"));
				return ok("'" + q.get("id") + "' deleted");
			}
			case "plugin":
				return casePlugin(q, body);
			case "platform/getApps":
				return new JSONObject().put("apps", new JSONArray(apps(q).values()));
			case "platform/getAppPermissions":
				return new JSONObject().put("permissions", app(q).optJSONArray("permissions", new JSONArray()));
			case "platform/getGroups": {
				JSONArray result = new JSONArray();
				for (Object o : seed.getJSONArray("principals")) {
					JSONObject p = (JSONObject) o;
					if (p.getString("name").equals(q.get("filter"))) result.put(new JSONObject().put("name", p.getString("name")).put("id", p.getString("id")).put("type", p.getString("type")));
				}
				return new JSONObject().put("permissions", result);
			}
			case "platform/setAppPermissions": {
				JSONObject app = app(q);
				app.put("permissions", json(body).getJSONArray("permissions"));
				return new JSONObject().put("code", 200).put("appliedUpdates", true).put("message", "Permissions of '" + app.getString("name") + "' set");
			}
			case "platform/updateEndpoint": {
				JSONObject app = app(q);
				JSONObject endpoint = json(body);
				if (!endpoint.optString("url").startsWith("http")) throw new IllegalArgumentException("'" + endpoint.optString("url") + "' is no URL");
				app.put("definedEndpoint", endpoint);
				return ok("Endpoint of '" + app.getString("name") + "' set");
			}
			case "platform/importApp": {
				String fileName = Multipart.fileName(contentType, body);
				JSONObject descriptor = appDescriptor(Multipart.file(contentType, body));
				if (descriptor == null) {
					return new JSONObject().put("code", 400).put("message", "'" + fileName + "' is not an application archive");
				}
				String name = descriptor.optString("name", fileName.replaceAll("\\.zip$", ""));
				String id = UUID.randomUUID().toString();
				JSONObject app = new JSONObject().put("id", id).put("name", name).put("versionName", descriptor.optString("versionName", "v1.0")).put("display", true).put("permissions", new JSONArray());
				apps(q).put(name, app);
				return new JSONObject().put("code", 200).put("appId", id).put("url", "/apps/" + id).put("explorerUrl", "/apps/" + id + "/explorer");
			}
			default:
				throw new IllegalArgumentException("Unknown service '" + service + "'");
		}
	}

	/**
	 * The descriptor of an application archive: the JSON of its entry "app.json" (name, versionName),
	 * empty when there is none; null when the bytes are no ZIP archive.
	 */
	private static JSONObject appDescriptor(byte[] zip) {
		JSONObject descriptor = null;
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(zip))) {
			for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (descriptor == null) descriptor = new JSONObject();
				if ("app.json".equals(entry.getName())) descriptor = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			return null;
		}
		return descriptor;
	}

	/**
	 * The desktops of an export file: each key desktop.&lt;id&gt;.&lt;attribute&gt; sets one attribute;
	 * "repositories" and "pluginIds" are comma-separated lists.
	 */
	private static Map<String, JSONObject> desktopIds(Properties props) {
		Map<String, JSONObject> result = new LinkedHashMap<String, JSONObject>();
		for (String key : props.stringPropertyNames()) {
			String[] parts = key.split("\\.", 3);
			if (parts.length != 3 || !"desktop".equals(parts[0])) continue;
			JSONObject d = result.computeIfAbsent(parts[1], id -> new JSONObject().put("id", id).put("isDefault", "No"));
			String value = props.getProperty(key);
			d.put(parts[2], "repositories".equals(parts[2]) || "pluginIds".equals(parts[2]) ? new JSONArray(value.split("\\s*,\\s*")) : value);
		}
		return result;
	}

	/**
	 * The services of the case administration plug-in (ICMAdminClientPlugin) on the workflow
	 * administration desktop: domain, object stores, project areas with their assigned users and
	 * groups, and the progress monitor of a modification. Replies carry "success" and "payload".
	 */
	private JSONObject casePlugin(Map<String, String> q, byte[] body) {
		if (!"ICMAdminClientPlugin".equals(q.get("plugin"))) throw new IllegalArgumentException("Unknown plug-in '" + q.get("plugin") + "'");
		JSONObject caseAdmin = seed.getJSONObject("caseAdmin");
		JSONObject result = new JSONObject().put("success", true);
		switch (String.valueOf(q.get("action"))) {
			case "ibmAccmRetrieveDomainMetadataService":
				return result.put("payload", new JSONObject().put("domainName", caseAdmin.getString("domainName")).put("domainID", caseAdmin.getString("domainID")));
			case "ibmAccmObjectStoreService":
				return result.put("payload", caseAdmin.getJSONArray("objectStores"));
			case "ibmAccmProjectAreaService": {
				JSONArray payload = new JSONArray();
				if (q.containsKey("projectAreaName")) return result.put("payload", projectArea(q.get("projectAreaName")).optJSONArray("associatedSolutions", new JSONArray()));
				for (Object pa : caseAdmin.getJSONArray("projectAreas")) payload.put(new JSONObject().put("properties", pa));
				return result.put("payload", payload);
			}
			case "ibmAccmRetrieveProjectAreaService": {
				JSONObject pa = projectArea(q.get("projectAreaName"));
				return result.put("payload", new JSONObject().put("desktop", "bawadmin").put("OS_name", pa.getString("OS_name")).put("PA_conn_point", pa.getString("PA_conn_point"))
						.put("assignGroups", pa.getJSONArray("assignGroups")).put("assignedUsers", pa.getJSONArray("assignedUsers")).put("associatedSolutions", pa.optJSONArray("associatedSolutions", new JSONArray())));
			}
			case "ibmAccmModifyProjectAreaService": {
				if (!progressMonitors.containsKey(q.get("monitorId"))) throw new IllegalArgumentException("Unknown progress monitor '" + q.get("monitorId") + "'");
				JSONObject modification = json(body);
				JSONObject pa = projectArea(modification.getString("projectAreaName"));
				pa.put("assignedUsers", principals(modification.getJSONArray("users"))).put("assignGroups", principals(modification.getJSONArray("groups")));
				progressMonitors.put(q.get("monitorId"), true);
				return result.put("payload", new JSONArray().put("Project area '" + modification.getString("projectAreaName") + "' modified"));
			}
			case "ibmAccmProgressService": {
				String id = q.get("id");
				if ("generateId".equals(q.get("type"))) {
					id = UUID.randomUUID().toString();
					progressMonitors.put(id, false);
					return result.put("payload", new JSONObject().put("monitorId", id));
				}
				if (!progressMonitors.containsKey(id)) throw new IllegalArgumentException("Unknown progress monitor '" + id + "'");
				if ("completed".equals(q.get("type"))) {
					progressMonitors.remove(id);
					return result.put("payload", new JSONObject().put("requestId", id).put("removed", true));
				}
				boolean complete = progressMonitors.get(id);
				return result.put("payload", new JSONObject().put("requestId", id).put("percentComplete", complete ? 100 : 0).put("complete", complete).put("failed", false)
						.put("milestones", new JSONArray()).put("failureMessages", new JSONArray()));
			}
			case "ibmAccmRetrieveSolutionLockedObjectsService":
			case "ibmAccmRemoveSolutionObjectLocksService":
				return result.put("payload", new JSONArray());
			default:
				throw new IllegalArgumentException("Unknown plug-in action '" + q.get("action") + "'");
		}
	}

	private JSONObject projectArea(String name) {
		for (Object pa : seed.getJSONObject("caseAdmin").getJSONArray("projectAreas")) {
			if (((JSONObject) pa).getString("Name").equals(name)) return (JSONObject) pa;
		}
		throw new IllegalArgumentException("Project area '" + name + "' does not exist");
	}

	/**
	 * The plug-in in the jar at the path on this machine: the jar's manifest names the plug-in
	 * class (Plugin-Class), which is loaded from the jar and asked for getId(), getName(),
	 * getVersion() and, if it has one, getConfigClass(). The seed's pluginJars are jars the
	 * navigator holds itself.
	 */
	private JSONObject loadPlugin(String path) {
		JSONObject jar = seed.getJSONObject("pluginJars").optJSONObject(path);
		if (jar != null) return jar;
		try (JarFile file = new JarFile(path); URLClassLoader loader = new URLClassLoader(new URL[] { new File(path).toURI().toURL() }, getClass().getClassLoader())) {
			String className = file.getManifest() != null ? file.getManifest().getMainAttributes().getValue("Plugin-Class") : null;
			if (className == null) throw new IllegalArgumentException("no Plugin-Class in its manifest");
			Object plugin = loader.loadClass(className).getConstructor().newInstance();
			jar = new JSONObject().put("dependencies", new JSONArray());
			for (String key : new String[] { "id", "name", "version", "configClass" }) {
				try {
					jar.put(key, plugin.getClass().getMethod("get" + Character.toUpperCase(key.charAt(0)) + key.substring(1)).invoke(plugin));
				} catch (NoSuchMethodException e) {
					if (!"configClass".equals(key)) throw e;
				}
			}
			return jar;
		} catch (Exception | LinkageError e) {
			throw new IllegalArgumentException("Plugin file '" + path + "' cannot be loaded - " + e);
		}
	}

	private static JSONArray principals(JSONArray names) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < names.length(); i++) result.put(new JSONObject().put("name", names.getString(i)).put("displayName", names.getString(i)));
		return result;
	}

	/**
	 * The roles or policies of a repository with redaction enabled.
	 */
	private Map<String, JSONObject> redaction(Map<String, Map<String, JSONObject>> byRepository, Map<String, String> q) {
		if (!existing(repositoryDetails, q.get("repositoryId"), "Repository").getJSONObject("repositoryConfig").optBoolean("redactionEnabled")) {
			throw new IllegalArgumentException("Redaction is not enabled for repository '" + q.get("repositoryId") + "'");
		}
		return byRepository.computeIfAbsent(q.get("repositoryId"), k -> new LinkedHashMap<String, JSONObject>());
	}

	private static java.util.List<String> names(JSONArray... arrays) {
		java.util.List<String> result = new java.util.ArrayList<String>();
		for (JSONArray arr : arrays) {
			for (int i = 0; i < arr.length(); i++) result.add(arr.getString(i));
		}
		return result;
	}

	private static boolean hasName(Map<String, JSONObject> map, String name) {
		for (JSONObject o : map.values()) {
			if (name.equals(o.optString("name"))) return true;
		}
		return false;
	}

	/**
	 * The document classes of a repository: those seeded here and, when the content engine stand-in
	 * holds the repository's object store, the document class definitions stored there.
	 */
	private JSONArray contentClasses(String repositoryId) {
		JSONArray result = new JSONArray(seed.getJSONObject("contentClasses").optJSONArray(repositoryId, new JSONArray()).toString());
		String objectStore = existing(connections, repositoryId, "Repository").optString("objectStore");
		for (ObjectStore os : FileNetStore.objects(FileNetStore.domain(), ObjectStore.class)) {
			if (!objectStore.equals(os.get_SymbolicName())) continue;
			for (DocumentClassDefinition cd : FileNetStore.objects(os, DocumentClassDefinition.class)) {
				result.put(new JSONObject().put("template_name", cd.get_SymbolicName()).put("template_label", cd.get_SymbolicName()).put("allowsInstances", true));
			}
		}
		return result;
	}

	private Map<String, JSONObject> entryTemplates(Map<String, String> q) {
		existing(connections, q.get("repositoryId"), "Repository");
		return entryTemplates.computeIfAbsent(q.get("repositoryId"), k -> new LinkedHashMap<String, JSONObject>());
	}

	private Map<String, JSONObject> apps(Map<String, String> q) {
		if (!"Solution".equals(existing(connections, q.get("config"), "Application engine configuration").optString("type"))) {
			throw new IllegalArgumentException("'" + q.get("config") + "' is no application engine configuration");
		}
		return apps.computeIfAbsent(q.get("config") + "/" + q.get("type"), k -> new LinkedHashMap<String, JSONObject>());
	}

	private JSONObject app(Map<String, String> q) {
		for (Map<String, JSONObject> byName : apps.values()) {
			for (JSONObject app : byName.values()) {
				if (app.getString("id").equals(q.get("appId"))) return app;
			}
		}
		throw new IllegalArgumentException("Application '" + q.get("appId") + "' does not exist");
	}

	private static JSONObject existing(Map<String, JSONObject> map, String id, String label) {
		JSONObject result = map.get(id);
		if (result == null) throw new IllegalArgumentException(label + " '" + id + "' does not exist");
		return result;
	}

	static JSONObject ok(String text) {
		JSONObject msg = new JSONObject().put("text", text).put("adminResponse", JSONObject.NULL).put("explanation", JSONObject.NULL).put("userResponse", JSONObject.NULL);
		return new JSONObject().put("messages", new JSONArray().put(msg));
	}

	static JSONObject errors(String text) {
		return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("number", "1").put("text", text).put("explanation", text)));
	}

	private static JSONObject json(byte[] body) {
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	static Map<String, String> parse(String s) {
		Map<String, String> result = new HashMap<String, String>();
		if (s == null || s.isEmpty()) return result;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Reads the first file part of a multipart/form-data body.
	 */
	static class Multipart {
		static byte[] file(String contentType, byte[] body) {
			int[] range = range(contentType, body);
			byte[] result = new byte[range[1] - range[0]];
			System.arraycopy(body, range[0], result, 0, result.length);
			return result;
		}

		static String fileName(String contentType, byte[] body) {
			String text = new String(body, 0, range(contentType, body)[0], StandardCharsets.ISO_8859_1);
			int pos = text.indexOf("filename=\"");
			return pos < 0 ? "" : text.substring(pos + 10, text.indexOf('"', pos + 10));
		}

		private static int[] range(String contentType, byte[] body) {
			if (contentType == null || !contentType.contains("boundary=")) throw new IllegalArgumentException("No multipart body");
			String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
			int end = text.indexOf("\r\n" + boundary, start);
			return new int[] { start, end };
		}
	}
}
