/*
 * Runs each OCP sub-action type against one OCPStandIn, which is created before all tests and
 * stopped after them. Every test therefore works in the namespace OCPStandIn.NS and sees whatever
 * earlier tests left there. A test builds a sub-action's script JSON with the small helpers, hands
 * it to ocp.run under the sub-action type name, and checks the returned AutomationActionStatus. It
 * then reads the affected resource back with ocp.get. Some tests first seed resources through
 * ocp.post or ocp.put, or write input files with resource(). Tests that alter shared records (a
 * route, the access info config map) restore them in finally blocks so that later tests see the
 * original.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ListDirResult;
import com.ibm.dba.swat.cp4ba.util.http.GenerateBearerToken;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test per OCP sub-action type: parsed from script JSON by OCPAction, run against the stand-in's
 * OpenShift API, checked by what changed there.
 */
class OCPSubActionsTest {

	/**
	 * Shared by every test in the class: built once in start() and stopped in stop(). Resources
	 * one test creates or changes in OCPStandIn.NS stay visible to the tests that run after it.
	 */
	private static OCPStandIn ocp;

	@BeforeAll
	static void start() throws Exception {
		ocp = new OCPStandIn();
	}

	@AfterAll
	static void stop() {
		ocp.stop();
	}

	/**
	 * Builds one entry of a sub-action's entity list. For example, entity("secretName",
	 * "old-secret", "delete") gives {"action":"delete","secretName":"old-secret"}.
	 */
	private static JSONObject entity(String key, String name, String action) {
		return new JSONObject().put("action", action).put(key, name);
	}

	@Test
	void manageNamespace() throws Exception {
		// Adds a namespace other than OCPStandIn.NS, so success is checked by reading that
		// namespace back.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEOCPNAMESPACE", new JSONObject().put("action", "add").put("namespaceName", "sample-ns")));
		assertNotNull(ocp.get("/api/v1/namespaces/sample-ns"));
	}

	private static JSONObject meta(String name) {
		return new JSONObject().put("name", name).put("namespace", OCPStandIn.NS);
	}

	/**
	 * Body shape the MANAGE* sub-actions read here: the target namespace plus the entities as a
	 * JSON array under listKey. For example, manage("pvcs", entity(...)) gives {"namespaceName":
	 * NS, "pvcs": [ ... ]}.
	 */
	private static JSONObject manage(String listKey, JSONObject... entities) {
		return new JSONObject().put("namespaceName", OCPStandIn.NS).put(listKey, new JSONArray(entities));
	}

	@Test
	void deleteSecretsConfigMapsServicesRoutesPVCs() throws Exception {
		// Seeds one secret, config map, service and PVC through the core API, so each delete below
		// has a resource to remove.
		String ns = "/api/v1/namespaces/" + OCPStandIn.NS;
		ocp.post(ns + "/secrets", new JSONObject().put("apiVersion", "v1").put("kind", "Secret").put("metadata", meta("old-secret")).put("data", new JSONObject()));
		ocp.post(ns + "/configmaps", new JSONObject().put("apiVersion", "v1").put("kind", "ConfigMap").put("metadata", meta("old-configmap")).put("data", new JSONObject()));
		ocp.post(ns + "/services", new JSONObject().put("apiVersion", "v1").put("kind", "Service").put("metadata", meta("old-service")).put("spec", new JSONObject()));
		ocp.post(ns + "/persistentvolumeclaims", new JSONObject().put("apiVersion", "v1").put("kind", "PersistentVolumeClaim").put("metadata", meta("old-pvc")).put("spec", new JSONObject()));
		// Routes are served under the OpenShift route API group, not the core /api/v1 path, so
		// they need their own base path.
		String routes = "/apis/route.openshift.io/v1/namespaces/" + OCPStandIn.NS + "/routes";
		ocp.post(routes, new JSONObject().put("apiVersion", "route.openshift.io/v1").put("kind", "Route").put("metadata", meta("old-route"))
				.put("spec", new JSONObject().put("host", "old.apps.example").put("to", new JSONObject().put("kind", "Service").put("name", "old-service"))));

		// Each delete is checked by reading the same path back; the tests take a null from ocp.get
		// as the resource being gone.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGESECRETS", manage("secrets", entity("secretName", "old-secret", "delete"))));
		assertNull(ocp.get(ns + "/secrets/old-secret"));
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGECONFIGMAPS", manage("configMaps", entity("configMapName", "old-configmap", "delete"))));
		assertNull(ocp.get(ns + "/configmaps/old-configmap"));
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGESERVICES", manage("services", entity("serviceName", "old-service", "delete"))));
		assertNull(ocp.get(ns + "/services/old-service"));
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEPVCS", manage("pvcs", entity("pvcName", "old-pvc", "delete"))));
		assertNull(ocp.get(ns + "/persistentvolumeclaims/old-pvc"));
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEROUTES", manage("routes", entity("routeName", "old-route", "delete"))));
		assertNull(ocp.get(routes + "/old-route"));
		// nothing left to delete: skipped
		assertEquals(AutomationActionStatus.SKIP, ocp.run("MANAGESECRETS", manage("secrets", entity("secretName", "old-secret", "delete"))));
	}

	@Test
	void deleteDeploymentAndItsPods() throws Exception {
		// Deployments live under the apps/v1 group path rather than the core API.
		String path = "/apis/apps/v1/namespaces/" + OCPStandIn.NS + "/deployments";
		JSONObject labels = new JSONObject().put("app", "old-app");
		// The selector and the pod template share the same labels object, so pods started for this
		// deployment match app=old-app.
		ocp.post(path, new JSONObject().put("apiVersion", "apps/v1").put("kind", "Deployment").put("metadata", meta("old-app"))
				.put("spec", new JSONObject().put("selector", new JSONObject().put("matchLabels", labels))
						.put("template", new JSONObject().put("metadata", new JSONObject().put("labels", labels))
								.put("spec", new JSONObject().put("containers", new JSONArray().put(new JSONObject().put("name", "main").put("image", "busybox")))))));
		assertEquals(1, ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/pods?labelSelector=app%3Dold-app").getJSONArray("items").length());

		// Poll settings are passed as strings: at most 2 polls, 1 second apart, bound how long the
		// sub-action waits for the deletion to finish.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEDEPLOYMENTS", manage("deployments", entity("deploymentName", "old-app", "delete"))
				.put("maximumNumPollsForDeletion", "2").put("sleepBetweenPollsInSecondsForDeletion", "1")));
		assertNull(ocp.get(path + "/old-app"));
		// No pods left with the label shows that the deletion removed the deployment's pods as
		// well, not just the deployment object.
		assertEquals(0, ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/pods?labelSelector=app%3Dold-app").getJSONArray("items").length());
	}

	@Test
	void dockerPullSecret() throws Exception {
		// Adding a pull secret takes the registry server, user name and token on the entity
		// itself.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEDOCKERPULLSECRETS", manage("secrets", entity("secretName", "pull-secret", "add")
				.put("dockerServer", "registry.example").put("dockerUserName", "robot").put("dockerToken", "t0ken"))));
		JSONObject secret = ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/secrets/pull-secret");
		// The secret must carry the Kubernetes docker config type for image pulls to use it.
		assertEquals("kubernetes.io/dockerconfigjson", secret.getString("type"));
		// Secret data values are base64, as in the Kubernetes API. The decoded .dockerconfigjson
		// holds an auths object keyed by registry server.
		String config = new String(java.util.Base64.getDecoder().decode(secret.getJSONObject("data").getString(".dockerconfigjson")));
		assertEquals("robot", new JSONObject(config).getJSONObject("auths").getJSONObject("registry.example").getString("username"));
	}

	@Test
	void trustCertificate() throws Exception {
		// The secret must exist before the sub-action runs, since a missing secret is refused
		// further down.
		ocp.post("/api/v1/namespaces/" + OCPStandIn.NS + "/secrets", new JSONObject().put("apiVersion", "v1").put("kind", "Secret").put("metadata", meta("ldap-cert"))
				.put("data", new JSONObject().put("tls.crt", "Y2VydA==")));
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGETRUSTCERTIFICATES", new JSONObject().put("trustCertifactes",
				new JSONArray().put(entity("trustCertificateSecretName", "ldap-cert", "add")))));
		// The trust list lives in the icp4adeploy custom resource under
		// spec.shared_configuration.trusted_certificate_list.
		JSONObject cluster = ocp.get("/apis/icp4a.ibm.com/v1/namespaces/" + OCPStandIn.NS + "/icp4aclusters/icp4adeploy");
		assertEquals(true, cluster.getJSONObject("spec").getJSONObject("shared_configuration").getJSONArray("trusted_certificate_list").toList().contains("ldap-cert"));
		// a secret that does not exist is refused and not listed
		assertEquals(AutomationActionStatus.FAILURE, ocp.run("MANAGETRUSTCERTIFICATES", new JSONObject().put("trustCertifactes",
				new JSONArray().put(entity("trustCertificateSecretName", "no-such-secret", "add")))));
		// Re-read after the failed run, so the check sees the stored resource and not the earlier
		// copy.
		cluster = ocp.get("/apis/icp4a.ibm.com/v1/namespaces/" + OCPStandIn.NS + "/icp4aclusters/icp4adeploy");
		assertEquals(false, cluster.getJSONObject("spec").getJSONObject("shared_configuration").getJSONArray("trusted_certificate_list").toList().contains("no-such-secret"));
	}

	@Test
	void trustCertificateKeepsTheClusterLabelsAndAnnotations() throws Exception {
		// Labels and annotations are put on the cluster resource first. The test then shows
		// whether updating the trust list keeps these metadata entries or drops them.
		String path = "/apis/icp4a.ibm.com/v1/namespaces/" + OCPStandIn.NS + "/icp4aclusters/icp4adeploy";
		JSONObject cluster = ocp.get(path);
		cluster.getJSONObject("metadata").put("labels", new JSONObject().put("team", "content")).put("annotations", new JSONObject().put("owner", "ops"));
		ocp.put(path, cluster);
		ocp.post("/api/v1/namespaces/" + OCPStandIn.NS + "/secrets", new JSONObject().put("apiVersion", "v1").put("kind", "Secret").put("metadata", meta("db-cert"))
				.put("data", new JSONObject().put("tls.crt", "Y2VydA==")));
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGETRUSTCERTIFICATES", new JSONObject().put("trustCertifactes",
				new JSONArray().put(entity("trustCertificateSecretName", "db-cert", "add")))));
		JSONObject metadata = ocp.get(path).getJSONObject("metadata");
		assertEquals("content", metadata.getJSONObject("labels").getString("team"));
		assertEquals("ops", metadata.getJSONObject("annotations").getString("owner"));
	}

	@Test
	void trustCertificateOnAClusterWithoutAList() throws Exception {
		String path = "/apis/icp4a.ibm.com/v1/namespaces/" + OCPStandIn.NS + "/icp4aclusters/icp4adeploy";
		JSONObject cluster = ocp.get(path);
		// Removing the list forces the sub-action to create it. The check at the end expects a
		// list holding exactly the one new name.
		cluster.getJSONObject("spec").getJSONObject("shared_configuration").remove("trusted_certificate_list");
		ocp.put(path, cluster);
		ocp.post("/api/v1/namespaces/" + OCPStandIn.NS + "/secrets", new JSONObject().put("apiVersion", "v1").put("kind", "Secret").put("metadata", meta("mail-cert"))
				.put("data", new JSONObject().put("tls.crt", "Y2VydA==")));
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGETRUSTCERTIFICATES", new JSONObject().put("trustCertifactes",
				new JSONArray().put(entity("trustCertificateSecretName", "mail-cert", "add")))));
		assertEquals(java.util.List.of("mail-cert"), ocp.get(path).getJSONObject("spec").getJSONObject("shared_configuration").getJSONArray("trusted_certificate_list").toList());
	}

	@Test
	void clusterRoleBinding() throws Exception {
		// The entity name anyuid becomes the cluster role binding system:openshift:scc:anyuid,
		// whose first subject is bound to OCPStandIn.NS.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEOCPCLUSTERROLEBINDING", manage("clusterRoleBindings", entity("clusterRoleBindingName", "anyuid", "add"))));
		JSONObject binding = ocp.get("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:anyuid");
		assertEquals(OCPStandIn.NS, binding.getJSONArray("subjects").getJSONObject(0).getString("namespace"));
		// an entity without action changes nothing
		assertEquals(AutomationActionStatus.SKIP, ocp.run("MANAGEOCPCLUSTERROLEBINDING", manage("clusterRoleBindings", new JSONObject().put("clusterRoleBindingName", "anyuid"))));
		// The binding is still present after the skipped run, so an entity without an action left
		// it alone.
		assertNotNull(ocp.get("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:anyuid"));
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEOCPCLUSTERROLEBINDING", manage("clusterRoleBindings", entity("clusterRoleBindingName", "anyuid", "delete"))));
		assertNull(ocp.get("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:anyuid"));
	}

	@Test
	void restartPods() throws Exception {
		// Seeded as already running with a ready container and labeled app=ldap, so the restart
		// has a pod to select.
		JSONObject pod = new JSONObject().put("apiVersion", "v1").put("kind", "Pod").put("metadata", meta("ldap-abc").put("labels", new JSONObject().put("app", "ldap")))
				.put("spec", new JSONObject().put("containers", new JSONArray().put(new JSONObject().put("name", "ldap"))))
				.put("status", new JSONObject().put("phase", "Running").put("containerStatuses", new JSONArray().put(new JSONObject().put("name", "ldap").put("ready", true))));
		ocp.post("/api/v1/namespaces/" + OCPStandIn.NS + "/pods", pod);
		// Up to 3 polls, 1 second apart, for the pods to come back, and no extra wait after the
		// restart.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("RESTARTPODS", new JSONObject().put("namespace", OCPStandIn.NS).put("labelName", "app").put("labelValue", "ldap")
				.put("maximumNumPollsForRestart", "3").put("sleepBetweenPollsInSecondsForRestart", "1").put("delayInSecondsAfterRestart", "0")));
		// The old pod name is gone while one pod with the label remains, so the restart replaced
		// the pod rather than leaving it or only removing it.
		assertNull(ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/pods/ldap-abc"));
		assertEquals(1, ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/pods?labelSelector=app%3Dldap").getJSONArray("items").length());
	}

	/** Writes a resource file where the sub-actions of an OCPAction look for it (base path + "OpenShift/"). */
	private static void resource(String name, String content) throws Exception {
		// createDirectories makes the folder on first use and does nothing if it already exists.
		// writeString then creates or overwrites the file.
		java.nio.file.Path dir = java.nio.file.Path.of(ocp.resourcesBasePath, "OpenShift");
		java.nio.file.Files.createDirectories(dir);
		java.nio.file.Files.writeString(dir.resolve(name), content);
	}

	@Test
	void applyYAML() throws Exception {
		// Two YAML documents separated by ---: a config map and a PVC whose storageClassName is
		// tbd.
		resource("app.yaml", "apiVersion: v1\nkind: ConfigMap\nmetadata:\n  name: app-config\ndata:\n  mode: test\n---\n"
				+ "apiVersion: v1\nkind: PersistentVolumeClaim\nmetadata:\n  name: app-data\nspec:\n  storageClassName: tbd\n  accessModes: [ReadWriteOnce]\n  resources:\n    requests:\n      storage: 1Gi\n");
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("APPLYYAMLACTION", new JSONObject().put("namespaceName", OCPStandIn.NS).put("useDefaultStorageClass", "true")
				.put("maxNumPollsForCompletion", "2").put("sleepInSecBetweenPolls", "1")
				.put("yamlFiles", new JSONArray().put(new JSONObject().put("fileName", "app.yaml")))));
		String ns = "/api/v1/namespaces/" + OCPStandIn.NS;
		assertEquals("test", ocp.get(ns + "/configmaps/app-config").getJSONObject("data").getString("mode"));
		assertEquals("standard", ocp.get(ns + "/persistentvolumeclaims/app-data").getJSONObject("spec").getString("storageClassName"));
		// neither the storage class nor the plain fallback name exists: refused, nothing applied
		resource("more.yaml", "apiVersion: v1\nkind: PersistentVolumeClaim\nmetadata:\n  name: more-data\nspec:\n  storageClassName: tbd\n  accessModes: [ReadWriteOnce]\n  resources:\n    requests:\n      storage: 1Gi\n");
		assertEquals(AutomationActionStatus.FAILURE, ocp.run("APPLYYAMLACTION", new JSONObject().put("namespaceName", OCPStandIn.NS).put("storageClassName", "fast")
				.put("fallbackStorageClassNamePattern", "gold").put("maxNumPollsForCompletion", "2").put("sleepInSecBetweenPolls", "1")
				.put("yamlFiles", new JSONArray().put(new JSONObject().put("fileName", "more.yaml")))));
		assertNull(ocp.get(ns + "/persistentvolumeclaims/more-data"));
	}

	@Test
	void networkPolicy() throws Exception {
		// The entity's policyFileName points at this file in the OpenShift resource folder.
		resource("np.yaml", "apiVersion: networking.k8s.io/v1\nkind: NetworkPolicy\nmetadata:\n  name: allow-ldap\nspec:\n  podSelector: {}\n  policyTypes: [Egress]\n");
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGENETWORKPOLICIES", manage("networkPolicies", entity("policyName", "allow-ldap", "add").put("policyFileName", "np.yaml"))));
		assertNotNull(ocp.get("/apis/networking.k8s.io/v1/namespaces/" + OCPStandIn.NS + "/networkpolicies/allow-ldap"));
	}

	@Test
	void applyRPATLS() throws Exception {
		// The PEM file and the custom XML file are the sub-action's two inputs, both read from the
		// OpenShift resource folder.
		resource("rpa.pem", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n");
		resource("custom.xml", "<server><rpa/></server>");
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("APPLYRPATLS", new JSONObject().put("certificateFileNameRPAPEM", "rpa.pem").put("customxmlTemplateFileName", "custom.xml")));
		// The run is expected to do three things: create the secret rpa, copy the XML into
		// bastudio_configuration.custom_xml, and add rpa to the trust list.
		assertNotNull(ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/secrets/rpa"));
		JSONObject spec = ocp.get("/apis/icp4a.ibm.com/v1/namespaces/" + OCPStandIn.NS + "/icp4aclusters/icp4adeploy").getJSONObject("spec");
		// strip() allows the stored XML to carry surrounding whitespace or a trailing newline.
		assertEquals("<server><rpa/></server>", spec.getJSONObject("bastudio_configuration").getString("custom_xml").strip());
		assertEquals(true, spec.getJSONObject("shared_configuration").getJSONArray("trusted_certificate_list").toList().contains("rpa"));
		// applied already: skipped
		assertEquals(AutomationActionStatus.SKIP, ocp.run("APPLYRPATLS", new JSONObject().put("certificateFileNameRPAPEM", "rpa.pem").put("customxmlTemplateFileName", "custom.xml")));
	}

	@Test
	void reloadOCPConfiguration() throws Exception {
		ocp.post("/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps", new JSONObject().put("apiVersion", "v1").put("kind", "ConfigMap").put("metadata", meta("added-later")).put("data", new JSONObject()));
		// Kept so the end of the test can check, by identity, that the reload stored a different
		// OCPEnv object in globals.
		Object before = ocp.globals.get("OCPEnv");
		assertNull(ocp.envInfo.getCP4BACluster().getConfigMap("added-later"));
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("RELOADOCPCONFIGURATION", new JSONObject()));
		assertNotNull(ocp.envInfo.getCP4BACluster().getConfigMap("added-later"));
		assertEquals(false, before == ocp.globals.get("OCPEnv"));
	}

	@Test
	void reloadWithARouteNotYetAdmitted() throws Exception {
		String routes = "/apis/route.openshift.io/v1/namespaces/" + OCPStandIn.NS + "/routes";
		ocp.post(routes, new JSONObject().put("apiVersion", "route.openshift.io/v1").put("kind", "Route").put("metadata", meta("pending-route"))
				.put("spec", new JSONObject().put("host", "pending.apps.example").put("to", new JSONObject().put("kind", "Service").put("name", "pending"))));
		JSONObject admitted = ocp.get(routes + "/pending-route");
		// A deep copy through a JSON string round trip, so removing the conditions below leaves
		// admitted with the original status for the restore.
		JSONObject pending = new JSONObject(admitted.toString());
		// Without conditions on its first ingress entry, the route looks not yet admitted; the
		// reload must still succeed.
		pending.getJSONObject("status").getJSONArray("ingress").getJSONObject(0).remove("conditions");
		ocp.put(routes + "/pending-route", pending);
		try {
			assertEquals(AutomationActionStatus.SUCCESS, ocp.run("RELOADOCPCONFIGURATION", new JSONObject()));
		} finally {
			// Puts the admitted status back on a fresh read, so tests run later see the route as
			// admitted again.
			ocp.put(routes + "/pending-route", ocp.get(routes + "/pending-route").put("status", admitted.getJSONObject("status")));
		}
	}

	@Test
	void reloadTakesTheAdminFromTheStudioAccessInfoWithoutGraphQL() throws Exception {
		// The access info config map from which the reload takes the admin credentials.
		String path = "/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps/icp4adeploy-cp4ba-access-info";
		JSONObject accessInfo = ocp.get(path);
		JSONObject studioOnly = new JSONObject(accessInfo.toString());
		// The GraphQL entry is removed and its text reused as the studio entry with the password
		// swapped, so the check below can tell which entry was read.
		String graphQL = (String) studioOnly.getJSONObject("data").remove("graphql-access-info");
		studioOnly.getJSONObject("data").put("bastudio-access-info", graphQL.replace("cpadminpwd", "studiopwd"));
		ocp.put(path, studioOnly);
		try {
			assertEquals(AutomationActionStatus.SUCCESS, ocp.run("RELOADOCPCONFIGURATION", new JSONObject()));
			assertEquals("studiopwd", ocp.envInfo.getCP4AAdminPwd());
			// neither entry: the platform is still read
			studioOnly.getJSONObject("data").remove("bastudio-access-info");
			// Stores the data, now without either entry, onto a fresh read of the map.
			ocp.put(path, ocp.get(path).put("data", studioOnly.getJSONObject("data")));
			assertEquals(AutomationActionStatus.SUCCESS, ocp.run("RELOADOCPCONFIGURATION", new JSONObject()));
		} finally {
			// Restores the original data and reloads, so envInfo holds the original admin password
			// for tests run later.
			ocp.put(path, ocp.get(path).put("data", accessInfo.getJSONObject("data")));
			ocp.run("RELOADOCPCONFIGURATION", new JSONObject());
		}
	}

	@Test
	void copyFilesToAndFromContainer() throws Exception {
		resource("users.ldif", "dn: uid=carol,dc=example,dc=org\nuid: carol\n");
		// The target pod is chosen by label app=icp4adeploy-openldap-deploy, with container
		// openldap and remote folder /tmp; the same object feeds both copy actions.
		JSONObject pod = new JSONObject().put("podLabelName", "app").put("podLabelSelector", "icp4adeploy-openldap-deploy").put("containerName", "openldap")
				.put("remotePath", "/tmp");
		// Each copy action gets its own copy of pod through a string round trip, since put changes
		// an object in place and pod is reused below.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("COPYFILES", new JSONObject().put("namespaceName", OCPStandIn.NS).put("maxNumRetries", "1").put("sleepInSecBetweenRetries", "1")
				.put("copyActions", new JSONArray().put(new JSONObject(pod.toString()).put("action", "toContainer").put("localFileName", "users.ldif")))));
		// copying from the container changes nothing on the platform: reported as skipped
		assertEquals(AutomationActionStatus.SKIP, ocp.run("COPYFILES", new JSONObject().put("namespaceName", OCPStandIn.NS).put("maxNumRetries", "1").put("sleepInSecBetweenRetries", "1")
				.put("copyActions", new JSONArray().put(new JSONObject(pod.toString()).put("action", "fromContainer").put("remoteFileName", "users.ldif").put("localFileName", "back.ldif")))));
		// The round trip is checked by reading the file that was copied back into the local
		// OpenShift folder.
		assertEquals("dn: uid=carol,dc=example,dc=org\nuid: carol\n", java.nio.file.Files.readString(java.nio.file.Path.of(ocp.resourcesBasePath, "OpenShift", "back.ldif")));
	}

	@Test
	void copyLargeFileFromContainer() throws Exception {
		// 41 characters repeated 4000 times, 164,000 characters in all, so the copy carries far
		// more data than the small file in the test above.
		String content = "dn: uid=dave,dc=example,dc=org\nuid: dave\n".repeat(4000);
		resource("many.ldif", content);
		JSONObject pod = new JSONObject().put("podLabelName", "app").put("podLabelSelector", "icp4adeploy-openldap-deploy").put("containerName", "openldap")
				.put("remotePath", "/tmp");
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("COPYFILES", new JSONObject().put("namespaceName", OCPStandIn.NS).put("maxNumRetries", "1").put("sleepInSecBetweenRetries", "1")
				.put("copyActions", new JSONArray().put(new JSONObject(pod.toString()).put("action", "toContainer").put("localFileName", "many.ldif")))));
		assertEquals(AutomationActionStatus.SKIP, ocp.run("COPYFILES", new JSONObject().put("namespaceName", OCPStandIn.NS).put("maxNumRetries", "1").put("sleepInSecBetweenRetries", "1")
				.put("copyActions", new JSONArray().put(new JSONObject(pod.toString()).put("action", "fromContainer").put("remoteFileName", "many.ldif").put("localFileName", "many-back.ldif")))));
		// The whole content must survive the trip to the container and back unchanged.
		assertEquals(content, java.nio.file.Files.readString(java.nio.file.Path.of(ocp.resourcesBasePath, "OpenShift", "many-back.ldif")));
	}

	@Test
	void validateUsersLoginFollowsTheSSLCheckSetting() throws Exception {
		// The accounts live in postfix-accounts.cf of this config map. A henry line with a plain
		// password is appended before the login check.
		String path = "/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps/mailserver.config";
		JSONObject mail = ocp.get(path);
		mail.getJSONObject("data").put("postfix-accounts.cf", mail.getJSONObject("data").getString("postfix-accounts.cf") + "\nhenry@example.org|{PLAIN}henrypwd");
		ocp.put(path, mail);
		// the stand-in's certificate is self-signed: the run's disableSSLCheck (on here) lets the platform login through
		// (a check that changes nothing is reported as skipped, a failed login as failure)
		assertEquals(AutomationActionStatus.SKIP, ocp.run("VALIDATEUSERSLOGIN", new JSONObject().put("numRandomUsers", "0")
				.put("users", new JSONArray().put(new JSONObject().put("name", "henry").put("password", "henrypwd")))));
		// with the SSL check kept on, that certificate is refused
		assertFalse(GenerateBearerToken.canLoginToCP4BA(ocp.log, ocp.rConfig.cpdUrl, ocp.rConfig.iamIdentityUrl, "usr3", "usr3pwd", false));
	}

	@Test
	void execIntoPodFollowsTheSSLCheckSetting() throws Exception {
		// the stand-in's certificate is self-signed: with the SSL check kept on, listing a container's folder is refused
		String pod = ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/pods?labelSelector=app%3Dicp4adeploy-openldap-deploy").getJSONArray("items").getJSONObject(0).getJSONObject("metadata").getString("name");
		ListDirResult list = OCPManagerUtil.listRemoteDirectory(ocp.log, false, ocp.server.ocpUrl(), "token", Duration.ZERO, Duration.ofMinutes(1), OCPStandIn.NS, pod, "openldap", "/tmp");
		// Expects an unsuccessful result whose error names the SSL handshake failure;
		// list.toString() is the message shown if it does not.
		assertTrue(!list.success && list.error.contains("SSLHandshakeException"), list.toString());
	}

	@Test
	void unknownPlatformNamespaceIsRefused() {
		org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class, () -> com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil.getEnvironmentInformationForDeployment(
				ocp.log, true, false, new java.util.Properties(), ocp.server.ocpUrl(), "token", "no-such-namespace", "cpadmin", "cpadminpwd", null, null, null, null));
	}
}
