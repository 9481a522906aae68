package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the identity provider's OAuth token endpoint (UMS token service), not the real one.
 * Takes a form POST with grant_type password (client id and secret by HTTP Basic, username and
 * password in the form) or client_credentials (client_id and client_secret in the form or by HTTP
 * Basic) and issues a new random bearer token with an expiry (expires_in, seconds) for each request.
 * Clients are those registered at the UMS registration endpoint (UMSRegistrationHandler), users those
 * the platform login knows (PlatformLoginHandler: the seeded accounts and the LDIF users); a wrong or
 * missing client secret or user password is refused with 401.
 */
public class TokenServiceHandler implements HttpHandler {

	public static final long EXPIRES_IN_SECONDS = 3600;

	private final PlatformLoginHandler users;
	private final UMSRegistrationHandler clients;

	public TokenServiceHandler(PlatformLoginHandler users, UMSRegistrationHandler clients) {
		this.users = users;
		this.clients = clients;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, new JSONObject().put("error", "invalid_request"));
			return;
		}
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] basic = basicAuth(ex.getRequestHeaders().getFirst("Authorization"));
		String grantType = form.get("grant_type");
		String subject;
		if ("password".equals(grantType)) {
			if (basic == null || !clients.isClient(basic[0], basic[1])) {
				send(ex, 401, new JSONObject().put("error", "invalid_client"));
				return;
			}
			subject = form.get("username");
			if (isEmpty(subject) || isEmpty(form.get("password"))) {
				send(ex, 400, new JSONObject().put("error", "invalid_request").put("error_description", "username and password required"));
				return;
			}
			if (!users.isValid(subject, form.get("password"))) {
				send(ex, 401, new JSONObject().put("error", "invalid_grant").put("error_description", "wrong user name or password"));
				return;
			}
		} else if ("client_credentials".equals(grantType)) {
			subject = basic != null ? basic[0] : form.get("client_id");
			String secret = basic != null ? basic[1] : form.get("client_secret");
			if (!clients.isClient(subject, secret)) {
				send(ex, 401, new JSONObject().put("error", "invalid_client"));
				return;
			}
		} else {
			send(ex, 400, new JSONObject().put("error", "unsupported_grant_type"));
			return;
		}
		JSONObject token = new JSONObject().put("access_token", UUID.randomUUID().toString())
				.put("token_type", "Bearer").put("expires_in", EXPIRES_IN_SECONDS).put("sub", subject);
		if (form.containsKey("scope"))
			token.put("scope", form.get("scope"));
		send(ex, 200, token);
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** id and secret of an HTTP Basic header, or null. */
	private static String[] basicAuth(String header) {
		if (header == null || !header.startsWith("Basic "))
			return null;
		String creds = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = creds.indexOf(':');
		return colon < 0 ? null : new String[] { creds.substring(0, colon), creds.substring(colon + 1) };
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
