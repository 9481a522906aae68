package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ACTION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;

public class OCPManagerUtil extends Constants {
	/**
	 * When true, every create, update, replace, delete and patch returns without sending an HTTP
	 * request.
	 */
	public static boolean isOCPReadOnly = false;
	public static final String CLASSNAME = OCPManagerUtil.class.getName();
	
	private static CP4BAVERSION VERSION = CP4BAVERSION.CP4BA21_0_2;
	/**
	 * When true, getRoutes and getRoute read JSON from a local file chosen by VERSION instead of
	 * calling the API.
	 */
	private static boolean readFromLocal = false;


	public static ConfigMap createConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, JSONObject body) {
		if (isOCPReadOnly) {
			// Falls back to an empty name when metadata.name is missing, so the error object can
			// still be built.
			String configmapName = !body.has("metadata") || !body.getJSONObject("metadata").has("name") ? "" :	body.getJSONObject("metadata").getString("name");
			
			log.log(LogLevel.WARNING, CLASSNAME, "createConfigMap", "OCP access is set to read-only, will not create ConfigMap '" + configmapName + "'");
			SysOut.println("OCP access is set to read-only, will not create ConfigMap");
			return new ConfigMap(ACTION.CREATE, configmapName, namespace, "OCP access is set to read-only, will not create ConfigMap");
		}
		else {
			HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
			// ocpBaseUrl becomes part of the format pattern, so it must not contain a '%'.
			String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/configmaps", namespace);
			JSONObject configMapJSON = null;

			HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create ConfigMap", httpEntity);
			// Only 201 counts as success; any other code, 200 included, yields an error ConfigMap.
			if (response.getResponseCode() == 201) {
				if (response.isJSON()) {
					configMapJSON = response.getAsJSONObject();
					
					// The result is built from the server's response, not from the request body.
					ConfigMap configMap = ConfigMap.parse(ACTION.CREATE, null, configMapJSON, namespace);
					return configMap;
				} else {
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
		// Without pending updates no request is made and the same instance comes back.
		if (!configMap.isUpdated()) {
			return configMap;
		}
		
		if (isOCPReadOnly) {			
			log.log(LogLevel.WARNING, CLASSNAME, "updateConfigMap", "OCP access is set to read-only, will not update ConfigMap '" + configMap.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not update ConfigMap '" + configMap.getName() + "'");
			configMap.setErrorMessage("OCP access is set to read-only, will not update ConfigMap '" + configMap.getName() + "'");
			return configMap;
		} else {
			// PUT replaces the whole object, so getPutData must hold the complete ConfigMap; a
			// stale resourceVersion yields a 409, which lands in the error branch.
			HttpEntity httpEntity = new StringEntity(configMap.getPutData(), ContentType.APPLICATION_JSON);			
			String url = ocpBaseUrl + (String.format("/api/v1/namespaces/%s/configmaps/%s", configMap.getNamespace(), configMap.getName())); 
			JSONObject configMapJSON = null;

			HTTPResponseWrapper response = executePutRequest(log, disableSSLCheck, url, ocpBearerToken, "Update ConfigMap", httpEntity);		
			if (response.getResponseCode() == 200) {
				if (response.isJSON()) {
					configMapJSON = response.getAsJSONObject();
					
					return  ConfigMap.parse(ACTION.UPDATE, null, configMapJSON, configMap.getNamespace());
				} else return new ConfigMap(ACTION.UPDATE, configMap.getName(), configMap.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				
			} else {
				return new ConfigMap(ACTION.UPDATE, configMap.getName(), configMap.getNamespace(), "Response code is not 200 - " + response);
			}
		}
	}
	
	public static ConfigMap replaceConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, ConfigMap configMap) {
		// Gated by isModified, whereas updateConfigMap checks isUpdated.
		if (!configMap.isModified()) {
			return configMap;
		}
		
		
		if (isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "replaceConfigMap", "OCP access is set to read-only, will not replace config map '" + configMap.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not replace config map '" + configMap.getName() + "'");
			configMap.setErrorMessage("OCP access is set to read-only, will not replace ConfigMap '" + configMap.getName() + "'");
			return configMap;
		} else {
			HttpEntity httpEntity = new StringEntity(configMap.getPutData(), ContentType.APPLICATION_JSON);			
			String url = ocpBaseUrl + (String.format("/api/v1/namespaces/%s/configmaps/%s", configMap.getNamespace(), configMap.getName())); 
			JSONObject configMapJSON = null;

			HTTPResponseWrapper response = executePutRequest(log, disableSSLCheck, url, ocpBearerToken, "Update ConfigMap", httpEntity);		
			if (response.getResponseCode() == 200) {
				if (response.isJSON()) {
					configMapJSON = response.getAsJSONObject();
					
					// The existing ConfigMap is passed to parse, whereas updateConfigMap passes
					// null.
					return  ConfigMap.parse(ACTION.UPDATE, configMap, configMapJSON, configMap.getNamespace());
				} else return new ConfigMap(ACTION.UPDATE, configMap.getName(), configMap.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				
			} else {
				return new ConfigMap(ACTION.UPDATE, configMap.getName(), configMap.getNamespace(), "Response code is not 200 - " + response);
			}
		}
	}
	
	public static ConfigMap deleteConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, ConfigMap configMap) {
		// Delete has no change check; read-only mode sets the error message on the same instance.
		if (isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteConfigMap", "OCP access is set to read-only, will not delete ConfigMap '" + configMap.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not delete ConfigMap '" + configMap.getName() + "'");
			configMap.setErrorMessage("OCP access is set to read-only, will not delete ConfigMap '" + configMap.getName() + "'");
			return configMap;
		} else {
			String url = ocpBaseUrl + (String.format("/api/v1/namespaces/%s/configmaps/%s", configMap.getNamespace(), configMap.getName())); 					
			JSONObject configMapJSON = null;
			
			HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete ConfigMap", null);		
			// Only 200 counts as success; any other status yields an error ConfigMap.
			if (response.getResponseCode() == 200) {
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
		Routes routes = getRoutes(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, defaultNamespace, clusterName);
		// Services are attached after parsing, even when the Routes object carries an error.
		routes.setService(services);
		
		return routes;
	}
	
	public static Routes getRoutes(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, final String defaultNamespace, String clusterName) {
		JSONObject routesJSON = null;
		
		try {

			if (!readFromLocal) {
				// This endpoint lists routes in all namespaces, so the token needs cluster-wide
				// list rights; defaultNamespace only reaches the parser.
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, ocpBaseUrl + "/apis/route.openshift.io/v1/routes", ocpBearerToken, "Get Routes");				

				if (response.getResponseCode() != 200) {
					return new Routes(cp4baversion, defaultNamespace, defaultNamespace, "Response code is not 200 - " + response);
				}
				
				if (response.isJSON()) {
					routesJSON = response.getAsJSONObject();						
				} else return new Routes(cp4baversion, defaultNamespace, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

			} else {
				String filename = (VERSION == CP4BAVERSION.CP4BA21_0_2 ? "routes_2102.json" : "routes_2103.json");
				routesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + filename));
			}		
		} catch (Exception e) {
			return new Routes(cp4baversion, defaultNamespace, defaultNamespace, "Error retrieving Routes - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		
		// Parsing happens outside the try, so an exception here propagates instead of becoming an
		// error Routes.
		Routes routes = Routes.parse(cp4baversion, routesJSON, defaultNamespace, clusterName);
		return routes;
	}

	
	public static Route getRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, final String defaultNamespace, String routeName) {
		JSONObject routeJSON = null;
		
		try {

			if (!readFromLocal) {
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, String.format(ocpBaseUrl + "/apis/route.openshift.io/v1/namespaces/%s/routes/%s", defaultNamespace, routeName), ocpBearerToken, "Get Route");				

				if (response.getResponseCode() != 200) {
					// A 404 is kept apart from other failures and builds the Route through the
					// boolean constructor rather than with an error message.
					if (response.getResponseCode() == 404) {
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
		
		// Outside the try, so a parse failure propagates to the caller.
		Route route = Route.parse(ACTION.GET, null, routeJSON, defaultNamespace);
		return route;
	}

	/**
	 * Unlike the ConfigMap methods, read-only mode returns the route untouched with no error
	 * message, and HTTP failures throw RuntimeException instead of returning an error object.
	 */
	public static Route patchRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, Route route, String patchBody) {
		if (isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "patchRoute", "OCP access is set to read-only, will not patch route '" + route.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not patch route '" + route.getName() + "'");
			return route;
		} else {
			JSONObject routeJSON = null;			
						
			HTTPResponseWrapper response = executePatchRequest(log, disableSSLCheck, 
					ocpBaseUrl + (String.format("/apis/route.openshift.io/v1/namespaces/%s/routes/%s",route.getNamespace(),route.getName())),
					ocpBearerToken, "Patch Route", new StringEntity(patchBody,	ContentType.create("application/json-patch+json", StandardCharsets.UTF_8)));		
			if (response.getResponseCode() == 200) {
				if (response.isJSON()) {
					routeJSON = response.getAsJSONObject();
					// The value returned by parse is discarded; the route passed in is what gets
					// returned.
					Route.parse(ACTION.UPDATE, route, routeJSON);
					return route;
				} else throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				
			} else {
				throw new RuntimeException("Response code is not 200 - " + response);
			}
		}
	}
	
	public static Route createRoute(ILog log, boolean disableSSLCheck, Routes routes, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, String clusterName, String routeName, String app, String serviceName, Route.TLSTERMINATIONTYPE tlsTerminationType, boolean waitToBeAccepted) {
		
		String bodyTemplate;
		// Only EDGE and PATTHROUGH are supported; any other type throws before a request is sent.
		if (tlsTerminationType == Route.TLSTERMINATIONTYPE.EDGE) {
			// Edge termination ends TLS at the router and Redirect sends plain HTTP to HTTPS; the
			// empty host lets OpenShift generate one. The service needs a port named https.
			bodyTemplate = "{\"kind\":\"Route\",\"apiVersion\":\"route.openshift.io/v1\",\"metadata\":{\"name\":\"%s\",\"namespace\":\"%s\",\"labels\":{\"app\":\"%s\",\"app.kubernetes.io/instance\":\"%s\",\"app.kubernetes.io/managed-by\":\"%s\",\"app.kubernetes.io/name\":\"%s\",\"release\":\"%s\",\"servicename\":\"%s\"}},\"spec\":{\"to\":{\"kind\":\"Service\",\"name\":\"%s\",\"weight\":100},\"tls\":{\"termination\":\"edge\",\"insecureEdgeTerminationPolicy\":\"Redirect\"},\"host\":\"\",\"path\":\"\",\"port\":{\"targetPort\":\"https\"}}}";
		} else if (tlsTerminationType == Route.TLSTERMINATIONTYPE.PATTHROUGH) {
			// Passthrough hands TLS to the pod, so the certificate fields stay empty.
			bodyTemplate = "{\"kind\":\"Route\",\"apiVersion\":\"route.openshift.io/v1\",\"metadata\":{\"name\":\"%s\",\"namespace\":\"%s\",\"labels\":{\"app\":\"%s\",\"app.kubernetes.io/instance\":\"%s\",\"app.kubernetes.io/managed-by\":\"%s\",\"app.kubernetes.io/name\":\"%s\",\"release\":\"%s\",\"servicename\":\"%s\"}},\"spec\":{\"to\":{\"kind\":\"Service\",\"name\":\"%s\",\"weight\":100},\"tls\":{\"termination\":\"passthrough\",\"insecureEdgeTerminationPolicy\":\"Redirect\",\"certificate\":\"\",\"key\":\"\",\"caCertificate\":\"\",\"destinationCACertificate\":\"\"},\"host\":\"\",\"path\":\"\",\"port\":{\"targetPort\":\"https\"}}}";			
		} else {
			throw new IllegalArgumentException("TLS termination type '" + tlsTerminationType.label + "' is not supported when creating a route");
		}
		
		// The nine placeholders are filled in order: clusterName fills the instance, managed-by
		// and name labels, the version label goes into release, and serviceName fills both the
		// servicename label and spec.to.name. Values are inserted raw, so a quote or backslash in
		// any of them makes the JSON parse below fail.
		String body = String.format(bodyTemplate, routeName, namespace, app, clusterName, clusterName, clusterName, cp4baversion.getLabel(), serviceName, serviceName);
		JSONObject bodyJSON = new JSONObject(body);
		
		Route route = createRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, bodyJSON);
		// Null here only comes from read-only mode in the lower-level createRoute.
		if (route == null) return null;
		
		// Polls at most 20 times with a 1 s sleep, so about 20 s plus request time; when
		// waitToBeAccepted is false the body never runs.
		for (int counter = 0; waitToBeAccepted && !route.isAccepted() && counter < 20; counter++) {
			try {
				Thread.sleep(1000l);						
			} catch (InterruptedException e) { }
			
			// getRoute returns a fresh object whose action is GET, so updateFlags resets it to
			// CREATE once the route is accepted; a route that is never accepted is returned as
			// last fetched.
			route = getRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, routeName);
			if (route.isAccepted()) {
				route.updateFlags(ACTION.CREATE, true, false);
			}
		}
		
		// Only successful routes are added to the caller's collection, so a failed create leaves
		// routes unchanged.
		if (route!=null) {
			if (route.isSuccess()) {
				routes.addRoute(route);
			}
		}
								
		return route;
	}
	
	
	// does not wait for the route to be accepted, only returns the route object
	public static Route createRoute(ILog log, boolean disableSSLCheck, Routes routes, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String routeName, String namespace, Service service) {
		JSONObject metadata = new JSONObject();
		metadata.put("name", routeName);
		metadata.put("namespace", namespace);

		JSONObject labelsObj = new JSONObject();
		Map<String, String> labels = service.getLabels();
		Iterator<Map.Entry<String, String>> iter = labels.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> label = iter.next();
			labelsObj.put(label.getKey(), label.getValue());
		}
		
		// The labels key is left out entirely when the service has no labels, rather than sent as
		// an empty object.
		if (!labels.isEmpty()) {
			metadata.put("labels", labelsObj);
		}
	
		JSONObject to = new JSONObject();
		to.put("kind", "Service");
		to.put("name", service.getName());
		
		JSONObject port = new JSONObject();
		port.put("targetPort", service.getNameOfOnlyPort());
	
		JSONObject spec = new JSONObject();
		spec.put("to", to);
		// An explicit null tls gives a plain HTTP route without TLS termination.
		spec.put("tls", JSONObject.NULL);
		spec.put("port", port);
		
		JSONObject root = new JSONObject();
		root.put("kind", "Route");
		root.put("apiVersion", "route.openshift.io/v1");
		root.put("metadata", metadata);
		root.put("spec", spec);

		Route route = createRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, root);
		
		if (route!=null) {
			if (route.isSuccess()) {
				routes.addRoute(route);
			}
		}
								
		return route;
	}
	
	/**
	 * Unlike createConfigMap, read-only mode returns null here instead of an object carrying an
	 * error message.
	 */
	public static Route createRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, JSONObject body) {
		if (isOCPReadOnly) {
			String routeName = !body.has("metadata") || !body.getJSONObject("metadata").has("name") ? "" :	body.getJSONObject("metadata").getString("name");
			
			log.log(LogLevel.WARNING, CLASSNAME, "createRoute", "OCP access is set to read-only, will not create route '" +  routeName + "'");
			SysOut.println("OCP access is set to read-only, will not create route '" +  routeName + "'");
			return null;
		}
		else {
			HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
			String url = String.format(ocpBaseUrl + "/apis/route.openshift.io/v1/namespaces/%s/routes", namespace);
			JSONObject configMapJSON = null;

			HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Route", httpEntity);
			// Only 201 counts as success.
			if (response.getResponseCode() == 201) {
				if (response.isJSON()) {
					configMapJSON = response.getAsJSONObject();
					
					Route route = Route.parse(ACTION.CREATE, null, configMapJSON, namespace);
					return route;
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

}
