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
 * project requests and projects (kept as namespaces); and what the cluster's controllers would do: a
 * new route is admitted by the default router, a new claim is bound, a new deployment gets a running pod
 * of its template, and a deleted pod comes back as a running pod of the same labels. Commands run in
 * pods through the exec endpoint are handled by PodExec.
 */
public class OpenShiftDispatcher extends KubernetesCrudDispatcher {

	private static final String PROJECTS = "/apis/project.openshift.io/v1/projects";
	private static final String PROJECTREQUESTS = "/apis/project.openshift.io/v1/projectrequests";

	private static final java.util.Map<String, String> KINDS = java.util.Map.ofEntries(java.util.Map.entry("namespaces", "Namespace"),
			java.util.Map.entry("pods", "Pod"), java.util.Map.entry("secrets", "Secret"), java.util.Map.entry("configmaps", "ConfigMap"),
			java.util.Map.entry("services", "Service"), java.util.Map.entry("deployments", "Deployment"), java.util.Map.entry("routes", "Route"),
			java.util.Map.entry("persistentvolumeclaims", "PersistentVolumeClaim"), java.util.Map.entry("networkpolicies", "NetworkPolicy"),
			java.util.Map.entry("pipelines", "Pipeline"), java.util.Map.entry("storageclasses", "StorageClass"), java.util.Map.entry("operators", "Operator"),
			java.util.Map.entry("icp4aclusters", "ICP4ACluster"));

	private final java.util.Map<String, java.util.Map<String, byte[]>> containerFiles = new java.util.concurrent.ConcurrentHashMap<>();
	/** The navigator stand-in, whose users' data the navigator pod's cleanup helper works on. */
	NavigatorHandler navigator;

	public OpenShiftDispatcher() {
		super(Collections.emptyList());
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		String path = request.getPath();
		if (PodExec.isExec(request)) return new MockResponse().withWebSocketUpgrade(new PodExec(containerFiles, path, navigator));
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
		if (request.method() == HttpMethod.POST && path.matches("/apis?/.*/namespaces/[^/]+/(routes|persistentvolumeclaims|deployments)")) {
			JSONObject resource = new JSONObject(request.getUtf8Body());
			String ns = path.split("/namespaces/")[1].split("/")[0];
			if (path.endsWith("/routes")) {
				JSONObject spec = resource.optJSONObject("spec");
				String host = spec != null ? spec.optString("host", "") : "";
				resource.put("status", new JSONObject().put("ingress", new JSONArray().put(new JSONObject().put("routerName", "default").put("host", host)
						.put("conditions", new JSONArray().put(new JSONObject().put("type", "Admitted").put("status", "True"))))));
			} else if (path.endsWith("/persistentvolumeclaims")) {
				resource.put("status", new JSONObject().put("phase", "Bound"));
			}
			MockResponse created = create(path, resource);
			if (path.endsWith("/deployments") && created.code() < 300) {
				JSONObject template = resource.getJSONObject("spec").getJSONObject("template");
				JSONObject meta = template.optJSONObject("metadata") != null ? template.getJSONObject("metadata") : new JSONObject();
				JSONObject pod = new JSONObject().put("apiVersion", "v1").put("kind", "Pod").put("spec", template.getJSONObject("spec"))
						.put("metadata", new JSONObject(meta.toString()).put("namespace", ns).put("name", resource.getJSONObject("metadata").getString("name") + "-0"));
				restart(pod);
			}
			return created;
		}
		if (request.method() == HttpMethod.DELETE && path.matches("/apis/apps/v1/namespaces/[^/]+/deployments/[^/?]+.*")) {
			MockResponse got = handleGet(path.split("\\?")[0]);
			MockResponse deleted = super.dispatch(request);
			if (got.code() != 200) return deleted;
			removePods(new JSONObject(got.getBody().readUtf8()));
			String name = path.split("\\?")[0].substring(path.lastIndexOf('/') + 1);
			return new MockResponse().setResponseCode(200).setBody(new JSONObject().put("kind", "Status").put("apiVersion", "v1").put("metadata", new JSONObject())
					.put("status", "Success").put("details", new JSONObject().put("name", name).put("group", "apps").put("kind", "deployments")).toString());
		}
		if (request.method() == HttpMethod.DELETE && path.matches("/api/v1/namespaces/[^/]+/pods/[^/?]+.*")) {
			MockResponse got = handleGet(path.split("\\?")[0]);
			MockResponse deleted = super.dispatch(request);
			if (got.code() == 200) restart(new JSONObject(got.getBody().readUtf8()));
			return deleted;
		}
		MockResponse response = super.dispatch(request);
		if (response.code() == 404) return new MockResponse().setResponseCode(404).setBody(new JSONObject().put("kind", "Status").put("apiVersion", "v1")
				.put("metadata", new JSONObject()).put("status", "Failure").put("reason", "NotFound").put("code", 404).toString());
		if (request.method() == HttpMethod.GET && response.code() == 200) return asTypedList(path, response);
		if (request.method() == HttpMethod.DELETE && response.code() == 200 && path.matches(".*/(secrets|configmaps|routes|rolebindings|clusterrolebindings)/[^/?]+(\\?.*)?")) {
			String[] parts = path.split("\\?")[0].split("/");
			JSONObject status = new JSONObject().put("kind", "Status").put("apiVersion", "v1").put("metadata", new JSONObject()).put("status", "Success")
					.put("details", new JSONObject().put("name", parts[parts.length - 1]).put("kind", parts[parts.length - 2]));
			return new MockResponse().setResponseCode(200).setBody(status.toString());
		}
		return response;
	}

	/** Lists carry the API version of their path and the kind of their items ('<Kind>List'), as the API server sends them. */
	private MockResponse asTypedList(String path, MockResponse response) {
		String body = response.getBody().readUtf8();
		JSONObject json = body.startsWith("{") ? new JSONObject(body) : null;
		if (json != null && "List".equals(json.optString("kind"))) {
			String[] parts = path.split("\\?")[0].split("/");
			json.put("apiVersion", "api".equals(parts[1]) ? parts[2] : parts[2] + "/" + parts[3]);
			JSONArray items = json.optJSONArray("items");
			String plural = parts[parts.length - 1];
			String kind = items != null && items.length() > 0 ? items.getJSONObject(0).optString("kind") : KINDS.getOrDefault(plural, "");
			json.put("kind", kind + "List");
			body = json.toString();
		}
		return new MockResponse().setResponseCode(200).setBody(body);
	}

	/** The pods of a deleted deployment (matching its selector) go with it. */
	private void removePods(JSONObject deployment) {
		String ns = deployment.getJSONObject("metadata").getString("namespace");
		JSONObject match = deployment.getJSONObject("spec").getJSONObject("selector").getJSONObject("matchLabels");
		JSONArray pods = new JSONObject(handleGet("/api/v1/namespaces/" + ns + "/pods").getBody().readUtf8()).getJSONArray("items");
		for (int i = 0; i < pods.length(); i++) {
			JSONObject meta = pods.getJSONObject(i).getJSONObject("metadata");
			JSONObject labels = meta.optJSONObject("labels");
			boolean matches = labels != null;
			for (String key : match.keySet()) matches &= labels != null && match.getString(key).equals(labels.optString(key));
			if (matches) handleDelete("/api/v1/namespaces/" + ns + "/pods/" + meta.getString("name"));
		}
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
		meta.put("creationTimestamp", java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
		JSONArray statuses = new JSONArray();
		JSONArray containers = pod.getJSONObject("spec").optJSONArray("containers");
		for (int i = 0; containers != null && i < containers.length(); i++)
			statuses.put(new JSONObject().put("name", containers.getJSONObject(i).optString("name")).put("ready", true).put("started", true).put("restartCount", 0));
		pod.put("status", new JSONObject().put("phase", "Running").put("containerStatuses", statuses));
		create("/api/v1/namespaces/" + ns + "/pods", pod);
	}

	private MockResponse asProject(MockResponse response) {
		if (response.code() >= 300) return response;
		JSONObject body = new JSONObject(response.getBody().readUtf8());
		body.put("apiVersion", "project.openshift.io/v1").put("kind", "Project");
		return new MockResponse().setResponseCode(response.code()).setBody(body.toString());
	}

	/** The LDIF the starter OpenLDAP serves: the custom LDIF secret of the seeded platform namespace. */
	String ldif() {
		for (Object item : new JSONObject(handleGet("/api/v1/secrets").getBody().readUtf8()).getJSONArray("items")) {
			JSONObject secret = (JSONObject) item;
			if (secret.getJSONObject("metadata").getString("name").endsWith("-openldap-customldif"))
				return new String(java.util.Base64.getDecoder().decode(secret.getJSONObject("data").getString("ldap_user.ldif")), StandardCharsets.UTF_8);
		}
		return null;
	}

	/** The mail server's accounts: postfix-accounts.cf of the mailserver.config config map of the seeded namespace. */
	String mailAccounts() {
		for (Object item : new JSONObject(handleGet("/api/v1/configmaps").getBody().readUtf8()).getJSONArray("items")) {
			JSONObject configMap = (JSONObject) item;
			if ("mailserver.config".equals(configMap.getJSONObject("metadata").getString("name")))
				return configMap.getJSONObject("data").optString("postfix-accounts.cf", null);
		}
		return null;
	}

	/** The Git server's access info ("<url>\nusername: <user> password: <pwd>") in the access-info config map of the seeded namespace. */
	String giteaAccessInfo() {
		for (Object item : new JSONObject(handleGet("/api/v1/configmaps").getBody().readUtf8()).getJSONArray("items")) {
			JSONObject data = ((JSONObject) item).optJSONObject("data");
			if (data != null && data.has("gitea-access-info"))
				return data.getString("gitea-access-info");
		}
		return null;
	}

	MockResponse create(String path, JSONObject resource) {
		Headers headers = Headers.builder().add("Content-Type", "application/json").build();
		return handleCreate(new RecordedRequest("POST " + path + " HTTP/1.1", HttpMethod.POST, path, headers,
				new Buffer(resource.toString().getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Loads the seed: a JSON array of resources (apiVersion, kind, metadata ...), each stored under the
	 * path the API serves its kind at (plural of the kind, in its namespace when it has one), in place of
	 * one of the same name seeded before.
	 */
	void seed(InputStream in, int frontDoorPort) throws Exception {
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${frontDoorPort}", String.valueOf(frontDoorPort));
		JSONArray resources = new JSONArray(text);
		for (int i = 0; i < resources.length(); i++) {
			JSONObject r = resources.getJSONObject(i);
			String apiVersion = r.getString("apiVersion");
			String kind = r.getString("kind").toLowerCase();
			String plural = kind.endsWith("y") ? kind.substring(0, kind.length() - 1) + "ies" : kind.endsWith("s") ? kind + "es" : kind + "s";
			String ns = r.getJSONObject("metadata").optString("namespace", null);
			String path = (apiVersion.contains("/") ? "/apis/" : "/api/") + apiVersion + (ns != null ? "/namespaces/" + ns : "") + "/" + plural;
			handleDelete(path + "/" + r.getJSONObject("metadata").getString("name"));
			MockResponse response = create(path, r);
			if (response.code() >= 300) throw new IllegalStateException("Seeding " + path + " failed: " + response.getBody().readUtf8());
		}
	}
}
