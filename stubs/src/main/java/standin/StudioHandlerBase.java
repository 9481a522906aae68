package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared plumbing of the stand-in handlers for the studio, decisions, document processing,
 * insights and Git services: reading the request, answering JSON, a request without credentials
 * gets 401. Not part of any real server; the handlers keep their state in memory.
 */
abstract class StudioHandlerBase implements HttpHandler {

	/** Handles one request; returns false when no route matched (answered with 404). */
	protected abstract boolean route(HttpExchange ex, String method, String path, Map<String, String> query, String body) throws IOException;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			// Only the presence of either header is tested and its value is never checked, unlike
			// a real server, which refuses unknown credentials.
			if (ex.getRequestHeaders().getFirst("Authorization") == null && ex.getRequestHeaders().getFirst("Cookie") == null) {
				send(ex, 401, "{\"error\":\"not authenticated\"}");
				return;
			}
			byte[] raw = ex.getRequestBody().readAllBytes();
			ex.setAttribute("raw", raw);
			String body = new String(raw, StandardCharsets.UTF_8);
			if (!route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query(ex), body)) {
				send(ex, 404, "{\"error\":\"not found: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + "\"}");
			}
		} catch (RuntimeException e) {
			send(ex, 400, new org.json.JSONObject().put("error", String.valueOf(e)).toString());
		} finally {
			ex.close();
		}
	}

	/** The bytes of the named part of a multipart/form-data request, or null. */
	static byte[] multipartPart(HttpExchange ex, String partName) {
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		int pos = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (pos < 0) return null;
		String boundary = "--" + contentType.substring(pos + 9).replace("\"", "").split(";")[0].trim();
		byte[] raw = (byte[]) ex.getAttribute("raw");
		String text = new String(raw, StandardCharsets.ISO_8859_1);
		for (int start = text.indexOf(boundary); start >= 0; start = text.indexOf(boundary, start + boundary.length())) {
			int headerEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + boundary, headerEnd);
			if (headerEnd < 0 || next < 0) return null;
			if (text.substring(start, headerEnd).contains("name=\"" + partName + "\"")) {
				return java.util.Arrays.copyOfRange(raw, headerEnd + 4, next);
			}
		}
		return null;
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> result = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) return result;
		for (String pair : raw.split("&")) {
			int pos = pair.indexOf('=');
			result.put(decode(pos < 0 ? pair : pair.substring(0, pos)), pos < 0 ? "" : decode(pair.substring(pos + 1)));
		}
		return result;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int code, String json) throws IOException {
		byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}
}
