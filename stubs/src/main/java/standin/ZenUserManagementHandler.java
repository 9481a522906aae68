/*
 * Answers requests under /usermgmt/ from in-memory data: handle first checks authorization through
 * PlatformLoginHandler.isAuthorized, then picks a branch by exact path and HTTP method, and
 * anything else gets 404. Users added by the bulk call live in a concurrent map keyed by username
 * and get uids counted up from 1001 by a shared counter. Groups and roles are served straight from
 * the seed arrays. The LDAP search reparses the supplied LDIF on every call.
 */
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
 * platform users (search, bulk add, update roles, delete), groups (members, membership rules binding
 * them to LDAP groups), roles, and the search in the
 * connected LDAP directory. Roles and groups come from the seed given to the
 * constructor (stubs/src/main/resources/standin/zen-seed.json); platform users are kept as they are
 * added. The LDAP directory searched is the one the platform's OpenLDAP serves: the LDIF the supplier gives
 * (the stand-in OpenShift API's custom LDIF secret). Calls need a bearer token from the PlatformLoginHandler.
 */
public class ZenUserManagementHandler implements HttpHandler {

	private final PlatformLoginHandler login;
	private final JSONArray roles, groups;
	private final java.util.function.Supplier<String> ldif;
	private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	private final AtomicInteger uids = new AtomicInteger(1000);

	public ZenUserManagementHandler(PlatformLoginHandler login, JSONObject seed, java.util.function.Supplier<String> ldif) {
		this.login = login;
		this.roles = seed.getJSONArray("roles");
		this.groups = seed.getJSONArray("groups");
		this.ldif = ldif;
	}

	/** The users of the LDIF (inetOrgPerson entries) with the names of the groups (groupOfNames) listing them as member. */
	private JSONArray ldapUsers() {
		JSONArray users = new JSONArray();
		Map<String, JSONObject> byDN = new java.util.HashMap<>();
		java.util.List<Map<String, java.util.List<String>>> groupEntries = new java.util.ArrayList<>();
		String text = ldif.get();
		for (String block : (text != null ? text : "").split("\\r?\\n\\s*\\r?\\n")) {
			Map<String, java.util.List<String>> entry = new java.util.HashMap<>();
			for (String line : block.split("\\r?\\n")) {
				int colon = line.indexOf(':');
				// LDIF folded lines (continuations starting with a space) are not joined, and
				// base64 values written as "attr:: value" keep a leading colon in their text, so
				// such attributes come out differently from how a directory server would return
				// them.
				if (colon > 0) entry.computeIfAbsent(line.substring(0, colon).trim(), k -> new java.util.ArrayList<>()).add(line.substring(colon + 1).trim());
			}
			java.util.List<String> classes = entry.getOrDefault("objectClass", java.util.List.of());
			if (classes.contains("inetOrgPerson") && entry.containsKey("uid") && entry.containsKey("dn")) {
				String uid = entry.get("uid").get(0);
				JSONObject user = new JSONObject().put("username", uid).put("displayName", entry.getOrDefault("displayName", entry.getOrDefault("cn", java.util.List.of(uid))).get(0))
						.put("email", entry.getOrDefault("mail", java.util.List.of("")).get(0)).put("realm_name", "defaultRealm").put("groups", new JSONArray());
				byDN.put(entry.get("dn").get(0), user);
				users.put(user);
			} else if (classes.contains("groupOfNames")) {
				groupEntries.add(entry);
			}
		}
		for (Map<String, java.util.List<String>> group : groupEntries)
			for (String member : group.getOrDefault("member", java.util.List.of()))
				if (byDN.containsKey(member)) byDN.get(member).getJSONArray("groups").put(group.get("cn").get(0));
		return users;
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
		} else if (path.matches("/usermgmt/v2/groups/[^/]+/membership_rules") && "GET".equals(method)) {
			String groupId = path.split("/")[4];
			JSONArray rules = null;
			for (int i = 0; i < groups.length(); i++)
				if (String.valueOf(groups.getJSONObject(i).get("group_id")).equals(groupId)) rules = groups.getJSONObject(i).optJSONArray("membership_rules", new JSONArray());
			if (rules == null) PlatformLoginHandler.send(ex, 404, new JSONObject().put("message", "Group '" + groupId + "' does not exist"));
			else PlatformLoginHandler.send(ex, 200, new JSONObject().put("_messageCode_", "success").put("results", rules));
		} else if (path.equals("/usermgmt/v1/roles") && "GET".equals(method)) {
			PlatformLoginHandler.send(ex, 200, new JSONObject().put("rows", roles));
		} else if (path.equals("/usermgmt/v2/ldap/users") && "POST".equals(method)) {
			JSONObject search = new JSONObject(body);
			String field = search.optString("search_field", "all");
			String text = search.optString("search_string", "");
			JSONArray found = new JSONArray();
			JSONArray ldapUsers = ldapUsers();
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
