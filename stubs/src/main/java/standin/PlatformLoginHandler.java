package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the platform login (not the real one): the IAM identity token (form POST to
 * /idprovider/v1/auth/identitytoken with grant_type password, username, password) and the Zen token
 * exchange (GET /v1/preauth/validateAuth with headers username and iam-token). Accounts are the ones
 * given to the constructor (the platform admin of the seeded namespace) and the users of the LDAP
 * directory (uid or dn, and userPassword of the LDIF the supplier gives); a wrong password answers 400.
 * Issued Zen tokens are what the other platform handlers accept as bearer tokens.
 */
public class PlatformLoginHandler implements HttpHandler {

	private final Map<String, String> passwords;
	private final java.util.function.Supplier<String> ldif;
	private final Map<String, String> iamTokens = new ConcurrentHashMap<>();
	private final Map<String, String> zenTokens = new ConcurrentHashMap<>();

	public PlatformLoginHandler(Map<String, String> passwords, java.util.function.Supplier<String> ldif) {
		this.passwords = passwords;
		this.ldif = ldif;
	}

	boolean isValid(String user, String password) {
		if (password.equals(passwords.get(user))) return true;
		String text = ldif.get();
		for (String entry : (text != null ? text : "").split("\\r?\\n\\s*\\r?\\n"))
			if ((("\n" + entry + "\n").contains("\nuid: " + user + "\n") || ("\n" + entry + "\n").contains("\ndn: " + user + "\n"))
					&& ("\n" + entry + "\n").contains("\nuserPassword: " + password + "\n")) return true;
		return false;
	}

	/** Whether the request carries a bearer token this handler issued. */
	public boolean isAuthorized(HttpExchange ex) {
		return user(ex) != null;
	}

	/** The user of the bearer token this handler issued that the request carries, null for none. */
	public String user(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") ? zenTokens.get(auth.substring(7)) : null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/auth/identitytoken") && "POST".equals(ex.getRequestMethod())) {
			Map<String, String> form = new ConcurrentHashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			String user = form.get("username");
			if (!"password".equals(form.get("grant_type")) || user == null || !isValid(user, form.getOrDefault("password", ""))) {
				send(ex, 400, new JSONObject().put("error", "invalid_grant"));
				return;
			}
			String token = UUID.randomUUID().toString();
			iamTokens.put(token, user);
			send(ex, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
		} else if (path.endsWith("/preauth/validateAuth")) {
			String user = ex.getRequestHeaders().getFirst("username");
			String iamToken = ex.getRequestHeaders().getFirst("iam-token");
			if (user == null || iamToken == null || !user.equals(iamTokens.get(iamToken))) {
				send(ex, 401, new JSONObject().put("message", "invalid token"));
				return;
			}
			String token = UUID.randomUUID().toString();
			zenTokens.put(token, user);
			send(ex, 200, new JSONObject().put("accessToken", token).put("username", user));
		} else {
			send(ex, 404, new JSONObject().put("message", "not found"));
		}
	}

	static void send(HttpExchange ex, int code, Object body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
