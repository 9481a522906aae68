package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the User Management Service's OAuth client registration (OIDC registration endpoint,
 * not the real one) under /oidc/endpoint/ums/registration: POST registers a client (JSON with client_id),
 * GET /<client_id> reads it back, DELETE removes it. Calls authenticate as a UMS admin by HTTP Basic
 * with an account given to the constructor.
 */
public class UMSRegistrationHandler implements HttpHandler {

	private final Map<String, String> admins;
	private final Map<String, JSONObject> clients = new ConcurrentHashMap<>();

	public UMSRegistrationHandler(Map<String, String> admins) {
		this.admins = admins;
	}

	/** Whether the client is registered with this secret. */
	boolean isClient(String clientId, String clientSecret) {
		JSONObject client = clientId != null ? clients.get(clientId) : null;
		return client != null && client.optString("client_secret", "").equals(clientSecret);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String[] basic = auth != null && auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : null;
		if (basic == null || basic.length < 2 || !basic[1].equals(admins.get(basic[0]))) {
			PlatformLoginHandler.send(ex, 401, new JSONObject().put("error", "invalid_client"));
			return;
		}
		String path = ex.getRequestURI().getPath();
		String clientId = path.replaceFirst("^/oidc/endpoint/ums/registration/?", "");
		String method = ex.getRequestMethod();
		if ("POST".equals(method) && clientId.isEmpty()) {
			JSONObject client = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String id = client.optString("client_id", "");
			if (id.isEmpty()) {
				PlatformLoginHandler.send(ex, 400, new JSONObject().put("error", "invalid_client_metadata").put("error_description", "client_id required"));
			} else if (clients.putIfAbsent(id, client) != null) {
				PlatformLoginHandler.send(ex, 409, new JSONObject().put("error", "invalid_client_metadata").put("error_description", "client_id '" + id + "' exists"));
			} else {
				PlatformLoginHandler.send(ex, 201, client);
			}
		} else if (!clientId.isEmpty() && ("GET".equals(method) || "DELETE".equals(method))) {
			JSONObject client = "GET".equals(method) ? clients.get(clientId) : clients.remove(clientId);
			if (client == null) PlatformLoginHandler.send(ex, 404, new JSONObject().put("error", "invalid_client"));
			else PlatformLoginHandler.send(ex, 200, client);
		} else {
			PlatformLoginHandler.send(ex, 405, new JSONObject().put("error", "invalid_request"));
		}
	}
}
