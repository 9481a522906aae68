package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the platform's web mail client (not the real one), at the root of the front door: GET /
 * is the login page with a request token, POST /?_task=login logs in with _user, _pass and that token.
 * Users are the accounts of the mail server (the postfix-accounts.cf lines 'name@domain|{PLAIN}password'
 * the supplier gives, from the stand-in OpenShift API's mail server config map); a user may log in with
 * the full address or its local part. Wrong credentials answer 401.
 */
public class MailClientHandler implements HttpHandler {

	private final Supplier<String> accounts;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public MailClientHandler(Supplier<String> accounts) {
		this.accounts = accounts;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!"/".equals(path)) {
			send(ex, 404, "Not found");
		} else if ("GET".equals(ex.getRequestMethod())) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(ex, 200, "<html><body><form method=\"post\" action=\"./?_task=login\"><input type=\"hidden\" name=\"_token\" value=\"" + token
					+ "\"><input name=\"_user\"><input name=\"_pass\" type=\"password\"></form></body></html>");
		} else if ("POST".equals(ex.getRequestMethod()) && "_task=login".equals(ex.getRequestURI().getRawQuery())) {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			if (!tokens.remove(form.getOrDefault("_token", ""))) {
				send(ex, 400, "Invalid request token");
			} else if (isAccount(form.get("_user"), form.get("_pass"))) {
				send(ex, 200, "<html><body>Inbox of " + form.get("_user") + "</body></html>");
			} else {
				send(ex, 401, "Login failed");
			}
		} else {
			send(ex, 405, "Method not allowed");
		}
	}

	private boolean isAccount(String user, String password) {
		String lines = accounts.get();
		if (user == null || password == null || lines == null) return false;
		for (String line : lines.split("\\r?\\n")) {
			String[] account = line.split("\\|", 2);
			if (account.length < 2) continue;
			String name = account[0].trim();
			boolean nameMatches = name.equalsIgnoreCase(user) || name.toLowerCase().startsWith(user.toLowerCase() + "@");
			if (nameMatches && account[1].trim().equals("{PLAIN}" + password)) return true;
		}
		return false;
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
