/*
 * Builds and queries an in-memory index of OpenShift routes read from a RouteList JSON document.
 * parse creates an instance and passes each parsed item to addRoute, which files the route into
 * four namespace-keyed maps: by name, by target service, by label key and value, and by annotation
 * key and value. Lookup methods read those maps, and overloads without a namespace use the default
 * namespace and throw if it is unset. Several getters build the expected route or service name
 * from the cluster name or pick it by CP4BA version. An optional Services set fills in each
 * route's internal service hostname, either when the route is added or later through setService.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Routes extends AbstractListType {

    /**
     * Used only by the overloads that take no namespace argument; while null, those overloads
     * throw IllegalArgumentException.
     */
    private String defaultNamespace;
    /**
     * Prefix for the route and service names built by the product-specific getters, e.g. "demo"
     * gives "demo-navigator-route".
     */
    private String cp4baClusterName;
    /**
     * Namespace to route name to route; adding a second route with the same name in the same
     * namespace replaces the first here.
     */
    public Map<String, Map<String, Route>> routesByNameInNamespace;
    /**
     * Namespace to target service name to the routes for that service, in the order added; routes
     * whose service field is null get no entry.
     */
    public Map<String, Map<String, List<Route>>> routesByServiceInNamespace;
    /**
     * Namespace to label key to label value to routes, so one route appears once under each of its
     * labels.
     */
    public Map<String, Map<String, Map<String, List<Route>>>> routesByLabelInNamespace;
    /**
     * Same three-level layout as the label index, filled from each route's annotations.
     */
    public Map<String, Map<String, Map<String, List<Route>>>> routesByAnnotationInNamespace;
    /**
     * Null until setService is called; while null, addRoute leaves service hostnames unset.
     */
    private Services services;

    /**
     * Accepts the document when either the kind or the apiVersion matches, so an object with
     * apiVersion "route.openshift.io/v1" but no "items" array yields an empty Routes. Any other
     * document throws IllegalArgumentException naming both values.
     */
    public static Routes parse(CP4BAVERSION cp4baVersion, JSONObject json, String defaultNamespace, String cp4baClusterName) {
        String kind = (json.has("kind") ?  json.getString("kind") : null);
        String version = (json.has("apiVersion") ?  json.getString("apiVersion") : null);
        if ("RouteList".equals(kind) || "route.openshift.io/v1".equals(version)) {
            Routes routes = new Routes(cp4baVersion, defaultNamespace, cp4baClusterName);
            JSONArray arr = (json.has("items") ?  json.getJSONArray("items") : null);
            int size = (arr != null ? arr.length() : 0);
            for (int i = 0; i < size; i++) {
                JSONObject routeJSON = arr.getJSONObject(i);
                // Items for which Route.parse returns null are skipped rather than indexed.
                Route route = Route.parse(ACTION.GET, null, routeJSON, defaultNamespace);
                if (route != null) {
                    routes.addRoute(route);
                }
            }
            return routes;
        } else {
            throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");
        }
    }

    /**
     * Starts with four empty indexes and no Services; routes are added afterwards through
     * addRoute.
     */
    public Routes(CP4BAVERSION cp4baVersion, String defaultNamespace, String cp4baClusterName) {
        super(cp4baVersion);
        this.routesByNameInNamespace = new HashMap<>();
        this.routesByServiceInNamespace = new HashMap<>();
        this.routesByLabelInNamespace = new HashMap<>();
        this.routesByAnnotationInNamespace = new HashMap<>();
        this.defaultNamespace = defaultNamespace;
        this.cp4baClusterName = cp4baClusterName;
    }

    /**
     * Same empty state as the other constructor; the error message is only handed to the parent
     * constructor.
     */
    public Routes(CP4BAVERSION cp4baVersion, String defaultNamespace, String cp4baClusterName, String errorMessage) {
        super(cp4baVersion, errorMessage);
        this.routesByNameInNamespace = new HashMap<>();
        this.routesByServiceInNamespace = new HashMap<>();
        this.routesByLabelInNamespace = new HashMap<>();
        this.routesByAnnotationInNamespace = new HashMap<>();
        this.defaultNamespace = defaultNamespace;
        this.cp4baClusterName = cp4baClusterName;
    }

    /**
     * Only changes which namespace the namespace-less overloads query; already indexed routes are
     * not moved.
     */
    public void setDefaultNamespace(String namespace) {
        this.defaultNamespace = namespace;
    }

    /**
     * Route names are built from this value at lookup time, so a change applies to every later
     * getter call without re-indexing.
     */
    public void setClusterName(String clusterName) {
        this.cp4baClusterName = clusterName;
    }

    /**
     * Fills in hostnames for routes added before a Services set was available; routes added
     * afterwards get theirs in addRoute. Only routes in the service index are visited, so a route
     * with a null service field is never updated here.
     */
    public void setService(Services services) {
        this.services = services;

        Iterator<Map.Entry<String, Map<String, List<Route>>>> iter = routesByServiceInNamespace.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Map<String, List<Route>>> namespaceEntry = iter.next();
            Iterator<Map.Entry<String, List<Route>>> serviceIter = namespaceEntry.getValue().entrySet().iterator();
            while (serviceIter.hasNext()) {
                Map.Entry<String, List<Route>> serviceEntry = serviceIter.next();
                Service service = services.getService(namespaceEntry.getKey(), serviceEntry.getKey());

                List<Route> routes = serviceEntry.getValue();
                for (Route r: routes) {
                    // A service missing from the Services set leaves the routes' existing hostname
                    // unchanged.
                    if (service != null) {
                        r.setServiceHostname(service.getInternalHostName());
                    }
                }

            }
        }
    }

    /**
     * Every call creates the namespace entry in all four indexes, even for a route with no
     * service, labels or annotations. Lookups further down rely on this, since a namespace present
     * in one map is present in all. The name index overwrites by name, but the other three append,
     * so adding the same route twice lists it twice there. The labels and annotations maps must be
     * non-null.
     */
    public void addRoute(Route route) {
        // The lookup uses getNamespace and getServiceName, while the indexing below reads the
        // namespace and service fields directly.
        if (services != null) {
            Service service = services.getService(route.getNamespace(), route.getServiceName());
            if (service != null) {
                route.setServiceHostname(service.getInternalHostName());
            }
        }

        // For routesByNameInNamespace
        String routeNS = route.namespace;
        Map<String, Route> routesMapPerNamePerNamespace = routesByNameInNamespace.get(routeNS);
        if (routesMapPerNamePerNamespace == null) {
            routesMapPerNamePerNamespace = new HashMap<>();
            routesByNameInNamespace.put(routeNS, routesMapPerNamePerNamespace);
        }
        routesMapPerNamePerNamespace.put(route.name, route);

        // For routesByServiceInNamespace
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

        // For routesByLabelInNamespace
        Map<String, Map<String, List<Route>>> routesMapByLabelInNamespace = routesByLabelInNamespace.get(routeNS);
        if (routesMapByLabelInNamespace == null) {
            routesMapByLabelInNamespace = new HashMap<>();
            routesByLabelInNamespace.put(routeNS, routesMapByLabelInNamespace);
        }
        // Each label (key, value) pair adds the route to the list at
        // routesByLabelInNamespace[namespace][key][value]; for example, labels {app=x, tier=web}
        // put it under [ns][app][x] and [ns][tier][web].
        Iterator<Map.Entry<String, String>> labelsIter = route.labels.entrySet().iterator();
        while (labelsIter.hasNext()) {
            Map.Entry<String, String> entry = labelsIter.next();
            Map<String, List<Route>> routesPerLabel = routesMapByLabelInNamespace.get(entry.getKey());
            if (routesPerLabel == null) {
                routesPerLabel = new HashMap<>();
                routesMapByLabelInNamespace.put(entry.getKey(), routesPerLabel);
            }
            List<Route> routesByLabelPerKeyAndLabel = routesPerLabel.get(entry.getValue());
            if (routesByLabelPerKeyAndLabel == null) {
                routesByLabelPerKeyAndLabel = new ArrayList<Route>();
                routesPerLabel.put(entry.getValue(), routesByLabelPerKeyAndLabel);
            }
            routesByLabelPerKeyAndLabel.add(route);
        }

        // For routesByAnnotationInNamespace
        Map<String, Map<String, List<Route>>> routesMapByAnnotationInNamespace = routesByAnnotationInNamespace.get(routeNS);
        if (routesMapByAnnotationInNamespace == null) {
            routesMapByAnnotationInNamespace = new HashMap<>();
            routesByAnnotationInNamespace.put(routeNS, routesMapByAnnotationInNamespace);
        }
        Iterator<Map.Entry<String, String>> annotationsIter = route.annotations.entrySet().iterator();
        while (annotationsIter.hasNext()) {
            Map.Entry<String, String> entry = annotationsIter.next();
            Map<String, List<Route>> routesPerAnnotation = routesMapByAnnotationInNamespace.get(entry.getKey());
            if (routesPerAnnotation == null) {
                routesPerAnnotation = new HashMap<>();
                routesMapByAnnotationInNamespace.put(entry.getKey(), routesPerAnnotation);
            }
            List<Route> routesByAnnotationPerKeyAndValue = routesPerAnnotation.get(entry.getValue());
            if (routesByAnnotationPerKeyAndValue == null) {
                routesByAnnotationPerKeyAndValue = new ArrayList<Route>();
                routesPerAnnotation.put(entry.getValue(), routesByAnnotationPerKeyAndValue);
            }
            routesByAnnotationPerKeyAndValue.add(route);
        }
    }

    /**
     * Throws instead of returning false when no default namespace has been set.
     */
    public boolean hasRoute(String name) {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        if (getRouteByName(defaultNamespace, name) != null)
            return true;
        else
            return false;
    }

    /**
     * True only for an exact name match within that namespace; a route with that name in another
     * namespace does not count.
     */
    public boolean hasRoute(String namespace, String name) {
        if (getRouteByName(namespace, name) != null)
            return true;
        else
            return false;
    }

    public Route getRouteByName(String name) {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getRouteByName(defaultNamespace, name);
    }

    /**
     * Returns null both when the namespace has no routes and when the name is absent.
     */
    public Route getRouteByName(String namespace, String name) {
        Map<String, Route> routesPerNameInNamespace = routesByNameInNamespace.get(namespace);
        if (routesPerNameInNamespace == null) {
            return null;
        } else {
            return routesPerNameInNamespace.get(name);
        }
    }

    /**
     * Several routes can target one service; the list keeps them in the order addRoute received
     * them.
     */
    public Route getRouteByServiceName(String namespace, String serviceName) {
        Map<String, List<Route>> routesPerServiceNameInNamespace = routesByServiceInNamespace.get(namespace);
        if (routesPerServiceNameInNamespace == null) {
            return null;
        } else {
            List<Route> routes = routesPerServiceNameInNamespace.get(serviceName);
            if (routes != null && routes.size() > 0) {
                // If multiple routes exist, return the first one only
                return routes.get(0);
            }
        }
        return null;
    }

    public List<Route> getRoutesByAnnotation(String annotationName, String annotationValue) {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getRoutesByAnnotation(defaultNamespace, annotationName, annotationValue);
    }

    /**
     * A hit returns the list held inside the index, so a caller that changes it changes later
     * lookups; a miss at any level returns a new empty list.
     */
    public List<Route> getRoutesByAnnotation(String namespace, String annotationKey, String annotationValue) {
        Map<String, Map<String, List<Route>>> routesInNamespace = routesByAnnotationInNamespace.get(namespace);
        if (routesInNamespace == null) {
            return new ArrayList<>();
        } else {
            Map<String, List<Route>> routesForKey = routesInNamespace.get(annotationKey);
            if (routesForKey == null) {
                return new ArrayList<>();
            } else {
                List<Route> routes = routesForKey.get(annotationValue);
                if (routes == null) {
                    return new ArrayList<>();
                } else {
                    return routes;
                }
            }
        }
    }

    public List<Route> getRoutesByLabel(String labelName, String labelValue) {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getRoutesByLabel(defaultNamespace, labelName, labelValue);
    }

    /**
     * The exact-value branch returns the index's own list, while the wildcard branch builds a new
     * list. In the wildcard case, routes from several matching values are appended in HashMap key
     * order, which is not defined.
     */
    public List<Route> getRoutesByLabel(String namespace, String labelKey, String labelValue) {
        Map<String, Map<String, List<Route>>> routesInNamespace = routesByLabelInNamespace.get(namespace);
        if (routesInNamespace == null) {
            return new ArrayList<>();
        } else {
            Map<String, List<Route>> routesForKey = routesInNamespace.get(labelKey);
            if (routesForKey == null) {
                return new ArrayList<>();
            } else {
                List<Route> routes = null;
                // A value containing "*" is compiled as a regular expression, not a glob, and
                // find() matches anywhere in the key, so "app*" matches any value containing "ap".
                // The routes of every matching value are returned, and an invalid pattern throws
                // PatternSyntaxException.
                if (labelValue.contains("*")) {
                    // Wildcard search
                    Pattern pattern = Pattern.compile(labelValue, Pattern.MULTILINE);
                    routes = new ArrayList<>();
                    Iterator<String> labels = routesForKey.keySet().iterator();
                    while (labels.hasNext()) {
                        String key = labels.next();
                        Matcher matcher = pattern.matcher(key);
                        if (matcher.find()) {
                            routes.addAll(routesForKey.get(key));
                        }
                    }
                } else {
                    routes = routesForKey.get(labelValue);
                }
                if (routes == null) {
                    return new ArrayList<>();
                } else {
                    return routes;
                }
            }
        }
    }

    /**
     * Uses the fixed namespace "ibm-common-services" rather than the default namespace.
     */
    public Route getCPConsoleRoute() {
        return getCPConsoleRoute("ibm-common-services");
    }

    public Route getCPConsoleRoute(String namespace) {
        // From 25.0.1 on, the console route is the CPD route. Older versions search the routes of
        // one service, "common-web-ui" when isCP4BA2301OrNewer holds and "icp-management-ingress"
        // otherwise.
        if (cp4baversion.isCP4BA2501OrNewer()) {
            return getCPDRoute(namespace);
        } else {
            Map<String, List<Route>> routesPerService = routesByServiceInNamespace.get(namespace);
            if (routesPerService == null) {
                return null;
            } else {
                List<Route> routes = (cp4baversion.isCP4BA2301OrNewer() ? routesPerService.get("common-web-ui") : routesPerService.get("icp-management-ingress"));
                if (routes == null || routes.size() < 1) {
                    return null;
                } else {
                    // The first route in add order that is accepted and whose name starts with
                    // "cp-console" wins; for example, of [cp-console-a (not accepted),
                    // cp-console-b (accepted)] the result is cp-console-b.
                    for (int i=0; i<routes.size(); i++) {
                        Route route = routes.get(i);
                        if (route.isAccepted() && route.name.startsWith("cp-console")) {
                            return route;
                        }
                    }
                    return null;
                }
            }
        }
    }

    /**
     * Throws when no default namespace has been set, unlike getCPConsoleRoute, which has its own
     * fixed namespace.
     */
    public Route getCPDRoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getCPDRoute(defaultNamespace);
    }

    public Route getCPDRoute(String namespace) {
        if (cp4baversion != CP4BAVERSION.CP4BA21_0_2) {
            // Any version other than 21.0.2: first accepted route whose name contains "cpd"
            Map<String, Route> routesInNamespace = routesByNameInNamespace.get(namespace);
            if (routesInNamespace == null) {
                return null;
            } else {
                // Routes are scanned in HashMap order, so when several accepted names contain
                // "cpd" the one returned is not fixed.
                Iterator<Map.Entry<String, Route>> iter = routesInNamespace.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Route> entry = iter.next();
                    if (entry.getKey().contains("cpd") && entry.getValue().isAccepted()) {
                        return entry.getValue();
                    }
                }
                return null;
            }
        } else {
            // 21.0.2: look up by the operator's primary-resource annotation
            Map<String, Map<String, List<Route>>> routesInNamespacePerAnnotation = routesByAnnotationInNamespace.get(namespace);
            if (routesInNamespacePerAnnotation == null) {
                return null;
            } else {
                // If no route in the namespace has this annotation key, the code falls back to the
                // name scan used by other versions. If the key exists but no route has the
                // expected value, the method returns null without that fallback.
                Map<String, List<Route>> routesForKey = routesInNamespacePerAnnotation.get("operator-sdk/primary-resource");
                if (routesForKey == null) {
                    // Cannot be null here, because addRoute creates the name map for a namespace
                    // together with the annotation map checked above.
                    Map<String, Route> routesInNamespace = routesByNameInNamespace.get(namespace);
                    Iterator<Map.Entry<String, Route>> iter = routesInNamespace.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Route> entry = iter.next();
                        if (entry.getKey().contains("cpd") && entry.getValue().isAccepted()) {
                            return entry.getValue();
                        }
                    }
                    return null;
                }
                // Among routes annotated with this value, the first accepted one in add order is
                // returned.
                List<Route> routes = routesForKey.get("ibm-cp4ba/iaf-zen-cpdservice");
                if (routes == null || routes.size() < 1) {
                    return null;
                } else {
                    for (int i=0; i<routes.size(); i++) {
                        if (routes.get(i).isAccepted()) {
                            return routes.get(i);
                        }
                    }
                    return null;
                }
            }
        }
    }

    public Route getUMSSSORoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getUMSSSORoute(defaultNamespace);
    }

    public Route getUMSSSORoute(String namespace) {
        // Only support CP4BA 21.0.2
        if (cp4baversion.isNewerThan(CP4BAVERSION.CP4BA21_0_2))
            throw new IllegalArgumentException("This is only supported for CP4BA 21.0.2");
        // With cluster name "demo" this looks up "demo-ums-sso-route" in the given namespace.
        return getRouteByName(namespace, cp4baClusterName + "-ums-sso-route");
    }

    /**
     * Like the other namespace-less getters below, throws when no default namespace is set and
     * otherwise delegates to the namespace overload.
     */
    public Route getNavigatorRoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getNavigatorRoute(defaultNamespace);
    }

    public Route getNavigatorRoute(String namespace) {
        // Exact name lookup: cluster name plus "-navigator-route"; no accepted check is made,
        // unlike the CPD and console getters.
        return getRouteByName(namespace, cp4baClusterName + "-navigator-route");
    }

    public Route getGraphQLRoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getGraphQLRoute(defaultNamespace);
    }

    public Route getGraphQLRoute(String namespace) {
        // Exact name lookup: cluster name plus "-graphql-route".
        return getRouteByName(namespace, cp4baClusterName + "-graphql-route");
    }

    public Route getCMISRoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getCMISRoute(defaultNamespace);
    }

    public Route getCMISRoute(String namespace) {
        // Exact name lookup: cluster name plus "-cmis-route".
        return getRouteByName(namespace, cp4baClusterName + "-cmis-route");
    }

    public Route getCPEStatefulRoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getCPEStatefulRoute(defaultNamespace);
    }

    public Route getCPEStatefulRoute(String namespace) {
        // Looks up by route name "<cluster>-cpe-route"; getCPEStatefulRouteByServiceName finds the
        // route through its target service instead.
        return getRouteByName(namespace, cp4baClusterName + "-cpe-route");
    }

    public Route getCPEStatefulRouteByServiceName() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getCPEStatefulRouteByServiceName(defaultNamespace);
    }

    public Route getCPEStatefulRouteByServiceName(String namespace) {
        // Returns the first route in add order that targets service "<cluster>-cpe-svc", or null
        // if none does.
        return getRouteByServiceName(namespace, cp4baClusterName + "-cpe-svc");
    }

    public Route getCPEStatelessRoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getCPEStatelessRoute(defaultNamespace);
    }

    public Route getCPEStatelessRoute(String namespace) {
        // Exact name lookup: cluster name plus "-cpe-stateless-route".
        return getRouteByName(namespace, cp4baClusterName + "-cpe-stateless-route");
    }

    public Route getCPEStatelessRouteByServiceName() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getCPEStatelessRouteByServiceName(defaultNamespace);
    }

    public Route getCPEStatelessRouteByServiceName(String namespace) {
        // Returns the first route in add order that targets "<cluster>-cpe-stateless-svc".
        return getRouteByServiceName(namespace, cp4baClusterName + "-cpe-stateless-svc");
    }

    public Route getBAWAuthoringRoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getBAWAuthoringRoute(defaultNamespace);
    }

    public Route getBAWAuthoringRoute(String namespace) {
        // Exact name lookup: cluster name plus "-workflow-authoring-baw-server".
        return getRouteByName(namespace, cp4baClusterName + "-workflow-authoring-baw-server");
    }

    public Route getBAIBPCRoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getBAIBPCRoute(defaultNamespace);
    }

    public Route getBAIBPCRoute(String namespace) {
        // Exact name lookup: cluster name plus "-bai-business-performance-center-route".
        return getRouteByName(namespace, cp4baClusterName + "-bai-business-performance-center-route");
    }

    public Route getElasticSearchRoute() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getElasticSearchRoute(defaultNamespace);
    }

    public Route getElasticSearchRoute(String namespace) {
        // Uses "opensearch-route" when isCP4BA2400OrNewer holds and "iaf-system-es" for every
        // older version; the name does not depend on the cluster name.
        if (cp4baversion.isCP4BA2400OrNewer()) {
            return getRouteByName(namespace, "opensearch-route");
        } else if (cp4baversion.isCP4BA2301OrNewer()) {
            return getRouteByName(namespace, "iaf-system-es");
        } else {
            return getRouteByName(namespace, "iaf-system-es");
        }
    }

    public Route getElasticSearchRouteByServiceName() {
        if (defaultNamespace == null)
            throw new IllegalArgumentException("No default namespace defined");
        return getElasticSearchRouteByServiceName(defaultNamespace);
    }

    public Route getElasticSearchRouteByServiceName(String namespace) {
        // Service name chosen by version, like getElasticSearchRoute:
        // "opensearch-ibm-elasticsearch-srv" when isCP4BA2400OrNewer holds, otherwise
        // "iaf-system-elasticsearch-es".
        if (cp4baversion.isCP4BA2400OrNewer()) {
            return getRouteByServiceName(namespace, "opensearch-ibm-elasticsearch-srv");
        } else if (cp4baversion.isCP4BA2301OrNewer()) {
            return getRouteByServiceName(namespace, "iaf-system-elasticsearch-es");
        } else {
            return getRouteByServiceName(namespace, "iaf-system-elasticsearch-es");
        }
    }

    public Route getOPSRoute() {
        // Uses the fixed namespace "ibm-ads-ml-service" instead of the default namespace, so it
        // never throws for a missing default.
        return getOPSRoute("ibm-ads-ml-service");
    }

    public Route getOPSRoute(String namespace) {
        // The route name is fixed and does not use the cluster name.
        return getRouteByName(namespace, "ads-ml-service-service");
    }

}
