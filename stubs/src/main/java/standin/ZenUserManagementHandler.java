package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's user management (Zen usermgmt API, not the real one), under /usermgmt/:
 * platform users (search, bulk add, update roles, delete), groups, roles, and the search in the
 * connected LDAP directory. Roles, groups and the LDAP directory come from the seed given to the
 * constructor (stubs/src/main/resources/standin/zen-seed.json); platform users are kept as they are
 * added. Calls need a bearer token from the PlatformLoginHandler.
 */
public class ZenUserManagementHandler implements HttpHandler {

	private final PlatformLoginHandler login;
	private final JSONArray roles, groups, ldapUsers;
	private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	private final AtomicInteger uids = new AtomicInteger(1000);

	public ZenUserManagementHandler(PlatformLoginHandler login, JSONObject seed) {
		this.login = login;
		this.roles = seed.getJSONArray("roles");
		this.groups = seed.getJSONArray("groups");
		this.ldapUsers = seed.getJSONArray("ldapUsers");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!login.isAuthorized(ex)) {
			PlatformLoginHandler.send(ex, 401, new JSONObject().put("message", "unauthorized"));
			return;
		}
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/usermgmt/v1/usermgmt/users") && "GET".equals(method)) {
			String search = query(ex, "search_str");
			JSONArray found = new JSONArray();
			for (JSONObject user : users.values())
				if (search == null || user.getString("username").contains(search) || user.optString("displayName").contains(search)) found.put(user);
			PlatformLoginHandler.send(ex, 200, new JSONObject().put("user_data", found).put("users_count", found.length()));
		} else if (path.equals("/usermgmt/v1/user/bulk") && "POST".equals(method)) {
			JSONArray result = new JSONArray();
			JSONArray added = new JSONArray(body);
			for (int i = 0; i < added.length(); i++) {
				JSONObject user = added.getJSONObject(i);
				String name = user.getString("username");
				if (users.containsKey(name)) {
					result.put(new JSONObject().put("username", name).put("success", "false").put("message", "User '" + name + "' exists already"));
					continue;
				}
				user.put("uid", String.valueOf(uids.incrementAndGet())).put("approval_status", "approved").put("current_account_status", "enabled")
						.put("internal_user", false).put("deletable", true).put("permissions", new JSONArray());
				users.put(name, user);
				result.put(new JSONObject().put("uid", user.getString("uid")).put("username", name).put("displayName", user.optString("displayName", name)).put("success", "true"));
			}
			PlatformLoginHandler.send(ex, 200, new JSONObject().put("result", result));
		} else if (path.startsWith("/usermgmt/v1/user/") && ("PUT".equals(method) || "DELETE".equals(method))) {
			String name = URLDecoder.decode(path.substring("/usermgmt/v1/user/".length()), StandardCharsets.UTF_8);
			JSONObject user = users.get(name);
			if (user == null) {
				PlatformLoginHandler.send(ex, 404, new JSONObject().put("_messageCode_", "not_found").put("message", "User '" + name + "' does not exist"));
			} else if ("PUT".equals(method)) {
				JSONObject update = new JSONObject(body);
				for (String key : update.keySet()) user.put(key, update.get(key));
				PlatformLoginHandler.send(ex, 200, new JSONObject().put("_messageCode_", "success").put("message", "User updated"));
			} else {
				users.remove(name);
				PlatformLoginHandler.send(ex, 200, new JSONObject().put("_messageCode_", "success").put("uid", user.getString("uid")));
			}
		} else if (path.equals("/usermgmt/v2/groups") && "GET".equals(method)) {
			PlatformLoginHandler.send(ex, 200, new JSONObject().put("results", groups));
		} else if (path.matches("/usermgmt/v2/groups/[^/]+/members") && "GET".equals(method)) {
			String groupId = path.split("/")[4];
			JSONArray members = new JSONArray();
			for (int i = 0; i < groups.length(); i++)
				if (String.valueOf(groups.getJSONObject(i).get("group_id")).equals(groupId)) members = groups.getJSONObject(i).optJSONArray("members");
			PlatformLoginHandler.send(ex, 200, new JSONObject().put("results", members));
		} else if (path.equals("/usermgmt/v1/roles") && "GET".equals(method)) {
			PlatformLoginHandler.send(ex, 200, new JSONObject().put("rows", roles));
		} else if (path.equals("/usermgmt/v2/ldap/users") && "POST".equals(method)) {
			JSONObject search = new JSONObject(body);
			String field = search.optString("search_field", "all");
			String text = search.optString("search_string", "");
			JSONArray found = new JSONArray();
			for (int i = 0; i < ldapUsers.length() && found.length() < search.optInt("limit", 100); i++) {
				JSONObject user = ldapUsers.getJSONObject(i);
				boolean match = "ldap_group".equals(field) ? user.optJSONArray("groups") != null && user.getJSONArray("groups").toList().contains(text)
						: user.getString("username").contains(text) || user.optString("displayName").contains(text);
				if (match) found.put(user);
			}
			PlatformLoginHandler.send(ex, 200, found);
		} else {
			PlatformLoginHandler.send(ex, 404, new JSONObject().put("message", "not found"));
		}
	}

	private static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String pair : q.split("&"))
				if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}
}
