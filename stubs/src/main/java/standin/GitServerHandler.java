/*
 * Answers Gitea calls from in-memory maps, so all data ends with the handler, while Gitea stores
 * it in a database and in Git; files get no commits or branches, so no reply carries a sha or
 * commit.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's Gitea Git server REST API (under /api/v1), not the real one. Keeps in
 * memory the organizations (with their repositories and the files of each repository) and the users'
 * access tokens it was sent. Every call needs a user by HTTP Basic or an access token ("token ..."
 * header) issued here; HTTP Basic takes the platform's Git admin with its password, as the platform's
 * access info names them. Only reading the files of a public repository (contents listing and raw
 * download) needs no user.
 */
public class GitServerHandler implements HttpHandler {

	private static final Pattern USERPWD = Pattern.compile("username: (\\S+) password: (\\S+)");

	/** The platform's Git access info ("... username: <user> password: <pwd>"). */
	private final Supplier<String> adminAccessInfo;

	/**
	 * Organization and repository names match exactly here; Gitea looks them up ignoring case.
	 */
	private final Map<String, JSONObject> orgs = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Map<String, String>> tokensByUser = new LinkedHashMap<String, Map<String, String>>();
	/** The files of each repository ("org/repo"), by their path in it. */
	private final Map<String, Map<String, byte[]>> files = new LinkedHashMap<String, Map<String, byte[]>>();
	private final Set<String> privateRepos = new HashSet<String>();

	public GitServerHandler(Supplier<String> adminAccessInfo) {
		this.adminAccessInfo = adminAccessInfo;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String user = user(ex.getRequestHeaders().getFirst("Authorization"));
		// Gitea also answers other reads of public data, such as an organization, to a caller
		// without a user; here only file reads of a public repository pass.
		if (user == null && !isPublicRead(ex)) {
			send(ex, 401, new JSONObject().put("message", "unauthorized"));
			return;
		}
		String method = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (p.length == 1 && "user".equals(p[0]) && "GET".equals(method)) {
			send(ex, 200, new JSONObject().put("login", user));
		} else if (p.length == 1 && "orgs".equals(p[0]) && "POST".equals(method)) {
			JSONObject req = new JSONObject(body);
			String name = req.getString("username");
			if (orgs.containsKey(name)) {
				send(ex, 422, new JSONObject().put("message", "user already exists [name: " + name + "]"));
			} else {
				JSONObject org = new JSONObject().put("username", name).put("description", req.optString("description")).put("repos", new JSONArray());
				orgs.put(name, org);
				send(ex, 201, org);
			}
		} else if (p.length >= 2 && "orgs".equals(p[0])) {
			JSONObject org = orgs.get(p[1]);
			if (org == null) {
				send(ex, 404, new JSONObject().put("message", "org not found"));
			} else if (p.length == 2 && "GET".equals(method)) {
				send(ex, 200, org);
			} else if (p.length == 2 && "DELETE".equals(method)) {
				if (org.getJSONArray("repos").length() > 0) {
					send(ex, 422, new JSONObject().put("message", "organization still owns repositories"));
				} else {
					orgs.remove(p[1]);
					send(ex, 204, null);
				}
			} else if (p.length == 3 && "repos".equals(p[2]) && "GET".equals(method)) {
				JSONArray repos = new JSONArray();
				for (Object repo : org.getJSONArray("repos")) repos.put(new JSONObject().put("name", repo));
				send(ex, 200, repos);
			} else if (p.length == 3 && "repos".equals(p[2]) && "POST".equals(method)) {
				String repo = new JSONObject(body).getString("name");
				// A name the organization already has is added again here, where Gitea refuses it
				// with 409.
				org.getJSONArray("repos").put(repo);
				if (new JSONObject(body).optBoolean("private")) privateRepos.add(p[1] + "/" + repo);
				send(ex, 201, new JSONObject().put("name", repo));
			} else {
				send(ex, 404, new JSONObject().put("message", "not found"));
			}
		} else if (p.length == 4 && "user".equals(p[0]) && "orgs".equals(p[1]) && "permissions".equals(p[3])) {
			boolean exists = orgs.containsKey(p[2]);
			// Gitea also sends is_owner, is_admin, can_read and can_write, taken from the caller's
			// membership; here any known organization gives true to every caller.
			send(ex, exists ? 200 : 404, new JSONObject().put("can_create_repository", exists));
		} else if (p.length == 3 && "repos".equals(p[0]) && "GET".equals(method)) {
			JSONObject org = orgs.get(p[1]);
			if (org == null || !org.getJSONArray("repos").toList().contains(p[2])) {
				send(ex, 404, new JSONObject().put("message", "repository not found"));
			} else {
				send(ex, 200, new JSONObject().put("name", p[2]).put("private", privateRepos.contains(p[1] + "/" + p[2])));
			}
		} else if (p.length == 3 && "repos".equals(p[0]) && "DELETE".equals(method)) {
			JSONObject org = orgs.get(p[1]);
			JSONArray repos = org != null ? org.getJSONArray("repos") : new JSONArray();
			int index = repos.toList().indexOf(p[2]);
			if (index < 0) {
				send(ex, 404, new JSONObject().put("message", "repository not found"));
			} else {
				repos.remove(index);
				files.remove(p[1] + "/" + p[2]);
				send(ex, 204, null);
			}
		} else if (p.length >= 4 && "repos".equals(p[0]) && ("contents".equals(p[3]) || "raw".equals(p[3]))) {
			contents(ex, method, p, body);
		} else if (p.length >= 3 && "users".equals(p[0]) && "tokens".equals(p[2])) {
			// Here any caller, also one using an access token, may manage the tokens of any user;
			// Gitea allows this only to that user or an admin signed in by HTTP Basic.
			Map<String, String> tokens = tokensByUser.computeIfAbsent(p[1], k -> new LinkedHashMap<String, String>());
			if (p.length == 3 && "GET".equals(method)) {
				JSONArray list = new JSONArray();
				for (String name : tokens.keySet()) list.put(new JSONObject().put("name", name));
				send(ex, 200, list);
			} else if (p.length == 3 && "POST".equals(method)) {
				String name = new JSONObject(body).getString("name");
				if (tokens.containsKey(name)) {
					send(ex, 400, new JSONObject().put("message", "access token name has been used already"));
				} else {
					// 32 hex digits here, where Gitea issues 40.
					String value = UUID.randomUUID().toString().replace("-", "");
					tokens.put(name, value);
					send(ex, 201, new JSONObject().put("name", name).put("sha1", value));
				}
			} else if (p.length == 4 && "DELETE".equals(method)) {
				// Only the token name is matched here; Gitea also takes the token's id.
				send(ex, tokens.remove(p[3]) != null ? 204 : 404, null);
			} else {
				send(ex, 404, new JSONObject().put("message", "not found"));
			}
		} else {
			send(ex, 404, new JSONObject().put("message", "not found"));
		}
	}

	/** A GET of the contents or raw files of a repository that is not private. */
	private boolean isPublicRead(HttpExchange ex) {
		String[] p = ex.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
		return "GET".equals(ex.getRequestMethod()) && p.length >= 4 && "repos".equals(p[0]) && ("contents".equals(p[3]) || "raw".equals(p[3]))
				&& !privateRepos.contains(p[1] + "/" + p[2]);
	}

	/**
	 * repos/{org}/{repo}/contents/{path}: GET lists a folder (entries with name, path, type file or dir,
	 * size, url and download_url) or describes a file (with its content in base64); POST creates a file
	 * from the base64 content of the request. repos/{org}/{repo}/raw/{path}: GET downloads a file.
	 */
	private void contents(HttpExchange ex, String method, String[] p, String body) throws IOException {
		JSONObject org = orgs.get(p[1]);
		if (org == null || !org.getJSONArray("repos").toList().contains(p[2])) {
			send(ex, 404, new JSONObject().put("message", "repository not found"));
			return;
		}
		Map<String, byte[]> repoFiles = files.computeIfAbsent(p[1] + "/" + p[2], k -> new TreeMap<String, byte[]>());
		String path = String.join("/", java.util.Arrays.copyOfRange(p, 4, p.length));
		String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/api/v1/repos/" + p[1] + "/" + p[2];
		if ("raw".equals(p[3]) && "GET".equals(method)) {
			byte[] content = repoFiles.get(path);
			if (content == null) {
				send(ex, 404, new JSONObject().put("message", "file not found"));
			} else {
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
				if (content.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(content); }
				ex.close();
			}
		} else if ("contents".equals(p[3]) && "POST".equals(method) && !path.isEmpty()) {
			if (repoFiles.containsKey(path)) {
				send(ex, 422, new JSONObject().put("message", "repository file already exists [path: " + path + "]"));
			} else {
				repoFiles.put(path, Base64.getMimeDecoder().decode(new JSONObject(body).getString("content")));
				send(ex, 201, new JSONObject().put("content", entry(base, path, "file", repoFiles.get(path).length)));
			}
		} else if ("contents".equals(p[3]) && "GET".equals(method)) {
			if (repoFiles.containsKey(path)) {
				send(ex, 200, entry(base, path, "file", repoFiles.get(path).length).put("encoding", "base64")
						.put("content", Base64.getEncoder().encodeToString(repoFiles.get(path))));
				return;
			}
			Map<String, JSONObject> entries = new TreeMap<String, JSONObject>();
			String prefix = path.isEmpty() ? "" : path + "/";
			for (Map.Entry<String, byte[]> file : repoFiles.entrySet()) {
				if (!file.getKey().startsWith(prefix)) continue;
				String rest = file.getKey().substring(prefix.length());
				String name = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
				entries.put(name, rest.contains("/") ? entry(base, prefix + name, "dir", 0) : entry(base, file.getKey(), "file", file.getValue().length));
			}
			if (entries.isEmpty() && !path.isEmpty()) send(ex, 404, new JSONObject().put("message", "object does not exist [path: " + path + "]"));
			else send(ex, 200, new JSONArray(entries.values()));
		} else {
			send(ex, 405, new JSONObject().put("message", "method not allowed"));
		}
	}

	private static JSONObject entry(String base, String path, String type, int size) {
		String encoded = "";
		for (String segment : path.split("/")) encoded += "/" + URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
		return new JSONObject().put("name", path.substring(path.lastIndexOf('/') + 1)).put("path", path).put("type", type).put("size", size)
				.put("url", base + "/contents" + encoded).put("download_url", "file".equals(type) ? base + "/raw" + encoded : JSONObject.NULL);
	}

	/** The caller: the HTTP Basic user, or the owner of an access token issued here. */
	private String user(String authorization) {
		if (authorization == null) return null;
		if (authorization.startsWith("Basic ")) {
			String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
			Matcher admin = USERPWD.matcher(String.valueOf(adminAccessInfo.get()));
			return admin.find() && decoded.equals(admin.group(1) + ":" + admin.group(2)) ? admin.group(1) : null;
		}
		if (authorization.startsWith("token ")) {
			String value = authorization.substring(6);
			for (Map.Entry<String, Map<String, String>> entry : tokensByUser.entrySet()) {
				if (entry.getValue().containsValue(value)) return entry.getKey();
			}
		}
		return null;
	}

	/** Why a client of this server would refuse the access token and organization, or null when both are known here. */
	synchronized String refusal(String token, String org) {
		return user("token " + token) == null ? "unknown access token" : !orgs.containsKey(org) ? "organization '" + org + "' not found" : null;
	}

	private static void send(HttpExchange ex, int status, Object json) throws IOException {
		byte[] bytes = json != null ? json.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
		ex.close();
	}
}
