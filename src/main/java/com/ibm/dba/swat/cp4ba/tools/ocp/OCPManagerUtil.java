/*
 * Wraps the OpenShift and Kubernetes REST APIs in static methods: each builds a resource URL from
 * the caller's base URL, sends it with the bearer token through a per-verb helper, and turns the
 * HTTPResponseWrapper into a typed result or into an object of that type that carries an error
 * message. Every verb helper funnels into executeRequest, which opens a new HTTP client per call
 * and turns transport failures into runtime exceptions. Two static flags shape all calls:
 * isOCPReadOnly turns writes into logged no-ops, and readFromLocal makes most getters read JSON
 * snapshots from disk. Composite flows such as applyYAMLs, the wait loops and
 * getEnvironmentInformation chain these calls in fixed orders.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.CP4BAAccessInfoConfigMapNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.CP4BAClusterNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.CP4BADeploymentTypeCapabilityException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.NamespaceNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.OCPEndpointNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.OCPUnauthorizedException;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.ExecuteCall;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.FileManagement;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.AbstractOCPConnection;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.okhttp.OKHttpRequestAdapter;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ACTION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.AbstractRoleBinding;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BAClusters;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ClusterRole;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ClusterRoleBinding;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CopyResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployment;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployments;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ExecuteCmdResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ListDirResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespaces;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicies;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicy;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Operator;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Operators;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaim;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaims;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pipelines;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pod;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pods;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.RoleBinding;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClass;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClasses;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.env.EnvAdapterHelper;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.env.IEnvAdapter;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.JSONUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.YAMLUtil;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.http.HTTPRspHandler;
import com.ibm.dba.swat.cp4ba.util.http.HTTPStringBodyResponse;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without creating instances. The static flags
 * below are shared by every caller in the process, and a change to one of them affects all later
 * requests.
 */
public class OCPManagerUtil extends Constants {

	/**
	 * Process-wide write switch. The public create, update, patch and delete methods check it
	 * before any request is sent. When it is set they log a warning, print a notice and return
	 * without calling the server, either the input object with an error message, a new error
	 * object, or null for routes. The private POST, PUT, PATCH and DELETE helpers check it again
	 * and throw IllegalArgumentException. GET requests ignore it. getEnvironmentInformation copies
	 * the value into InputData at the moment it runs, so a later change does not reach an
	 * InputData that is already built.
	 */
	public static boolean isOCPReadOnly = false;

	/**
	 * Namespaces requested when getEnvironmentInformation runs with USAGE.INSTALLSTATSCOLLECTOR.
	 * For that usage this fixed list replaces the list that would otherwise come from the required
	 * capabilities. Arrays.asList returns a fixed-size list, so adding to it throws
	 * UnsupportedOperationException.
	 */
	private static List<Namespace.NAMESPACE> STATS_NS = Arrays.asList( 
			                                                     Namespace.NAMESPACE.CS,
                                                                 Namespace.NAMESPACE.CP4BA,
                                                                 Namespace.NAMESPACE.GITEA
                                                               );

	
	/**
	 * Routes requested for the stats-collector usage, in place of the routes that
	 * CAPABILITY.getOCRPRequiredConfigForCapabilities would derive. It is handed to InputData
	 * unchanged.
	 */
	private static List<Route.ROUTE> STATS_ROUTES = Arrays.asList(new Route.ROUTE[] {
			Route.ROUTE.UMS, Route.ROUTE.CPCONSOLE, Route.ROUTE.CPD, Route.ROUTE.NAVIGATOR, Route.ROUTE.BAIBPC, Route.ROUTE.CMIS, Route.ROUTE.CPESTATELESS, Route.ROUTE.GRAPHQL, 
			Route.ROUTE.BAWAUTHORING, Route.ROUTE.BAIBPC, Route.ROUTE.ES, Route.ROUTE.GITEA});

	
	/**
	 * Required network policies for USAGE.DEPLOYMENT. The list is empty, so a deployment run
	 * passes no required policies to InputData, and getEnvironmentInformation does not fetch
	 * network policies at all for that usage.
	 */
	private static List<NetworkPolicy.NETWORKPOLICY> DEPLOYMENT_NP = Arrays.asList(new NetworkPolicy.NETWORKPOLICY[]{});

	
	/**
	 * Required network policies for the stats-collector usage. For that usage
	 * getEnvironmentInformation also lists the policies in the CP4BA namespace, so InputData gets
	 * both this requirement and the actual policies.
	 */
	private static List<NetworkPolicy.NETWORKPOLICY> STATS_NP = Arrays.asList(new NetworkPolicy.NETWORKPOLICY[]{NetworkPolicy.NETWORKPOLICY.ADSMONGOBAW});

	
	/**
	 * Source name passed to every log call and to each isFineLoggable/isFinestLoggable check, so
	 * logging for this class can be set up under its fully qualified name.
	 */
	public static final String CLASSNAME = OCPManagerUtil.class.getName();


	/**
	 * Used only in two ways: in readFromLocal mode it picks which of two snapshot file names to
	 * read (CP4BA21_0_2 against any other value), and it is the version that
	 * deleteRoute(namespace, name) and deleteNetworkPolicy(namespace, name) pass to their lookups.
	 */
	private static CP4BAVERSION VERSION = CP4BAVERSION.CP4BA21_0_2;

	
	/**
	 * When true, the getters that check it read a JSON file from a fixed local directory instead
	 * of calling the API server. Methods that do not check it, such as getRouteStatus, getProject
	 * and the role lookups, always make the request.
	 */
	private static boolean readFromLocal = false;

	
	/**
	 * Namespace for the pipeline lookup. getEnvironmentInformation and main pass the same literal
	 * "default" to getPipelines.
	 */
	private static final String TECHZONE_PIPELINE_NAMESPACE = "default";


	/**
	 * Cluster-scoped list of operators. getOperators appends this path to the base URL.
	 */
	private static final String GETOPERATORS = "/apis/operators.coreos.com/v1/operators";

	
	/**
	 * Cluster-scoped list of every namespace. getNamespaces reads it before it combines the result
	 * with operator and config-map data.
	 */
	private static final String GETNAMESPACES = "/api/v1/namespaces";

	
	/**
	 * The %s is the namespace. limit=250 asks the API server for at most 250 custom resources in
	 * one list response.
	 */
	private static final String GETICP4BACLUSTERS = "/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters?limit=250";

	
	/**
	 * Format arguments in order: the namespace, then the cluster resource name.
	 */
	private static final String GETICP4BACLUSTER = "/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters/%s";

	
	/**
	 * Same path as the single-cluster GET. updateCP4ACluster sends a full replacement object here
	 * with PUT.
	 */
	private static final String PUTICP4BACLUSTER = "/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters/%s";

	
	/**
	 * Lists routes in all namespaces at once. getRoutes always uses this path, whatever namespace
	 * the caller passes.
	 */
	private static final String GETROUTES = "/apis/route.openshift.io/v1/routes";

	
	//PATCH URL: 	<OSURL>/apis/route.openshift.io/v1/namespaces/<namespace>/routes/<route name>
	private static final String PATCHROUTE = "/apis/route.openshift.io/v1/namespaces/%s/routes/%s";

	/**
	 * Format arguments: namespace, then route name. getRoute and the delete path use this layout.
	 */
	private static final String GETROUTE = "/apis/route.openshift.io/v1/namespaces/%s/routes/%s";

	/**
	 * Collection path for route creation in the namespace given by %s. The POST body must name the
	 * same namespace in its metadata or leave it out.
	 */
	private static final String CREATEROUTE = "/apis/route.openshift.io/v1/namespaces/%s/routes";

	/**
	 * Route template with nine %s slots filled in order by createRoute: route name, namespace, app
	 * label, three labels for instance, managed-by and name, release, servicename label, and the
	 * target service. Passthrough hands TLS straight to the service's port named "https", so the
	 * route holds no certificate of its own.
	 */
	private static final String CREATEROUTE_TLSPASSTHROUGH_BODY_STRING = "{\"kind\":\"Route\",\"apiVersion\":\"route.openshift.io/v1\",\"metadata\":{\"name\":\"%s\",\"namespace\":\"%s\",\"labels\":{\"app\":\"%s\",\"app.kubernetes.io/instance\":\"%s\",\"app.kubernetes.io/managed-by\":\"%s\",\"app.kubernetes.io/name\":\"%s\",\"release\":\"%s\",\"servicename\":\"%s\"}},\"spec\":{\"to\":{\"kind\":\"Service\",\"name\":\"%s\",\"weight\":100},\"tls\":{\"termination\":\"passthrough\",\"insecureEdgeTerminationPolicy\":\"Redirect\",\"certificate\":\"\",\"key\":\"\",\"caCertificate\":\"\",\"destinationCACertificate\":\"\"},\"host\":\"\",\"path\":\"\",\"port\":{\"targetPort\":\"https\"}}}";

	/**
	 * Edge variant of the template above, with the same nine slots in the same order. The router
	 * ends TLS itself, and insecureEdgeTerminationPolicy Redirect sends plain-HTTP clients to
	 * HTTPS.
	 */
	private static final String CREATEROUTE_TLSEDGE_BODY_STRING = "{\"kind\":\"Route\",\"apiVersion\":\"route.openshift.io/v1\",\"metadata\":{\"name\":\"%s\",\"namespace\":\"%s\",\"labels\":{\"app\":\"%s\",\"app.kubernetes.io/instance\":\"%s\",\"app.kubernetes.io/managed-by\":\"%s\",\"app.kubernetes.io/name\":\"%s\",\"release\":\"%s\",\"servicename\":\"%s\"}},\"spec\":{\"to\":{\"kind\":\"Service\",\"name\":\"%s\",\"weight\":100},\"tls\":{\"termination\":\"edge\",\"insecureEdgeTerminationPolicy\":\"Redirect\"},\"host\":\"\",\"path\":\"\",\"port\":{\"targetPort\":\"https\"}}}";


	/**
	 * Status subresource of a route, polled by getRouteStatus. The returned object includes the
	 * ingress conditions that decide whether the route counts as accepted.
	 */
	private static final String GETROUTESTATUS = "/apis/route.openshift.io/v1/namespaces/%s/routes/%s/status";

	
	/**
	 * Same namespace/name layout as GETROUTE, used with DELETE.
	 */
	private static final String DELETEROUTE = "/apis/route.openshift.io/v1/namespaces/%s/routes/%s";

	
	/**
	 * Format arguments: namespace, then policy name. A 404 on this path is what makes
	 * getNetworkPolicy return null.
	 */
	private static final String GETNETWORKPOLICY = "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies/%s";

	
	/**
	 * Cluster-wide network policy list. getNetworkPolicies uses it when the namespace is null.
	 */
	private static final String GETNETWORKPOLICIES = "/apis/networking.k8s.io/v1/networkpolicies";


	/**
	 * Collection path for creating a network policy in the namespace given by %s.
	 */
	private static final String CREATENETWORKPOLICIES = "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies";


	/**
	 * Namespace and policy name, used with DELETE.
	 */
	private static final String DELETENETWORKPOLICY = "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies/%s";


	/**
	 * Namespaced network policy list, chosen when a namespace is given.
	 */
	private static final String GETNETWORKPOLICIES_NAMESPACED = "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies";

	
	/**
	 * Core v1 secret by namespace and name.
	 */
	private static final String GETSECRET = "/api/v1/namespaces/%s/secrets/%s";

	
	/**
	 * Secrets across all namespaces. getSecrets uses it only when defaultNamespace is null.
	 */
	private static final String GETSECRETS = "/api/v1/secrets";


	/**
	 * Secrets in one namespace.
	 */
	private static final String GETSECRETS_NAMESPACED = "/api/v1/namespaces/%s/secrets";

	
	/**
	 * Collection path for POSTing a new secret.
	 */
	private static final String CREATESECRET = "/api/v1/namespaces/%s/secrets";

	
	/**
	 * Namespace and secret name, used with DELETE.
	 */
	private static final String DELETESECRET = "/api/v1/namespaces/%s/secrets/%s";


	/**
	 * Three %s slots: secret name, data key and plain value. stringData lets the API server do the
	 * base64 encoding. Values are placed into the JSON unescaped, so they must not contain quotes
	 * or backslashes.
	 */
	private static final String CREATESECRET_BODY_STRING = "{ \"kind\": \"Secret\", \"apiVersion\": \"v1\", \"metadata\": { \"name\": \"%s\" }, \"stringData\": { \"%s\": \"%s\" } }";


	/**
	 * Same slots as the string form, but the value goes under data, so it must already be
	 * base64-encoded.
	 */
	private static final String CREATESECRET_BODY_BINARY = "{ \"kind\": \"Secret\", \"apiVersion\": \"v1\", \"metadata\": { \"name\": \"%s\" }, \"data\": { \"%s\": \"%s\" } }";


	/**
	 * Namespace and name for a full replacement PUT of a secret.
	 */
	private static final String PUTSECRET = "/api/v1/namespaces/%s/secrets/%s";


	/**
	 * Config maps across all namespaces. getEnvironmentInformation relies on this form to find the
	 * access-info map wherever it lives.
	 */
	private static final String GETCONFIGMAPS = "/api/v1/configmaps";

	
	/**
	 * Config maps in one namespace.
	 */
	private static final String GETCONFIGMAPS_NAMESPACED = "/api/v1/namespaces/%s/configmaps";


	/**
	 * Namespace and name of a single config map.
	 */
	private static final String GETCONFIGMAP = "/api/v1/namespaces/%s/configmaps/%s";


	/**
	 * Collection path for POSTing a config map.
	 */
	private static final String CREATECONFIGMAP = "/api/v1/namespaces/%s/configmaps";

	
	/**
	 * Namespace and name, used with DELETE.
	 */
	private static final String DELETECONFIGMAP = "/api/v1/namespaces/%s/configmaps/%s";


	/**
	 * Namespace and name for a full replacement PUT of a config map.
	 */
	private static final String PUTCONFIGMAP = "/api/v1/namespaces/%s/configmaps/%s";


	/**
	 * Services in all namespaces.
	 */
	private static final String GETSERVICES="/api/v1/services";


	/**
	 * Services in one namespace.
	 */
	private static final String GETSERVICES_NAMESPACED="/api/v1/namespaces/%s/services";


	/**
	 * Collection path for POSTing a service.
	 */
	private static final String CREATESERVICE="/api/v1/namespaces/%s/services";


	/**
	 * Namespace and service name, used with DELETE.
	 */
	private static final String DELETESERVICE="/api/v1/namespaces/%s/services/%s";


	/**
	 * Pods in all namespaces. getPodsWithLabel may append a labelSelector query to it.
	 */
	private static final String GETPODS = "/api/v1/pods";

	
	/**
	 * Pods in one namespace. The label selector query is appended after the formatted path.
	 */
	private static final String GETPODS_NAMESPACED = "/api/v1/namespaces/%s/pods";


	/**
	 * Namespace and pod name. deletePods uses it with DELETE, once per pod.
	 */
	private static final String GETDELETEPOD = "/api/v1/namespaces/%s/pods/%s";

	
	/**
	 * OpenShift project by name. Projects are cluster-scoped, so there is no namespace segment.
	 */
	private static final String GETPROJECT = "/apis/project.openshift.io/v1/projects/%s";


	/**
	 * Projects are created by POSTing a ProjectRequest here, not by POSTing to the projects
	 * collection.
	 */
	private static final String CREATEPROJECT = "/apis/project.openshift.io/v1/projectrequests";


	/**
	 * Project by name, used with DELETE.
	 */
	private static final String DELETEPROJECT = "/apis/project.openshift.io/v1/projects/%s";


	/**
	 * The %s is appended to the fixed prefix "system:openshift:scc:", so callers pass only the SCC
	 * name.
	 */
	private static final String GETCLUSTERROLE = "/apis/rbac.authorization.k8s.io/v1/clusterroles/system:openshift:scc:%s";


	/**
	 * Namespace and role binding name.
	 */
	private static final String GETROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s";


	/**
	 * Collection path for POSTing a role binding in the namespace given by %s.
	 */
	private static final String CREATEROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings";

	
	/**
	 * Namespace and name, used with DELETE.
	 */
	private static final String DELETEROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s";

	
	/**
	 * Namespace and name for a full replacement PUT.
	 */
	private static final String UPDATEROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s";


	/**
	 * Cluster role binding name formed from the same "system:openshift:scc:" prefix plus the
	 * caller's SCC name.
	 */
	private static final String GETCLUSTERROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s";


	/**
	 * Collection path for creating a cluster role binding. The full prefixed name goes in the
	 * body's metadata.
	 */
	private static final String CREATECLUSTERROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings";

	
	/**
	 * Prefixed cluster role binding name, used with DELETE.
	 */
	private static final String DELETECLUSTERROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s";

	
	/**
	 * Prefixed cluster role binding name for a full replacement PUT.
	 */
	private static final String UPDATECLUSTERROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s";


	/**
	 * Persistent volume claims in all namespaces.
	 */
	private static final String GETPERSISTENTVOLUMECLAIMS = "/api/v1/persistentvolumeclaims";


	/**
	 * Persistent volume claims in one namespace.
	 */
	private static final String GETPERSISTENTVOLUMECLAIMS_NAMESPACED = "/api/v1/namespaces/%s/persistentvolumeclaims";

	
	/**
	 * Collection path for POSTing a claim.
	 */
	private static final String CREATEPERSISTENTVOLUMECLAIM = "/api/v1/namespaces/%s/persistentvolumeclaims";


	/**
	 * Namespace and claim name, used with DELETE.
	 */
	private static final String DELETEPERSISTENTVOLUMECLAIM = "/api/v1/namespaces/%s/persistentvolumeclaims/%s";


	/**
	 * Status subresource of a claim. waitForPersistentVolumeClaimToBeBound polls it for the Bound
	 * phase.
	 */
	private static final String GETPERSISTENTVOLUMECLAIMSTATUS = "/api/v1/namespaces/%s/persistentvolumeclaims/%s/status";


	/**
	 * apps/v1 deployments in all namespaces. getEnvironmentInformation uses it to collect every
	 * namespace's deployments.
	 */
	private static final String GETDEPLOYMENTS = "/apis/apps/v1/deployments";


	/**
	 * Deployments in one namespace.
	 */
	private static final String GETDEPLOYMENTS_NAMESPACED = "/apis/apps/v1/namespaces/%s/deployments";

	
	/**
	 * Collection path for POSTing a deployment.
	 */
	private static final String CREATEDEPLOYMENT = "/apis/apps/v1/namespaces/%s/deployments";


	/**
	 * Namespace and deployment name, used with DELETE.
	 */
	private static final String DELETEDEPLOYMENT = "/apis/apps/v1/namespaces/%s/deployments/%s";


	/**
	 * Pipelines in all namespaces, from the tekton.dev v1 API group.
	 */
	private static final String GETPIPELINES = "/apis/tekton.dev/v1/pipelines";


	/**
	 * Pipelines in one namespace.
	 */
	private static final String GETPIPELINES_NAMESPACED = "/apis/tekton.dev/v1/namespaces/%s/pipelines";


	/**
	 * Storage classes are cluster-scoped, so this path has no namespace.
	 */
	private static final String GETSTORAGECLASSES = "/apis/storage.k8s.io/v1/storageclasses";


	/**
	 * Cluster-scoped list of security context constraints, read by getSCCs.
	 */
	private static final String GETSCCS = "/apis/security.openshift.io/v1/securitycontextconstraints";


	/**
	 * POST entry point. The label appears only in log lines and error messages. The read-only
	 * check sits inside the try, so the exit log in finally still records the time, and the
	 * IllegalArgumentException reaches the caller as is instead of being turned into a result
	 * object.
	 */
	private static HTTPResponseWrapper executePostRequest(ILog debug, boolean disableSSLCheck, String url, String bearerToken, String label, HttpEntity entity){
		 final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		 final long methodStartTime = System.currentTimeMillis();
		 HttpPost httpPost = new HttpPost(url);
		 if (isFineLoggable) {
			 debug.log(LogLevel.FINE, CLASSNAME, "executePostRequest", "> Entering - " + label + " - Post URL '" + httpPost + "'" );
		 }
		 try{
			 // Second guard behind the public methods' own read-only checks. It stops any POST
			 // that reaches this point while the flag is set.
			 if (OCPManagerUtil.isOCPReadOnly) {
				 throw new IllegalArgumentException("OCP access is configured to be read-only access");
			 }
			 return executeRequest(debug, disableSSLCheck, url, bearerToken, label, httpPost, entity);
		 }finally{
			if (isFineLoggable) {
				 debug.log(LogLevel.FINE, CLASSNAME, "executePostRequest", System.currentTimeMillis() - methodStartTime , "< Exiting");
			}
		 }

	}


	/**
	 * PUT entry point used for full replacements of custom resources, secrets, config maps and
	 * role bindings. It has the same read-only guard and timing log as the POST helper.
	 */
	private static HTTPResponseWrapper executePutRequest(ILog debug, boolean disableSSLCheck, String url, String bearerToken, String label, HttpEntity entity){
		 final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		 				
		 final long methodStartTime = System.currentTimeMillis();
		 HttpPut httpPut = new HttpPut(url);
		 if (isFineLoggable) {
			 debug.log(LogLevel.FINE, CLASSNAME, "executePutRequest", "> Entering - " + label + " - Put URL '" + httpPut + "'" );
		 }
		 try{
			 // Same read-only guard as in executePostRequest. It is thrown before executeRequest
			 // opens a client, so no connection is made.
			 if (OCPManagerUtil.isOCPReadOnly) {
				 throw new IllegalArgumentException("OCP access is configured to be read-only access");
			 }

			 return executeRequest(debug, disableSSLCheck, url, bearerToken, label, httpPut, entity);
		 }finally{
			if (isFineLoggable) {
				 debug.log(LogLevel.FINE, CLASSNAME, "executePutRequest", System.currentTimeMillis() - methodStartTime , "< Exiting");
			}
		 }
	}


	/**
	 * PATCH entry point. Only patchRoute uses it, and the caller picks the patch media type
	 * through the entity's content type.
	 */
	private static HTTPResponseWrapper executePatchRequest(ILog debug, boolean disableSSLCheck, String url, String bearerToken, String label, HttpEntity entity){
		 final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
 				
		 final long methodStartTime = System.currentTimeMillis();
		 HttpPatch httpPatch = new HttpPatch(url);
		 if (isFineLoggable) {
			 debug.log(LogLevel.FINE, CLASSNAME, "executePatchRequest", "> Entering - " + label + " - Patch URL '" + httpPatch + "'" );
		 }
		 try{
			 // Read-only guard for PATCH, which behaves like the POST and PUT guards.
			 if (OCPManagerUtil.isOCPReadOnly) {
				 throw new IllegalArgumentException("OCP access is configured to be read-only access");
			 }

			 return executeRequest(debug, disableSSLCheck, url, bearerToken, label, httpPatch, entity);
		 }finally{
			if (isFineLoggable) {
				 debug.log(LogLevel.FINE, CLASSNAME, "executePatchRequest", System.currentTimeMillis() - methodStartTime , "< Exiting");
			}
		 }
	}

	
	/**
	 * DELETE entry point. Every caller in this class passes a null entity, so no body is attached.
	 */
	private static HTTPResponseWrapper executeDeleteRequest(ILog debug, boolean disableSSLCheck, String url, String bearerToken, String label, HttpEntity entity){
		 final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
 				
		 final long methodStartTime = System.currentTimeMillis();
		 HttpDelete httpDelete = new HttpDelete(url);
		 if (isFineLoggable) {
			 debug.log(LogLevel.FINE, CLASSNAME, "executeDeleteRequest", "> Entering - " + label + " - Delete URL '" + httpDelete + "'" );
		 }
		 try{
			 // Read-only guard for DELETE. The public delete methods normally return before this
			 // point, so reaching it means a direct call while the flag is set.
			 if (OCPManagerUtil.isOCPReadOnly) {
				 throw new IllegalArgumentException("OCP access is configured to be read-only access");
			 }

			 return executeRequest(debug, disableSSLCheck, url, bearerToken, label, httpDelete, entity);
		 }finally{
			if (isFineLoggable) {
				 debug.log(LogLevel.FINE, CLASSNAME, "executeDeleteRequest", System.currentTimeMillis() - methodStartTime , "< Exiting");
			}
		 }
	}

	
	/**
	 * GET entry point. It has no read-only check, so reads reach the server whatever isOCPReadOnly
	 * says. It passes a null entity to executeRequest.
	 */
	private static HTTPResponseWrapper executeGetRequest(ILog debug, boolean disableSSLCheck, String url, String bearerToken, String label ){
	 final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
	 				
	 final long methodStartTime = System.currentTimeMillis();
	 HttpGet httpGet = new HttpGet(url);
	 if (isFineLoggable) {
		 debug.log(LogLevel.FINE, CLASSNAME, "executeGetRequest", "> Entering - " + label + " - Get URL '" + httpGet + "'" );
	 }
	 try{
		 return executeRequest(debug, disableSSLCheck, url, bearerToken, label, httpGet, null);
	 }finally{
		if (isFineLoggable) {
			 debug.log(LogLevel.FINE, CLASSNAME, "executeGetRequest", System.currentTimeMillis() - methodStartTime , "< Exiting");
		}
	 }
}


	/**
	 * The 'raw' call handling all the OCP REST calls. This function is not
	 * returning raw responses but only JSON and String encoded ones.
	 * Exceptions encountered are thrown as RuntimeException.
	 */
	private static HTTPResponseWrapper executeRequest(ILog log, boolean disableSSLCheck, String url, String bearerToken,
																final String label, HttpUriRequestBase httpOperation, HttpEntity entity) {
		// Log levels are queried once per call, so each guarded log statement below costs only a
		// boolean test.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		String method = httpOperation.getMethod();
		long start = System.currentTimeMillis();
		
		HTTPStringBodyResponse responseHandlerResult = null;
		// A new closeable client is built for every request, with SSL checking set by
		// disableSSLCheck and the CP target. Try-with-resources closes it once the response has
		// been read, so connections are not reused across calls.
		try (	CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, disableSSLCheck, HttpUtil.TARGET.CP);){
			
			// Setup headers
			httpOperation.setHeader(new BasicHeader("Authorization","Bearer " + bearerToken));
			
			// Only the write verbs carry a body. GET passes null and the entity is left unset.
			if (entity != null)
				httpOperation.setEntity(entity);

			// Asks the API server for JSON. The mime-type test below depends on this to mark
			// responses as JSON.
			httpOperation.setHeader(new BasicHeader("Accept", "application/json"));

			// Log request info
			if (isFineLoggable) {
				// This entering log comes after the outer helper's own entering line, so at FINE
				// each request logs twice with the verb and label.
				log.log(LogLevel.FINE, CLASSNAME, "executeRequest", "> Entering - " + label + " - " + method + " URL '" + httpOperation + "'");
			}

			// Prepare response handler
			HTTPRspHandler responseHandler = new HTTPRspHandler(null);

			// Execute request
			responseHandlerResult = httpclient.execute(httpOperation, responseHandler);

			// FINEST shows code, reason phrase, mime type, body length (or "Body is null") and any
			// exception the handler recorded, with its stack trace.
			if (isFinestLoggable) {
				log.log(LogLevel.FINEST, CLASSNAME, "executeRequest",
								"Response Code '" + responseHandlerResult.code 
								+ "', Phrase '"	+ responseHandlerResult.reasonPhrase
								+ "', MimeType '" + responseHandlerResult.mimeType
								+ "', Body length '"	+ ((responseHandlerResult.responseBody != null) ? responseHandlerResult.responseBody.length() : "Body is null")
								+ "', exception " + ((responseHandlerResult.exception != null) ? (responseHandlerResult.exception + "\n" + Util.getStacktrace(responseHandlerResult.exception)) : "-not set-"));
			}

			// Handle response
			if (responseHandlerResult.exception == null) {
				// Status codes are not judged here: a 401 or 404 comes back as a normal wrapper,
				// and each caller compares the code itself. If the handler recorded an exception
				// instead, both returns are skipped and control falls to the throw after the try
				// block.
				String responseBody = responseHandlerResult.responseBody;

				// Case-insensitive exact match on the mime type. A null mime type fails the
				// comparison, and a charset suffix would have to be removed by the handler for the
				// response to count as JSON.
				if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(responseHandlerResult.mimeType)) {
					// JSON response
					if (isFinestLoggable) {
						// The body is pretty-printed only for FINEST. A body starting with '[' is
						// parsed as an array, anything else as an object. If that parse fails, the
						// JSONException goes to the generic catch and the call fails even though
						// the request succeeded.
						log.log(LogLevel.FINEST, CLASSNAME, "executeRequest", method + " '" + httpOperation + "' - Status 200 -\nResponse:\n"
										+ ((!responseBody.startsWith("[")) ? new JSONObject(responseBody).toString(1) : new JSONArray(responseBody).toString(1)));
					}
					// The isJSON flag is true here, so callers may call getAsJSONObject on this
					// wrapper.
					return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, true, null, responseBody);
				} else {
					if (isFinestLoggable) {
						log.log(LogLevel.FINEST, CLASSNAME, "executeRequest", method + " '" + httpOperation + "' - " + label
										+ " - Status 200 -\nResponse:\n" + responseBody);
					}
					// isJSON is false, so callers report the mime type and raw body text instead
					// of parsing it.
					return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, false, null, responseBody);
				}
			}
		} catch (HttpHostConnectException connectEx) {
			// A refused or unreachable connection is logged at SEVERE and turned into
			// OCPEndpointNotFoundException. Because that exception is thrown from inside a catch
			// clause, the generic catch below does not wrap it again.
			log.log(LogLevel.SEVERE, CLASSNAME, "executeRequest", "Error connecting to target " + connectEx + "\n" + Util.getStacktrace(connectEx));
			String targetUrl = null;

			try {
				targetUrl = httpOperation.getScheme() + "://" + httpOperation.getUri().getHost() + ":" + httpOperation.getUri().getPort();
			} catch (URISyntaxException urie) {
				// If the URI cannot be parsed, the full request URL is used in the message
				// instead.
				targetUrl = url;
			}

			// The message points the user at the endpoint given on the command line, the usual
			// cause when the host cannot be reached.
			throw new OCPEndpointNotFoundException("OCP endpoint '" + targetUrl + "' could not be reached, ensure that the OCP endpoint specified on the command line is correct and the environment still exists");

		} catch (Exception ex) {
			// Every other failure, including SSL and I/O errors, is logged and rethrown as a
			// RuntimeException that names the verb and label and keeps the original cause.
			log.log(LogLevel.SEVERE, CLASSNAME, "executeRequest", "Error executing " + method + " request '" + label + "' - " + ex + "\n" + Util.getStacktrace(ex));
			throw new RuntimeException("Error executing " + method + " request '" + label + "' - " + ex, ex);
		} finally {
			// Runs on success, on both exception paths and before the final throw, so the elapsed
			// time is always logged at FINE.
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "executeRequest", System.currentTimeMillis() - start, "< Exiting");
			}
		}

		// Exception occurred in the response handler - Throw exception
		throw new RuntimeException("Error executing " + method + " request '" + label + "' - " + responseHandlerResult.exception, responseHandlerResult.exception);
	}


	/**
	 * The first call getEnvironmentInformation makes, and the only getter here that maps 401 to
	 * OCPUnauthorizedException. An expired token therefore shows up at this call, with a clear
	 * message. Other non-200 codes and non-JSON bodies throw RuntimeException.
	 */
	public static Operators getOperators(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken) {
		JSONObject operatorsJSON = null;

		// Only the local file read can throw IOException. It is printed, operatorsJSON stays null,
		// and null is what Operators.parse then receives.
		try {
			if (readFromLocal) {
				// The snapshot name follows the static VERSION: "_2102" for CP4BA21_0_2, "_2103"
				// for any other value.
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "operators_2102.json" : "operators_2103.json";
				operatorsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
				// GET of the cluster-wide operator list. Connection failures leave this method as
				// exceptions from executeRequest.
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,
						ocpBaseUrl + "/apis/operators.coreos.com/v1/operators", ocpBearerToken,
						"Get Operators");

				// Handle response
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					// The JSON body is handed to Operators.parse after the try block.
					if (response.isJSON()) {
						operatorsJSON = response.getAsJSONObject();
					} else {
						throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
					}
				} else if (response.getResponseCode() == HttpStatus.SC_UNAUTHORIZED) {
					// A 401 means the API server rejected the bearer token. It gets its own
					// exception type so callers can tell a bad token from other failures.
					throw new OCPUnauthorizedException("Authenticating against OpenShift failed - Provided authorization token might be invalid or has expired");
				} else {
					// Response is not HTTP 200
					throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response );
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		
		return Operators.parse(operatorsJSON);
	}


	/**
	 * Builds the Namespaces model from the namespace list plus derived roles. The core CS
	 * namespace comes from the operators, the scoped CS namespaces come from the
	 * "common-service-maps" config map (or the IAM operators when that map is missing), and the
	 * CP4BA namespaces come from the CP4BA operator. Non-200 and non-JSON responses throw. A local
	 * read error is printed and leaves namespacesJSON null.
	 */
	public static Namespaces getNamespaces(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Operators operators) {
		JSONObject namespacesJSON = null;

		try {
			if (readFromLocal) {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "namespaces_2102.json" : "namespaces_2103.json";
				namespacesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
				// Execute request
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,
						ocpBaseUrl + "/api/v1/namespaces", ocpBearerToken,
						"Get Namespaces");
				
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					if (response.isJSON()) {
						namespacesJSON = response.getAsJSONObject();
					} else {
						throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
					}
				} else {
					// Response is not HTTP 200
					throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response );
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}

		// Filled from the cert-manager operator, or from the licensing operator when no
		// cert-manager operator is found. It must be set before the config-map lookup, or the
		// method throws.
		String csCoreNS = null;
		// Maps each requesting namespace to its dedicated CS namespace. A requester listed in two
		// mappings keeps the later one, because HashMap.put overwrites.
		Map<String, String> csScopedNSsByRequester = new HashMap<String, String>();
		// Dedicated CS namespaces in mapping order. The same namespace named by two mappings
		// appears twice.
		List<String> csScopedNSs = new ArrayList<String>();
		List<String> cp4baNSs = new ArrayList<String>();
				
		// Retrieve IBM Cert Manager Operator or IBM Licensing Operator
		Operator ibmCertOperator = operators.getOperatorStartWith("ibm-cert-manager-operator", true);
		// The cert-manager operator takes precedence: its namespace is used whenever it is found.
		if (ibmCertOperator != null) {
			csCoreNS = ibmCertOperator.namespace;
		}
		
		Operator ibmLicensingOperator = operators.getOperatorStartWith("ibm-licensing-operator", true);
		// The licensing operator only counts when no cert-manager operator was found, even if both
		// exist in different namespaces.
		if (ibmCertOperator == null && ibmLicensingOperator != null) {
			csCoreNS = ibmLicensingOperator.namespace;
		}
		
		// With neither operator present the core namespace is unknown. The method stops here,
		// before any further request.
		if (csCoreNS == null)
			throw new IllegalStateException("Neither IBM Certification Manager operator 'ibm-cert-manager-operator' nor IBM Licensing Manager operator 'ibm-licensing-operator' found");
		
		// Obtain Common Services maps
		ConfigMap commonServiceMaps = getConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, "kube-public", "common-service-maps");
		// getConfigMap returns a failed object on 404 instead of throwing, so a cluster without
		// this map falls through to the IAM-operator branch.
		if(commonServiceMaps.isSuccess()) {
			// The map's content is read from the data key "common-service-maps.yaml" and parsed as
			// YAML into nested maps and lists.
			Map<String, Object> yaml = YAMLUtil.loadYAMLFromString(commonServiceMaps.getData("common-service-maps.yaml"));
			String csNSName  = (String) yaml.get("controlNamespace");
			// Expects namespaceMapping to be a list of maps. Each map must have
			// "map-to-common-service-namespace" as a string and "requested-from-namespace" as a
			// list of strings, or the casts and loops fail at runtime.
			List<Map<String,Object>> namespaceMappings = (List<Map<String, Object>>) yaml.get("namespaceMapping");
			
			// Example: one mapping {requested-from-namespace: [ns-a, ns-b],
			// map-to-common-service-namespace: cs-1} gives csScopedNSs [cs-1] and
			// csScopedNSsByRequester {ns-a=cs-1, ns-b=cs-1}.
			for (Map<String, Object> namespaceMapping : namespaceMappings) {
				String dedicatedCSNS = (String) namespaceMapping.get("map-to-common-service-namespace");
				csScopedNSs.add(dedicatedCSNS);
				
				List<String> requestedFromNamespaces = (List<String>) namespaceMapping.get("requested-from-namespace");
				// Every requester is linked to the dedicated namespace of the mapping it appears
				// in. getEnvironmentInformation later looks up the CP4BA namespace in this
				// relation.
				for (String requestor : requestedFromNamespaces) {
					csScopedNSsByRequester.put(requestor, dedicatedCSNS);
				}
			}
		} else if(operators != null) {
			
			// Retrieve IBM IAM Operator
			List<Operator> iamOperatorsList = operators.getOperatorsStartWith("ibm-iam-operator");
			// Without the mapping config map, each IAM operator's namespace is treated as a scoped
			// CS namespace. Operators without a namespace are skipped.
			for (Operator iamOperator : iamOperatorsList) {
				if (iamOperator.namespace != null) {
					csScopedNSs.add(iamOperator.namespace);
				}
			}
			
		} 
		
		// Retrieve CP4BA Namespaces
		List<Operator> cp4baOperatorsList = operators.getOperatorsStartWith("ibm-cp4a-operator");
		// Every CP4BA operator that has a namespace adds that namespace to the CP4BA list.
		// getEnvironmentInformation later checks the requested CP4BA namespace against it.
		for (Operator cp4baOperator : cp4baOperatorsList) {
			if (cp4baOperator.namespace != null) {
				cp4baNSs.add(cp4baOperator.namespace);
			}
		}
		
		// All five inputs go to Namespaces.parse, which builds the model from the raw namespace
		// list and these derived roles.
		return Namespaces.parse(csCoreNS, csScopedNSs, csScopedNSsByRequester, cp4baNSs, namespacesJSON);
	}


	/**
	 * Prerequisites:
	 *   1. Namespaces
	 *   2. Operators
	 */
	public static CP4BAClusters getCP4BAClusters(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String defaultNamespace, Operators operators, Secrets secrets, ConfigMaps configMaps, Namespace csGlobalNamespace) {
		// Lists the cluster resources of one namespace (at most 250 per the query limit) and
		// passes them to CP4BAClusters.parse together with the connection details, operators,
		// secrets, config maps and CS global namespace.
		JSONObject cp4baClustersJSON = null;

		try {
			if (readFromLocal) {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "icp4aclusters_2102.json" : "icp4aclusters_2103.json";
				cp4baClustersJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
				// The namespace is placed into the path with String.format. Non-200 and non-JSON
				// responses throw RuntimeException and are not returned as error objects.
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,
						ocpBaseUrl + String.format("/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters?limit=250", defaultNamespace), ocpBearerToken,
						"Get CP4BA Clusters");
				
				// Handle response
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					if (response.isJSON()) {
						cp4baClustersJSON = response.getAsJSONObject();
					} else {
						throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
					}
				} else {
					// Response is not HTTP 200
					throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response );
				}
			}
		} catch (IOException ioex) {
			// Only the local file read raises IOException here. It is printed, and parse then
			// receives a null JSON object.
			ioex.printStackTrace();
		}
		
		// The connection arguments are forwarded so the parsed clusters have what they need for
		// later calls.
		return CP4BAClusters.parse(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, operators, secrets, configMaps, csGlobalNamespace, cp4baClustersJSON);
	}


	/**
	 * Prerequisites:
	 *   1. Operators
	 */
	public static CP4BACluster getCP4BACluster(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String defaultNamespace, String cp4baClusterName, Operators operators, Secrets secrets, ConfigMaps configMaps, Namespace csGlobalNamespace) {
		// Fetches one named cluster resource. Unlike the list variant, it passes defaultNamespace
		// on to CP4BACluster.parse as its last argument.
		JSONObject cp4baClusterJSON = null;

		try {
			if (readFromLocal) {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "icp4acluster_2102.json" : "icp4acluster_2103.json";
				cp4baClusterJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
				// Namespace, then cluster name, fill the two path slots. A missing resource (404)
				// ends up in the generic non-200 exception.
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,
						ocpBaseUrl + String.format("/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters/%s", defaultNamespace, cp4baClusterName), ocpBearerToken,
						"Get CP4BA Cluster");
				// Handle response
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					if (response.isJSON()) {
						cp4baClusterJSON = response.getAsJSONObject();
					} else {
						throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
					}
				} else {
					// Response is not HTTP 200
					throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response );
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		
		// parse receives the same supporting collections as the list variant, plus the namespace.
		return CP4BACluster.parse(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, operators, secrets, configMaps, csGlobalNamespace, cp4baClusterJSON, defaultNamespace);
	}


	/**
	 * Replaces the whole cluster custom resource with PUT, using the connection details stored in
	 * the cluster object itself. In read-only mode the input is returned unchanged and without an
	 * error message, so callers cannot tell a skipped update from a successful one by the result
	 * alone.
	 */
	public static CP4BACluster updateCP4ACluster(ILog log, CP4BACluster cp4aCluster) {
		if (isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "updateCP4ACluster", "OCP access is set to read-only, will not update the CP4BA cluster information");
			SysOut.println("OCP access is set to read-only, will not update the CP4BA cluster information");
			return cp4aCluster; 
		} else {
			// You can update by doing a PUT and provide the entire object
	
			//remove status section
			//remove managed fields
			//remove creation time
			//keep labels and annotations
			JSONObject obj = new JSONObject(cp4aCluster.getRawJSONCopy());
			// The body comes from getRawJSONCopy. getJSONObject throws JSONException if it has no
			// metadata. resourceVersion is not removed, so when present the PUT carries the
			// version the copy was read at.
			JSONObject metadata = obj.getJSONObject("metadata");
	
			// Server-managed fields are dropped so the PUT carries only data the client owns.
			// Labels and annotations stay in metadata.
			metadata.remove("creationTimestamp");
			metadata.remove("generation");
			metadata.remove("managedFields");
			metadata.remove("uid");
			// The status section is not sent, so the PUT carries only spec and metadata.
			obj.remove("status");
	
			// The edited object is serialized as the JSON request body.
			HttpEntity httpEntity = new StringEntity(obj.toString(), ContentType.APPLICATION_JSON);
	
			// The namespace and name come from the cluster object's fields, not from the JSON, so
			// they must still match the object's metadata.
			HTTPResponseWrapper response = executePutRequest(log, cp4aCluster.isDisableSSLCheck(),
														cp4aCluster.getOCPBaseUrl() + String.format("/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters/%s", cp4aCluster.namespace, cp4aCluster.name),
														cp4aCluster.getOCPBearerToken(), "Update ICP4ACluster",
														httpEntity);
	
			// Handle response
			if (response.getResponseCode() == HttpStatus.SC_OK) {
				// A 200 with a JSON body is turned back into a CP4BACluster. Any other code throws
				// instead of returning an error object.
				if (response.isJSON()) {
					JSONObject icp4baClusterJSON = response.getAsJSONObject();
					// Re-parses the server's returned object with the input cluster's connection,
					// operators, secrets, config maps and CS global namespace, so the result can
					// be used like the input. The namespace argument is null here.
					return CP4BACluster.parse(log, cp4aCluster.isDisableSSLCheck(), cp4aCluster.getOCPBaseUrl(),
																cp4aCluster.getOCPBearerToken(), cp4aCluster.getOperators(), cp4aCluster.getSecrets(), cp4aCluster.getConfigMaps(),
																cp4aCluster.getCSGlobalNamespace(), icp4baClusterJSON, null);
				} else {
					// A non-JSON 200 response is reported with its mime type and body text.
					throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
			} else {
				// Response is not HTTP 200
				throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response);
			}
		}
	}


	/**
	 * Lists secrets in one namespace, or in all namespaces when defaultNamespace is null. Every
	 * failure, including exceptions from executeRequest, comes back as a Secrets object carrying
	 * the message, so this method does not throw. getEnvironmentInformation calls it with a null
	 * version and sets the version once the cluster is known.
	 */
	public static Secrets getSecrets(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String defaultNamespace) {
		JSONObject secretsJSON = null;

		try {
			if (!readFromLocal) {
				// The base URL becomes part of the format pattern here, so it must not contain
				// '%'. The same pattern is used by the other getters that format ocpBaseUrl +
				// path.
				String url = defaultNamespace != null ?
									String.format(ocpBaseUrl + "/api/v1/namespaces/%s/secrets", defaultNamespace) 
										: ocpBaseUrl + "/api/v1/secrets";  
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,  url, ocpBearerToken, "Get Secrets");
	
				// Handle response
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					if (response.isJSON()) {
						secretsJSON = response.getAsJSONObject();
					} else {
						// A non-JSON 200 becomes an error Secrets with the same message text the
						// other getters use.
						return new Secrets(log, cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");									
					}
				} else {
					// Response is not HTTP 200
					return new Secrets(log, cp4baversion, defaultNamespace, "Response code is not " + HttpStatus.SC_OK + " - " + response);									
				}
			} else {
				// The local snapshot name depends on VERSION, not on the cp4baversion argument.
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "secrets_2102.json" : "secrets_2103.json";
				secretsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}				
		} catch (Exception ex) {
			// Catches all exceptions, runtime ones included, and puts the stack trace into the
			// error message.
			return new Secrets(log, cp4baversion, defaultNamespace, "Error retrieving Secrets - Exception: " + ex + "\n" + Util.getStacktrace(ex));									
		}

		// The parser receives the version and the namespace, which may be null for the
		// cluster-wide list.
		return Secrets.parse(log, cp4baversion, secretsJSON, defaultNamespace);
	}

	
	public static Secret getSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, String secretName) {
		// Reads one secret. A 404 builds the Secret through its boolean constructor, while other
		// failures use the error-message constructor, so callers can tell a missing secret from a
		// failed call.
		JSONObject secretJSON = null;
		try {
			if(!readFromLocal) {
				// Namespace, then secret name, fill the path.
				String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/secrets/%s", namespace, secretName);
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Secret");
				int responseCode = response.getResponseCode();
				if(responseCode != HttpStatus.SC_OK) {
					// Checked before the generic non-200 case, so a missing secret is not reported
					// as an error message.
					if(response.getResponseCode()==404) {
						return new Secret(ACTION.GET, secretName, namespace, true);
					}
					return new Secret(ACTION.GET, secretName, namespace, "Response code is not 200 - " + response);
				}
				// A 200 whose body is not JSON is reported with the mime type and the raw body.
				if(!response.isJSON()) {
					return new Secret(ACTION.GET, secretName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				secretJSON = response.getAsJSONObject();
			}
			else {
				// Local snapshot chosen by VERSION, as in the other getters.
				String fileName = VERSION==CP4BAVERSION.CP4BA21_0_2?"secret_2102.json":"secret_2103.json";
				secretJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
			
		}
		catch (Exception e) {
			return new Secret(ACTION.GET, secretName, namespace, "Error retrieving Routes - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		// The parse result is tagged ACTION.GET and has no previous Secret to merge with.
		return Secret.parse(ACTION.GET, null, secretJSON, namespace);
	}


	public static Secret createSecret(ILog log, CP4BACluster icp4baCluster,
			String secretName, String key, String value, boolean isBinaryData) {
		// Checked here as well so the error object names the cluster's namespace, before the
		// cluster's connection details are unpacked.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createSecret", "OCP access is set to read-only, will not create secret '"+secretName+"'");
			SysOut.println("OCP access is set to read-only, will not create secret '"+secretName+"'");
			return new Secret(ACTION.CREATE, secretName, icp4baCluster.namespace, "OCP access is set to read-only, will not create Secret '" + secretName + "'");
		}
		// Unpacks the connection, version and namespace from the cluster and delegates to the
		// explicit-argument overload.
		return createSecret(log, icp4baCluster.isDisableSSLCheck(), icp4baCluster.getOCPBaseUrl(), icp4baCluster.getOCPBearerToken(),
				icp4baCluster.cp4baVersion, icp4baCluster.namespace, secretName, key, value, isBinaryData);
	}

	
	public static Secret createSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, String secretName, String key, String value, boolean isBinaryData) {
		// Read-only returns an error Secret with ACTION.CREATE. No body is built and no request is
		// sent.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createSecret", "OCP access is set to read-only, will not create secret '"+secretName+"'");
			SysOut.println("OCP access is set to read-only, will not create secret '"+secretName+"'");
			return new Secret(ACTION.CREATE, secretName, namespace, "OCP access is set to read-only, will not create Secret '" + secretName + "'");
		}
		JSONObject secretJSON = null;
		String body;
		// values are quoted as JSON strings so that quotes or backslashes cannot break the body
		if (isBinaryData) {
			// Binary mode base64-encodes the value's bytes under data. For example "ab" becomes
			// "YWI=". getBytes uses the platform default charset, so non-ASCII values encode
			// according to it.
			body = String.format("{ \"kind\": \"Secret\", \"apiVersion\": \"v1\", \"metadata\": { \"name\": %s }, \"data\": { %s: %s } }", JSONObject.quote(secretName), JSONObject.quote(key), JSONObject.quote(new String(Base64.getEncoder().encode(value.getBytes()))));
		}
		else {
			// String mode places the value under stringData and leaves the encoding to the API
			// server.
			body = String.format("{ \"kind\": \"Secret\", \"apiVersion\": \"v1\", \"metadata\": { \"name\": %s }, \"stringData\": { %s: %s } }", JSONObject.quote(secretName), JSONObject.quote(key), JSONObject.quote(value));
		}
 		HttpEntity httpEntity = new StringEntity(body, ContentType.APPLICATION_JSON);
		// Namespace only in the URL. The body's metadata carries just the name, so the server
		// takes the namespace from the path.
		String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/secrets", namespace);
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Secret", httpEntity);
		// Creation succeeds only with 201 Created. Any other code, such as 409 when the secret
		// already exists, becomes an error Secret.
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				secretJSON = response.getAsJSONObject();
				// Only the server's response is parsed; there is no earlier Secret to merge with.
				return Secret.parse(ACTION.CREATE, null, secretJSON, namespace);
			}
			else {
				// A 201 with a non-JSON body yields an error Secret with the raw body text.
				return new Secret(ACTION.GET, secretName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		// Any non-201 code falls through to this error result, which includes the whole response
		// in its message.
		return new Secret(ACTION.GET, secretName, namespace, "Response code is not 200 - " + response);			
	}


	public static Secret createDockerPullSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, String secretName, String dockerServer, String dockerUserName, String dockerToken) {
		// Builds the registry credentials entry for one server. auth is base64 of "user:token", so
		// user "u" and token "t" give "dTp0".
		JSONObject dockerServerObj = new JSONObject();
		dockerServerObj.put("username", dockerUserName);
		dockerServerObj.put("password", dockerToken);
		dockerServerObj.put("auth", new String(Base64.getEncoder().encode((dockerUserName + ":" + dockerToken).getBytes())));
		
		// The registry server string is the key under auths, so one secret holds credentials for
		// exactly that one server.
		JSONObject auths = new JSONObject();
		auths.put(dockerServer, dockerServerObj);
		
		JSONObject dockerconfigjson = new JSONObject();
		dockerconfigjson.put("auths", auths);
		
		JSONObject metadata = new JSONObject();
		// Explicit JSON null for the creation timestamp. The server fills in the real value.
		metadata.put("creationTimestamp", JSONObject.NULL);
		metadata.put("name", secretName);
		
		JSONObject data = new JSONObject();
		// The whole registry config, pretty-printed with indent 1, is base64-encoded into the
		// ".dockerconfigjson" key that the kubernetes.io/dockerconfigjson type expects.
		data.put(".dockerconfigjson", new String(Base64.getEncoder().encode(dockerconfigjson.toString(1).getBytes())));
		
		JSONObject payload = new JSONObject();
		payload.put("apiVersion", "v1");
		payload.put("type", "kubernetes.io/dockerconfigjson");
		payload.put("kind", "Secret");
		payload.put("metadata", metadata);
		payload.put("data", data);

		// Goes through the JSONObject overload, which also performs the read-only check.
		return createSecret(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion,
				namespace, payload);
	}


	public static Secret createSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, JSONObject body) {
		// In read-only mode the name is taken from metadata.name when present (else "") only to
		// label the error Secret.
		if(isOCPReadOnly) {
			String secretName = body.has("metadata") && body.getJSONObject("metadata").has("name") ? body.getJSONObject("metadata").getString("name") : "";
			log.log(LogLevel.WARNING, CLASSNAME, "createSecret", "OCP access is set to read-only, will not create secret '"+secretName+"'");
			SysOut.println("OCP access is set to read-only, will not create secret '"+secretName+"'");
			return new Secret(ACTION.CREATE, secretName, namespace, "OCP access is set to read-only, will not create Secret '" + secretName + "'");
		}		
		// The JSON body is posted unchanged. The caller's document must already be a valid Secret
		// object for the API server.
		HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
		String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/secrets", namespace);
		JSONObject secretJSON = null;
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Secret", httpEntity);
		// 201 is the only success code. The server's echo of the new secret is parsed into the
		// result.
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				secretJSON = response.getAsJSONObject();
				return Secret.parse(ACTION.CREATE, null, secretJSON, namespace);
			}
			else {
				// The name is extracted again for each error path because the body is not parsed
				// in advance.
				String secretName = body.has("metadata") && body.getJSONObject("metadata").has("name") ? body.getJSONObject("metadata").getString("name") : "";
				return new Secret(ACTION.CREATE, secretName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		// Non-201 responses fall through to an error Secret named after the body's metadata, or ""
		// when it has none.
		String secretName = body.has("metadata") && body.getJSONObject("metadata").has("name") ? body.getJSONObject("metadata").getString("name") : "";
		return new Secret(ACTION.CREATE, secretName, namespace, "Response code is not 200 - " + response);			
	}


	/**
	 * Replaces an existing secret with PUT of getPutData, but only after the Secret reports
	 * changes.
	 */
	public static Secret replaceSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, Secret secret) {
		// An unchanged secret returns immediately: no request is made, even when read-only mode is
		// off.
		if(!secret.isModified()) {
			return secret; // nothing to do
		}
		// Comes after the change check, so in read-only mode an unchanged secret is still returned
		// as a success.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "replaceSecret", "OCP access is set to read-only, will not replace secret '"+secret.getName()+"'");
			SysOut.println("OCP access is set to read-only, will not replace secret '"+secret.getName()+"'");
			return new Secret(ACTION.CREATE, secret.getName(), secret.getNamespace(), "OCP access is set to read-only, will not create Secret '" + secret.getName() + "'");
		}
		
		// getPutData supplies the full replacement body. A PUT replaces the whole object, so keys
		// left out of it are removed on the server.
		HttpEntity httpEntity = new StringEntity(secret.getPutData(), ContentType.APPLICATION_JSON);
		
		HTTPResponseWrapper response =
				executePutRequest(log, disableSSLCheck, ocpBaseUrl + String.format("/api/v1/namespaces/%s/secrets/%s", secret.getNamespace(), secret.getName()), ocpBearerToken,
						"Update Secret", httpEntity);
		// On 200 the response is parsed with the original Secret passed in, tagged ACTION.UPDATE.
		if(response.getResponseCode() == HttpStatus.SC_OK) {
			if(response.isJSON()) {
				JSONObject secretJSON = response.getAsJSONObject();
				return Secret.parse(ACTION.UPDATE, secret, secretJSON, secret.getNamespace());
			}
			else {
				return new Secret(ACTION.CREATE, secret.getName(), secret.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		return new Secret(ACTION.CREATE, secret.getName(), secret.getNamespace(), "Response code is not 200 - " + response);			
	}


	/**
	 * Deletes the given secret by its namespace and name. In read-only mode the caller's own
	 * object gets the error message and is returned, so the caller's reference carries the message
	 * afterwards.
	 */
	public static Secret deleteSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Secret secret) {		
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteSecret", "OCP access is set to read-only, will not delete Secret '" + secret.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not delete Secret '" + secret.getName() + "'");
			secret.setErrorMessage("OCP access is set to read-only, will not delete Secret '" + secret.getName() + "'");
			return secret;
		}
		// No body is sent. The secret is identified only by the path.
		HTTPResponseWrapper response =
				executeDeleteRequest(log, disableSSLCheck, ocpBaseUrl + String.format("/api/v1/namespaces/%s/secrets/%s", secret.getNamespace(), secret.getName()), ocpBearerToken,
						"Delete Secret", null);
		// Only 200 counts as success. The deleted object in the response is parsed with the
		// original Secret, tagged ACTION.DELETE.
		if(response.getResponseCode() == HttpStatus.SC_OK) {
			if(response.isJSON()) {
				JSONObject secretJSON = response.getAsJSONObject();
				return Secret.parse(ACTION.DELETE, secret, secretJSON, secret.getNamespace());
			}
			else {
				return new Secret(ACTION.DELETE, secret.getName(), secret.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		// Other codes produce a new error Secret with ACTION.DELETE instead of changing the input.
		return new Secret(ACTION.DELETE, secret.getName(), secret.getNamespace(), "Response code is not 200 - " + response);			
	}



	public static ConfigMaps getConfigMaps(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String defaultNamespace) {
		// Same shape as getSecrets: a null namespace lists config maps cluster-wide, and all
		// failures come back as an error ConfigMaps object instead of an exception.
		JSONObject configMapsJSON = null;
		try {
			if(!readFromLocal) {
				// getEnvironmentInformation uses the cluster-wide form and afterwards sets
				// defaultNamespace on the result by hand.
				String url = defaultNamespace != null ? String.format(ocpBaseUrl + "/api/v1/namespaces/%s/configmaps", defaultNamespace) : ocpBaseUrl + "/api/v1/configmaps";
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get ConfigMaps");
				// Non-200 responses end the method early with the error object.
				if(response.getResponseCode()!=HttpStatus.SC_OK) {
					return new ConfigMaps(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
				}
				if(!response.isJSON()) {
					return new ConfigMaps(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				configMapsJSON = response.getAsJSONObject();
			}
			else {
				// Local snapshot path, chosen by VERSION.
				String fileName = VERSION==CP4BAVERSION.CP4BA21_0_2?"configmaps_2102.json":"configmaps_2103.json";
				configMapsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
			
		}
		catch (Exception e) {
			// Exceptions from executeRequest, such as an unreachable endpoint, are caught here as
			// well.
			return new ConfigMaps(cp4baversion, defaultNamespace, "Error retrieving ConfigMaps - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		// The namespace may be null for the cluster-wide list and is passed on as given.
		return ConfigMaps.parse(cp4baversion, configMapsJSON, defaultNamespace);
	}



	public static ConfigMap getConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String name) {
		// Reads one config map. Unlike getSecret, a 404 yields an error object with the message
		// "ConfigMap not found", so isSuccess is false for a missing map.
		JSONObject configMapJSON = null;
		try {
			if(!readFromLocal) {
				// Namespace, then config map name, fill the path.
				String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/configmaps/%s", namespace, name);
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get ConfigMap");
				int responseCode = response.getResponseCode();
				if(responseCode != HttpStatus.SC_OK) {
					// getNamespaces relies on this result: a missing "common-service-maps" map
					// sends it to the IAM-operator fallback.
					if(responseCode==404) {
						return new ConfigMap(ACTION.GET, name, namespace, "ConfigMap not found");
					}
					return new ConfigMap(ACTION.GET, name, namespace, "Response code is not 200 - " + response);
				}
				// A 200 with a non-JSON body is reported as an error, with the body text in the
				// message.
				if(!response.isJSON()) {
					return new ConfigMap(ACTION.GET, name, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				configMapJSON = response.getAsJSONObject();
			}
			else {
				// Local snapshot, chosen by VERSION.
				String fileName = VERSION==CP4BAVERSION.CP4BA21_0_2?"configmap_2102.json":"configmap_2103.json";
				configMapJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
			
		}
		catch (Exception e) {
			return new ConfigMap(ACTION.GET, name, namespace, "Error retrieving ConfigMap - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		// Parsed as a fresh GET result with no earlier object to merge.
		return ConfigMap.parse(ACTION.GET, null, configMapJSON, namespace);
	}

	
	public static ConfigMap createConfigMap(ILog log, CP4BACluster icp4baCluster,
			String configMapName, String key, String value) {
		// Read-only: the error object names the cluster's namespace and no request is built.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createConfigMap", "OCP access is set to read-only, will not create ConfigMap '"+configMapName+"'");
			SysOut.println("OCP access is set to read-only, will not create ConfigMap '"+configMapName+"'");
			return new ConfigMap(ACTION.CREATE, configMapName, icp4baCluster.namespace, "OCP access is set to read-only, will not create ConfigMap '" + configMapName + "'");
		}
		// Takes the connection, version and namespace from the cluster and delegates.
		return createConfigMap(log, icp4baCluster.isDisableSSLCheck(), icp4baCluster.getOCPBaseUrl(), icp4baCluster.getOCPBearerToken(),
				icp4baCluster.cp4baVersion, icp4baCluster.namespace, configMapName, key, value);
	}


	
	public static ConfigMap createConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, String configMapName, String key, String value) {
		// Read-only: the error ConfigMap uses the name as given, before lowercasing.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createConfigMap", "OCP access is set to read-only, will not create ConfigMap '"+configMapName+"'");
			SysOut.println("OCP access is set to read-only, will not create ConfigMap");
			return new ConfigMap(ACTION.CREATE, configMapName, namespace, "OCP access is set to read-only, will not create ConfigMap '" + configMapName + "'");
		}
		JSONObject configMapJSON = null;
		// Locale.ENGLISH keeps the result the same under any default locale; for example "MyMap"
		// becomes "mymap". Only the name is lowercased: keys and values stay as given.
		configMapName = configMapName.toLowerCase(Locale.ENGLISH); // translating to lowercase
		// A single-entry ConfigMap: data holds exactly one key with the given string value.
		JSONObject bodyJSON = new JSONObject();
		bodyJSON.put("apiVersion", "v1");
		bodyJSON.put("kind", "ConfigMap");
		JSONObject metadata = new JSONObject();
		metadata.put("name", configMapName);
		// The body's namespace matches the URL's namespace below, as the API server requires when
		// the body names one.
		metadata.put("namespace", namespace);
		bodyJSON.put("metadata", metadata);
		JSONObject data = new JSONObject();
		data.put(key, value);
		bodyJSON.put("data", data);
 		HttpEntity httpEntity = new StringEntity(bodyJSON.toString(), ContentType.APPLICATION_JSON);
		String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/configmaps", namespace);
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create ConfigMap", httpEntity);
		// 201 is the only success code. Every other response becomes an error ConfigMap with
		// ACTION.CREATE.
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				configMapJSON = response.getAsJSONObject();
				return ConfigMap.parse(ACTION.CREATE, null, configMapJSON, namespace);
			}
			else {
				return new ConfigMap(ACTION.CREATE, configMapName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		return new ConfigMap(ACTION.CREATE, configMapName, namespace, "Response code is not 200 - " + response);			
	}



	/**
	 * Posts a caller-built ConfigMap body unchanged, for example a document from applyYAMLs. The
	 * name is read from metadata.name only for error objects.
	 */
	public static ConfigMap createConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, JSONObject body) {
		if (isOCPReadOnly) {
			// When metadata or its name is missing, "" is used as the name in the read-only
			// message.
			String configmapName = !body.has("metadata") || !body.getJSONObject("metadata").has("name") ? "" :	body.getJSONObject("metadata").getString("name");
			
			log.log(LogLevel.WARNING, CLASSNAME, "createConfigMap", "OCP access is set to read-only, will not create ConfigMap '" + configmapName + "'");
			SysOut.println("OCP access is set to read-only, will not create ConfigMap");
			return new ConfigMap(ACTION.CREATE, configmapName, namespace, "OCP access is set to read-only, will not create ConfigMap");
		}
		else {
			HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
			String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/configmaps", namespace);
			JSONObject configMapJSON = null;

			HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create ConfigMap", httpEntity);
			// Success only on 201. The created object is parsed without an earlier ConfigMap.
			if (response.getResponseCode() == 201) {
				if (response.isJSON()) {
					configMapJSON = response.getAsJSONObject();
					
					return ConfigMap.parse(ACTION.CREATE, null, configMapJSON, namespace);
				} else {
					// The name is read from the body again on this path, since the response body
					// is not usable.
					String configmapName = !body.has("metadata") || !body.getJSONObject("metadata").has("name") ? "" :	body.getJSONObject("metadata").getString("name");					
					return new ConfigMap(ACTION.CREATE, configmapName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
			} else {
				String configmapName = !body.has("metadata") || !body.getJSONObject("metadata").has("name") ? "" :	body.getJSONObject("metadata").getString("name");
				return new ConfigMap(ACTION.CREATE, configmapName, namespace, "Response code is not 200 - " + response);
			}
		}
	}

	
	public static ConfigMap updateConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, ConfigMap configMap) {
		// Gated on isUpdated, whereas replaceConfigMap is gated on isModified. A map that reports
		// no update returns unchanged, without a request.
		if (!configMap.isUpdated()) {
			return configMap;
		}
		
		// Read-only mode writes the message into the caller's object and returns that object.
		if (isOCPReadOnly) {			
			log.log(LogLevel.WARNING, CLASSNAME, "updateConfigMap", "OCP access is set to read-only, will not update ConfigMap '" + configMap.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not update ConfigMap '" + configMap.getName() + "'");
			configMap.setErrorMessage("OCP access is set to read-only, will not update ConfigMap '" + configMap.getName() + "'");
			return configMap;
		} else {
			// Full-replacement PUT built from getPutData, addressed by the map's own namespace and
			// name.
			HttpEntity httpEntity = new StringEntity(configMap.getPutData(), ContentType.APPLICATION_JSON);			
			String url = ocpBaseUrl + (String.format("/api/v1/namespaces/%s/configmaps/%s", configMap.getNamespace(), configMap.getName())); 
			JSONObject configMapJSON = null;

			HTTPResponseWrapper response = executePutRequest(log, disableSSLCheck, url, ocpBearerToken, "Update ConfigMap", httpEntity);		
			if (response.getResponseCode() == HttpStatus.SC_OK) {
				if (response.isJSON()) {
					configMapJSON = response.getAsJSONObject();
					
					// The parse gets no previous ConfigMap. replaceConfigMap passes the original
					// instead.
					return  ConfigMap.parse(ACTION.UPDATE, null, configMapJSON, configMap.getNamespace());
				} else return new ConfigMap(ACTION.UPDATE, configMap.getName(), configMap.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				
			} else {
				// A non-200 answer yields a new error object, and the input map is left unchanged.
				return new ConfigMap(ACTION.UPDATE, configMap.getName(), configMap.getNamespace(), "Response code is not 200 - " + response);
			}
		}
	}

	
	public static ConfigMap replaceConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, ConfigMap configMap) {
		// Unmodified maps return without a request. In read-only mode they also return without an
		// error message, because this check comes first.
		if (!configMap.isModified()) {
			return configMap;
		}
		
		
		// Same read-only handling as updateConfigMap: the caller's object carries the message.
		if (isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "replaceConfigMap", "OCP access is set to read-only, will not replace config map '" + configMap.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not replace config map '" + configMap.getName() + "'");
			configMap.setErrorMessage("OCP access is set to read-only, will not replace ConfigMap '" + configMap.getName() + "'");
			return configMap;
		} else {
			// PUT of the full data from getPutData to the map's namespace and name.
			HttpEntity httpEntity = new StringEntity(configMap.getPutData(), ContentType.APPLICATION_JSON);			
			String url = ocpBaseUrl + (String.format("/api/v1/namespaces/%s/configmaps/%s", configMap.getNamespace(), configMap.getName())); 
			JSONObject configMapJSON = null;

			HTTPResponseWrapper response = executePutRequest(log, disableSSLCheck, url, ocpBearerToken, "Update ConfigMap", httpEntity);		
			if (response.getResponseCode() == HttpStatus.SC_OK) {
				if (response.isJSON()) {
					configMapJSON = response.getAsJSONObject();
					
					// Passing the original map lets ConfigMap.parse combine the request object
					// with the server's answer.
					return  ConfigMap.parse(ACTION.UPDATE, configMap, configMapJSON, configMap.getNamespace());
				} else return new ConfigMap(ACTION.UPDATE, configMap.getName(), configMap.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				
			} else {
				return new ConfigMap(ACTION.UPDATE, configMap.getName(), configMap.getNamespace(), "Response code is not 200 - " + response);
			}
		}
	}

	
	public static ConfigMap deleteConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, ConfigMap configMap) {
		// Deletes by the map's namespace and name. In read-only mode the input gets the error
		// message and is returned.
		if (isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteConfigMap", "OCP access is set to read-only, will not delete ConfigMap '" + configMap.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not delete ConfigMap '" + configMap.getName() + "'");
			configMap.setErrorMessage("OCP access is set to read-only, will not delete ConfigMap '" + configMap.getName() + "'");
			return configMap;
		} else {
			// No body is sent; the path alone identifies the map.
			String url = ocpBaseUrl + (String.format("/api/v1/namespaces/%s/configmaps/%s", configMap.getNamespace(), configMap.getName())); 					
			JSONObject configMapJSON = null;
			
			HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete ConfigMap", null);		
			// A 200 with JSON is parsed into a result tagged ACTION.DELETE. Other codes yield an
			// error object.
			if (response.getResponseCode() == HttpStatus.SC_OK) {
				if (response.isJSON()) {
					configMapJSON = response.getAsJSONObject();
					
					return  ConfigMap.parse(ACTION.DELETE, null, configMapJSON, configMap.getNamespace());
				} else return new ConfigMap(ACTION.DELETE, configMap.getName(), configMap.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				
			} else {
				return new ConfigMap(ACTION.DELETE, configMap.getName(), configMap.getNamespace(), "Response code is not 200 - " + response);
			}
		}
	}

	
	public static Routes getRoutes(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, final String defaultNamespace, String clusterName, Services services) {
		// Fetches routes through the overload below, then attaches the services to the result.
		// setService is also called when the fetch returned an error Routes.
		Routes routes = getRoutes(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, defaultNamespace, clusterName);
		routes.setService(services);
		
		return routes;
	}

	
	public static Routes getRoutes(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, final String defaultNamespace, String clusterName) {
		// Always lists routes in every namespace. defaultNamespace and clusterName only go to
		// Routes.parse and the error objects. Failures, including exceptions, are returned as
		// error Routes.
		JSONObject routesJSON = null;
		
		try {

			if (!readFromLocal) {
				// Uses the cluster-wide path even when a namespace is given.
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, ocpBaseUrl + "/apis/route.openshift.io/v1/routes", ocpBearerToken, "Get Routes");				

				if (response.getResponseCode() != HttpStatus.SC_OK) {
					// The namespace is passed twice to the error constructor, in both of its
					// namespace slots.
					return new Routes(cp4baversion, defaultNamespace, defaultNamespace, "Response code is not 200 - " + response);
				}
				
				if (response.isJSON()) {
					routesJSON = response.getAsJSONObject();						
				} else return new Routes(cp4baversion, defaultNamespace, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

			} else {
				String filename = (VERSION == CP4BAVERSION.CP4BA21_0_2 ? "routes_2102.json" : "routes_2103.json");
				// Local snapshot, chosen by VERSION.
				routesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + filename));
			}		
		} catch (Exception e) {
			return new Routes(cp4baversion, defaultNamespace, defaultNamespace, "Error retrieving Routes - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		
		// Routes.parse receives the namespace and cluster name that the request itself did not
		// use.
		return Routes.parse(cp4baversion, routesJSON, defaultNamespace, clusterName);
	}


	
	public static Route getRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, final String defaultNamespace, String routeName) {
		// Reads one route. A 404 uses the boolean constructor (as getSecret does), other failures
		// the error-message constructor, and exceptions are caught into an error Route.
		JSONObject routeJSON = null;
		
		try {

			if (!readFromLocal) {
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, String.format(ocpBaseUrl + "/apis/route.openshift.io/v1/namespaces/%s/routes/%s", defaultNamespace, routeName), ocpBearerToken, "Get Route");				

				if (response.getResponseCode() != HttpStatus.SC_OK) {
					if (response.getResponseCode() == 404) {
						// Missing routes are kept apart from failures. deleteRoute(namespace,
						// name) returns this object unchanged when isSuccess is false.
						return new Route(ACTION.GET, routeName, defaultNamespace, true);
					}
					return new Route(ACTION.GET, routeName, defaultNamespace, "Response code is not 200 - " + response);
				}
				
				if (response.isJSON()) {
					routeJSON = response.getAsJSONObject();						
				} else return new Route(ACTION.GET, routeName, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

			} else {
				String filename = (VERSION == CP4BAVERSION.CP4BA21_0_2 ? "route_2102.json" : "route_2103.json");
				routeJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + filename));
			}		
		} catch (Exception e) {
			return new Route(ACTION.GET, routeName, defaultNamespace, "Error retrieving Routes - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		
		// Parsed as ACTION.GET with no earlier Route to merge into.
		return Route.parse(ACTION.GET, null, routeJSON, defaultNamespace);
	}


	public static Route patchRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, Route route, String patchBody) {
		// Read-only returns the input route unchanged and without an error message.
		if (isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "patchRoute", "OCP access is set to read-only, will not patch route '" + route.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not patch route '" + route.getName() + "'");
			return route;
		} else {
			JSONObject routeJSON = null;			
						
			// The body is sent as application/json-patch+json, so patchBody must be a JSON array
			// of operations, for example [{"op":"replace","path":"/spec/host","value":"x"}]. A
			// plain merge object would be rejected by the server.
			HTTPResponseWrapper response = executePatchRequest(log, disableSSLCheck, 
					ocpBaseUrl + (String.format("/apis/route.openshift.io/v1/namespaces/%s/routes/%s",route.getNamespace(),route.getName())),
					ocpBearerToken, "Patch Route", new StringEntity(patchBody,	ContentType.create("application/json-patch+json", StandardCharsets.UTF_8)));		
			// Any non-200 code throws RuntimeException. Unlike getRoute, no error Route is
			// returned.
			if (response.getResponseCode() == HttpStatus.SC_OK) {
				if (response.isJSON()) {
					routeJSON = response.getAsJSONObject();
					// The response is given to Route.parse together with the caller's route, and
					// that same route object is returned, not a new one.
					Route.parse(ACTION.UPDATE, route, routeJSON);
					return route;
				} else throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				
			} else {
				throw new RuntimeException("Response code is not 200 - " + response);
			}
		}
	}

	
	public static Route createRoute(ILog log, boolean disableSSLCheck, Routes routes, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, String clusterName, String routeName, String app, String serviceName, Route.TLSTERMINATIONTYPE tlsTerminationType, boolean waitToBeAccepted) {
		
		// Picks one of the two inline templates. Their layout matches the CREATEROUTE_TLS*
		// constants.
		String bodyTemplate;
		if (tlsTerminationType == Route.TLSTERMINATIONTYPE.EDGE) {
			bodyTemplate = "{\"kind\":\"Route\",\"apiVersion\":\"route.openshift.io/v1\",\"metadata\":{\"name\":\"%s\",\"namespace\":\"%s\",\"labels\":{\"app\":\"%s\",\"app.kubernetes.io/instance\":\"%s\",\"app.kubernetes.io/managed-by\":\"%s\",\"app.kubernetes.io/name\":\"%s\",\"release\":\"%s\",\"servicename\":\"%s\"}},\"spec\":{\"to\":{\"kind\":\"Service\",\"name\":\"%s\",\"weight\":100},\"tls\":{\"termination\":\"edge\",\"insecureEdgeTerminationPolicy\":\"Redirect\"},\"host\":\"\",\"path\":\"\",\"port\":{\"targetPort\":\"https\"}}}";
		} else if (tlsTerminationType == Route.TLSTERMINATIONTYPE.PATTHROUGH) {
			bodyTemplate = "{\"kind\":\"Route\",\"apiVersion\":\"route.openshift.io/v1\",\"metadata\":{\"name\":\"%s\",\"namespace\":\"%s\",\"labels\":{\"app\":\"%s\",\"app.kubernetes.io/instance\":\"%s\",\"app.kubernetes.io/managed-by\":\"%s\",\"app.kubernetes.io/name\":\"%s\",\"release\":\"%s\",\"servicename\":\"%s\"}},\"spec\":{\"to\":{\"kind\":\"Service\",\"name\":\"%s\",\"weight\":100},\"tls\":{\"termination\":\"passthrough\",\"insecureEdgeTerminationPolicy\":\"Redirect\",\"certificate\":\"\",\"key\":\"\",\"caCertificate\":\"\",\"destinationCACertificate\":\"\"},\"host\":\"\",\"path\":\"\",\"port\":{\"targetPort\":\"https\"}}}";			
		} else {
			// Any other termination type is rejected before a request. A null type throws
			// NullPointerException when its label is read for this message.
			throw new IllegalArgumentException("TLS termination type '" + tlsTerminationType.label + "' is not supported when creating a route");
		}
		
		// Slots in order: routeName, namespace, app, clusterName three times (instance,
		// managed-by, name labels), the version label as release, then serviceName as both the
		// servicename label and the target service.
		String body = String.format(bodyTemplate, routeName, namespace, app, clusterName, clusterName, clusterName, cp4baversion.getLabel(), serviceName, serviceName);
		// Parsing the formatted text makes a value containing quotes fail with JSONException here,
		// before anything is sent.
		JSONObject bodyJSON = new JSONObject(body);
		
		// The JSON overload does the read-only check and the POST. It returns null only in
		// read-only mode.
		Route route = createRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, bodyJSON);
		if (route == null) return null;
		
		// Polls up to 20 times, one second apart, about 20 seconds at most, and only when
		// waitToBeAccepted is set. A route accepted at creation skips the loop.
		for (int counter = 0; waitToBeAccepted && !route.isAccepted() && counter < 20; counter++) {
			try {
				// An interrupt only cuts the current sleep short. The loop keeps polling.
				Thread.sleep(1000l);						
			} catch (InterruptedException e) { }
			
			// Each poll replaces the route with a fresh GET result. A failed GET gives an error
			// Route, and the loop keeps going until a route is accepted or the 20 polls run out.
			route = getRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, routeName);
			if (route.isAccepted()) {
				// The polled object came from getRoute, so it is tagged ACTION.CREATE again to
				// report the creation.
				route.updateFlags(ACTION.CREATE, true, false);
			}
		}
		
		// Only successful routes are added to the caller's Routes, so the collection reflects the
		// new route without a refetch.
		if (route!=null) {
			if (route.isSuccess()) {
				routes.addRoute(route);
			}
		}
								
		return route;
	}

	
	
	// does not wait for the route to be accepted, only returns the route object
	public static Route createRoute(ILog log, boolean disableSSLCheck, Routes routes, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String routeName, String namespace, Service service) {
		// Builds a plain route (tls set to JSON null) to an existing service. The route's name and
		// namespace come from the arguments, not from the service.
		JSONObject metadata = new JSONObject();
		metadata.put("name", routeName);
		metadata.put("namespace", namespace);

		JSONObject labelsObj = new JSONObject();
		// Copies every service label onto the route. An empty label map leaves the labels key out
		// of metadata entirely.
		Map<String, String> labels = service.getLabels();
		Iterator<Map.Entry<String, String>> iter = labels.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> label = iter.next();
			labelsObj.put(label.getKey(), label.getValue());
		}
		
		if (!labels.isEmpty()) {
			metadata.put("labels", labelsObj);
		}
	
		JSONObject to = new JSONObject();
		to.put("kind", "Service");
		to.put("name", service.getName());
		
		JSONObject port = new JSONObject();
		// targetPort is the name of the service's only port, so the service is expected to expose
		// exactly one port.
		port.put("targetPort", service.getNameOfOnlyPort());
	
		JSONObject spec = new JSONObject();
		spec.put("to", to);
		// JSONObject.NULL serializes as JSON null, so the route is created without TLS and serves
		// plain HTTP.
		spec.put("tls", JSONObject.NULL);
		spec.put("port", port);
		
		JSONObject root = new JSONObject();
		root.put("kind", "Route");
		root.put("apiVersion", "route.openshift.io/v1");
		root.put("metadata", metadata);
		root.put("spec", spec);

		// Read-only mode returns null here and nothing is added to routes.
		Route route = createRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, root);
		
		// A successful route is added to the caller's Routes. A failed one is only returned.
		if (route!=null) {
			if (route.isSuccess()) {
				routes.addRoute(route);
			}
		}
								
		return route;
	}

	
	public static Route createRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, JSONObject body) {
		// Unlike most create methods here, read-only mode returns null instead of an error object.
		// applyYAMLs turns that null into an error Route.
		if (isOCPReadOnly) {
			String routeName = !body.has("metadata") || !body.getJSONObject("metadata").has("name") ? "" :	body.getJSONObject("metadata").getString("name");
			
			log.log(LogLevel.WARNING, CLASSNAME, "createRoute", "OCP access is set to read-only, will not create route '" +  routeName + "'");
			SysOut.println("OCP access is set to read-only, will not create route '" +  routeName + "'");
			return null;
		}
		else {
			// The caller's JSON is posted unchanged to the namespace's routes collection.
			HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
			String url = String.format(ocpBaseUrl + "/apis/route.openshift.io/v1/namespaces/%s/routes", namespace);
			JSONObject routeJSON = null;

			HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Route", httpEntity);
			// 201 is the only success code. Other codes become an error Route named after
			// metadata.name, or "" when it has none.
			if (response.getResponseCode() == 201) {
				if (response.isJSON()) {
					routeJSON = response.getAsJSONObject();
					
					// The created route is parsed from the server's echo, without an earlier Route
					// object.
					return Route.parse(ACTION.CREATE, null, routeJSON, namespace);
				} else {
					String routeName = !body.has("metadata") || !body.getJSONObject("metadata").has("name") ? "" :	body.getJSONObject("metadata").getString("name"); 		
					return new Route(ACTION.CREATE, routeName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
			} else {
				String routeName = !body.has("metadata") || !body.getJSONObject("metadata").has("name") ? "" :	body.getJSONObject("metadata").getString("name");
				return new Route(ACTION.CREATE, routeName, namespace, "Response code is not 200 - " + response);
			}
		}
	}



  public static Route deleteRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String routeName) {
    // Looks the route up first, using the static VERSION. A missing route (404) or a failed lookup
    // is returned as is, without a delete attempt.
    Route route = getRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, VERSION, namespace, routeName);
    if (!route.isSuccess())
      return route;

    // Checked after the lookup, so in read-only mode the GET still happens, and the found route
    // comes back with the error message set.
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deleteRoute", "OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      SysOut.println("OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      route.setErrorMessage("OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      return route;
    }

    // Delegates to the object overload, which repeats the read-only check.
    return deleteRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, route);
  }


  /**
   * Delete route
   */
  public static Route deleteRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Route route) {
    // Read-only writes the message into the caller's route and returns it, so that route
    // afterwards carries the message.
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deleteRoute", "OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      SysOut.println("OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      route.setErrorMessage("OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      return route;
    }

    // The route's own namespace and name build the DELETE path.
    String url = ocpBaseUrl +  String.format("/apis/route.openshift.io/v1/namespaces/%s/routes/%s", route.getNamespace(), route.getName());

    HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Route", null);

    // delete successful
    if (response.getResponseCode() == HttpStatus.SC_OK) {
      // Only 200 counts as a successful deletion. The response is parsed with the original route,
      // tagged ACTION.DELETE.
      if (response.isJSON()) {
        JSONObject routeJSON = response.getAsJSONObject();
        return Route.parse(ACTION.DELETE, route, routeJSON, route.getNamespace());
      } else {
        return new Route(ACTION.DELETE, route.getName(), route.getNamespace(),
            "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
      }
    } else {
      // Any other code, such as 404 when another client removed the route first, yields an error
      // Route.
      return new Route(ACTION.DELETE, route.getName(), route.getNamespace(), "Response code is not 200 - " + response);
    }
  }


  public static Route getRouteStatus(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String name) {

    // Reads the status subresource. It is not affected by readFromLocal, so it always makes a
    // request.
    String url = ocpBaseUrl +  String.format("/apis/route.openshift.io/v1/namespaces/%s/routes/%s/status", namespace, name);
    HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Route status '" + namespace + "', '" + name + "'");

    // Returns a Route tagged ACTION.STATUS. Non-200 and non-JSON results become error Routes
    // instead of exceptions.
    if (response.getResponseCode() == HttpStatus.SC_OK) {
      if (response.isJSON()) {
        JSONObject routeJSON = response.getAsJSONObject();

        return Route.parse(ACTION.STATUS, null, routeJSON, namespace);
      } else {
        return new Route(ACTION.STATUS, name, namespace,
            "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
      }
    } else {
      return new Route(ACTION.STATUS, name, namespace, "Response code is not 200 - " + response);
    }
  }


  /**
   * @return null if route is accepted, otherwise string with error message
   */
  public static String waitForRouteToBeAccepted(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String namespace, String name, int maxRepeat, int sleepSeconds) {
    // Polls the route status until accepted. One check happens up front, then up to maxRepeat
    // sleeps of sleepSeconds, each followed by a recheck. maxRepeat 10 and sleepSeconds 30 give 11
    // checks and at most about 300 seconds. Any failed status read ends the wait with a message.
    final String METHODNAME = "waitForRouteToBeAccepted";
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);

    long start = System.currentTimeMillis();
    if (isFineLoggable)
      log.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");

    try {
      // An already-accepted route returns null without sleeping.
      Route route = getRouteStatus(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, name);
      if (route.isFailure())
        return "Failure to wait for Route to be accepted - Error: " + route.getErrorMessage();

      int current = 0;
      // maxRepeat 0 means one check only, with no waiting.
      while (!route.isAccepted() && current < maxRepeat) {
        if (isFineLoggable)
          log.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Status for Route '" + name + "' in namespace '" + namespace + " is '" + route.getIngressStatus() + "'");

        current++;
        try {
          // An interrupt is printed and the loop goes on to the next status read.
          Thread.sleep(sleepSeconds * 1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        route = getRouteStatus(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, name);
        if (route.isFailure())
          return "Failure to wait for Route to become accepted - Error: " + route.getErrorMessage();

        if (isFineLoggable)
          log.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Status for Route '" + name + "' in namespace '" + namespace + " is '" + route.getIngressStatus() + "'");
      }

      // The final state is named in the message so callers can report why the wait ended.
      if (!route.isAccepted()) {
        return "Route '" + name + "' in namespace '" + namespace + " did not get to state 'Accepted' - State is '" + route.getIngressStatus() + "'";
      }
    } finally {
      if (isFineLoggable)
        log.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
    }

    // null means accepted. Callers test for null, not for an empty string.
    return null;
  }


  /**
   * @return true if the network policy exists, otherwise false
   */
  public static boolean hasNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String namespace, String networkPolicyName) {
    // getNetworkPolicy returns null only on 404 and throws on other failures, so false here means
    // the server reported the policy missing.
    NetworkPolicy networkPolicy = getNetworkPolicy(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, networkPolicyName);
    if (networkPolicy != null)
      return true;

    return false;
  }


  public static NetworkPolicies getNetworkPolicies(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String defaultNamespace) {
    // Lists policies in one namespace, or in all when it is null. Only IOException is caught, so
    // exceptions from executeRequest propagate to the caller, unlike getPods, which catches every
    // exception.
    JSONObject networkPoliciesJSON = null;

    try {
      if (!readFromLocal) {
        // Chooses the namespaced or the cluster-wide path by whether a namespace was given.
        String url = defaultNamespace != null ? String.format(ocpBaseUrl +  "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies", defaultNamespace) : ocpBaseUrl + "/apis/networking.k8s.io/v1/networkpolicies";
        HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get NetworkPolicies");

        // A non-200 response becomes an error NetworkPolicies, not an exception.
        if (response.getResponseCode() != HttpStatus.SC_OK)
          return new NetworkPolicies(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);

        if (!response.isJSON())
          return new NetworkPolicies(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

        networkPoliciesJSON = response.getAsJSONObject();

      } else {
        // Local snapshot file, chosen by VERSION.
        String fileName = (VERSION == CP4BAVERSION.CP4BA21_0_2) ? "networkpolicies_2102.json" : "networkpolicies_2103.json";
        networkPoliciesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
      }

    } catch (IOException e) {
      return new NetworkPolicies(cp4baversion, defaultNamespace, "Error retrieving NetworkPolicies - Exception: " + e + "\n" + Util.getStacktrace(e));
    }

    // The namespace, which may be null, goes to the parser.
    return NetworkPolicies.parse(cp4baversion, networkPoliciesJSON, defaultNamespace);
  }


  public static NetworkPolicy getNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String namespace, String networkPolicyName) {
    // Returns null when the policy does not exist. Other non-200 codes and non-JSON bodies throw
    // RuntimeException. The boolean flags passed to NetworkPolicy.parse are fixed for the GET
    // case.
    JSONObject networkPolicyJSON = null;

    try {
      if (!readFromLocal) {
        // Namespace, then policy name, fill the path.
        String url = String.format(ocpBaseUrl +  "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies/%s", namespace, networkPolicyName);
        HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get NetworkPolicy");

        int responseCode = response.getResponseCode();
        if (responseCode != HttpStatus.SC_OK) {
          if (responseCode == 404) {    // NetworkPolicy does not exist
            return null;
          }
          // Errors other than 404 propagate as exceptions. Callers such as deleteNetworkPolicy
          // therefore only see a policy or null.
          throw new RuntimeException("Response code is not 200 - " + response);

        } else if (!response.isJSON())
          throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

        networkPolicyJSON = response.getAsJSONObject();

      } else {
        String fileName = (VERSION == CP4BAVERSION.CP4BA21_0_2) ? "networkpolicy_2102.json" : "networkpolicy_2103.json";
        networkPolicyJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
      }

    } catch (IOException e) {
      // Only the local read can fail this way. The trace is printed, and parse then gets a null
      // JSON object.
      e.printStackTrace();
    }

    return NetworkPolicy.parse(ACTION.GET, networkPolicyJSON, namespace, true, true, false, false, false, false, null);
  }


  public static NetworkPolicy createNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String namespace, String networkPolicyInputJSON) {
    // Read-only returns null, the same value a 404 gives in getNetworkPolicy.
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "createNetworkPolicy", "OCP access is set to read-only, will not create network policy");
      SysOut.println("OCP access is set to read-only, will not create network policy");
      return null;
    }

    JSONObject createdNetworkPolicyJSON = null;

    // networkPolicyInputJSON is posted as text, with no parsing on this side. It must be a full
    // NetworkPolicy object.
    HttpEntity httpEntity = new StringEntity(networkPolicyInputJSON, ContentType.APPLICATION_JSON);
    String url = String.format(ocpBaseUrl +  "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies", namespace);
    HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create NetworkPolicy", httpEntity);

    // 201 is parsed with the flags fixed for creation. Any other code or a non-JSON body throws
    // RuntimeException.
    if (response.getResponseCode() == 201) {
      if (response.isJSON()) {
        createdNetworkPolicyJSON = response.getAsJSONObject();
        return NetworkPolicy.parse(ACTION.CREATE, createdNetworkPolicyJSON, namespace, true, false, false, true, false, false, null);

      } else
        throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

    } else {
      throw new RuntimeException("Response code is not 200 - " + response);
    }
  }


  public static NetworkPolicy deleteNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String policyName) {
    // The lookup throws on failures other than 404, so only a found policy or null reaches the
    // checks below. The lookup runs even in read-only mode.
    NetworkPolicy networkPolicy = getNetworkPolicy(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, VERSION, namespace, policyName);
    // A missing policy comes back as not found, which the caller reports as skipped.
    if (networkPolicy == null)
      return NetworkPolicy.parse(ACTION.DELETE, policyName, namespace, new JSONObject().put("metadata", new JSONObject()), null, false, false, true, false, false, false, null);
    // Kept as a guard, so a lookup result that reports failure is returned without attempting a
    // delete.
    if (!networkPolicy.isSuccess())
      return networkPolicy;

    // Checked after the lookup, so in read-only mode the found policy comes back with the error
    // message set.
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deleteRoute", "OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      SysOut.println("OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      networkPolicy.setErrorMessage("OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      return networkPolicy;
    }

    return deleteNetworkPolicy(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, networkPolicy);
  }


  public static NetworkPolicy deleteNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, NetworkPolicy networkPolicy) {
    // Read-only writes the message into the caller's policy object and returns it.
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deleteNetworkPolicy", "OCP access is set to read-only, will not delete NetwotkPolicy '" + networkPolicy.getName() + "'");
      SysOut.println("OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      networkPolicy.setErrorMessage("OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      return networkPolicy;
    }

    // The policy's own namespace and name build the DELETE path.
    String url = ocpBaseUrl +  String.format("/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies/%s", networkPolicy.getNamespace(), networkPolicy.getName());
    HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Deployment", null);

    // A 200 with JSON is parsed with the delete flags set. Other codes give an error NetworkPolicy
    // with ACTION.DELETE.
    if (response.getResponseCode() == HttpStatus.SC_OK) {
      if (response.isJSON()) {
        JSONObject networkPolicyJSON = response.getAsJSONObject();
        return NetworkPolicy.parse(ACTION.DELETE, networkPolicy.getName(), networkPolicy.getNamespace(), networkPolicyJSON, networkPolicy.getNamespace(), true, false, false, false, false, true, null);

      } else {
        return new NetworkPolicy(ACTION.DELETE, networkPolicy.getName(), networkPolicy.getNamespace(),
            "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
      }
    } else {
      return new NetworkPolicy(ACTION.DELETE, networkPolicy.getName(), networkPolicy.getNamespace(), "Response code is not 200 - " + response);
    }
  }


  public static Pods getPods(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String defaultNamespace, boolean includeIncompletePods) {
    // No label filter: both label arguments are null, so the whole namespace, or the whole cluster
    // when the namespace is null, is listed.
    return getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, defaultNamespace, null, null, includeIncompletePods);
  }


  public static Pods getPodsWithLabel(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String defaultNamespace, String labelKey, String labelValue, boolean includeIncompletePods) {
    // Lists pods, optionally filtered by one label. All failures, including exceptions, return an
    // error Pods object. includeIncompletePods is passed on to Pods.parse.
    JSONObject podsJSON = null;

    try {
      if (!readFromLocal) {
        // The selector is used only when both parts are non-null. '=' is sent URL-encoded as %3D,
        // so key "app" and value "web" give "?labelSelector=app%3Dweb". Key and value are not
        // encoded, so they must be URL-safe.
        String labelSelector = (labelKey != null && labelValue != null) ? "?labelSelector=" + labelKey + "%3D" + labelValue : "";
        // The selector query is appended after the namespaced or cluster-wide path.
        String url = defaultNamespace != null ? String.format(ocpBaseUrl +  "/api/v1/namespaces/%s/pods", defaultNamespace) + labelSelector : ocpBaseUrl + "/api/v1/pods" + labelSelector;
        HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Pods");

        if (response.getResponseCode() != HttpStatus.SC_OK)
          return new Pods(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);

        if (!response.isJSON())
          return new Pods(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

        podsJSON = response.getAsJSONObject();

      } else {
        // Unlike the other getters, the snapshot choice tests for CP4BA21_0_3 and otherwise uses a
        // different file.
        String fileName = (VERSION == CP4BAVERSION.CP4BA21_0_3) ? "pods_2103.json" : "pods_2201.json";
        podsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
      }

    } catch (Exception e) {
      return new Pods(cp4baversion, defaultNamespace, "Error retrieving Pods - Exception: " + e + "\n" + Util.getStacktrace(e));
    }

    // Pods.parse receives the includeIncompletePods flag the caller passed.
    return Pods.parse(cp4baversion, podsJSON, defaultNamespace, includeIncompletePods);
  }


  public static void deletePods(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, List<Pod> pods) {
    // In read-only mode nothing is deleted and no error is reported, because the method returns
    // void.
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deletePods", "OCP access is set to read-only, will not delete pods");
      SysOut.println("OCP access is set to read-only, will not delete pods");
      return;
    }

    // Pods are deleted one after another. The first non-200 or non-JSON response throws, and pods
    // deleted before it stay deleted.
    for (Pod pod : pods) {
      String url = String.format(ocpBaseUrl +  "/api/v1/namespaces/%s/pods/%s", pod.namespace, pod.name);

      // Each pod's own namespace and name build the path. The API server accepts the DELETE and
      // the pod then terminates in the background.
      HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Pod", null);
      if (response.getResponseCode() != HttpStatus.SC_OK) {
        throw new RuntimeException("Response code is not 200 - " + response);
      }

      // The response body is logged only at explicit FINEST. It is not otherwise used.
      if (response.isJSON()) {
        if (log.isExplicitFinestLoggable(CLASSNAME))
          log.logFinest(CLASSNAME, "deletePods", "Delete pod response\n" + response.getPrettyFormatted());

      } else
        throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
    }
  }


    /**
     * Deletes the pods matching the label selector and waits until the same number of replacement pods are ready.<br>
     * The replacement pods may have different names than the deleted ones.<br>
     */
    public static void deletePodsAndWaitForRestart(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, String labelName, String labelSelector, int maxRepeat, int sleepSeconds)
    {
        // Deletes the pods matching key=value, then polls until as many replacement pods are ready
        // as were deleted. After maxRepeat polls it throws RuntimeException instead of returning a
        // message. With zero matching pods it finishes on the first poll: an empty watch list
        // matches the count of 0, and an empty status array counts as all ready.
        final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        final long start = System.currentTimeMillis();
        if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "> Entering");

        try
        {
            // Read-only returns quietly: nothing is deleted and nothing waits.
            if (isOCPReadOnly)
            {
                log.log(LogLevel.WARNING, CLASSNAME, "deletePodsAndWaitForRestart", "OCP access is set to read-only, will not delete pods with label'" + labelName + "=" + labelSelector + "' and wait for restart");
                SysOut.println("OCP access is set to read-only, will not delete pods with label'" + labelName + "=" + labelSelector + "' and wait for restart");
                return;
            }

            // The pods to delete are listed with includeIncompletePods false. The polls later in
            // the loop pass true.
            Pods currentPods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, false);
            List<Pod> toBeDeletedPods = currentPods.getPods();
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Retrieved pods '" + currentPods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(toBeDeletedPods, null));
            // deletePods throws on the first failed delete, which ends this method before any
            // waiting.
            deletePods(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, toBeDeletedPods);
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Deleted pods");

            // The target count. Replacements are counted against it, not matched by name.
            final int numberOfPods = toBeDeletedPods.size();
            int current = 0;
            boolean allReady = false;
            List<Pod> toBeWatchedPods = toBeDeletedPods;
            boolean[] status = null;

            while (!allReady && current < maxRepeat)
            {
                // Each poll lists pods with includeIncompletePods true, so pods that are still
                // starting are part of the count.
                currentPods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, true);
                List<Pod> currentPodsByLabel = currentPods.getPods();
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Retrieved pods '" + currentPods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(currentPodsByLabel, null));
                // Removes pods that are still the deleted instances. Example: with 2 pods deleted,
                // a poll that shows both old pods terminating plus 1 new pod yields a watch list
                // of 1, which is not 2, so readiness is not checked yet.
                toBeWatchedPods = getListOfExpectedPods(toBeDeletedPods, currentPodsByLabel);
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Found pods matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(currentPodsByLabel, null) + " - Pods to be watched for started " + getPodNames(toBeWatchedPods, null) + (currentPodsByLabel.size() != toBeWatchedPods.size() ? " (Removed pods to be deleted from watchlist)" : ""));

                // Readiness is judged only when the watch list has exactly the original count. A
                // surplus, such as during a rollout, also skips the check.
                if (toBeWatchedPods.size() == numberOfPods)
                {
                    status = getStatus(log, isFineLoggable, toBeWatchedPods);
                    allReady = areAllPodsReady(log, isFineLoggable, numberOfPods, status);
                    if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Status for pods matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(toBeWatchedPods, status) + " - allReady '" + allReady + "'");
                }

                current++;
                // No sleep after the last attempt, so the failure is reported right away.
                if (!allReady && current < maxRepeat)
                {
                    try {Thread.sleep(sleepSeconds * 1000);}
                    catch (InterruptedException e) {e.printStackTrace();}
                }
            }

            // The message lists the last watched pods with their ready flags. status is null here
            // when the counts never matched, so names appear without flags.
            if (!allReady)
            {
                throw new RuntimeException("Not all pods ready (starting pods may take longer than expected, check the status of the pods in OpenShift web console and try again once started) - Status: " + getPodNames(toBeWatchedPods, status));
            }
        }
        finally
        {
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", System.currentTimeMillis()-start, "< Exiting");
        }
    }


    /**
     * Returns the current pods that are not one of the deleted pods, i.e. whose name or uid is not among those of the deleted pods<br>
     */
    private static List<Pod> getListOfExpectedPods(List<Pod> toBeDeletedPods, List<Pod> currentPods)
    {
        // Keeps current pods that are not one of the deleted instances. Names and uids of the
        // deleted pods go into one map as keys.
        List<Pod> result = new ArrayList<>();

        Map<String, Pod> toBeDeletedPodsByNameAndUID = new HashMap<>();
        for (Pod pod : toBeDeletedPods)
        {
            // Both keys point to the same pod, so one map serves both the name test and the uid
            // test.
            toBeDeletedPodsByNameAndUID.put(pod.name, pod);
            toBeDeletedPodsByNameAndUID.put(pod.uid , pod);
        }

        for (int i=0, size=currentPods.size(); i<size; i++)
        {
            Pod pod = currentPods.get(i);
            Pod toBeDeletedPodByName = toBeDeletedPodsByNameAndUID.get(pod.name);
            Pod toBeDeletedPodByUid  = toBeDeletedPodsByNameAndUID.get(pod.uid);

            // Different name: a new pod, such as a replica with a new generated suffix.
            if (toBeDeletedPodByName == null) result.add(pod);
            else
            {
                // Same name but a new uid: a recreated pod with a fixed name, e.g. "web-0" deleted
                // with uid u1 and back with uid u2, is kept. The same "web-0" still at u1 is
                // dropped.
                if (toBeDeletedPodByUid == null) result.add(pod);
            }
        }

        return result;
    }


    /**
     * Wait for the pods with given label to be ready<br>
     */
    public static String waitForPodsToBeReady(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, String labelName, String labelSelector, int maxRepeat, int sleepSeconds)
    {
        // Polls pods matching key=value until every one reports ready. The expected count is fixed
        // from the first listing, so pods that appear or vanish later make the readiness check
        // fail until the count matches again. Returns null on success or a message after maxRepeat
        // rounds, and never throws for timeouts.
        final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        final long start = System.currentTimeMillis();
        if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", "> Entering");

        try
        {
            // includeIncompletePods is true, so pods that are still starting count toward the
            // expected number.
            Pods pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, true);
            List<Pod> podsToWaitForReadyState = pods.getPods();
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", "Retrieved pods '" + pods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForReadyState, null));

            // With no matching pods the first check succeeds, because zero statuses equal zero
            // expected, and null is returned at once.
            final int numberOfPods = podsToWaitForReadyState.size();
            int current = 0;
            boolean allReady = false;
            boolean[] status = null;

            while (!allReady && current < maxRepeat)
            {
                // getStatus reads each pod's areAllReady from the last listing. It does not fetch
                // anything itself.
                status = getStatus(log, isFineLoggable, podsToWaitForReadyState);
                allReady = areAllPodsReady(log, isFineLoggable, numberOfPods, status);
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", "Status for pods matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForReadyState, status) + " - allReady '" + allReady + "'");
                // Leaves the loop before any sleep or refetch once every pod is ready.
                if (allReady) break;

                current++;
                // The sleep is skipped after the last round, but the list is still refreshed below
                // before the loop ends.
                if (!allReady && current < maxRepeat)
                {
                    try {Thread.sleep(sleepSeconds * 1000);}
                    catch (InterruptedException e) {e.printStackTrace();}
                }
                // The refreshed list is checked at the top of the next round. numberOfPods is not
                // updated from it.
                pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, true);
                podsToWaitForReadyState = pods.getPods();
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", "Retrieved pods '" + pods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForReadyState, null));
            }

            if (!allReady)
            {
                // The message pairs the latest pod names with the ready flags of the last check.
                return "Not all pods ready - Status: " + getPodNames(podsToWaitForReadyState, status);
            }
        }
        finally
        {
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", System.currentTimeMillis()-start, "< Exiting");
        }

        return null;
    }


    /**
     * Wait for the pods with given label to be deleted<br>
     */
    public static String waitForPodsToBeDeleted(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, String labelName, String labelSelector, int maxRepeat, int sleepSeconds)
    {
        // Polls pods matching key=value until none are left. Returns null once the list is empty
        // or a message with the remaining count after maxRepeat rounds, and never throws for
        // timeouts.
        final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        final long start = System.currentTimeMillis();
        if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", "> Entering");

        try
        {
            // includeIncompletePods is false, both here and in every poll below.
            Pods pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, false);
            List<Pod> podsToWaitForDeletion = pods.getPods();
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", "Retrieved pods '" + pods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForDeletion, null));

            int current = 0;
            // With nothing matching at the start, the loop is skipped and null is returned at
            // once.
            while(current < maxRepeat && podsToWaitForDeletion.size() != 0)
            {
                if (isFineLoggable)
                {
                    // At FINE level getStatus is called only for its log of each pod's readiness.
                    // Its returned array is not kept.
                    getStatus(log, isFineLoggable, podsToWaitForDeletion);
                    log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", "Status for pods matching label selector '" + labelName + "=" + labelSelector + "'");
                }

                current++;
                // maxRepeat 3 gives three refetches but only two sleeps, since the last round
                // skips the sleep.
                if (current < maxRepeat)
                {
                    try {Thread.sleep(sleepSeconds * 1000);}
                    catch (InterruptedException e) {e.printStackTrace();}
                }

                // The list is refreshed after the sleep, so the loop test sees the latest count.
                pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, false);
                podsToWaitForDeletion = pods.getPods();
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", "Retrieved pods '" + pods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForDeletion, null));
            }

            if (podsToWaitForDeletion.size() > 0)
            {
                // The count is the size of the last listing, which may include pods created after
                // the wait started.
                return "Not all pods were deleted - Remaining '" + podsToWaitForDeletion.size() + "'";
            }
        }
        finally
        {
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", System.currentTimeMillis()-start, "< Exiting");
        }
        return null;
    }


    /**
     * Formats names as "[a, b]", or "[a=ready, b=not ready]" when status is given. status must
     * then have at least as many entries as pods.
     */
    private static String getPodNames(List<Pod> pods, boolean[] status)
    {
        StringBuilder sb = new StringBuilder();

        int size = pods.size();
        sb.append("[");
        for (int i=0; i<size; i++)
        {
            sb.append(pods.get(i).name);
            if (status != null)
            {
                sb.append("=").append(status[i] ? "ready" : "not ready");
            }
            // A separator is added only between entries, so no trailing comma is left.
            if (i<size-1) sb.append(", ");
        }
        sb.append("]");

        return sb.toString();
    }


    /**
     * Collects each pod's areAllReady into an array in list order, so index i matches pods.get(i).
     * A one-line-per-pod FINE log is built only when fine logging is on.
     */
    private static boolean[] getStatus(ILog log, boolean isFineLoggable, List<Pod> pods)
    {
        final StringBuilder sb = isFineLoggable ? new StringBuilder() : null;

        final int numberOfPods = pods.size();
        boolean[] status = new boolean[numberOfPods];

        for (int i=0; i<numberOfPods; i++)
        {
            status[i] = pods.get(i).areAllReady();
            if (sb != null)
            {
                sb.append("Pod name '").append(pods.get(i).name).append("' - Status '").append(pods.get(i).areAllReady()).append("'");
                // A newline only between entries, so the log message has no trailing empty line.
                if (i < numberOfPods-1) sb.append("\n");
            }
        }

        if (sb != null) log.log(LogLevel.FINE, CLASSNAME, "getStatus", sb.toString());

        return status;
    }


    /**
     * True only when the array has exactly the expected length and every entry is true. Zero
     * entries with zero expected counts as ready.
     */
    private static boolean areAllPodsReady(ILog log, boolean isFineLoggable, int numberOfExpectedPods, boolean[] status)
    {
        // A length mismatch means pods were added or lost since the count was taken, which counts
        // as not ready.
        if (status.length != numberOfExpectedPods)
        {
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "areAllPodsReady", "Number of pods '" + status.length + "' for which a status exists is not equal the number of expected pods which is '" + numberOfExpectedPods + "'");
            return false;
        }

        for (boolean entry : status)
        {
            if (!entry) return false;
        }

        return true;
    }


    /**
     * Gets Services in defaultNamespace. If defaultNamespace is null gets Services in all Namespaces<br>
     */
    public static Services getServices(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String defaultNamespace)
    {
        // Lists services in one namespace, or in all when the namespace is null. Every failure,
        // including exceptions, returns an error Services object.
        JSONObject servicesJSON;
        try
        {
            if (!readFromLocal)
            {
                // The namespaced path is used whenever a namespace is given.
                // getEnvironmentInformation passes the CP4BA namespace.
                String url = defaultNamespace != null ?
                                String.format(ocpBaseUrl + "/api/v1/namespaces/%s/services", defaultNamespace) :
                                ocpBaseUrl + "/api/v1/services";

                HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Services");

                if (response.getResponseCode() != HttpStatus.SC_OK)
                {
                    return new Services(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
                }
                else if (!response.isJSON())
                {
                    return new Services(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
                }

                servicesJSON = response.getAsJSONObject();
            }
            else
            {
                // Local snapshot file, chosen by VERSION.
                String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "services_2102.json" : "services_2103.json";
                servicesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
            }
        }
        catch (Exception e)
        {
            return new Services(cp4baversion, defaultNamespace, "Error retrieving Secrets - Exception: " + e + "\n" + Util.getStacktrace(e));
        }

        // The namespace, which may be null, is passed to Services.parse.
        return Services.parse(cp4baversion, servicesJSON, defaultNamespace);
    }


    /**
     * Create a Service as defined in body in Namespace namespace<br>
     * Parameter body is passed as is to the OpenShift REST API and must be in the format it expects<br>
     */
    public static Service createService(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, JSONObject body)
    {
        // Posts the body unchanged. The name is taken from metadata.name (or "") only to label
        // error objects.
        if (isOCPReadOnly)
        {
            String serviceName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";
            log.log(LogLevel.WARNING, CLASSNAME, "createService", "OCP access is set to read-only, will not create Service '" + serviceName + "'");
            SysOut.println("OCP access is set to read-only, will not create Service");
            return new Service(ACTION.CREATE, serviceName, namespace, "OCP access is set to read-only, will not create Service");
        }

        final HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
        String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/services", namespace);
        JSONObject serviceJSON;

        // 201 is the only success code. Other codes and non-JSON bodies yield an error Service
        // with ACTION.CREATE.
        HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Service", httpEntity);

        if (response.getResponseCode() == 201)
        {
            if (response.isJSON())
            {
                serviceJSON = response.getAsJSONObject();
                // The server's echo, with its assigned cluster IP and other defaults, is parsed
                // into the result.
                return Service.parse(ACTION.CREATE, serviceJSON, namespace);
            }
            else
            {
                String serviceName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";
                return new Service(ACTION.CREATE, serviceName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
            }
        }
        else
        {
            String serviceName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";
            return new Service(ACTION.CREATE, serviceName, namespace, "Response code is not 200 - " + response);
        }
    }


    /**
     * Delete the Service defined in serviceToBeDeleted
     */
    public static Service deleteService(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Service serviceToBeDeleted)
    {
        // Read-only puts the message into the caller's Service and returns that same object.
        if (isOCPReadOnly)
        {
            log.log(LogLevel.WARNING, CLASSNAME, "deleteService", "OCP access is set to read-only, will not delete Service '" + serviceToBeDeleted.getName() + "'");
            SysOut.println("OCP access is set to read-only, will not delete Service '" + serviceToBeDeleted.getName() + "'");
            serviceToBeDeleted.setErrorMessage("OCP access is set to read-only, will not delete Service '" + serviceToBeDeleted.getName() + "'");
            return serviceToBeDeleted;
        }

        // The service's own namespace and name build the DELETE path.
        String url = ocpBaseUrl + String.format("/api/v1/namespaces/%s/services/%s", serviceToBeDeleted.getNamespace(), serviceToBeDeleted.getName());
        JSONObject serviceJSON;

        HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Service", null);

        // Success needs a 200 with a JSON body. Everything else gives a new error Service and the
        // input is left as it was.
        if (response.getResponseCode() == HttpStatus.SC_OK)
        {
            if (response.isJSON())
            {
                serviceJSON = response.getAsJSONObject();
                return Service.parse(ACTION.DELETE, serviceJSON, serviceToBeDeleted.getNamespace());
            }
            else
            {
                return new Service(ACTION.DELETE, serviceToBeDeleted.getName(), serviceToBeDeleted.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
            }
        }
        else
        {
            return new Service(ACTION.DELETE, serviceToBeDeleted.getName(), serviceToBeDeleted.getNamespace(), "Response code is not 200 - " + response);
        }
    }

	

	public static Deployments getDeployments(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String defaultNamespace
	) {
		// Lists deployments in one namespace, or in all when it is null. Failures, including
		// exceptions, come back as an error Deployments object.
		JSONObject deploymentsJSON = null;
		try {
			if(!readFromLocal) {
				// getEnvironmentInformation passes null here, so it collects deployments from
				// every namespace for Namespaces.setDeployments.
				String url =
						defaultNamespace != null
						? String.format(ocpBaseUrl + "/apis/apps/v1/namespaces/%s/deployments", defaultNamespace)
						: ocpBaseUrl + "/apis/apps/v1/deployments";
								
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Deployments");
				
				if(response.getResponseCode() != HttpStatus.SC_OK) {
					return new Deployments(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
				} else if(!response.isJSON()) {
					return new Deployments(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				
				deploymentsJSON = response.getAsJSONObject();
			} else {
				// Local snapshot file, chosen by VERSION.
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2
						 ? "deployments_2102.json" 
						 : "deployments_2103.json";
			
				deploymentsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
		} catch(Exception e) {
			return new Deployments(cp4baversion, defaultNamespace, "Error retrieving deployments - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		
		return Deployments.parse(cp4baversion, deploymentsJSON, defaultNamespace);
	}

	
	public static Deployment createDeployment(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String namespace,
			JSONObject body 
	) {
		// Read-only: the name comes from metadata.name (or "") and only labels the error object.
		if(isOCPReadOnly) {
			String deploymentName = body.has("metadata")
					 ? body.getJSONObject("metadata").has("name")
					  ? body.getJSONObject("metadata").getString("name")
					  : ""
					: "";
			log.log(LogLevel.WARNING, CLASSNAME, "createDeployment", "OCP access is set to read-only, will not create Deployment '"+deploymentName+"'");
			SysOut.println("OCP access is set to read-only, will not create Deployment");
			return new Deployment(ACTION.CREATE, deploymentName , namespace, "OCP access is set to read-only, will not create Deployment");
		}
		
		// The body, which may already have imagePullSecrets added by applyYAMLs, is posted as is.
		HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
		
		String url = String.format(ocpBaseUrl + "/apis/apps/v1/namespaces/%s/deployments", namespace);
		
		JSONObject deploymentJSON = null;
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Deployment", httpEntity);
		
		// 201 is the only success code. The echo is parsed with a null third argument and the
		// namespace.
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				deploymentJSON = response.getAsJSONObject();
				return Deployment.parse(ACTION.CREATE, deploymentJSON, null, namespace);
			} else {
				String deploymentName = body.has("metadata")
											? body.getJSONObject("metadata").has("name")
											  ? body.getJSONObject("metadata").getString("name")
											  : ""
											: "";
				return new Deployment(ACTION.CREATE, deploymentName , namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			String deploymentName = body.has("metadata")
					 ? body.getJSONObject("metadata").has("name")
					  ? body.getJSONObject("metadata").getString("name")
					  : ""
					: "";
			return new Deployment(ACTION.CREATE, deploymentName , namespace, "Response code is not 200 - " + response);
		}
	}

	
	public static Deployment deleteDeployment(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			Deployment deployment
	) {
		// Read-only writes the message into the caller's Deployment and returns it.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteDeployment", "OCP access is set to read-only, will not delete Deployment '"+deployment.getName()+"'");
			SysOut.println("OCP access is set to read-only, will not delete Deployment '"+deployment.getName()+"'");
			deployment.setErrorMessage("OCP access is set to read-only, will not delete Deployment '"+deployment.getName()+"'");
			return deployment;
		}
		
		// Deleting the deployment lets Kubernetes remove its replica sets and pods in the
		// background by default.
		String url = ocpBaseUrl + String.format("/apis/apps/v1/namespaces/%s/deployments/%s", deployment.getNamespace(), deployment.getName());
		
		HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Deployment", null);
		
		// A 200 with JSON is parsed. Other codes give a new error Deployment with ACTION.DELETE.
		if(response.getResponseCode() == HttpStatus.SC_OK) {
			if(response.isJSON()) {
				JSONObject deploymentJSON = response.getAsJSONObject();
				return Deployment.parse(ACTION.DELETE, deploymentJSON, deployment.getNamespace(), deployment.getNamespace());
			} else {
				return new Deployment(ACTION.DELETE, deployment.getName(), deployment.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			return new Deployment(ACTION.DELETE, deployment.getName(), deployment.getNamespace(), "Response code is not 200 - " + response);
		}
	}

	
	public static PersistentVolumeClaims getPersistentVolumeClaims(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String defaultNamespace
	) {
		// Lists claims in one namespace, or in all when it is null. Every failure returns an error
		// PersistentVolumeClaims object.
		JSONObject pvcJSON = null;
		try {
			if(!readFromLocal) {
				String url =
						defaultNamespace != null
						? String.format(ocpBaseUrl + "/api/v1/namespaces/%s/persistentvolumeclaims", defaultNamespace)
						: ocpBaseUrl + "/api/v1/persistentvolumeclaims";
						
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get PersitentVolumeClaims");
				
				if(response.getResponseCode() != HttpStatus.SC_OK) {
					return new PersistentVolumeClaims(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
				} else if(!response.isJSON()) {
					return new PersistentVolumeClaims(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				
				pvcJSON = response.getAsJSONObject();
			} else {
				// Local snapshot file, chosen by VERSION.
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2
						? "pvcs_2102.json" 
						: "pvcs_2103.json";
				
				pvcJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
		} catch(Exception e) {
			return new PersistentVolumeClaims(cp4baversion, defaultNamespace, "Error retrieving Persistent Volume Claims - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		
		return PersistentVolumeClaims.parse(cp4baversion, pvcJSON, defaultNamespace);
	}

	
	public static PersistentVolumeClaim createPersistentVolumeClaim(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String namespace,
			StorageClass storageClass,
			JSONObject body
	) { 
		// Posts a claim body, optionally pointing it at the given storage class. The name is read
		// from metadata.name before the read-only check so every error path can name the claim.
		JSONObject pvcJSON;
		String pvcName = body.has("metadata")
				?  body.getJSONObject("metadata").has("name")
				   ? body.getJSONObject("metadata").getString("name")
				   : ""
				: "";
		
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createPersistentVolumeClaim", "OCP access is set to read-only, will not create PersistentVolumeClaim '"+pvcName+"'");
			SysOut.println("OCP access is set to read-only, will not create PersistentVolumeClaim '"+pvcName+"'");
			return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "OCP access is set to read-only, will not create PersistentVolumeClaim '"+pvcName+"'");
		}

		//    POST /api/v1/namespaces/{namespace}/persistentvolumeclaims
		if(storageClass != null) {
			// A body without spec returns an error before any request.
			if(!body.has("spec")) {
				return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "Spec element does not exist");
			}
			JSONObject specObj = body.getJSONObject("spec");
			// A spec without storageClassName is rejected rather than given one, so only claims
			// that already name a class get switched.
			if(!specObj.has("storageClassName")) {
				return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "storageClassName element does not exist within spec element");
			}
			specObj.put("storageClassName", storageClass.getName());
		}
		
		// A null storageClass leaves the body exactly as given.
		HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);							
		String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/persistentvolumeclaims", namespace);

		pvcJSON = null;
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create PVC", httpEntity);
		
		// 201 is the only success code. Other codes and non-JSON bodies yield an error claim with
		// ACTION.CREATE.
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				pvcJSON = response.getAsJSONObject();
				return PersistentVolumeClaim.parse(ACTION.CREATE, pvcJSON, namespace);
			} else {
				return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "Response code is not 200 - " + response);
		}
	}

	
	public static PersistentVolumeClaim deletePersistentVolumeClaim(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			PersistentVolumeClaim pvc
	) {
		// Read-only writes the message into the caller's claim object and returns it.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deletePersistentVolumeClaim", "OCP access is set to read-only, will not delete PersistentVolumeClaim '"+pvc.getName()+"'");
			SysOut.println("OCP access is set to read-only, will not delete PersistentVolumeClaim '"+pvc.getName()+"'");
			pvc.setErrorMessage("OCP access is set to read-only, will not delete PersistentVolumeClaim '"+pvc.getName()+"'");
			return pvc;
		}
		
		// The claim's namespace and name build the DELETE path.
		String url = ocpBaseUrl + String.format("/api/v1/namespaces/%s/persistentvolumeclaims/%s", pvc.getNamespace(), pvc.getName());
		
		HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete PersistentVolumeClaim", null);
		
		// A 200 with JSON is parsed as the deletion result. Other codes give a new error claim.
		if(response.getResponseCode() == HttpStatus.SC_OK) {
			if(response.isJSON()) {
				JSONObject pvcJSON = response.getAsJSONObject();
				return PersistentVolumeClaim.parse(ACTION.DELETE, pvcJSON, pvc.getNamespace());
			} else {
				return new PersistentVolumeClaim(ACTION.DELETE, pvc.getName(), pvc.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			return new PersistentVolumeClaim(ACTION.DELETE, pvc.getName(), pvc.getNamespace(), "Response code is not 200 - " + response);
		}
	}

	public static PersistentVolumeClaim getPersistentVolumeStatus(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			String namespace,
			String name
	) {
		// Reads the claim's status subresource. It ignores readFromLocal and always makes a
		// request.
		String url = ocpBaseUrl + String.format("/api/v1/namespaces/%s/persistentvolumeclaims/%s/status", namespace, name);
		
		HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get PersistentVolumeClaim status '"+namespace+"', '"+name+"'");
		
		// Returns a claim tagged ACTION.STATUS. Non-200 and non-JSON results become error claims
		// instead of exceptions.
		if(response.getResponseCode() == HttpStatus.SC_OK) {
			if(response.isJSON()) {
				JSONObject pvcJSON = response.getAsJSONObject();
				return PersistentVolumeClaim.parse(ACTION.STATUS, pvcJSON, namespace);
			} else {
				return new PersistentVolumeClaim(ACTION.STATUS, name, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			return new PersistentVolumeClaim(ACTION.STATUS, name, namespace, "Response code is not 200 - " + response);
		}		
	}

	
	public static String waitForPersistentVolumeClaimToBeBound(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String namespace,
			String name,
			int maxRepeat,
			int sleepSeconds
	) {	
		// Polls the claim's status until its phase is Bound. The same timing rules apply as in
		// waitForRouteToBeAccepted: one check up front, then up to maxRepeat sleeps, each followed
		// by a recheck. Any failed status read ends the wait with a message. null means Bound.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) { log.log(LogLevel.FINE, CLASSNAME, "waitForPersistentVolumeClaimToBeBound", "> Entering"); }

		try {
			// A claim that is already Bound returns null with no sleeping.
			PersistentVolumeClaim pvc = getPersistentVolumeStatus(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, name);
			if(pvc.isFailure()) {
				return "Failure to wait for PersistentVolumeClaim to be bound - Error: "+pvc.getErrorMessage();
			}
			
			int current = 0;
			// statusPhase is logged on each round, so a claim stuck in Pending shows in the FINE
			// log.
			while(!pvc.isBound() && current < maxRepeat) {
				if(isFineLoggable) { log.log(LogLevel.FINE, CLASSNAME, "waitForPersistentVolumeClaimToBeBound", "Status for PVC '"+namespace+":"+name+"' is '"+pvc.statusPhase+"'"); }
				current++;
				
				try {
					// An interrupt is printed and polling continues.
					Thread.sleep(sleepSeconds * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// A failed read during polling stops the wait at once with the error text.
				pvc = getPersistentVolumeStatus(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, name);
				if(pvc.isFailure()) {
					return "Failure to wait for PersistentVolumeClaim to be bound - Error: "+pvc.getErrorMessage();
				}
	
				if(isFineLoggable) { log.log(LogLevel.FINE, CLASSNAME, "waitForPersistentVolumeClaimToBeBound", "Status for PVC '"+name+"' in namespace '"+namespace+"' is '"+pvc.statusPhase+"'"); }
			}
			
			// The last seen phase goes into the message when the claim never reached Bound.
			if(!pvc.isBound()) {
				return "PersistentVolumeClaim '"+name+"' in namespace '"+namespace+"' did not get to state 'Bound' - State is '"+pvc.statusPhase+"'";
			} else {
				return null;
			}
		} finally {
			if(isFineLoggable) { log.log(LogLevel.FINE, CLASSNAME, "waitForPersistentVolumeClaimToBeBound", System.currentTimeMillis() - start, "< Exiting"); }
		}
	}


	public static void getSCCs(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken
	) {
		// Fetches the cluster's security context constraints and writes them, pretty-printed, to a
		// local file. Nothing is returned. Non-200 and non-JSON responses throw, and only
		// IOException from the file handling is caught and printed.
		JSONObject sccsJSON = null;
		
		try {
			if(readFromLocal) {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2
						? "services_2102.json" 
						: "services_2103.json";
				
				sccsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
						
				// The path is cluster-scoped, so no namespace is involved.
				String url = ocpBaseUrl + "/apis/security.openshift.io/v1/securitycontextconstraints";
						
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Security Context Constraints");
				
				if(response.getResponseCode() != HttpStatus.SC_OK) {
					throw new RuntimeException("Response code is not 200 - " + response);
				} else if(!response.isJSON()) {
					throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				
				sccsJSON = response.getAsJSONObject();
				
				// Indent 1 keeps the written file readable.
				FileUtil.writeStringToFile("D:\\securityContextConstraints_2202.json", sccsJSON.toString(1));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static Project getProject(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			String projectName
	) {
		// Project.parse reads the raw wrapper itself, so every response code, 404 included, is
		// interpreted there and no status check happens here.
		String url = ocpBaseUrl + String.format("/apis/project.openshift.io/v1/projects/%s", projectName);
		
		HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Project '"+projectName+"'");
		
		return Project.parse(ACTION.GET, projectName, response);
	}

	
	public static Project createProject(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			String projectName
	) {
		// Read-only returns a Project whose five flags are all false and which carries the
		// message.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createProject", "OCP access is set to read-only, will not create Project '"+projectName+"'");
			SysOut.println("OCP access is set to read-only, will not create Project '"+projectName+"'");
			return new Project(ACTION.CREATE, projectName, false, false, false, false, false, "OCP access is set to read-only, will not create Project '"+projectName+"'");			
		}
		
		// A ProjectRequest needs only the name. The explicit null timestamp is left for the server
		// to fill.
		JSONObject metadata = new JSONObject();
		metadata.put("name", projectName);
		metadata.put("creationTimestamp", JSONObject.NULL);
		
		JSONObject body = new JSONObject();
		body.put("kind", "ProjectRequest");
		body.put("apiVersion", "project.openshift.io/v1");
		body.put("metadata", metadata);
		
		HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
			
		// POST to projectrequests. The created project is named after metadata.name, and
		// Project.parse decides success from the wrapper's code.
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, ocpBaseUrl + "/apis/project.openshift.io/v1/projectrequests", ocpBearerToken, "Create Project '"+projectName+"'", httpEntity);
		return Project.parse(ACTION.CREATE, projectName, response);
	}

	
	public static Project deleteProject(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			String projectName
	) {
		// Read-only returns a fresh Project with all flags false instead of changing anything.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteProject", "OCP access is set to read-only, will not delete Project '"+projectName+"'");
			SysOut.println("OCP access is set to read-only, will not delete Project '"+projectName+"'");
			return new Project(ACTION.DELETE, projectName, false, false, false, false, false, "OCP access is set to read-only, will not delete Project '"+projectName+"'");			
		}
		
		// Projects are cluster-scoped, so the DELETE path holds only the name. The server removes
		// the namespace and everything in it asynchronously.
		String url = ocpBaseUrl + String.format("/apis/project.openshift.io/v1/projects/%s", projectName);
		
		HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Project '"+projectName+"'", null);
		
		// Project.parse interprets the delete response code and body.
		return Project.parse(ACTION.DELETE, projectName, response);
	}



	/**
	 *
	 * Get ClusterRole with name "system:openshift:scc:"+sccName
	 * Eg. "anyuid" means "system:openshift:scc:anyuid"
	 *
	 */
	public static ClusterRole getClusterRole(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String sccName) {
		// The prefixed name is built from the SCC name. ClusterRole.parse decides from the raw
		// response whether the role exists.
		String url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterroles/system:openshift:scc:%s", sccName);

		HTTPResponseWrapper response = executeGetRequest(debug, disableSSLCheck, url, ocpBearerToken, "Get ClusterRole Name '"+sccName+"'");
		return ClusterRole.parse(sccName, response);
	}



	/**
	 *
	 * Get ClusterRoleBinding with name "system:openshift:scc:"+clusterRoleBindingName
	 * Eg. "anyuid" means "system:openshift:scc:anyuid"
	 *
	 */
	public static ClusterRoleBinding getClusterRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String clusterRoleBindingName) {
		// Looks up the binding by the prefixed name. ClusterRoleBinding.parse sets success,
		// alreadyExists and doesNotExist from the raw response, and the create and delete methods
		// branch on those flags.
		String url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s", clusterRoleBindingName);

		HTTPResponseWrapper response = executeGetRequest(debug, disableSSLCheck, url, ocpBearerToken, "Get ClusterRoleBinding Name '"+clusterRoleBindingName+"'");
		return ClusterRoleBinding.parse(ACTION.GET, clusterRoleBindingName, response);
	}



	/**
	 *
	 * Create ClusterRoleBinding with name "system:openshift:scc:"+clusterRoleBindingName
	 * Eg. "anyuid" means "system:openshift:scc:anyuid"
	 *
	 * If the ClsuterRoleBinnding already exists then make sure that the sa group "default" is added
	 *
	 * Returns the ClusterRoleBinding object. Check success
	 *
	 */
	public static ClusterRoleBinding createOrUpdateClusterRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			                                                          String namespace, String clusterRoleBindingName) {

		// Ensures the ServiceAccount "default" of the namespace is bound to the SCC's cluster
		// role. A missing binding is created with POST, an existing one without that subject is
		// replaced with PUT, and one that already has it is returned as is. Any lookup that is not
		// a success with alreadyExists, including failures, goes to the create branch.
		if(isOCPReadOnly == true) {
			debug.log(LogLevel.WARNING, CLASSNAME, "createOrUpdateClusterRoleBinding", "OCP access is set to read-only, will not create or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not create or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
			return new ClusterRoleBinding(ACTION.CREATE, clusterRoleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not create or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		ClusterRoleBinding clusterRoleBindings = getClusterRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, clusterRoleBindingName);
		// Both flags must be true. A failed lookup is treated like a missing binding.
		if(clusterRoleBindings.success == true && clusterRoleBindings.alreadyExists == true) {
			// ClusterRoleBinding already exists
			if(clusterRoleBindings.isAssignedToDefaultAndNamespace(namespace) == false) {
				// but is does not have the right subjects, let's update it
				JSONObject jsonMetadata = new JSONObject();
				// The PUT body repeats the full prefixed name, which must match the name in the
				// URL.
				jsonMetadata.put("name", "system:openshift:scc:" + clusterRoleBindingName);
				jsonMetadata.put("creationTimestamp", JSONObject.NULL);

				JSONArray jsonSubjects = new JSONArray();
				// Copies each existing subject's kind, name and namespace. A null namespace is
				// left out, because org.json's put with a null value removes the key. Fields other
				// than these three are not carried over.
				for (AbstractRoleBinding.Subject exSubject : clusterRoleBindings.subjects) {
					JSONObject jsonSubject = new JSONObject();
					jsonSubject.put("kind", exSubject.kind);
					jsonSubject.put("name", exSubject.name);
					jsonSubject.put("namespace", exSubject.namespace);
					jsonSubjects.put(jsonSubject);
				}
				// Appends ServiceAccount "default" in the target namespace. Example: subjects
				// [Group x] become [Group x, ServiceAccount default/ns].
				JSONObject jsonSubject = new JSONObject();
				jsonSubject.put("kind", "ServiceAccount");
				jsonSubject.put("name", "default");
				jsonSubject.put("namespace", namespace);
				jsonSubjects.put(jsonSubject);

				// roleRef points to the same prefixed cluster role.
				JSONObject jsonRoleRef = new JSONObject();
				jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
				jsonRoleRef.put("kind", "ClusterRole");
				jsonRoleRef.put("name", "system:openshift:scc:" + clusterRoleBindingName);

				JSONObject jsonRoot = new JSONObject();
				jsonRoot.put("kind", "ClusterRoleBinding");
				jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
				jsonRoot.put("metadata", jsonMetadata);
				jsonRoot.put("subjects", jsonSubjects);
				jsonRoot.put("roleRef", jsonRoleRef);

				httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

				url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s", clusterRoleBindingName);
				// PUT replaces the whole binding. The parsed result is tagged ACTION.UPDATE.
				response = executePutRequest(debug, disableSSLCheck, url, ocpBearerToken, "Update ClusterRoleBinding '"+clusterRoleBindingName+"'", httpEntity);
				return ClusterRoleBinding.parse(ACTION.UPDATE, clusterRoleBindingName, response);
			}
			else {
				// ClusterRoleBinding already exists and has the right subjects,
				clusterRoleBindings.created = false;
				clusterRoleBindings.updated = false;
				return clusterRoleBindings;
			}

		}
		else {
			// ClusterRoleBinding does not yet exist, lets create it
			JSONObject jsonMetadata = new JSONObject();
			// A new binding gets the prefixed name and a single subject.
			jsonMetadata.put("name", "system:openshift:scc:"+clusterRoleBindingName);
			jsonMetadata.put("creationTimestamp", JSONObject.NULL);

			JSONObject jsonSubject = new JSONObject();
			jsonSubject.put("kind", "ServiceAccount");
			jsonSubject.put("name", "default");
			// The namespace on the subject decides which namespace's "default" account gets the
			// role.
			jsonSubject.put("namespace", namespace);
			JSONArray jsonSubjects = new JSONArray();
			jsonSubjects.put(jsonSubject);

			JSONObject jsonRoleRef = new JSONObject();
			jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
			jsonRoleRef.put("kind", "ClusterRole");
			jsonRoleRef.put("name", "system:openshift:scc:"+clusterRoleBindingName);

			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put("kind", "ClusterRoleBinding");
			jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
			jsonRoot.put("metadata", jsonMetadata);
			jsonRoot.put("subjects", jsonSubjects);
			jsonRoot.put("roleRef", jsonRoleRef);

			httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

			// Cluster role bindings are created at the cluster-scoped collection. The name is
			// carried in the body.
			url = ocpBaseUrl + "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings";
			// Create goes through POST, so the server answers 409 if the binding exists after all.
			// ClusterRoleBinding.parse decides success from the response.
			response = executePostRequest(debug, disableSSLCheck, url, ocpBearerToken, "Create ClusterRoleBinding Name '"+clusterRoleBindingName+"'", httpEntity);
			return ClusterRoleBinding.parse(ACTION.CREATE, clusterRoleBindingName, response);
		}
	}



	/**
	 *
	 * Delete ClusterRoleBinding with name "system:openshift:scc:"+clusterRoleBindingName
	 * Eg. "anyuid" means "system:openshift:scc:anyuid"
	 *
	 * If the ClsuterRoleBinnding has more subject groups than "default" then only remove "default" from the subjects
	 *
	 * Returns the ClusterRoleBinding object. Check success
	 *
	 */
	public static ClusterRoleBinding deleteOrUpdateClusterRoleBindingDefault(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
                                                                             String namespace, String clusterRoleBindingName) {

		// Removes the namespace's "default" ServiceAccount from the SCC's binding. When that is
		// the only subject the whole binding is deleted; otherwise the binding is replaced with
		// PUT without that subject. A missing binding or a failed lookup is returned unchanged.
		if(isOCPReadOnly == true) {
			debug.log(LogLevel.WARNING, CLASSNAME, "deleteOrUpdateClusterRoleBindingDefault", "OCP access is set to read-only, will not delete or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not delete or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
			return new ClusterRoleBinding(ACTION.DELETE, clusterRoleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not delete or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		ClusterRoleBinding clusterRoleBindings = getClusterRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, clusterRoleBindingName);
		// The same two flags as in createOrUpdateClusterRoleBinding decide whether there is
		// anything to edit.
		if(clusterRoleBindings.success == true && clusterRoleBindings.alreadyExists == true) {
			// ClusterRoleBinding already exists
			if(clusterRoleBindings.isAssignedToDefaultAndNamespace(namespace) == false) {
				// but "default" of the namespace is not in the subjects, nothing to remove
				clusterRoleBindings.created = false;
				clusterRoleBindings.updated = false;
				clusterRoleBindings.deleted = false;
				return clusterRoleBindings;
			}
			else {
				// ClusterRoleBinding exists with the right subjects
				if(clusterRoleBindings.subjects.size() == 1) {
					// There is only group in subjects, lets delete the entire ClusterRoleBinding
					url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s", clusterRoleBindingName);
					// A single subject, known to be the namespace's default account, means the
					// whole binding goes away with one DELETE.
					response = executeDeleteRequest(debug, disableSSLCheck, url, ocpBearerToken, "Delete ClusterRoleBinding Name '"+clusterRoleBindingName+"'", null);
					return ClusterRoleBinding.parse(ACTION.DELETE, clusterRoleBindingName, response);
				}
				else {
					// There are more subject groups, lets remove only "default" from it
					JSONObject jsonMetadata = new JSONObject();
					// The replacement body repeats the full prefixed name, which must match the
					// URL.
					jsonMetadata.put("name", "system:openshift:scc:" + clusterRoleBindingName);
					jsonMetadata.put("creationTimestamp", JSONObject.NULL);

					JSONArray jsonSubjects = new JSONArray();
					// Example: subjects [SA default/mail, SA default/other] with namespace "mail"
					// are sent as [SA default/other]. Subjects are matched on namespace and name
					// only.
					for (AbstractRoleBinding.Subject exSubject : clusterRoleBindings.subjects) {
						if(exSubject.namespace.equals(namespace) && exSubject.name.equals("default"))
							continue;
						JSONObject jsonSubject = new JSONObject();
						jsonSubject.put("kind", exSubject.kind);
						jsonSubject.put("name", exSubject.name);
						jsonSubject.put("namespace", exSubject.namespace);
						jsonSubjects.put(jsonSubject);
					}

					// roleRef is rebuilt with the same prefixed cluster role.
					JSONObject jsonRoleRef = new JSONObject();
					jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
					jsonRoleRef.put("kind", "ClusterRole");
					jsonRoleRef.put("name", "system:openshift:scc:" + clusterRoleBindingName);

					JSONObject jsonRoot = new JSONObject();
					jsonRoot.put("kind", "ClusterRoleBinding");
					jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
					jsonRoot.put("metadata", jsonMetadata);
					jsonRoot.put("subjects", jsonSubjects);
					jsonRoot.put("roleRef", jsonRoleRef);

					httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

					url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s", clusterRoleBindingName);
					// PUT replaces the subject list. The parsed result is tagged ACTION.UPDATE.
					response = executePutRequest(debug, disableSSLCheck, url, ocpBearerToken, "Update ClusterRoleBinding Name '"+clusterRoleBindingName+"'", httpEntity);
					return ClusterRoleBinding.parse(ACTION.UPDATE, clusterRoleBindingName, response);
				}
			}
		}
		else {
			// ClusterRoleBinding does not exists
			return clusterRoleBindings;
		}
	}



	/**
	 *
	 * Get RoleBinding with name roleBindingName in given namespace
	 *
	 */
	public static RoleBinding getRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String roleBindingName) {
		// Namespace, then binding name, fill the path. RoleBinding.parse sets the existence flags
		// from the raw response.
		String url = ocpBaseUrl + String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s", namespace, roleBindingName);
		HTTPResponseWrapper response = executeGetRequest(debug, disableSSLCheck, url, ocpBearerToken, "Get RoleBinding Name '"+roleBindingName+"'");
		return RoleBinding.parse(ACTION.GET, roleBindingName, response);
	}



	/**
	 *
	 * Create RoleBinding with name roleBindingName in given namespace
	 *
	 * If the RoleBinding already exists then make sure that the sa group "default" is added
	 *
	 */
	public static RoleBinding createOrUpdateRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			                                            String namespace, String roleBindingName) {

		// Namespaced counterpart of createOrUpdateClusterRoleBinding. The binding's name is also
		// the SCC name in its roleRef "system:openshift:scc:<name>". The added "default" subject
		// has no namespace field; isAssignedToDefault, not a namespace match, decides whether it
		// is already present.
		if(isOCPReadOnly == true) {
			debug.log(LogLevel.WARNING, CLASSNAME, "createOrUpdateRoleBinding", "OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
			return new RoleBinding(ACTION.CREATE, roleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		RoleBinding roleBindings = getRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, roleBindingName);
		// Failed lookups fall to the create branch, like in the cluster variant.
		if(roleBindings.success == true && roleBindings.alreadyExists == true) {
			// RoleBinding already exists
			if(roleBindings.isAssignedToDefault() == false) {
				// but it does not have the right subjects, let's update it
				JSONObject jsonMetadata = new JSONObject();
				// The PUT body carries only name and a null timestamp. The namespace comes from
				// the URL.
				jsonMetadata.put("name", roleBindingName);
				jsonMetadata.put("creationTimestamp", JSONObject.NULL);

				JSONArray jsonSubjects = new JSONArray();
				// Existing subjects are copied with kind, name and namespace. A null namespace is
				// omitted by org.json.
				for (AbstractRoleBinding.Subject exSubject : roleBindings.subjects) {
					JSONObject jsonSubject = new JSONObject();
					jsonSubject.put("kind", exSubject.kind);
					jsonSubject.put("name", exSubject.name);
					jsonSubject.put("namespace", exSubject.namespace);
					jsonSubjects.put(jsonSubject);
				}
				// The added ServiceAccount "default" has no namespace field.
				JSONObject jsonSubject = new JSONObject();
				jsonSubject.put("kind", "ServiceAccount");
				jsonSubject.put("name", "default");
				jsonSubjects.put(jsonSubject);

				JSONObject jsonRoleRef = new JSONObject();
				jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
				jsonRoleRef.put("kind", "ClusterRole");
				// The binding name doubles as the SCC part of the cluster role name. Example:
				// binding "anyuid" refers to "system:openshift:scc:anyuid".
				jsonRoleRef.put("name", "system:openshift:scc:" + roleBindingName);

				JSONObject jsonRoot = new JSONObject();
				jsonRoot.put("kind", "RoleBinding");
				jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
				jsonRoot.put("metadata", jsonMetadata);
				jsonRoot.put("subjects", jsonSubjects);
				jsonRoot.put("roleRef", jsonRoleRef);

				httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

				url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s", namespace, roleBindingName);
				// Replaced with PUT; the parsed result is tagged ACTION.UPDATE.
				response = executePutRequest(debug, disableSSLCheck, url, ocpBearerToken, "Update RoleBinding Name '"+roleBindingName+"'", httpEntity);
				return RoleBinding.parse(ACTION.UPDATE, roleBindingName, response);
			}
			else {
				// RoleBinding already exists and has the right subjects,
				roleBindings.created = false;
				roleBindings.updated = false;
				return roleBindings;
			}

		}
		else {
			// RoleBinding does not yet exist, lets create it
			JSONObject jsonMetadata = new JSONObject();
			// The new binding's metadata names the namespace, which must match the URL below.
			jsonMetadata.put("name", roleBindingName);
			jsonMetadata.put("namespace", namespace);
			jsonMetadata.put("creationTimestamp", JSONObject.NULL);

			JSONObject jsonSubject = new JSONObject();
			jsonSubject.put("kind", "ServiceAccount");
			jsonSubject.put("name", "default");
			JSONArray jsonSubjects = new JSONArray();
			jsonSubjects.put(jsonSubject);

			JSONObject jsonRoleRef = new JSONObject();
			jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
			jsonRoleRef.put("kind", "ClusterRole");
			// roleRef again uses the binding name as the SCC name.
			jsonRoleRef.put("name", "system:openshift:scc:"+roleBindingName);

			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put("kind", "RoleBinding");
			jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
			jsonRoot.put("metadata", jsonMetadata);
			jsonRoot.put("subjects", jsonSubjects);
			jsonRoot.put("roleRef", jsonRoleRef);

			httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

			url = ocpBaseUrl + String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings", namespace);
			// POST to the namespace's collection; RoleBinding.parse decides success from the
			// response.
			response = executePostRequest(debug, disableSSLCheck, url, ocpBearerToken, "Create RoleBinding Name '"+roleBindingName+"'", httpEntity);
			return RoleBinding.parse(ACTION.CREATE, roleBindingName, response);
		}
	}



	/**
	 *
	 * Create RoleBinding with given bodyJSON
	 *
	 */
	public static RoleBinding createRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			                                            String namespace, JSONObject body) {

		// Posts a caller-built binding only when no binding of that name exists. Read-only returns
		// an error RoleBinding with the name from metadata.name, or "".
		if(isOCPReadOnly == true) {
			String roleBindingName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";
			debug.log(LogLevel.WARNING, CLASSNAME, "createRoleBinding", "OCP access is set to read-only, will not create RoleBinding '"+roleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not create RoleBinding '"+roleBindingName+"'");
			return new RoleBinding(ACTION.CREATE, roleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not create RoleBinding '"+roleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		// The name comes from the body. An empty name makes the lookup path end at the collection.
		String roleBindingName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";

		RoleBinding roleBinding = getRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, roleBindingName);
		// An existing binding is not overwritten: the fetched object is returned with success set
		// to false, so callers treat it as a failed create.
		if(roleBinding.success == true && roleBinding.alreadyExists == true) {
			// RoleBinding already exists
			roleBinding.success = false;
			roleBinding.created = false;
			roleBinding.updated = false;
			return roleBinding;
		}

		// A failed lookup that is not "exists" still goes on to the POST, and the server answers
		// for the real state.
		httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
		url = ocpBaseUrl + String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings", namespace);
		// The caller's body is posted unchanged and RoleBinding.parse reads the response.
		response = executePostRequest(debug, disableSSLCheck, url, ocpBearerToken, "Create RoleBinding Name '"+roleBindingName+"'", httpEntity);
		return RoleBinding.parse(ACTION.CREATE, roleBindingName, response);
	}



	/**
	 *
	 * Delete RoleBinding with name roleBindingName in given namespace
	 *
	 * If the RoleBinding has other groups than "default" then the default group is removed from the subjects
	 *
	 */
	public static RoleBinding deleteOrUpdateRoleBindingDefault(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
															   String namespace, String roleBindingName) {

		// Namespaced counterpart of deleteOrUpdateClusterRoleBindingDefault, keyed on
		// isAssignedToDefault. A missing binding or failed lookup is returned as fetched.
		if(isOCPReadOnly == true) {
			debug.log(LogLevel.WARNING, CLASSNAME, "deleteOrUpdateRoleBindingDefault", "OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
			return new RoleBinding(ACTION.DELETE, roleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		RoleBinding roleBindings = getRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, roleBindingName);
		// Only a successful lookup of an existing binding can lead to a change.
		if(roleBindings.success == true && roleBindings.alreadyExists == true) {
			// RoleBinding already exists
			if(roleBindings.isAssignedToDefault() == false) {
				// RoleBinding does not have "default" in list
				roleBindings.created = false;
				roleBindings.updated = false;
				roleBindings.deleted = false;
				return roleBindings;
			}
			else {
				// RoleBinding has "default" in list
				if(roleBindings.subjects.size() == 1) {
					// There is only group in subjects, lets delete the entire RoleBinding
					url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s", namespace, roleBindingName);
					// A lone subject, known to be "default", means the whole binding is deleted.
					response = executeDeleteRequest(debug, disableSSLCheck, url, ocpBearerToken, "Delete RoleBinding Name '"+roleBindingName+"'", null);
					return RoleBinding.parse(ACTION.DELETE, roleBindingName, response);
				}
				else {
					// There are more subject groups, lets remove only "default" from it
					JSONObject jsonMetadata = new JSONObject();
					// The replacement repeats the binding's name and namespace.
					jsonMetadata.put("name", roleBindingName);
					jsonMetadata.put("namespace", namespace);
					jsonMetadata.put("creationTimestamp", JSONObject.NULL);

					JSONArray jsonSubjects = new JSONArray();
					for (AbstractRoleBinding.Subject exSubject : roleBindings.subjects) {
						// Do not add "default" to json
						if(exSubject.namespace.equals(namespace) && exSubject.name.equals("default"))
							continue;
						JSONObject jsonSubject = new JSONObject();
						jsonSubject.put("kind", exSubject.kind);
						jsonSubject.put("name", exSubject.name);
						jsonSubject.put("namespace", exSubject.namespace);
						jsonSubjects.put(jsonSubject);
					}

					JSONObject jsonRoleRef = new JSONObject();
					jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
					jsonRoleRef.put("kind", "ClusterRole");
					// roleRef again uses the binding name as the SCC name.
					jsonRoleRef.put("name", "system:openshift:scc:" + roleBindingName);

					JSONObject jsonRoot = new JSONObject();
					jsonRoot.put("kind", "RoleBinding");
					jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
					jsonRoot.put("metadata", jsonMetadata);
					jsonRoot.put("subjects", jsonSubjects);
					jsonRoot.put("roleRef", jsonRoleRef);

					httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

					url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s", namespace, roleBindingName);
					// PUT with the remaining subjects; the result is tagged ACTION.UPDATE.
					response = executePutRequest(debug, disableSSLCheck, url, ocpBearerToken, "Update RoleBinding Name '"+roleBindingName+"'", httpEntity);
					return RoleBinding.parse(ACTION.UPDATE, roleBindingName, response);
				}
			}
		}
		else {
			// RoleBinding does not exists
			return roleBindings;
		}
	}

	
	public static Pipelines getPipelines(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String defaultNamespace) {
		// Lists pipelines in one namespace, or in all when it is null. Every failure, including
		// exceptions, returns an error Pipelines object.
		JSONObject pipelinesJSON = null;
		try {
			if(!readFromLocal) {
				// The namespaced path is chosen when a namespace is given.
				// getEnvironmentInformation passes "default".
				String url = defaultNamespace != null ? String.format(ocpBaseUrl + "/apis/tekton.dev/v1/namespaces/%s/pipelines", defaultNamespace) : ocpBaseUrl + "/apis/tekton.dev/v1/pipelines";			
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Pipelines");
				if (response.getResponseCode() != HttpStatus.SC_OK) {
					return new Pipelines(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
				}
				if (!response.isJSON()) {
					return new Pipelines(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				pipelinesJSON = response.getAsJSONObject();				
			}
			else {
				// The local snapshot is picked by comparing VERSION with CP4BA23_0_2, and it is
				// read from a different directory than the other getters use.
				String fileName = VERSION == CP4BAVERSION.CP4BA23_0_2 ? "pipelines_2302.json" : "pipelines_2400.json";
				pipelinesJSON = new JSONObject(FileUtil.readFileToString("D:\\" + fileName));			
			}
		}
		catch(Exception e) {
			return new Pipelines(cp4baversion, defaultNamespace, "Error retrieving Pipelines - Exception: " + e + "\n" + Util.getStacktrace(e));	
		}
		
		// The namespace, possibly null, goes to Pipelines.parse.
		return Pipelines.parse(cp4baversion, pipelinesJSON, defaultNamespace);
	}

	
	public static StorageClasses getStorageClasses(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion) {
		// Storage classes are cluster-scoped, so this method takes no namespace. Every failure
		// returns an error StorageClasses object.
		JSONObject storageClassesJSON = null;
		try {
			if(!readFromLocal) {
				String url = ocpBaseUrl + "/apis/storage.k8s.io/v1/storageclasses";			
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get StorageClasses");
				if (response.getResponseCode() != HttpStatus.SC_OK) {
					return new StorageClasses(cp4baversion, "Response code is not 200 - " + response);
				}
				if (!response.isJSON()) {
					return new StorageClasses(cp4baversion, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				storageClassesJSON = response.getAsJSONObject();				
			}
			else {
				// Local snapshot file, chosen by VERSION.
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "storageClasses_2102.json" : "storageClasses_2103.json";
				storageClassesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));			
			}
		}
		catch(Exception e) {
			return new StorageClasses(cp4baversion, "Error retrieving StorageClasses - Exception: " + e + "\n" + Util.getStacktrace(e));	
		}
		
		return StorageClasses.parse(cp4baversion, storageClassesJSON);
	}

	
	public static ApplyYAMLResult applyYAMLs(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION version, String targetNamespace, JSONArray yamlDocs, StorageClass storageClass, String imagePullSecretName, int maxRepeat, int sleepSeconds) {		
		// Applies parsed YAML documents in order: for each supported kind it checks whether an
		// object of that name exists, creates it if not, and for claims, deployments and routes
		// waits until it is bound, ready or accepted. The first failure sets success false and
		// returns at once, so later documents are not applied. Existing objects are skipped but
		// still waited on.
		ApplyYAMLResult result = new ApplyYAMLResult();
		
		for(int i = 0; i < yamlDocs.length(); i++) {
			JSONObject yamlDoc = yamlDocs.getJSONObject(i);
			// Documents without a kind, such as empty separators in a multi-document file, are
			// skipped silently.
			if(!yamlDoc.has("kind")) {
				continue;
			}
			String kind = yamlDoc.getString("kind");
			// A document without metadata.name yields a null name, which the existence checks
			// below must handle.
			String name = (yamlDoc.has("metadata") && yamlDoc.getJSONObject("metadata").has("name")) ? yamlDoc.getJSONObject("metadata").getString("name") : null;
			if("Secret".equals(kind)) {
				// The secret list is fetched again for every Secret document, so objects created
				// by earlier documents are seen.
				Secrets secrets = getSecrets(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				// An existing secret is left untouched. Its content is not compared with the
				// document.
				if(secrets.hasSecret(name)) {
					result.messages.add("Skipping creation of secret '" + name + "' in namespace '" + targetNamespace + "' - Secret already exists");										
				}
				else {
					// The document is posted unchanged, so its metadata.namespace, if present,
					// must match targetNamespace.
					Secret secret = createSecret(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					if(secret.isFailure()) {
						result.messages.add("Failure creating secret '" + secret.getName() + "' in namespace '" + secret.getNamespace() + "' - Error: " + secret.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added secret '" + secret.getName() + "' to namespace '" + secret.getNamespace() + "'");
					}
				}
			}
			else if("ConfigMap".equals(kind)) {
				// Config maps use the same existence-then-create pattern as secrets, with the
				// namespace's list fetched per document.
				ConfigMaps configMaps = getConfigMaps(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				if(configMaps.hasConfigMap(name)) {
					result.messages.add("Skipping creation of ConfigMap '" + name + "' in namespace '" + targetNamespace + "' - ConfigMap already exists");													
				}
				else {
					// The JSON-body overload posts the document without lowercasing its name.
					ConfigMap configMap = createConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					if(configMap.isFailure()) {
						result.messages.add("Failure creating ConfigMap '" + configMap.getName() + "' in namespace '" + configMap.getNamespace() + "' - Error: " + configMap.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added ConfigMap '" + configMap.getName() + "' to namespace '" + configMap.getNamespace() + "'");
					}
				}
			}
			else if("RoleBinding".equals(kind)) {
				// A single GET decides the role binding case through its alreadyExists and
				// doesNotExist flags.
				RoleBinding roleBinding = getRoleBinding(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace, name);
				if(roleBinding.alreadyExists) {
					result.messages.add("Skipping creation of RoleBinding '" + name + "' in namespace '" + targetNamespace + "' - RoleBinding already exists");																		
				}
				else if(roleBinding.doesNotExist) {
					// createRoleBinding repeats the existence lookup before it posts the document.
					roleBinding = createRoleBinding(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace, yamlDoc);
					if(roleBinding.isFailure()) {
						result.messages.add("Failure creating RoleBinding '" + roleBinding.name + "' in namespace '" + targetNamespace + "' - Error: " + roleBinding.errorMessage);
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added RoleBinding '" + roleBinding.name + "' to namespace '" + targetNamespace + "'");
					}				
				}
				else {
					// A lookup that failed for another reason is only recorded. success stays true
					// and the loop continues with the next document.
					result.messages.add("Error adding RoleBinding '" + roleBinding.name + "' to namespace '" + targetNamespace + "' - Error: " + roleBinding.errorMessage);
				}
			}
			else if("PersistentVolumeClaim".equals(kind)) {
				// Claims are checked against the namespace's claim list, fetched per document.
				PersistentVolumeClaims pvcs = getPersistentVolumeClaims(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				if(pvcs.hasPersistentVolumeClaim(name)) {
					result.messages.add("Skipping creation of PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' - PersistentVolumeClaim already exists");
					// An existing claim is still waited on until Bound, so this run also waits for
					// claims created earlier.
					long startWait = System.currentTimeMillis();
					// With applyYAMLs' usual arguments of 10 rounds of 30 seconds, this wait can
					// last about five minutes.
					String waitResult = waitForPersistentVolumeClaimToBeBound(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, name, maxRepeat, sleepSeconds);
					if(waitResult != null) {
						result.messages.add("Failure to wait for PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' to become 'Bound': " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully waited for PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' to become 'Bound' - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
					}					
				}
				else {
					// The storage class, when given, replaces spec.storageClassName in the
					// document before it is posted.
					PersistentVolumeClaim pvc = createPersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, storageClass, yamlDoc);
					if(pvc.isFailure()) {
						result.messages.add("Failure creating PersistentVolumeClaim '" + pvc.getName() + "' in namespace '" + pvc.getNamespace() + "' - Error: " + pvc.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added PersistentVolumeClaim '" + pvc.getName() + "' to namespace '" + pvc.getNamespace() + "'");
						long startWait = System.currentTimeMillis();
						// The wait uses the document's name, the same name the created claim has.
						String waitResult = waitForPersistentVolumeClaimToBeBound(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, name, maxRepeat, sleepSeconds);
						if(waitResult != null) {
							result.messages.add("Failure to wait for PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' to become 'Bound': " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							result.success = false;
							return result;
						}
						else {
							result.messages.add("Successfully waited for PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' to become 'Bound' - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						}
					}	
				}
			}
			else if("Service".equals(kind)) {
				// Services follow the existence-then-create pattern with no waiting afterwards.
				Services services = getServices(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				if(services.hasService(name)) {
					result.messages.add("Skipping creation of Service '" + name + "' in namesapce '" + targetNamespace + "' - Service already exists");										
				}
				else {
					Service service = createService(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					if(service.isFailure()) {
						result.messages.add("Failure creating Service '" + service.getName() + "' in namespace '" + service.getNamespace() + "' - Error: " + service.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added Service '" + service.getName() + "' to namespace '" + service.getNamespace() + "'");
					}
				}				
			}
			else if("Deployment".equals(kind)) {
				// The pod label for the readiness wait comes from spec.selector.matchLabels, and
				// it is needed whether or not the deployment already exists.
				String labelName = null;
				String labelValue = null;
				if(yamlDoc.has("spec") && yamlDoc.getJSONObject("spec").has("selector") && yamlDoc.getJSONObject("spec").getJSONObject("selector").has("matchLabels")) {
					JSONObject matchLabels = yamlDoc.getJSONObject("spec").getJSONObject("selector").getJSONObject("matchLabels");
					// Only the first key is used. org.json objects do not keep key order, so with
					// several labels which one is picked is not fixed. Example: {app: mail} gives
					// app=mail.
					Iterator<String> keys = matchLabels.keys();
					if(keys.hasNext()) {
						labelName = keys.next();
						labelValue = matchLabels.getString(labelName);
					}
				}
				// A deployment without a usable selector fails the whole run before any existence
				// check or create.
				if(labelName == null || labelValue == null) {
					result.messages.add("Failed to handle Deployment '" + name + "' in namespace '" + targetNamespace + "' - Could not determine label to check if pods got created");
					result.success = false;
					return result;
				}
				
				// Deployments are looked up by name in the target namespace, fetched per document.
				Deployments deployments = getDeployments(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				if(deployments.hasDeployment(name)) {
					result.messages.add("Skipping creation of Deployment '" + name + "' in namespace '" + targetNamespace + "' - Deployment already exists");
					long startWait = System.currentTimeMillis();
					// An existing deployment is still waited on until its labelled pods are ready.
					String waitResult = waitForPodsToBeReady(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, labelName, labelValue, maxRepeat, sleepSeconds);
					if(waitResult != null) {
						result.messages.add("Failure to wait for pods with label '" + labelName + "=" + labelValue + "' to become ready in namespace '" + targetNamespace + "': " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully waited for pods with label '" + labelName + "=" + labelValue + "' in namespace '" + targetNamespace + "' to become ready - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
					}					
				}
				else {
					// imagePullSecretName
					if(imagePullSecretName != null) {
						// The pod template spec is resolved at "spec/template/spec". Its
						// imagePullSecrets are replaced by a one-entry list naming the given
						// secret. A document without that path is posted without the addition.
						JSONObject spec = JSONUtil.resolveAsJSONObject(yamlDoc, "spec/template/spec", false);
						if(spec != null) {
							JSONObject pullSecret = new JSONObject();
							pullSecret.put("name", imagePullSecretName);
							JSONArray pullSecrets = new JSONArray();
							pullSecrets.put(pullSecret);
							spec.put("imagePullSecrets", pullSecrets);
						}
					}
					// The document, possibly with the pull secret added, is posted unchanged
					// otherwise.
					Deployment deployment = createDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					if(deployment.isFailure()) {
						result.messages.add("Failure creating Deployment '" + deployment.getName() + "' in namespace '" + deployment.getNamespace() + "' - Error: " + deployment.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added Deployment '" + deployment.getName() + "' to namespace '" + deployment.getNamespace() + "'");
						long startWait = System.currentTimeMillis();
						// The wait looks at every pod with the selector label, including any pods
						// from other deployments that share it.
						String waitResult = waitForPodsToBeReady(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, labelName, labelValue, maxRepeat, sleepSeconds);
						if(waitResult != null) {
							result.messages.add("Failure to wait for pods with label '" + labelName + "=" + labelValue + "' in namespace '" + targetNamespace + "' to become ready: " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							result.success = false;
							return result;
						}
						else {
							result.messages.add("Successfully waited for pods with label '" + labelName + "=" + labelValue + "' in namespace '" + targetNamespace + "' to become ready - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						}
					}									}
			}
			else if("Route".equals(kind)) {
				// getRoutes lists routes across namespaces and passes targetNamespace to the
				// parser. hasRoute decides existence by name.
				Routes routes = getRoutes(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, null);
				if(routes.hasRoute(name)) {
					result.messages.add("Skipping creation of Route '" + name + "' in namesapce '" + targetNamespace + "' - Route already exists");					
					long startWait = System.currentTimeMillis();
					// An existing route is still waited on until accepted.
					String waitResult = waitForRouteToBeAccepted(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, name, maxRepeat, sleepSeconds);
					if(waitResult != null) {
						result.messages.add("Failure to wait for route '" + name + "' in namespace '" + targetNamespace + "' to become accepted: " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully waited for route '" + name + "' in namespace '" + targetNamespace + "' to become accepted - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
					}					
				}
				else {
					// The JSON overload returns null only in read-only mode.
					Route route = createRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					// The null from read-only mode is turned into an error Route so the failure
					// branch below reports it.
					if(route == null) {
						route = new Route(ACTION.CREATE, name, targetNamespace, "OCP access is set to read-only, will not create route '" + name + "'");
					}
					if(route.isFailure()) {
						result.messages.add("Failure creating Route '" + route.getName() + "' in namespace '" + route.getNamespace() + "' - Error: " + route.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added Route '" + route.getName() + "' to namespace '" + route.getNamespace() + "'");
						long startWait = System.currentTimeMillis();
						// The wait polls the new route's status subresource until it reports
						// Accepted.
						String waitResult = waitForRouteToBeAccepted(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, name, maxRepeat, sleepSeconds);
						if(waitResult != null) {
							result.messages.add("Failure to wait for route '" + name + "' in namespace '" + targetNamespace + "' to become accepted: " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							result.success = false;
							return result;
						}
						else {
							result.messages.add("Successfully waited for route '" + name + "' in namespace '" + targetNamespace + "' to become accepted - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						}	
					}					
				}
			}
			else {
				// Any kind not handled above stops the run with success false.
				result.messages.add("Unsupported kind '" + kind + "'");
				result.success = false;
				return result;
			}			
		}
		
		// Reached only when every document was applied or skipped. success keeps its initial value
		// unless a RoleBinding lookup error was recorded, which does not change it.
		return result;
	}


	/*
	 * get merged deployment environment; fails if any 
	 * requirement has not been met (cp capability not enabled)
	 */
	public static EnvironmentInformation getEnvironmentInformationForDeployment( 
			                                           ILog log, 
			                                           boolean disableSSLCheck,
			                                           boolean isSaaSEnv,
			                                           Properties addtlProps,
                                                       String ocpBaseUrl,
                                                       String ocpBearerToken,
                                                       String cp4baNS,
                                                       String cp4baAdminUser,
                                                       String cp4baAdminPwd,
                                                       String giteaAdminUser,
                                                       String giteaAdminPwd,
                                                       String customNameRegEx,
                                                       IValidationSettings validation
                                                       ) 
	{
		// Runs the shared collector with USAGE.DEPLOYMENT and logs entry and elapsed time.
		// validation must be non-null, because its capabilities are read for this usage.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformationForDeployment","> Entering");
		try {
			return getEnvironmentInformation(
                                            	log,
                                            	disableSSLCheck,
                                            	isSaaSEnv,
                                            	addtlProps,
                                            	ocpBaseUrl,
                                            	ocpBearerToken,
                                                USAGE.DEPLOYMENT,
                                            	cp4baNS,
                                            	cp4baAdminUser,
                                            	cp4baAdminPwd,
                                            	giteaAdminUser,
                                            	giteaAdminPwd,
                                            	customNameRegEx,
                                            	validation);
		} finally {
			if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformationForDeployment",System.currentTimeMillis()-start,"< Exiting");
		}
	}

	public static EnvironmentInformation getEnvironmentInformationForStatsCollector( 
            ILog log, 
            boolean disableSSLCheck,
            boolean isSaaSEnv,
            Properties addtlProps,
            String ocpBaseUrl,
            String ocpBearerToken,
            String cp4baNS
            )
	{	
			// Runs the shared collector with USAGE.INSTALLSTATSCOLLECTOR. The credentials, regex
			// and validation are null, which is acceptable because that usage takes the fixed
			// STATS lists and never reads validation.
			boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
			long start = System.currentTimeMillis();
			if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformationForStatsCollector","> Entering");
			try {
			return getEnvironmentInformation(
                                                log,
                                                disableSSLCheck,
                                                isSaaSEnv,
                                                addtlProps,
                                                ocpBaseUrl,
                                                ocpBearerToken,
                                                USAGE.INSTALLSTATSCOLLECTOR,
                                                cp4baNS,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null);
			} finally {
			if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformationForStatsCollector",System.currentTimeMillis()-start,"< Exiting");
			}
	}

	private static EnvironmentInformation getEnvironmentInformation( 
			                                           ILog log, 
			                                           boolean disableSSLCheck,
			                                           boolean isSaaSEnv,
			                                           Properties addtlProps,
                                                       String ocpBaseUrl,
                                                       String ocpBearerToken,
                                                       USAGE usage,
			                                           String cp4baNS,
	                                                   String cp4baAdminUser,
	                                                   String cp4baAdminPwd,
	                                                   String giteaAdminUser,
	                                                   String giteaAdminPwd,
	                                                   String customNameRegEx,
			                                           IValidationSettings validation
                                                       ) 
	{
		// Collects cluster state in a fixed order, because each step needs earlier results:
		// operators, namespaces, secrets and config maps, CP4BA clusters, then version-dependent
		// data. Missing namespaces, clusters or the access-info map throw their own exception
		// types. Deployment usage also checks the required capabilities.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformation","> Entering");
		try {
			// Operators come first: getNamespaces needs them, and a rejected token fails here with
			// OCPUnauthorizedException.
			Operators operators        = getOperators( log,disableSSLCheck,ocpBaseUrl,ocpBearerToken );

			// getNamespaces throws IllegalStateException when neither the cert-manager nor the
			// licensing operator exists.
			Namespaces namespaces      = getNamespaces( log,disableSSLCheck,ocpBaseUrl,ocpBearerToken,operators );
			// check Namespace exist
			Namespace cp4baNamespace      = namespaces.getCP4BANamespace(cp4baNS);
			// The requested namespace must be one that getNamespaces identified as a CP4BA
			// namespace.
			if   ( cp4baNamespace==null ) throw new NamespaceNotFoundException(
					                                 "Namespace for CP4BA could not be found in cluster. Cluster is either not fully built yet or corrupted!");
			// A null global CS namespace stops the run with NamespaceNotFoundException.
			Namespace csGlobalNamespace      = namespaces.getCommonServiceGlobalNamespace();
			if   ( csGlobalNamespace==null ) throw new NamespaceNotFoundException(
                                                     "Global namespace for Common Services could not be found in cluster. Cluster is either not fully built yet or corrupted!");
			// The scoped CS namespace is looked up from the CP4BA namespace's name, through the
			// requester mapping built in getNamespaces.
			Namespace csScopedNamespace      = namespaces.getCommonServiceScopedNamespace(cp4baNamespace.name);
			if   ( csScopedNamespace==null ) throw new NamespaceNotFoundException(
                                                     "Scoped Namespace for Common Services could not be found in cluster. Cluster is either not fully built yet or corrupted!");
				
			// The version is still unknown at this point, so secrets are read with a null version,
			// limited to the CP4BA namespace, and get the version set later.
			Secrets secrets            = getSecrets( log,disableSSLCheck,ocpBaseUrl,ocpBearerToken,null,cp4baNamespace.name );
			// Config maps are read from all namespaces, then given the CP4BA namespace as their
			// default.
			ConfigMaps globalConfigMaps      = getConfigMaps( log,disableSSLCheck,ocpBaseUrl,ocpBearerToken,null,null );
			globalConfigMaps.defaultNamespace = cp4baNamespace.name;

			// get CP4BA cluster configuration
			CP4BAClusters  cp4baClusters  = getCP4BAClusters( log,
					                                          disableSSLCheck,
					                                          ocpBaseUrl,
					                                          ocpBearerToken,
					                                          cp4baNamespace.name,
					                                          operators,
					                                          secrets,
					                                          globalConfigMaps,
					                                          csGlobalNamespace
					                                        );
			// Checks for a null result; an empty CP4BAClusters object passes this check.
			if   ( cp4baClusters==null ) throw new CP4BAClusterNotFoundException(
					                     "CP4BA-deployment could not be found in cluster. Cluster is either not fully built yet or corrupted!");

			// The cluster is chosen by the CP4BA namespace's name.
			CP4BACluster cp4baCluster = cp4baClusters.getCP4BACluster(cp4baNamespace.name);
			
			// Only now is the version known. It is pushed into the secrets and config maps read
			// earlier with a null version.
			CP4BAVERSION cp4baVersion = cp4baCluster.getCP4BAClusterVersion(); 
			secrets.setCP4BACVersion(cp4baVersion);
			globalConfigMaps.setCP4BACVersion(cp4baVersion);
			// The access-info map is named after the cluster, e.g. cluster "icp4adeploy" needs
			// "icp4adeploy-cp4ba-access-info". It is found in the cluster-wide list.
			ConfigMap accessInfo     = globalConfigMaps.getConfigMap(cp4baCluster.name+"-cp4ba-access-info");
			if   ( ( accessInfo==null ) || accessInfo.isFailure() ) 
				throw new CP4BAAccessInfoConfigMapNotFoundException(
						               "ConfigMap '"+cp4baCluster.name+"-cp4ba-access-info"+
                                       "' could not be found in cluster '"+cp4baCluster.name+"' "+
                                       "in namespace '"+cp4baNamespace.name+"'. Cluster is either not fully build yet or corrupted!");
			
			List<Namespace.NAMESPACE> retrieve_ns;
			List<Route.ROUTE> retrieve_routes;
			// Deployment usage derives namespaces and routes from the required capabilities. The
			// stats collector takes the fixed lists.
			if ( usage!=USAGE.INSTALLSTATSCOLLECTOR ) {
				List<CAPABILITY> requiredCapabilities   = validation.getCapabilities();
				// The requested capabilities are resolved for SaaS mode and the cluster's version
				// before they are compared.
				requiredCapabilities = CAPABILITY.resolveCapabilities(log, isSaaSEnv, cp4baVersion, requiredCapabilities);
				Capabilities availableCapabilities = cp4baCluster.getAvailableCP4BAClusterCapabilities();
				// check requirements
				List<String> validationMsgs = new ArrayList<String>();
				for ( CAPABILITY capability: requiredCapabilities  ) {
					// Only capabilities flagged cpCapability must be enabled on the cluster. The
					// others do not fail validation.
					if ( capability.cpCapability && (! availableCapabilities.hasCapability(capability)) ) {
						validationMsgs.add("Capability '"+capability.label+"' not enabled - Modify CR file to add it");
					}
				}
				// All missing capabilities are gathered first, so one exception lists every gap,
				// one per indented line.
				if ( !validationMsgs.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					sb.append("\n");
					sb.append("    Validating requires capabilities failed:\n");
					for( String msg: validationMsgs ) {
						sb.append("       "+msg+"\n");
					}
					throw new CP4BADeploymentTypeCapabilityException(sb.toString());
				}
					
				// The resolved capabilities determine which namespaces and routes InputData should
				// cover.
				OCPRequiredConfigDef reqOCPItems = 
						CAPABILITY.getOCRPRequiredConfigForCapabilities( log,
							                                            isSaaSEnv,
					                                                    cp4baVersion, 
					                                                    requiredCapabilities);
					retrieve_ns     = reqOCPItems.namespaces;
						
					retrieve_routes = reqOCPItems.routes;
			} else {
				retrieve_ns     = STATS_NS; 
				retrieve_routes = STATS_ROUTES;
			}	
			// Deployments are read in every namespace and attached to the Namespaces model.
			Deployments deployments = getDeployments(log,disableSSLCheck,ocpBaseUrl,ocpBearerToken,cp4baVersion,null);
			namespaces.setDeployments( deployments );
			// The credentials secret is read from the scoped CS namespace. getSecret reports a
			// missing secret in its result object instead of throwing.
			Secret authIdPSecret   = getSecret(log,
					                           disableSSLCheck,
					                           ocpBaseUrl,
					                           ocpBearerToken,
					                           cp4baVersion,
					                           csScopedNamespace.name,
					                           "platform-auth-idp-credentials");

			// Services come only from the CP4BA namespace, and they are attached to the routes
			// below.
			Services services = getServices( log,
					                         disableSSLCheck,
					                         ocpBaseUrl,
					                         ocpBearerToken,
					                         cp4baVersion,
					                         cp4baNamespace.name
					                       );
			// Routes are listed cluster-wide with a null namespace and tagged with the cluster
			// name; the CP4BA namespace is set as their default afterwards.
			Routes routes = getRoutes( log,
					                          disableSSLCheck,
					                          ocpBaseUrl,
					                          ocpBearerToken,
					                          cp4baVersion,
					                          null,
					                          cp4baCluster.name
					                        );
			routes.setDefaultNamespace(cp4baNamespace.name);
			routes.setService( services );
			// Required network policies: one for the stats collector, none for deployment.
			List<NetworkPolicy.NETWORKPOLICY> requiredNetworkPolicies = (( usage==USAGE.INSTALLSTATSCOLLECTOR ) ?
																		  STATS_NP : 
					                                                          DEPLOYMENT_NP);
			
			// Actual network policies are fetched only for the stats collector. For deployment
			// InputData receives null.
			NetworkPolicies networkPolicies = 
					(( usage==USAGE.INSTALLSTATSCOLLECTOR ) ?
							getNetworkPolicies(
												log,
												disableSSLCheck,
												ocpBaseUrl,
												ocpBearerToken,
												cp4baVersion,
												cp4baNamespace.name
							                  ) : 
							                  null
                   );
			
			// Pipelines are always read from the "default" namespace.
			Pipelines pipelines = getPipelines( 
                                                log,
                                                disableSSLCheck,
                                                ocpBaseUrl,
                                                ocpBearerToken,
                                                cp4baVersion,
                                                "default"
                                              );
			
			// InputData keeps everything gathered above. isOCPReadOnly is copied at this moment.
			InputData inputData = 
					                 new InputData(
                                                   log,                  // ILog                          log
                                                   disableSSLCheck,      // boolean                       disableSSLCheck
                                                   isSaaSEnv,
                                                   addtlProps,
                                                   ocpBaseUrl,           // String                        ocpBaseUrl
                                                   ocpBearerToken,       // String                        ocpBearerToken
                                                   isOCPReadOnly,
                                                   usage,
                                                   cp4baNamespace,
                                                   cp4baAdminUser,
                                                   cp4baAdminPwd,
                                                   giteaAdminUser,
                                                   giteaAdminPwd,
                                                   customNameRegEx,
                                                   validation,
                                                   retrieve_ns,
												   retrieve_routes,
												   requiredNetworkPolicies,
												   operators,
												   namespaces,
												   pipelines,
												   cp4baCluster,
												   secrets,
												   authIdPSecret,
												   routes,
												   services,
                                                   networkPolicies,
												   accessInfo);
			
			// The environment adapter is chosen from the collected data together with the
			// cluster-wide config maps.
			IEnvAdapter envAdapter = EnvAdapterHelper.getEnvAbstraction(inputData,globalConfigMaps);
		
			return new EnvironmentInformation(inputData,envAdapter);
		} finally {
            if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformation",System.currentTimeMillis()-start,"< Exiting");
        }
	}

	static public ListDirResult listRemoteDirectory( 
			                            ILog log, 
			                            boolean disableSSLCheck, 
			                            String ocpBaseUrl,
			                            String ocpBearerToken,
			                            Duration readTimeout,
			                            Duration pingInterval,
			                            String namespace,
			                            String podName,
			                            String container,
			                            String srcPath
            						 ) 
	{
		// Each call builds a new OkHttp-based connection with its own read timeout and ping
		// interval. No connection is shared between the remote file and exec methods.
		AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(
		                                                            log,
		                                                            disableSSLCheck,
		                                                            readTimeout,
		                                                            pingInterval,
		                                                            ocpBaseUrl, 
                                                                    ocpBearerToken
		                                                          );
		// srcPath is converted with Paths.get, so it is interpreted with the local file system's
		// path rules before FileManagement uses it for the container.
		return FileManagement.listFilesInContainer(
			                        ocpConnection, 
			                        namespace, 
			                        podName, 
			                        container,
			                        Paths.get(srcPath));
	}

	static public CopyResult copyFileToContainer( 
            ILog log, 
            boolean disableSSLCheck, 
            String ocpBaseUrl,
            String ocpBearerToken,
            Duration readTimeout,
            Duration pingInterval,
            String namespace,
            String podName,
            String container,
            boolean deleteExistingFile,
            String srcPath,
            String destPath
    ) 
	{
		// Same per-call connection setup as listRemoteDirectory.
		AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(
		                                                            log,
		                                                            disableSSLCheck,
		                                                            readTimeout,
		                                                            pingInterval,
		                                                            ocpBaseUrl, 
                                                                    ocpBearerToken
		                                                          );
		// deleteExistingFile is passed through, so FileManagement decides whether an existing
		// target is removed first. The source is read locally, and the destination is a path
		// inside the container.
		return FileManagement.copyFileToContainer(
                ocpConnection, 
                namespace, 
                podName,
			    container,
			    deleteExistingFile,
                Paths.get(srcPath),
			    Paths.get(destPath)
			    );
		
	}

	static public CopyResult copyFileFromContainer( 
            ILog log, 
            boolean disableSSLCheck, 
            String ocpBaseUrl,
            String ocpBearerToken,
            Duration readTimeout,
            Duration pingInterval,
            String namespace,
            String podName,
            String container,
            String srcPath,
            String destPath
    ) 
	{
		// New connection for the copy out of the container.
		AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(
		                                                            log,
		                                                            disableSSLCheck,
		                                                            readTimeout,
		                                                            pingInterval,
		                                                            ocpBaseUrl, 
                                                                    ocpBearerToken
		                                                          );
		// The source path is inside the container and the destination is local.
		return FileManagement.copyFileFromContainer(
                ocpConnection, 
                namespace, 
                podName,
			    container,
			    Paths.get(srcPath),
			    Paths.get(destPath)
			    );
		
	}

	static public ExecuteCmdResult executeRemoteCommand( 
			                            ILog log, 
			                            boolean disableSSLCheck, 
			                            String ocpBaseUrl,
			                            String ocpBearerToken,
			                            Duration readTimeout,
			                            Duration pingInterval,
			                            String namespace,
			                            String podName,
			                            String container,
			                            String command
			                           ) 
	{
		// New connection for the command run.
		AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(
		                                                            log,
		                                                            disableSSLCheck,
		                                                            readTimeout,
		                                                            pingInterval,
		                                                            ocpBaseUrl, 
                                                                    ocpBearerToken
		                                                          );
		// The command string is passed unchanged to ExecuteCall, which returns its result object.
		return ExecuteCall.executeCmdInContainer(
			                        ocpConnection, 
			                        namespace, 
			                        podName, 
			                        container,
			                        command);
	}


	/**
	 * Sets up a mail deployment in targetNamespace: optionally creates the project and binds the
	 * SCC cluster roles to its default account, applies the server and client YAML files, copies
	 * config files into the first pod labelled service=roundcubemail, adds an include line to
	 * config.inc.php, and restarts those pods. Progress goes to standard output, and most failures
	 * end the method with a printed message.
	 */
	private static void initMail(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			CP4BAVERSION version, String targetNamespace, List<String> clusterRoleNames, StorageClass storageClass,
			String baseDir, List<String> serverFiles, List<String> clientFiles, List<String> clientCopyFiles,
			boolean createProject, boolean createServer, boolean createClient) {
		// Project/SCC
		Project project = getProject(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace);
		// Without createProject a missing project stops the setup with IllegalArgumentException.
		if (project.doesNotExist && !createProject) {
			throw new IllegalArgumentException("Project '" + targetNamespace + "' does not exist");
		}
		if (createProject) {
			// A failed create is printed and ends the setup.
			if (project.doesNotExist) {
				project = createProject(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace);
				if (project.isFailure()) {
					System.out.println("Error creating project '" + targetNamespace + "' - Error "
							+ project.errorMessage);
					return;
				}
				if (project.created) {
					System.out.println("Succesfully created project '" + targetNamespace + "'");
				}
			} else {
				// An existing project is reused. Any other lookup result, such as a failed GET,
				// ends the setup.
				if (project.isSuccess() && project.alreadyExists) {
					System.out.println("Skipping creation of project '" + targetNamespace
							+ "' - Project already exists");
				} else {
					System.out.println("Error creating project '" + targetNamespace + "' - Error "
							+ project.errorMessage);
					return;
				}
			}
			// For each SCC name the cluster role must exist. A failure to find one ends the setup.
			for (String clusterRoleName : clusterRoleNames) {
				ClusterRole cr = getClusterRole(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, clusterRoleName);
				if (cr.isFailure()) {
					System.out.println("Error finding ClusterRole " + clusterRoleName + "' - Error "
							+ cr.errorMessage);
					return;
				}
				ClusterRoleBinding clusterRoleBinding = getClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, clusterRoleName);
				// A missing binding is created. A failed create is only printed, and the loop goes
				// on.
				if (clusterRoleBinding.doesNotExist) {
					clusterRoleBinding = createOrUpdateClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl,
							ocpBearerToken, targetNamespace, clusterRoleName);
					if (clusterRoleBinding.isSuccess()) {
						System.out.println("Successfully created ClusterRoleBinding '" + clusterRoleName
								+ "' and added default user in namespace '" + targetNamespace + "' to it");
					} else {
						System.out.println("Failure creating ClusterRoleBinding '" + clusterRoleName + "' - Error: "
								+ clusterRoleBinding.errorMessage);
					}
				} else {
					if (clusterRoleBinding.isSuccess()) {
						// Already bound to this namespace's default account: nothing is sent.
						if (clusterRoleBinding.isAssignedToDefaultAndNamespace(targetNamespace)) {
							System.out.println("Skipping creation of ClusterRoleBinding '" + clusterRoleName
									+ "' - ClusterRoleBinding already exists and has default user in namespace '"
									+ targetNamespace + "'");
						} else {
							// An existing binding without this namespace's default account gets it
							// added through PUT.
							clusterRoleBinding = createOrUpdateClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl,
									ocpBearerToken, targetNamespace, clusterRoleName);
							if (clusterRoleBinding.isSuccess()) {
								System.out.println("Successfully added default user in namespace '" + targetNamespace
										+ "' to existing ClusterRoleBinding '" + clusterRoleName + "'");
							} else {
								System.out.println("Failure creating ClusterRoleBinding '" + clusterRoleName
										+ "' - Error: " + clusterRoleBinding.errorMessage);
							}
						}
					} else {
						// A lookup failure that is neither "missing" nor success ends the setup.
						System.out.println("Error finding ClusterRoleBinding '" + clusterRoleName + "' - Error "
								+ clusterRoleBinding.errorMessage);
						return;
					}
				}
			}
		}
		// Passed to applyYAMLs as maxRepeat and sleepSeconds, so each wait lasts up to about 10 x
		// 30 = 300 seconds.
		int numTrials = 10;
		int sleepSeconds = 30;
		// With a null pull secret, applyYAMLs leaves the deployments' imagePullSecrets unchanged.
		String imagePullSecretName = null;
		// MAIL Server
		if (createServer) {
			// Each server file is loaded as a JSON array of YAML documents from baseDir + name, so
			// baseDir must end with a separator.
			for (String server : serverFiles) {
				System.out.println("Handling '" + server + "'");
				ApplyYAMLResult result = applyYAMLs(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version,
						targetNamespace, YAMLUtil.loadAllYAMLsAsJSONFromFile(baseDir + server), storageClass,
						imagePullSecretName, numTrials, sleepSeconds);
				for (String message : result.messages) {
					System.out.println("   " + message);
				}
				// A failed file is only reported. The loop continues with the next file.
				System.out.println("Overall result '" + (result.success ? "SUCCESS" : "FAILURE") + "'\n");
			}
		}
		// MAIL Client
		if (createClient) {
			// Client files run in the same way. An empty list skips straight to the pod lookup.
			for (String client : clientFiles) {
				System.out.println("Handling '" + client + "'");
				ApplyYAMLResult result = applyYAMLs(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version,
						targetNamespace, YAMLUtil.loadAllYAMLsAsJSONFromFile(baseDir + client), storageClass,
						imagePullSecretName, numTrials, sleepSeconds);
				for (String message : result.messages) {
					System.out.println("   " + message);
				}
				System.out.println("Overall result '" + (result.success ? "SUCCESS" : "FAILURE") + "'\n");
			}
			// the first roundcube pod receives the client config files
			String deploySetKey = "service";
			// Label selector service=roundcubemail. includeIncompletePods is true, so a pod that
			// is still starting can be picked.
			String deploySetSelector = "roundcubemail";
			Pods pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace,
					deploySetKey, deploySetSelector, true);
			List<Pod> roundcubePods = pods.getPods();
			// No matching pod means there is no target for the copies, so the setup ends.
			if (roundcubePods.isEmpty()) {
				System.out.println("No pod(s) with label: Name '" + deploySetKey + "' and selector '" + deploySetSelector
						+ "' found");
				return;
			}
			// Only the first listed pod receives the files. Other replicas get the config only
			// through the restart below.
			Pod pod = roundcubePods.get(0);
			String podName = pod.name;
			String containerName = "roundcubemail";
			String dir = "/var/www/html/config";
			String localDir = "D:/02 Develop/github/cp4ba-client-onboarding-scenario/22.0.1/Solution Exports/OpenShift/";
			ListDirResult listDirResult = listRemoteDirectory(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
					Duration.ofMinutes(1), Duration.ofMinutes(1), targetNamespace, podName, containerName, dir);
			// A failed listing ends the setup before any copy.
			if (!listDirResult.success) {
				System.out.println("Failure to list files in '" + dir + "'");
				return;
			}
			// copy files that are not yet in the container
			for (String clientToCopy : clientCopyFiles) {
				// Only files absent from the container are copied. Existing ones are not
				// overwritten, even if they differ.
				if (!listDirResult.fileExists(clientToCopy)) {
					String localFile = localDir + clientToCopy;
					// deleteExistingFile is true here, which makes no difference for a file
					// already known to be absent.
					CopyResult copyResult = copyFileToContainer(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
							Duration.ofMinutes(1), Duration.ofMinutes(1), targetNamespace, podName, containerName,
							true, localFile, dir + "/" + clientToCopy
							);
					// A failed copy is printed, and the loop continues with the next file.
					if (copyResult.isFailure()) {
						System.out.println("Failure to copy local file '" + localFile + "' to container '"
								+ containerName + "' on pod '" + podName + "' as '"
								+ dir + "/" + clientToCopy + "'");
					} else {
						System.out.println("Successfuly copied local file '" + localFile + "' to container '"
								+ containerName + "' on pod '" + podName + "' as '"
								+ dir + "/" + clientToCopy + "'");
					}
				} else {
					System.out.println("Skipping to copy file '" + dir + "/" + clientToCopy + "' to container '"
							+ containerName + "' in pod '" + podName + "' - File already exists");
				}
			}
			// The edited config is written locally, then copied over the container's
			// config.inc.php.
			String srcFile = "config.inc.php";
			String tempDir = "tmp";
			System.out.println("Remote '" + dir + "/" + srcFile + "', local '" + localDir + srcFile + "'");
			try {
				// add the include of the cert config to a temporary copy of config.inc.php
				List<String> lines = FileUtil.readTextFileAsLines(localDir + srcFile);
				// The include line loads the certificate config next to config.inc.php inside the
				// container.
				String lineToAdd = "    include(__DIR__ . '/config.cert.inc.php');";
				// addLineAfterLast reports whether the lines changed. When nothing changed, the
				// method returns before the copy and the restart.
				boolean changedFile = FileUtil.addLineAfterLast(lines, lineToAdd, false, true);
				if (changedFile) {
					// The temporary name is localDir + "tmp" + srcFile with no separator, i.e.
					// "tmpconfig.inc.php" inside localDir.
					FileUtil.writeToFile(localDir + tempDir + srcFile, true, lines);
				} else {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// deleteExistingFile is true, so the container's config.inc.php is replaced by the
			// edited copy.
			CopyResult copyResult = copyFileToContainer(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
					Duration.ofMinutes(1), Duration.ofMinutes(1), targetNamespace, podName, containerName,
					true, localDir + tempDir + srcFile, dir + "/" + srcFile
					);
			if (copyResult.isFailure()) {
				System.out.println("Failure to copy local file '" + localDir + tempDir + srcFile
						+ "' to container '" + containerName + "' on pod '" + podName + "' as '"
						+ dir + "/" + srcFile + "'");
				return;
			} else {
				System.out.println("Successfuly copied local file '" + localDir + tempDir + srcFile
						+ "' to container '" + containerName + "' on pod '" + podName + "' as '"
						+ dir + "/" + srcFile + "'");
			}
			// restart the pod(s) so the new config is loaded
			deploySetKey = "service";
			// The restart uses the same label as the file target, so every replica picks up the
			// new config.
			deploySetSelector = "roundcubemail";
			try {
				// deletePodsAndWaitForRestart throws when the pods do not come back ready. That
				// exception is printed here instead of propagating.
				deletePodsAndWaitForRestart(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						CP4BAVERSION.CP4BA21_0_1, targetNamespace, deploySetKey, deploySetSelector,
						numTrials, sleepSeconds);
				System.out.println("Successfuly restarted pods with label '" + deploySetKey
						+ "' and selector '" + deploySetSelector + "'");
			} catch (Exception e) {
				System.out.println("Failed to restart pods with label '" + deploySetKey + "' and selector '"
						+ deploySetSelector + "' - Error: " + e);
				return;
			}
		}
	}


	/**
	 * Tears down the mail setup in a fixed order: client objects, then server objects, then the
	 * SCC bindings and the project, each only when its flag is set. Every lookup list is fetched
	 * once at the start, so later steps work from that snapshot. Missing objects are reported and
	 * skipped.
	 */
	private static void removeMail(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			CP4BAVERSION version, String targetNamespace, boolean removeServer, boolean removeClient,
			boolean removeProject) {
		// get data
		Routes routes = getRoutes(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, null);
		// Deployments, services, secrets, claims and config maps are read with a fixed version,
		// independent of the version argument, which only the route lookup uses.
		Deployments deployments = getDeployments(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1,
				targetNamespace);
		Services services = getServices(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1,
				targetNamespace);
		Secrets secrets = getSecrets(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1,
				targetNamespace);
		PersistentVolumeClaims pvcs = getPersistentVolumeClaims(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
				CP4BAVERSION.CP4BA22_0_1, targetNamespace);
		ConfigMaps configMaps = getConfigMaps(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1,
				targetNamespace);
		// Client removal order: route first, then the three deployments, then the shared secret,
		// and the claims last.
		if (removeClient) {
			// Remove route
			if (routes.hasRoute("roundcubenginx")) {
				// The route object from the snapshot is deleted directly, with no second lookup.
				Route route = deleteRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						routes.getRouteByName("roundcubenginx"));
				System.out.println(route);
			} else {
				System.out.println("Route 'roundcubenginx' does not exist");
			}
			// Remove deployment
			if (deployments.hasDeployment("roundcubenginx")) {
				Deployment deployment = deleteDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						deployments.getDeployment("roundcubenginx"));
				System.out.println(deployment);
			} else {
				System.out.println("Deployment 'roundcubenginx' does not exist");
			}
			if (deployments.hasDeployment("roundcubemail")) {
				Deployment deployment = deleteDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						deployments.getDeployment("roundcubemail"));
				System.out.println(deployment);
			} else {
				System.out.println("Deployment 'roundcubemail' does not exist");
			}
			if (deployments.hasDeployment("roundcubedb")) {
				Deployment deployment = deleteDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						deployments.getDeployment("roundcubedb"));
				System.out.println(deployment);
			} else {
				System.out.println("Deployment 'roundcubedb' does not exist");
			}
			// remove secrets, pvcs,...
			if (secrets.hasSecret("roundcubemail-shared-secret")) {
				// The shared secret is removed after the deployments that reference it.
				Secret secret = deleteSecret(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						secrets.getSecret("roundcubemail-shared-secret"));
				System.out.println(secret);
			} else {
				System.out.println("Secret 'roundcubemail-shared-secret' does not exist");
			}
			// The claims are deleted after the deployments that mount them.
			if (pvcs.hasPersistentVolumeClaim("roundcubedb-volumeclaim")) {
				PersistentVolumeClaim pvc = deletePersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, pvcs.getPVC("roundcubedb-volumeclaim"));
				System.out.println(pvc);
			} else {
				System.out.println("PVC 'roundcubedb-volumeclaim' does not exist");
			}
			if (pvcs.hasPersistentVolumeClaim("roundcubemail-temp-pvc")) {
				PersistentVolumeClaim pvc = deletePersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, pvcs.getPVC("roundcubemail-temp-pvc"));
				System.out.println(pvc);
			} else {
				System.out.println("PVC 'roundcubemail-temp-pvc' does not exist");
			}
			if (pvcs.hasPersistentVolumeClaim("roundcubemail-www-pvc")) {
				PersistentVolumeClaim pvc = deletePersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, pvcs.getPVC("roundcubemail-www-pvc"));
				System.out.println(pvc);
			} else {
				System.out.println("PVC 'roundcubemail-www-pvc' does not exist");
			}
		}
		if (removeServer) {
			// Server removal: deployment, service, claim, then both config maps.
			if (deployments.hasDeployment("mailserver")) {
				Deployment deployment = deleteDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						deployments.getDeployment("mailserver"));
				System.out.println(deployment);
			} else {
				System.out.println("Deployment 'mailserver' does not exist");
			}
			if (services.hasService("mailserver")) {
				Service service = deleteService(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						services.getService("mailserver"));
				System.out.println(service);
			} else {
				System.out.println("Service 'mailserver' does not exist");
			}

			if (pvcs.hasPersistentVolumeClaim("mail-storage")) {
				PersistentVolumeClaim pvc = deletePersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, pvcs.getPVC("mail-storage"));
				System.out.println(pvc);
			} else {
				System.out.println("PVC 'mail-storage' does not exist");
			}
			// Config map names are matched exactly, dots included.
			if (configMaps.hasConfigMap("mailserver.env.config")) {
				ConfigMap configMap = deleteConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						configMaps.getConfigMap("mailserver.env.config"));
				System.out.println(configMap);
			} else {
				System.out.println("ConfigMap 'mailserver.env.config' does not exist");
			}
			if (configMaps.hasConfigMap("mailserver.config")) {
				ConfigMap configMap = deleteConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						configMaps.getConfigMap("mailserver.config"));
				System.out.println(configMap);
			} else {
				System.out.println("ConfigMap 'mailserver.config' does not exist");
			}
		}
		if (removeProject) {
			// The two cluster roles are only looked up and printed, not changed.
			ClusterRole cr = getClusterRole(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, "privileged");
			System.out.println(cr);
			cr = getClusterRole(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, "anyuid");
			System.out.println(cr);
			ClusterRoleBinding clusterRoleBinding = getClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl,
					ocpBearerToken, "privileged");
			// Only a binding that lists this namespace's default account is edited.
			// deleteOrUpdateClusterRoleBindingDefault deletes it or removes that one subject.
			if (clusterRoleBinding.isAssignedToDefaultAndNamespace(targetNamespace)) {
				clusterRoleBinding = deleteOrUpdateClusterRoleBindingDefault(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, targetNamespace, "privileged");
				System.out.println(clusterRoleBinding);
			} else {
				System.out.println("ClusterRoleBinding for 'privileged' does not exist");
			}
			clusterRoleBinding = getClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, "anyuid");
			if (clusterRoleBinding.isAssignedToDefaultAndNamespace(targetNamespace)) {
				clusterRoleBinding = deleteOrUpdateClusterRoleBindingDefault(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, targetNamespace, "anyuid");
				System.out.println(clusterRoleBinding);
			} else {
				System.out.println("ClusterRoleBinding for 'anyuid' does not exist");
			}
			Project project = getProject(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace);
			// The project is deleted only when the lookup succeeded and reports it as existing.
			if (project.isSuccess() && project.alreadyExists) {
				project = deleteProject(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace);
			} else {
				System.out.println("Project for '" + targetNamespace + "' does not exist");
			}
		}
	}


	/**
	 * Manual driver with connection values and switches set in code. It lists pipelines, creates a
	 * plain route to an existing database service, builds validation settings, then runs
	 * removeMail or initMail according to the two flags. All output goes to standard output and
	 * the FINE log.
	 */
	public static void main(String[] args) {
		String ocpBaseUrl = "https://api.ocp-cluster.example:6443";
		String ocpBearerToken = "<OCP_BEARER_TOKEN>";
		String cp4baNS = "t7985-dev";
		String cp4baAdminUser = "cp4badmin";
		String cp4BAAdminPwd = "";

		//-------------------
        // <editor-fold defaultstate="collapsed" desc=" p i p e l i n e - log setup ...">
        ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINE");        
        // </editor-fold>
		
        boolean disableSSLCheck = true;
        // Both mail flags are checked independently, so removal and deployment can both run in one
        // launch, removal first.
        boolean removeMail = false;
		boolean deployMail = true;
		
        String namespace = "default";
		// Pipelines are read from "default" with a fixed version. hasPipeline then checks for
		// "cp4ba-deploy" by name.
		Pipelines pipelines = getPipelines(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA24_0_0, namespace);

		// let's try to fetch for the existing and working pipeline/-s
		String pipelineName = "cp4ba-deploy";
		
		boolean hasPipeline = pipelines.hasPipeline(pipelineName);

		String clusterName = "icp4adeploy";

	    String routeName = "postgres-route";
    	String app = "";

		Services services = OCPManagerUtil.getServices(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA23_0_1, namespace);

        // The service must exist. A missing one gives null, and createRoute would then fail when
        // reading its labels.
        Service service = services.getService("postgres-cp4ba-rw");
        // fetch the existing routes
        Routes routes = OCPManagerUtil.getRoutes(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA23_0_1, null, clusterName);

			// Creates "postgres-route" in "default" with no TLS, targeting the service's only
			// port. It is added to routes on success.
			createRoute(log, disableSSLCheck, routes, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA23_0_1, routeName, namespace, service);

		// Validation stub: null required namespaces and routes, and capabilities parsed from the
		// semicolon-separated list "CPE;NAVIGATOR".
		IValidationSettings settings = new IValidationSettings() {
			public List<Namespace.NAMESPACE> getRequiredNamespaces() {
				return null;
			}
			public List<Route.ROUTE> getRequiredRoutes() {
				return null;
			}
			public List<CAPABILITY> getCapabilities() {
				return CAPABILITY.parseList(log, null, "CPE;NAVIGATOR").capabilities;
			}
		
		}
		;



		// Removal deletes only the client objects in "mail". Server objects and the project are
		// kept.
		if (removeMail) {
			String targetNamespace = "mail";
			boolean removeServer = false;
			boolean removeClient = true;
			boolean removeProject = false;
			removeMail(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1, targetNamespace, removeServer, removeClient, removeProject);
		}

		// Deployment creates only the client side in "mail1", which must already exist because
		// createProject is false.
		if (deployMail) {
			boolean createProject = false;
			boolean createServer = false;
			boolean createClient = true;
			String targetNamespace = "mail1";
			// The doubled escapes leave two backslashes per separator at runtime. initMail
			// prefixes this string directly to file names, so it must end with a separator.
			String baseDir = "D:\\\\02 Develop\\\\github\\\\cp4ba-client-onboarding-scenario\\\\22.0.1\\\\Solution Exports\\\\OpenShift\\\\";
			List<String> roleNames = Arrays.asList("privileged", "anyuid");
			List<String> serverFileNames = Arrays.asList("mailserver-tls-secret.yaml", "mailserver.yaml");
			// The client file list is empty, so no client YAML is applied. The pod lookup, config
			// copy and restart still run because createClient is true.
			List<String> clientFileNames = Arrays.asList();
			List<String> clientCopyFiles = Arrays.asList();

			// Storage classes are cluster-scoped and read without a namespace.
			StorageClasses scs = getStorageClasses(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1);

			// The default class replaces spec.storageClassName in any claim documents. When it is
			// null, claims are posted with their own values.
			StorageClass defaultStorageClass = scs.getDefaultStorageClass();
		
			System.out.println("defaultStorageClass - " + defaultStorageClass + "\n");

			// Passes both SCC names, the storage class and the file lists. Every failure inside
			// initMail is printed rather than thrown, except a missing project, which throws.
			initMail(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1, targetNamespace, roleNames, defaultStorageClass, baseDir, serverFileNames, clientFileNames, clientCopyFiles, createProject, createServer, createClient);
		}
	}
}
