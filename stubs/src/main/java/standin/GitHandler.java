package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Git server the studio, decisions and document processing services connect to
 * (the co-installed Gitea's REST API under /api/v1): the calling user, organizations with their
 * repositories, and access tokens. All in memory; the user is the one named by the basic
 * credentials or token used.
 */
public class GitHandler extends StudioHandlerBase {

	private static final Pattern ORG = Pattern.compile("/api/v1/orgs/([^/]+)(/repos)?");
	private static final Pattern PERMISSIONS = Pattern.compile("/api/v1/user/orgs/([^/]+)/permissions");
	private static final Pattern REPO = Pattern.compile("/api/v1/repos/([^/]+)/([^/]+)");
	private static final Pattern TOKENS = Pattern.compile("/api/v1/users/([^/]+)/tokens(?:/([^/]+))?");

	/** Organizations by name, each with "repos" (repositories by name) and "owner". */
	private final Map<String, JSONObject> orgs = new LinkedHashMap<>();
	/** Tokens by user and token name. */
	private final Map<String, Map<String, JSONObject>> tokens = new LinkedHashMap<>();

	private String user(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth.startsWith("Basic ")) {
			String decoded = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			return decoded.substring(0, decoded.indexOf(':'));
		}
		for (Map.Entry<String, Map<String, JSONObject>> entry : tokens.entrySet()) {
			for (JSONObject token : entry.getValue().values()) {
				if (auth.endsWith(" " + token.getString("sha1"))) return entry.getKey();
			}
		}
		return "token-user";
	}

	@Override
	protected synchronized boolean route(HttpExchange ex, String method, String path, Map<String, String> query, String body) throws IOException {
		Matcher m;
		if ("/api/v1/user".equals(path)) {
			send(ex, 200, new JSONObject().put("login", user(ex)).toString());
		} else if ("/api/v1/orgs".equals(path) && "POST".equals(method)) {
			JSONObject request = new JSONObject(body);
			String name = request.getString("username");
			if (orgs.containsKey(name)) {
				send(ex, 422, new JSONObject().put("message", "organization '" + name + "' already exists").toString());
			} else {
				orgs.put(name, new JSONObject().put("username", name).put("description", request.optString("description")).put("owner", user(ex)).put("repos", new JSONObject()));
				send(ex, 201, orgs.get(name).toString());
			}
		} else if ((m = PERMISSIONS.matcher(path)).matches()) {
			if (!orgs.containsKey(m.group(1))) return false;
			send(ex, 200, new JSONObject().put("can_create_repository", user(ex).equals(orgs.get(m.group(1)).getString("owner"))).toString());
		} else if ((m = ORG.matcher(path)).matches()) {
			JSONObject org = orgs.get(m.group(1));
			if (org == null) return false;
			JSONObject repos = org.getJSONObject("repos");
			if (m.group(2) != null && "GET".equals(method)) {
				JSONArray arr = new JSONArray();
				repos.keySet().forEach(name -> arr.put(repos.get(name)));
				send(ex, 200, arr.toString());
			} else if (m.group(2) != null && "POST".equals(method)) {
				String name = new JSONObject(body).getString("name");
				repos.put(name, new JSONObject().put("name", name).put("full_name", m.group(1) + "/" + name));
				send(ex, 201, repos.get(name).toString());
			} else if ("GET".equals(method)) {
				send(ex, 200, org.toString());
			} else if ("DELETE".equals(method)) {
				if (!repos.isEmpty()) {
					send(ex, 409, new JSONObject().put("message", "organization still has repositories").toString());
				} else {
					orgs.remove(m.group(1));
					send(ex, 204, null);
				}
			} else {
				return false;
			}
		} else if ((m = REPO.matcher(path)).matches() && "DELETE".equals(method)) {
			JSONObject org = orgs.get(m.group(1));
			if (org == null || org.getJSONObject("repos").remove(m.group(2)) == null) return false;
			send(ex, 204, null);
		} else if ((m = TOKENS.matcher(path)).matches()) {
			Map<String, JSONObject> userTokens = tokens.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>());
			if ("GET".equals(method)) {
				JSONArray arr = new JSONArray();
				userTokens.values().forEach(token -> arr.put(new JSONObject().put("name", token.getString("name")).put("scopes", token.getJSONArray("scopes"))));
				send(ex, 200, arr.toString());
			} else if ("POST".equals(method)) {
				JSONObject request = new JSONObject(body);
				JSONObject token = new JSONObject().put("name", request.getString("name")).put("scopes", request.optJSONArray("scopes") != null ? request.getJSONArray("scopes") : new JSONArray())
						.put("sha1", UUID.randomUUID().toString().replace("-", ""));
				userTokens.put(token.getString("name"), token);
				send(ex, 201, token.toString());
			} else if ("DELETE".equals(method) && m.group(2) != null) {
				if (userTokens.remove(decode(m.group(2))) == null) return false;
				send(ex, 204, null);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
}
