/*
 * Indexes OpenShift routes from a RouteList JSON document so they can be found by namespace and
 * name, backing service, label or annotation. parse builds an instance, turns each item into a
 * Route via Route.parse with the namespace filter, and passes each kept route to addRoute, which
 * updates all four public index maps together. The lookup methods read those maps. The
 * one-argument forms use the default namespace and throw IllegalArgumentException while it is
 * null. getCPDRoute and getUMSSSORoute also branch on the CP4BA version given at construction.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Routes {

	/**
	 * Version given at construction. It selects the strategy in getCPDRoute and guards
	 * getUMSSSORoute.
	 */
	private CP4BAVERSION cp4baversion;
	/**
	 * Namespace used by the one-argument lookups; while it is null those lookups throw instead of
	 * searching.
	 */
	private String defaultNamespace;
	/**
	 * Namespace -> route name -> route; a later route with the same name in a namespace replaces
	 * the earlier one here.
	 */
	public Map<String, Map<String, Route>> routesByNameInNamespace = new HashMap<>();
	/**
	 * Namespace -> service name -> routes in the order they were added; routes with a null service
	 * are left out of this index.
	 */
	public Map<String, Map<String, List<Route>>> routesByServiceInNamespace = new HashMap<>();
	/**
	 * Namespace -> label key -> label value -> routes carrying that key/value pair.
	 */
	public Map<String, Map<String, Map<String, List<Route>>>> routesByLabelInNamespace = new HashMap<>();
	public Map<String, Map<String, Map<String, List<Route>>>> routesByAnnotationInNamespace = new HashMap<>();

	public static Routes parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) {
		String kind = json.has("kind") ? json.getString("kind") : null;
		String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
		// Rejects the input only when the kind differs from RouteList and the apiVersion also
		// differs from route.openshift.io/v1; matching either one is enough to continue.
		if (!"RouteList".equals(kind) && !"route.openshift.io/v1".equals(version)) {
			throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");
		}

		// The namespace filter doubles as the default namespace, so a null filter keeps every
		// namespace but leaves the one-argument lookups throwing until setDefaultNamespace is
		// called.
		Routes routes = new Routes(cp4baversion, namespaceFilter);

		// A missing items array yields an empty Routes rather than an error.
		JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
		int size = arr != null ? arr.length() : 0;

		for (int i = 0; i < size; i++) {
			JSONObject routeJSON = arr.getJSONObject(i);
			Route route = Route.parse(routeJSON, namespaceFilter);
			// Items for which Route.parse returns null are dropped.
			if (route != null) {
				routes.addRoute(route);
			}
		}

		return routes;
	}

	public Routes(CP4BAVERSION cp4baversion, String defaultNamespace) {
		this.cp4baversion = cp4baversion;
		this.defaultNamespace = defaultNamespace;
	}

	public void setDefaultNamespace(String defaultNamespace) {
		this.defaultNamespace = defaultNamespace;
	}

	/**
	 * Files the route into all four indexes, creating each namespace-level map on first use even
	 * when the route has no service, labels or annotations, so a namespace present in the by-name
	 * map is present in the other three as well. Adding the same route twice replaces its by-name
	 * entry but appends it again to the service, label and annotation lists.
	 */
	public void addRoute(Route route) {
		String routeNS = route.namespace;
		Map<String, Route> routesMapPerNamePerNamespace = routesByNameInNamespace.get(routeNS);
		if (routesMapPerNamePerNamespace == null) {
			routesMapPerNamePerNamespace = new HashMap<>();
			routesByNameInNamespace.put(routeNS, routesMapPerNamePerNamespace);
		}
		routesMapPerNamePerNamespace.put(route.name, route);

		Map<String, List<Route>> routesMapPerServicePerNamespace = routesByServiceInNamespace.get(routeNS);
		if (routesMapPerServicePerNamespace == null) {
			routesMapPerServicePerNamespace = new HashMap<>();
			routesByServiceInNamespace.put(routeNS, routesMapPerServicePerNamespace);
		}
		if (route.service != null) {
			List<Route> routes = routesMapPerServicePerNamespace.get(route.service);
			if (routes == null) {
				routes = new ArrayList<>();
				routesMapPerServicePerNamespace.put(route.service, routes);
			}
			routes.add(route);
		}

		Map<String, Map<String, List<Route>>> routesMapByLabelInNamespace = routesByLabelInNamespace.get(routeNS);
		if (routesMapByLabelInNamespace == null) {
			routesMapByLabelInNamespace = new HashMap<>();
			routesByLabelInNamespace.put(routeNS, routesMapByLabelInNamespace);
		}

		// Each label pair files the route under key then value; for example labels {app: gitea}
		// put it in routesMapByLabelInNamespace["app"]["gitea"]. route.labels must be non-null.
		Iterator<Entry<String, String>> labelsIter = route.labels.entrySet().iterator();
		while (labelsIter.hasNext()) {
			Entry<String, String> entry = labelsIter.next();
			Map<String, List<Route>> routesPerLabel = routesMapByLabelInNamespace.get(entry.getKey());
			if (routesPerLabel == null) {
				routesPerLabel = new HashMap<>();
				routesMapByLabelInNamespace.put(entry.getKey(), routesPerLabel);
			}
			List<Route> routesByLabelPerKeyAndLabel = routesPerLabel.get(entry.getValue());
			if (routesByLabelPerKeyAndLabel == null) {
				routesByLabelPerKeyAndLabel = new ArrayList<>();
				routesPerLabel.put(entry.getValue(), routesByLabelPerKeyAndLabel);
			}
			routesByLabelPerKeyAndLabel.add(route);
		}

		Map<String, Map<String, List<Route>>> routesMapByAnnotationInNamespace = routesByAnnotationInNamespace
				.get(routeNS);
		if (routesMapByAnnotationInNamespace == null) {
			routesMapByAnnotationInNamespace = new HashMap<>();
			routesByAnnotationInNamespace.put(routeNS, routesMapByAnnotationInNamespace);
		}

		// Annotations are indexed the same way as labels; route.annotations must be non-null.
		Iterator<Entry<String, String>> annotationsIter = route.annotations.entrySet().iterator();
		while (annotationsIter.hasNext()) {
			Entry<String, String> entry = annotationsIter.next();
			Map<String, List<Route>> routesPerAnnotation = routesMapByAnnotationInNamespace.get(entry.getKey());
			if (routesPerAnnotation == null) {
				routesPerAnnotation = new HashMap<>();
				routesMapByAnnotationInNamespace.put(entry.getKey(), routesPerAnnotation);
			}
			List<Route> routesByAnnotationPerKeyAndValue = routesPerAnnotation.get(entry.getValue());
			if (routesByAnnotationPerKeyAndValue == null) {
				routesByAnnotationPerKeyAndValue = new ArrayList<>();
				routesPerAnnotation.put(entry.getValue(), routesByAnnotationPerKeyAndValue);
			}
			routesByAnnotationPerKeyAndValue.add(route);
		}
	}

	/**
	 * Looks the name up in the default namespace; an unknown name or namespace gives null.
	 */
	public Route getRoute(String name) {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getRouteByName(defaultNamespace, name);
	}

	public Route getRouteByName(String namespace, String name) {
		Map<String, Route> routesPerNameInNamespace = routesByNameInNamespace.get(namespace);
		if (routesPerNameInNamespace == null) {
			return null;
		}
		return routesPerNameInNamespace.get(name);
	}

	/**
	 * Prints every route for the service to standard output, then returns the first one added, or
	 * null when the namespace or service has none.
	 */
	public Route getRouteByServiceName(String namespace, String serviceName) {
		Map<String, List<Route>> routesPerServiceNameInNamespace = routesByServiceInNamespace.get(namespace);
		if (routesPerServiceNameInNamespace == null) {
			return null;
		}
		List<Route> routes = routesPerServiceNameInNamespace.get(serviceName);
		if (routes != null) {
			for (Route route : routes) {
				System.out.println(route);
			}
		}
		if (routes == null || routes.size() <= 0) {
			return null;
		}
		return routes.get(0);
	}

	public List<Route> getRoutesByAnnotation(String annotationKey, String annotationValue) {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getRoutesByAnnotation(defaultNamespace, annotationKey, annotationValue);
	}

	/**
	 * When found, returns the stored list itself, so changes made by the caller alter the index;
	 * an unknown namespace, key or value gives a fresh empty list.
	 */
	public List<Route> getRoutesByAnnotation(String namespace, String annotationKey, String annotationValue) {
		Map<String, Map<String, List<Route>>> routesInNamespace = routesByAnnotationInNamespace.get(namespace);
		if (routesInNamespace == null) {
			return new ArrayList<>();
		}
		Map<String, List<Route>> routesForKey = routesInNamespace.get(annotationKey);
		if (routesForKey == null) {
			return new ArrayList<>();
		}
		List<Route> routes = routesForKey.get(annotationValue);
		if (routes == null) {
			return new ArrayList<>();
		}
		return routes;
	}

	public List<Route> getRoutesByLabel(String labelKey, String labelValue) {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getRoutesByLabel(defaultNamespace, labelKey, labelValue);
	}

	/**
	 * Works like getRoutesByAnnotation, but the value may be a pattern; labelValue must be
	 * non-null because contains is called on it.
	 */
	public List<Route> getRoutesByLabel(String namespace, String labelKey, String labelValue) {
		Map<String, Map<String, List<Route>>> routesInNamespace = routesByLabelInNamespace.get(namespace);
		if (routesInNamespace == null) {
			return new ArrayList<>();
		}
		Map<String, List<Route>> routesForKey = routesInNamespace.get(labelKey);
		if (routesForKey == null) {
			return new ArrayList<>();
		}
		List<Route> routes = null;
		// A value containing '*' is used as a regular expression; the routes of every matching label value are returned
		if (labelValue.contains("*")) {
			// Matching uses find(), so the pattern only has to match part of a label value. For
			// example, ".*gitea.*" matches "my-gitea-app". A value without '*', such as "gitea.+",
			// is looked up literally.
			Pattern pattern = Pattern.compile(labelValue, Pattern.MULTILINE);
			routes = new ArrayList<>();
			Iterator<String> labels = routesForKey.keySet().iterator();
			while (labels.hasNext()) {
				String key = labels.next();
				Matcher matcher = pattern.matcher(key);
				if (matcher.find()) {
					// Routes from every matching value are concatenated into a new list in HashMap
					// key order, so their order across different values is unspecified.
					routes.addAll(routesForKey.get(key));
				}
			}
		} else {
			// The literal lookup returns the stored list itself, not a copy.
			routes = routesForKey.get(labelValue);
		}
		if (routes == null) {
			return new ArrayList<>();
		}
		return routes;
	}

	/**
	 * Always searches ibm-common-services, whatever the default namespace is.
	 */
	public Route getCPConsoleRoute() {
		return getCPConsoleRoute("ibm-common-services");
	}

	/**
	 * Scans the icp-management-ingress service's routes in the order they were added and returns
	 * the first accepted one whose name starts with cp-console, or null.
	 */
	public Route getCPConsoleRoute(String namespace) {
		Map<String, List<Route>> routesPerService = routesByServiceInNamespace.get(namespace);
		if (routesPerService == null) {
			return null;
		}
		List<Route> routes = routesPerService.get("icp-management-ingress");
		if (routes == null || routes.size() < 1) {
			return null;
		}
		for (int i = 0; i < routes.size(); i++) {
			Route route = routes.get(i);
			if (route.isAccepted() && route.name.startsWith("cp-console")) {
				return route;
			}
		}
		return null;
	}

	public Route getCPDRoute() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getCPDRoute(defaultNamespace);
	}

	/**
	 * Returns an accepted route chosen by version-dependent rules, or null when nothing qualifies.
	 */
	public Route getCPDRoute(String namespace) {
		// Only 21.0.2 is looked up by annotation; other versions match on the route name
		if (cp4baversion != CP4BAVERSION.CP4BA21_0_2) {
			Map<String, Route> routesInNamespace = routesByNameInNamespace.get(namespace);
			if (routesInNamespace == null) {
				return null;
			}
			// Entries come in HashMap order, so when several accepted route names contain cpd,
			// which one is returned does not follow insertion order.
			Iterator<Entry<String, Route>> iter = routesInNamespace.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Route> entry = iter.next();
				if (entry.getKey().contains("cpd") && entry.getValue().isAccepted()) {
					return entry.getValue();
				}
			}
			return null;
		}

		Map<String, Map<String, List<Route>>> routesInNamespacePerAnnotation = routesByAnnotationInNamespace
				.get(namespace);
		if (routesInNamespacePerAnnotation == null) {
			return null;
		}
		Map<String, List<Route>> routesForKey = routesInNamespacePerAnnotation
				.get("operator-sdk/primary-resource");
		// With no operator-sdk/primary-resource annotation in the namespace, this falls back to
		// the same name scan used for other versions; the by-name map is non-null here because
		// addRoute creates it together with the annotation map.
		if (routesForKey == null) {
			Iterator<Entry<String, Route>> iter = routesByNameInNamespace.get(namespace).entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Route> entry = iter.next();
				if (entry.getKey().contains("cpd") && entry.getValue().isAccepted()) {
					return entry.getValue();
				}

			}
			return null;
		} else {

			// Only routes whose annotation value is ibm-cp4ba/iaf-zen-cpdservice are considered,
			// and the first accepted one in insertion order wins.
			List<Route> routes = routesForKey.get("ibm-cp4ba/iaf-zen-cpdservice");
			if (routes == null || routes.size() < 1) {
				return null;
			}
			for (int i = 0; i < routes.size(); i++) {
				if (routes.get(i).isAccepted()) {
					return routes.get(i);
				}
			}
			return null;
		}
	}

	/**
	 * Needs a default namespace; the version check happens in the namespace form.
	 */
	public Route getUMSSSORoute() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		} else {
			return getUMSSSORoute(defaultNamespace);
		}
	}

	/**
	 * Throws when the configured version is newer than 21.0.2; otherwise this is a plain lookup of
	 * icp4adeploy-ums-sso-route by name.
	 */
	public Route getUMSSSORoute(String namespace) {
		if (cp4baversion.isNewerThan(CP4BAVERSION.CP4BA21_0_2)) {
			throw new IllegalArgumentException("This is only supported for CP4BA 21.0.2");
		}
		return getRouteByName(namespace, "icp4adeploy-ums-sso-route");
	}

	public Route getNavigatorRoute() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getNavigatorRoute(defaultNamespace);
	}

	public Route getNavigatorRoute(String namespace) {
		return getRouteByName(namespace, "icp4adeploy-navigator-route");
	}

	public Route getGraphQLRoute() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getGraphQLRoute(defaultNamespace);
	}

	public Route getCMISRoute() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getCMISRoute(defaultNamespace);
	}

	public Route getCMISRoute(String namespace) {
		return getRouteByName(namespace, "icp4adeploy-cmis-route");
	}

	public Route getGraphQLRoute(String namespace) {
		return getRouteByName(namespace, "icp4adeploy-graphql-route");
	}

	public Route getCPEStatelessRoute() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getCPEStatelessRoute(defaultNamespace);
	}

	public Route getCPEStatelessRoute(String namespace) {
		return getRouteByName(namespace, "icp4adeploy-cpe-stateless-route");
	}

	public Route getCPEStatelessRouteByServiceName() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getCPEStatelessRouteByServiceName(defaultNamespace);
	}

	/**
	 * Goes through getRouteByServiceName, so it also prints the matching routes before returning
	 * the first one.
	 */
	public Route getCPEStatelessRouteByServiceName(String namespace) {
		return getRouteByServiceName(namespace, "icp4adeploy-cpe-stateless-svc");
	}

	public Route getBAWAuthoringRoute() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getBAWAuthoringRoute(defaultNamespace);
	}

	public Route getBAWAuthoringRoute(String namespace) {
		return getRouteByName(namespace, "icp4adeploy-workflow-authoring-baw-server");
	}

	public Route getBAIBPCRoute() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getBAIBPCRoute(defaultNamespace);
	}

	public Route getBAIBPCRoute(String namespace) {
		return getRouteByName(namespace, "icp4adeploy-bai-business-performance-center-route");
	}

	public Route getElasticSearchRoute() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getElasticSearchRoute(defaultNamespace);
	}

	public Route getElasticSearchRoute(String namespace) {
		return getRouteByName(namespace, "iaf-system-es");
	}

	public Route getElasticSearchRouteByServiceName() {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getElasticSearchRouteByServiceName(defaultNamespace);
	}

	/**
	 * Also prints the routes of the service through getRouteByServiceName.
	 */
	public Route getElasticSearchRouteByServiceName(String namespace) {
		return getRouteByServiceName(namespace, "iaf-system-elasticsearch-es");
	}

	/**
	 * Uses the fixed namespace ibm-ads-ml-service instead of the default namespace.
	 */
	public Route getOPSRoute() {
		return getOPSRoute("ibm-ads-ml-service");
	}

	public Route getOPSRoute(String namespace) {
		return getRouteByName(namespace, "ads-ml-service-service");
	}

	/**
	 * Returns the first route whose app label value contains gitea, in the label map's key order,
	 * or null; getRoutesByLabel returns an empty list rather than null when nothing matches.
	 */
	public Route getGiteaRoute(String namespace) {
		List<Route> giteaRoutes = getRoutesByLabel(namespace, "app", ".*gitea.*");
		if (giteaRoutes != null && !giteaRoutes.isEmpty()) {
			return giteaRoutes.get(0);
		}
		return null;
	}
}
