package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicy;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import java.util.Arrays;
import java.util.List;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.core5.http.HttpEntity;

public class OCPManagerUtil extends Constants {

	/**
	 * Mutable and public: when set, every POST, PUT, PATCH and DELETE helper below throws before
	 * any request is sent; GETs still go through.
	 */
	public static boolean isOCPReadOnly = false;

	/**
	 * Arrays.asList gives a fixed-size list: elements can be replaced, but add or remove throws
	 * UnsupportedOperationException. The same holds for the lists below.
	 */
	private static List<Namespace.NAMESPACE> STATS_NS = Arrays.asList(new Namespace.NAMESPACE[]{Namespace.NAMESPACE.CS, Namespace.NAMESPACE.CP4BA, Namespace.NAMESPACE.GITEA});
	
	private static List<Route.ROUTE> STATS_ROUTES = Arrays.asList(new Route.ROUTE[] {
			Route.ROUTE.UMS, Route.ROUTE.CPCONSOLE, Route.ROUTE.CPD, Route.ROUTE.NAVIGATOR, Route.ROUTE.BAIBPC, Route.ROUTE.CMIS, Route.ROUTE.CPESTATELESS, Route.ROUTE.GRAPHQL, 
			Route.ROUTE.BAWAUTHORING, Route.ROUTE.BAIBPC, Route.ROUTE.ES, Route.ROUTE.GITEA});
	
	/**
	 * Empty, and being fixed-size it can never gain entries at runtime.
	 */
	private static List<NetworkPolicy.NETWORKPOLICY> DEPLOYMENT_NP = Arrays.asList(new NetworkPolicy.NETWORKPOLICY[]{});
	
	private static List<NetworkPolicy.NETWORKPOLICY> STATS_NP = Arrays.asList(new NetworkPolicy.NETWORKPOLICY[]{NetworkPolicy.NETWORKPOLICY.ADSMONGOBAW});
	
	public static final String CLASSNAME = OCPManagerUtil.class.getName();

	private static CP4BAVERSION VERSION = CP4BAVERSION.CP4BA21_0_2;
	
	private static boolean readFromLocal = false;
	
	private static final String TECHZONE_PIPELINE_NAMESPACE = "default";

	private static final String GETOPERATORS = "/apis/operators.coreos.com/v1/operators";
	
	private static final String GETNAMESPACES = "/api/v1/namespaces";
	
	/**
	 * A single response holds at most 250 clusters; no continue token is passed, so a namespace
	 * with more returns only the first page.
	 */
	private static final String GETICP4BACLUSTERS = "/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters?limit=250";
	
	private static final String GETICP4BACLUSTER = "/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters/%s";
	
	private static final String PUTICP4BACLUSTER = "/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters/%s";
	
	private static final String GETROUTES = "/apis/route.openshift.io/v1/routes";
	
	//PATCH URL: 	<OSURL>/apis/route.openshift.io/v1/namespaces/<namespace>/routes/<route name>
	private static final String PATCHROUTE = "/apis/route.openshift.io/v1/namespaces/%s/routes/%s";
	/**
	 * Same path as PATCHROUTE and DELETEROUTE; only the HTTP method differs. Slots are namespace,
	 * then route name, as in every two-slot path here.
	 */
	private static final String GETROUTE = "/apis/route.openshift.io/v1/namespaces/%s/routes/%s";
	private static final String CREATEROUTE = "/apis/route.openshift.io/v1/namespaces/%s/routes";
	/**
	 * Nine %s slots in order: route name, namespace, six label values, then the target service
	 * name. Values are inserted unescaped, so none may contain a double quote or backslash.
	 * Passthrough hands TLS to the pod; the empty host lets the cluster assign one.
	 */
	private static final String CREATEROUTE_TLSPASSTHROUGH_BODY_STRING = "{\"kind\":\"Route\",\"apiVersion\":\"route.openshift.io/v1\",\"metadata\":{\"name\":\"%s\",\"namespace\":\"%s\",\"labels\":{\"app\":\"%s\",\"app.kubernetes.io/instance\":\"%s\",\"app.kubernetes.io/managed-by\":\"%s\",\"app.kubernetes.io/name\":\"%s\",\"release\":\"%s\",\"servicename\":\"%s\"}},\"spec\":{\"to\":{\"kind\":\"Service\",\"name\":\"%s\",\"weight\":100},\"tls\":{\"termination\":\"passthrough\",\"insecureEdgeTerminationPolicy\":\"Redirect\",\"certificate\":\"\",\"key\":\"\",\"caCertificate\":\"\",\"destinationCACertificate\":\"\"},\"host\":\"\",\"path\":\"\",\"port\":{\"targetPort\":\"https\"}}}";
	/**
	 * Same nine slots as the passthrough body, but TLS ends at the router. In both bodies the
	 * service must expose a port named "https", and plain HTTP is redirected to HTTPS.
	 */
	private static final String CREATEROUTE_TLSEDGE_BODY_STRING = "{\"kind\":\"Route\",\"apiVersion\":\"route.openshift.io/v1\",\"metadata\":{\"name\":\"%s\",\"namespace\":\"%s\",\"labels\":{\"app\":\"%s\",\"app.kubernetes.io/instance\":\"%s\",\"app.kubernetes.io/managed-by\":\"%s\",\"app.kubernetes.io/name\":\"%s\",\"release\":\"%s\",\"servicename\":\"%s\"}},\"spec\":{\"to\":{\"kind\":\"Service\",\"name\":\"%s\",\"weight\":100},\"tls\":{\"termination\":\"edge\",\"insecureEdgeTerminationPolicy\":\"Redirect\"},\"host\":\"\",\"path\":\"\",\"port\":{\"targetPort\":\"https\"}}}";

	/**
	 * Reads the status subresource rather than the whole route object.
	 */
	private static final String GETROUTESTATUS = "/apis/route.openshift.io/v1/namespaces/%s/routes/%s/status";
	
	private static final String DELETEROUTE = "/apis/route.openshift.io/v1/namespaces/%s/routes/%s";
	
	private static final String GETNETWORKPOLICY = "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies/%s";
	
	private static final String GETNETWORKPOLICIES = "/apis/networking.k8s.io/v1/networkpolicies";

	private static final String CREATENETWORKPOLICIES = "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies";

	private static final String DELETENETWORKPOLICY = "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies/%s";

	private static final String GETNETWORKPOLICIES_NAMESPACED = "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies";
	
	private static final String GETSECRET = "/api/v1/namespaces/%s/secrets/%s";
	
	private static final String GETSECRETS = "/api/v1/secrets";

	private static final String GETSECRETS_NAMESPACED = "/api/v1/namespaces/%s/secrets";
	
	private static final String CREATESECRET = "/api/v1/namespaces/%s/secrets";
	
	private static final String DELETESECRET = "/api/v1/namespaces/%s/secrets/%s";

	/**
	 * Three slots: secret name, key, value. stringData takes plain text and the server
	 * base64-encodes it. The namespace comes from the URL, not the body.
	 */
	private static final String CREATESECRET_BODY_STRING = "{ \"kind\": \"Secret\", \"apiVersion\": \"v1\", \"metadata\": { \"name\": \"%s\" }, \"stringData\": { \"%s\": \"%s\" } }";

	/**
	 * Same slots, but "data" requires the value already base64-encoded, or the server rejects it.
	 */
	private static final String CREATESECRET_BODY_BINARY = "{ \"kind\": \"Secret\", \"apiVersion\": \"v1\", \"metadata\": { \"name\": \"%s\" }, \"data\": { \"%s\": \"%s\" } }";

	private static final String PUTSECRET = "/api/v1/namespaces/%s/secrets/%s";

	private static final String GETCONFIGMAPS = "/api/v1/configmaps";
	
	private static final String GETCONFIGMAPS_NAMESPACED = "/api/v1/namespaces/%s/configmaps";

	private static final String GETCONFIGMAP = "/api/v1/namespaces/%s/configmaps/%s";

	private static final String CREATECONFIGMAP = "/api/v1/namespaces/%s/configmaps";
	
	private static final String DELETECONFIGMAP = "/api/v1/namespaces/%s/configmaps/%s";

	private static final String PUTCONFIGMAP = "/api/v1/namespaces/%s/configmaps/%s";

	private static final String GETSERVICES="/api/v1/services";

	private static final String GETSERVICES_NAMESPACED="/api/v1/namespaces/%s/services";

	private static final String CREATESERVICE="/api/v1/namespaces/%s/services";

	private static final String DELETESERVICE="/api/v1/namespaces/%s/services/%s";

	private static final String GETPODS = "/api/v1/pods";
	
	private static final String GETPODS_NAMESPACED = "/api/v1/namespaces/%s/pods";

	/**
	 * One path serves both GET and DELETE of a single pod, chosen by the HTTP method.
	 */
	private static final String GETDELETEPOD = "/api/v1/namespaces/%s/pods/%s";
	
	private static final String GETPROJECT = "/apis/project.openshift.io/v1/projects/%s";

	private static final String CREATEPROJECT = "/apis/project.openshift.io/v1/projectrequests";

	private static final String DELETEPROJECT = "/apis/project.openshift.io/v1/projects/%s";

	/**
	 * The argument is an SCC name, not a full role name: "anyuid" yields
	 * clusterroles/system:openshift:scc:anyuid. The same prefix applies to the cluster role
	 * binding paths below.
	 */
	private static final String GETCLUSTERROLE = "/apis/rbac.authorization.k8s.io/v1/clusterroles/system:openshift:scc:%s";

	private static final String GETROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s";

	private static final String CREATEROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings";
	
	private static final String DELETEROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s";
	
	private static final String UPDATEROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s";

	private static final String GETCLUSTERROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s";

	private static final String CREATECLUSTERROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings";
	
	private static final String DELETECLUSTERROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s";
	
	private static final String UPDATECLUSTERROLEBINDING = "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s";

	private static final String GETPERSISTENTVOLUMECLAIMS = "/api/v1/persistentvolumeclaims";

	private static final String GETPERSISTENTVOLUMECLAIMS_NAMESPACED = "/api/v1/namespaces/%s/persistentvolumeclaims";
	
	private static final String CREATEPERSISTENTVOLUMECLAIM = "/api/v1/namespaces/%s/persistentvolumeclaims";

	private static final String DELETEPERSISTENTVOLUMECLAIM = "/api/v1/namespaces/%s/persistentvolumeclaims/%s";

	private static final String GETPERSISTENTVOLUMECLAIMSTATUS = "/api/v1/namespaces/%s/persistentvolumeclaims/%s/status";

	private static final String GETDEPLOYMENTS = "/apis/apps/v1/deployments";

	private static final String GETDEPLOYMENTS_NAMESPACED = "/apis/apps/v1/namespaces/%s/deployments";
	
	private static final String CREATEDEPLOYMENT = "/apis/apps/v1/namespaces/%s/deployments";

	private static final String DELETEDEPLOYMENT = "/apis/apps/v1/namespaces/%s/deployments/%s";

	private static final String GETPIPELINES = "/apis/tekton.dev/v1/pipelines";

	private static final String GETPIPELINES_NAMESPACED = "/apis/tekton.dev/v1/namespaces/%s/pipelines";

	private static final String GETSTORAGECLASSES = "/apis/storage.k8s.io/v1/storageclasses";

	private static final String GETSCCS = "/apis/security.openshift.io/v1/securitycontextconstraints";

	private static HTTPResponseWrapper executePostRequest(ILog debug, boolean disableSSLCheck, String url, String bearerToken, String label, HttpEntity entity){
		 // Read once so the entry and exit logs are both written or both skipped, even if the log
		 // level changes mid-call.
		 final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		 // Elapsed time in the exit log covers request building, the read-only check and the HTTP
		 // call.
		 final long methodStartTime = System.currentTimeMillis();
		 HttpPost httpPost = new HttpPost(url);
		 if (isFineLoggable) {
			 debug.log(LogLevel.FINE, CLASSNAME, "executePostRequest", "> Entering - " + label + " - Post URL '" + httpPost + "'" );
		 }
		 try{
			 // Writes are refused while isOCPReadOnly is set; the check sits inside the try so the
			 // "< Exiting" log in finally still runs when the IllegalArgumentException is thrown.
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

	private static HTTPResponseWrapper executePutRequest(ILog debug, boolean disableSSLCheck, String url, String bearerToken, String label, HttpEntity entity){
		 final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		 				
		 final long methodStartTime = System.currentTimeMillis();
		 HttpPut httpPut = new HttpPut(url);
		 if (isFineLoggable) {
			 debug.log(LogLevel.FINE, CLASSNAME, "executePutRequest", "> Entering - " + label + " - Put URL '" + httpPut + "'" );
		 }
		 try{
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

	private static HTTPResponseWrapper executePatchRequest(ILog debug, boolean disableSSLCheck, String url, String bearerToken, String label, HttpEntity entity){
		 final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
 				
		 final long methodStartTime = System.currentTimeMillis();
		 HttpPatch httpPatch = new HttpPatch(url);
		 if (isFineLoggable) {
			 debug.log(LogLevel.FINE, CLASSNAME, "executePatchRequest", "> Entering - " + label + " - Patch URL '" + httpPatch + "'" );
		 }
		 try{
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
	
	private static HTTPResponseWrapper executeDeleteRequest(ILog debug, boolean disableSSLCheck, String url, String bearerToken, String label, HttpEntity entity){
		 final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
 				
		 final long methodStartTime = System.currentTimeMillis();
		 HttpDelete httpDelete = new HttpDelete(url);
		 if (isFineLoggable) {
			 debug.log(LogLevel.FINE, CLASSNAME, "executeDeleteRequest", "> Entering - " + label + " - Delete URL '" + httpDelete + "'" );
		 }
		 try{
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
	 * GETs carry no read-only check and pass a null entity, so reads keep working when
	 * isOCPReadOnly is true.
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

}
