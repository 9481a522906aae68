/*
 * Runs a pod exec request against an in-memory file map kept per namespace/pod/container. The
 * command is matched against a few fixed shell forms and applied to that map. The output goes back
 * as stdout, stderr and status frames on channels 1, 2 and 3, and then the socket closes; unlike a
 * real container shell, every other command fails with exit code 127.
 */
package standin;

import io.fabric8.mockwebserver.http.ByteString;
import io.fabric8.mockwebserver.http.RecordedRequest;
import io.fabric8.mockwebserver.http.Response;
import io.fabric8.mockwebserver.http.WebSocket;
import io.fabric8.mockwebserver.http.WebSocketListener;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for running commands in a pod's container (the exec endpoint of the OpenShift API, websocket
 * channel protocol), not a real shell: each container has an in-memory file system, and the file
 * commands the program sends through 'sh -c' work on it (directories / and /tmp exist from the start): ls DIR, rm FILE, mkdir -p DIR &amp;&amp; cat - &gt; FILE
 * (the file is what arrives on stdin) and cat FILE | base64. In a container that holds the navigator's cleanup helper
 * (dropins/ICNCleanupHelper.war), its call curl "http://localhost:9080/ICNCleanupHelper/Main?action=CleanFavorites&amp;..." lists or
 * deletes the users' settings and favorites that the navigator stand-in keeps. Any other command fails with exit code 127.
 */
class PodExec extends WebSocketListener {

	private static final String Q = "'((?:[^']|'\\\\'')*)'";
	private static final Pattern LS = Pattern.compile("ls " + Q), RM = Pattern.compile("rm " + Q),
			WRITE = Pattern.compile("mkdir -p " + Q + " && cat - > " + Q), READ = Pattern.compile("cat " + Q + " \\| base64"),
			CLEANUPHELPER = Pattern.compile("curl \"http://localhost:9080/ICNCleanupHelper/Main\\?action=CleanFavorites&([^\"]*)\"");
	private static final String HELPERWAR = "/opt/ibm/wlp/usr/servers/defaultServer/dropins/ICNCleanupHelper.war";

	private final Map<String, byte[]> files;
	private final String command;
	private final NavigatorHandler navigator;
	private final ByteArrayOutputStream stdin = new ByteArrayOutputStream();

	/** filesByContainer: the file systems of the containers, by namespace/pod/container; navigator: the navigator stand-in. */
	PodExec(Map<String, Map<String, byte[]>> filesByContainer, String path, NavigatorHandler navigator) {
		this.navigator = navigator;
		String[] parts = path.split("\\?")[0].split("/");
		List<String> command = new ArrayList<>();
		String container = "";
		for (String param : path.contains("?") ? path.substring(path.indexOf('?') + 1).split("&") : new String[0]) {
			String[] kv = param.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			if ("command".equals(kv[0])) command.add(value);
			else if ("container".equals(kv[0])) container = value;
		}
		this.files = filesByContainer.computeIfAbsent(parts[4] + "/" + parts[6] + "/" + container, k -> new ConcurrentHashMap<>());
		this.command = command.size() == 3 && "sh".equals(command.get(0)) && "-c".equals(command.get(1)) ? command.get(2) : String.join(" ", command);
	}

	private static String unquote(String s) {
		return s.replace("'\\''", "'");
	}

	@Override
	public void onOpen(WebSocket ws, Response response) {
		// A real exec starts the command at once and streams stdin into it; here the write waits
		// until the channel-0 stdin frames have arrived and a frame on channel 255 marks their
		// end.
		if (!WRITE.matcher(command).matches()) run(ws);
	}

	@Override
	public void onMessage(WebSocket ws, ByteString bytes) {
		onMessage(ws, bytes.toByteArray());
	}

	@Override
	public void onMessage(WebSocket ws, byte[] data) {
		if (data.length == 0) return;
		if ((data[0] & 0xff) == 255) run(ws);
		else if (data[0] == 0) stdin.write(data, 1, data.length - 1);
	}

	private void run(WebSocket ws) {
		Matcher m;
		int exit = 0;
		String out = "", err = "";
		if ((m = LS.matcher(command)).matches()) {
			String dir = unquote(m.group(1)).replaceAll("/$", "") + "/";
			TreeMap<String, Boolean> names = new TreeMap<>();
			for (String file : files.keySet())
				if (file.startsWith(dir) && file.length() > dir.length()) names.put(file.substring(dir.length()).split("/")[0], true);
			if (names.isEmpty() && !files.containsKey(dir) && !"/".equals(dir) && !"/tmp/".equals(dir)) {
				exit = 2;
				err = "ls: " + dir + ": No such file or directory\n";
			}
			out = String.join("\n", names.keySet()) + (names.isEmpty() ? "" : "\n");
		} else if ((m = RM.matcher(command)).matches()) {
			if (files.remove(unquote(m.group(1))) == null) {
				exit = 1;
				err = "rm: " + unquote(m.group(1)) + ": No such file or directory\n";
			}
		} else if ((m = WRITE.matcher(command)).matches()) {
			for (String dir = unquote(m.group(1)).replaceAll("/$", ""); !dir.isEmpty(); dir = dir.substring(0, dir.lastIndexOf('/')))
				files.put(dir + "/", new byte[0]);
			files.put(unquote(m.group(2)), stdin.toByteArray());
		} else if ((m = READ.matcher(command)).matches()) {
			byte[] content = files.get(unquote(m.group(1)));
			if (content == null) {
				exit = 1;
				err = "cat: " + unquote(m.group(1)) + ": No such file or directory\n";
			} else {
				// The MIME encoder breaks lines at 76 characters with CRLF, whereas a shell's
				// base64 breaks them with LF only.
				out = Base64.getMimeEncoder().encodeToString(content) + "\n";
			}
		} else if ((m = CLEANUPHELPER.matcher(command)).matches()) {
			out = (files.containsKey(HELPERWAR) && navigator != null ? cleanFavorites(m.group(1)) : "Error 404: ICNCleanupHelper/Main not found") + "\n";
		} else {
			exit = 127;
			err = "sh: " + command + ": not found\n";
		}
		send(ws, 1, out.getBytes(StandardCharsets.UTF_8));
		send(ws, 2, err.getBytes(StandardCharsets.UTF_8));
		JSONObject status = exit == 0 ? new JSONObject().put("status", "Success")
				: new JSONObject().put("status", "Failure").put("details", new JSONObject().put("causes",
						new JSONArray().put(new JSONObject().put("reason", "ExitCode").put("message", String.valueOf(exit)))));
		send(ws, 3, status.toString().getBytes(StandardCharsets.UTF_8));
		ws.close(1000, null);
	}

	/**
	 * The cleanup helper's answer: the settings and favorites on the desktop (its "objectstore") of the users asked for
	 * (all users with subAction listAll), listed or, with subAction delete, deleted, with their count per user.
	 */
	private String cleanFavorites(String query) {
		List<String> users = new ArrayList<>();
		Map<String, String> params = new HashMap<>();
		for (String param : query.split("&")) {
			String[] kv = param.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			if ("users".equals(kv[0])) users.add(value);
			else params.put(kv[0], value);
		}
		String subAction = params.get("subAction"), desktop = params.get("objectstore"), userBase = params.get("userBasename");
		JSONObject reply = new JSONObject().put("datasource", params.get("datasource")).put("debug", new JSONArray().put(new JSONObject().put("msg", query).put("type", "Request")));
		JSONArray result = new JSONArray();
		synchronized (navigator) {
			if (!navigator.hasDesktop(desktop))
				return reply.put("success", false).put("result", result.put(new JSONObject().put("msg", "Desktop '" + desktop + "' not found"))).toString();
			JSONObject userStats = new JSONObject();
			int count = 0;
			for (String type : new String[] { "Settings", "Favorites" }) {
				result.put(new JSONObject().put("msg", "List of " + type + ":"));
				for (Iterator<Object> it = navigator.userData().iterator(); it.hasNext();) {
					JSONObject item = (JSONObject) it.next();
					String dn = item.getString("user"), user = dn.replaceFirst("^[^=]*=", "").split(",")[0];
					boolean asked = "listAll".equals(subAction) || ((users.isEmpty() || users.stream().anyMatch(user::equalsIgnoreCase))
							&& (userBase == null || dn.toLowerCase().endsWith(userBase.toLowerCase())));
					if (!asked || !desktop.equals(item.getString("desktop")) || !type.equals(item.getString("type"))) continue;
					result.put(new JSONObject().put("msg", user + ": " + item.getString("name")).put("type", type));
					userStats.put(user, userStats.optJSONObject(user, new JSONObject().put("Settings", 0).put("Favorites", 0)).increment(type));
					count++;
					if ("delete".equals(subAction)) it.remove();
				}
			}
			return reply.put("success", true).put("count", count).put("result", result).put("userStats", userStats).toString();
		}
	}

	private static void send(WebSocket ws, int channel, byte[] data) {
		if (data.length == 0 && channel != 3) return;
		byte[] frame = new byte[data.length + 1];
		frame[0] = (byte) channel;
		System.arraycopy(data, 0, frame, 1, data.length);
		ws.send(frame);
	}

	static boolean isExec(RecordedRequest request) {
		return request.getPath().matches("/api/v1/namespaces/[^/]+/pods/[^/]+/exec\\?.*");
	}
}
