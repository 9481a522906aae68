package standin;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.mockwebserver.dsl.HttpMethod;
import io.fabric8.mockwebserver.http.Buffer;
import io.fabric8.mockwebserver.http.Headers;
import io.fabric8.mockwebserver.http.MockResponse;
import io.fabric8.mockwebserver.http.RecordedRequest;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OpenShift/Kubernetes API server (not the real one): the fabric8 mock server's CRUD
 * store, which keeps every resource sent to it, plus what OpenShift adds on top that the program calls:
 * project requests and projects (kept as namespaces), and a deleted pod coming back as a running pod of
 * the same labels (as its owning deployment would restart it).
 */
public class OpenShiftDispatcher extends KubernetesCrudDispatcher {

	private static final String PROJECTS = "/apis/project.openshift.io/v1/projects";
	private static final String PROJECTREQUESTS = "/apis/project.openshift.io/v1/projectrequests";

	public OpenShiftDispatcher() {
		super(Collections.emptyList());
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		String path = request.getPath();
		if (path.startsWith(PROJECTREQUESTS) && request.method() == HttpMethod.POST) {
			JSONObject project = new JSONObject(request.getUtf8Body());
			JSONObject ns = new JSONObject().put("apiVersion", "v1").put("kind", "Namespace")
					.put("metadata", new JSONObject().put("name", project.getJSONObject("metadata").getString("name")))
					.put("status", new JSONObject().put("phase", "Active"));
			return asProject(create("/api/v1/namespaces", ns));
		}
		if (path.startsWith(PROJECTS)) {
			String nsPath = "/api/v1/namespaces" + path.substring(PROJECTS.length());
			if (request.method() == HttpMethod.GET) return asProject(handleGet(nsPath));
			if (request.method() == HttpMethod.DELETE) return asProject(handleDelete(nsPath));
		}
		if (request.method() == HttpMethod.DELETE && path.matches("/api/v1/namespaces/[^/]+/pods/[^/?]+.*")) {
			MockResponse got = handleGet(path.split("\\?")[0]);
			MockResponse deleted = super.dispatch(request);
			if (got.code() == 200) restart(new JSONObject(got.getBody().readUtf8()));
			return deleted;
		}
		return super.dispatch(request);
	}

	/** The pod comes back under a new name with the same labels, running and ready. */
	private void restart(JSONObject pod) {
		JSONObject meta = pod.getJSONObject("metadata");
		String ns = meta.getString("namespace");
		String name = meta.getString("name");
		String base = name.contains("-") ? name.substring(0, name.lastIndexOf('-')) : name;
		meta.put("name", base + "-" + Long.toHexString(System.nanoTime() & 0xfffff));
		meta.remove("resourceVersion");
		meta.remove("uid");
		meta.remove("creationTimestamp");
		create("/api/v1/namespaces/" + ns + "/pods", pod);
	}

	private MockResponse asProject(MockResponse response) {
		if (response.code() >= 300) return response;
		JSONObject body = new JSONObject(response.getBody().readUtf8());
		body.put("apiVersion", "project.openshift.io/v1").put("kind", "Project");
		return new MockResponse().setResponseCode(response.code()).setBody(body.toString());
	}

	MockResponse create(String path, JSONObject resource) {
		Headers headers = Headers.builder().add("Content-Type", "application/json").build();
		return handleCreate(new RecordedRequest("POST " + path + " HTTP/1.1", HttpMethod.POST, path, headers,
				new Buffer(resource.toString().getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Loads the seed: a JSON array of resources (apiVersion, kind, metadata ...), each stored under the
	 * path the API serves its kind at (plural of the kind, in its namespace when it has one).
	 */
	void seed(InputStream in, int frontDoorPort) throws Exception {
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${frontDoorPort}", String.valueOf(frontDoorPort));
		JSONArray resources = new JSONArray(text);
		for (int i = 0; i < resources.length(); i++) {
			JSONObject r = resources.getJSONObject(i);
			String apiVersion = r.getString("apiVersion");
			String kind = r.getString("kind").toLowerCase();
			String plural = kind.endsWith("y") ? kind.substring(0, kind.length() - 1) + "ies" : kind + "s";
			String ns = r.getJSONObject("metadata").optString("namespace", null);
			String path = (apiVersion.contains("/") ? "/apis/" : "/api/") + apiVersion + (ns != null ? "/namespaces/" + ns : "") + "/" + plural;
			MockResponse response = create(path, r);
			if (response.code() >= 300) throw new IllegalStateException("Seeding " + path + " failed: " + response.getBody().readUtf8());
		}
	}
}
