/*
 * Turns the JSON of an OpenShift Route into a Java object and answers questions about its hosts
 * and admission status. The static parse methods either build a new Route or refresh an existing
 * one; both go through the private parse, which reads metadata, status.ingress, labels,
 * annotations and spec.to, then hands everything to setData in one step. setData sorts the
 * ingresses and indexes them by router name, and the getters read from that index. The nested
 * ROUTE enum separately turns names, or semicolon lists of names, into constants.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Route {
	/**
	 * Annotation key read by getAnnotationHAProxyTimeoutValue.
	 */
	private static final String HAPROXYTIMEOUTANNOTATION = "haproxy.router.openshift.io/timeout";
	
	/**
	 * One entry of status.ingress; instances sort by routerName in natural String order so the
	 * ingress list has a stable order.
	 */
	private static class Ingress implements Comparable<Ingress> {
		public String routerName;
		public String status;
		public String host;
		public String routerCanonicalHostname;
		public String baseUrl;
		public String urlPrefix;
		
		public Ingress(String routerName, String status, String host, String routerCanonicalHostname) {
			super();
			this.routerName = routerName;
			this.status = status;
			this.host = host;
			this.routerCanonicalHostname = routerCanonicalHostname;
			
			// The host is split at its first dot, so it is expected to contain one:
			// "cpd-ns.apps.example.com" gives baseUrl "apps.example.com" and urlPrefix "cpd-ns".
			this.baseUrl = (host != null ? host.substring (host.indexOf(".") + 1) : null);
			this.urlPrefix = (host != null ? host.substring (0, host.indexOf(".")) : null);
		}

		@Override
		public int compareTo(Ingress o) {
			return this.routerName.compareTo(o.routerName);
		}
	}

	public JSONObject json;
	public String name;
	public String namespace;
	/**
	 * Kept sorted by setData; the no-argument getters use its size to decide whether a single
	 * ingress answers alone.
	 */
	private List<Ingress> ingresses = new ArrayList<Ingress> ();
	/**
	 * Lookup by routerName; when two ingresses share a router name, the one later in sorted order
	 * wins.
	 */
	private Map<String, Ingress> ingressesByName = new HashMap<String, Ingress> ();
	public String service;
	public Map<String, String> labels;
	public Map<String, String> annotations;
	
	/**
	 * Each label equals its constant's name, so parsing accepts names in any letter case.
	 */
	public static enum ROUTE {
		UMS ("UMS"),
		CPCONSOLE ("CPCONSOLE"),
		CPD ("CPD"),
		NAVIGATOR ("NAVIGATOR"),
		GRAPHQL ("GRAPHQL"),
		CMIS ("CMIS"),
		CPESTATELESS ("CPESTATELESS"),
		BAWAUTHORING ("BAWAUTHORING"),
		BAIBPC ("BAIBPC"),
		ES ("ES"),
		OPS ("OPS"),
		GITEA ("GITEA");
		
		private final String label;
		
		ROUTE (final String label) {
			this.label = label;
		}
	
		public static ROUTE parse(final String value) {
			return parse(value, false);
		}
		
		/**
		 * With failSilent, a null or unknown value returns null instead of throwing
		 * IllegalArgumentException.
		 */
		public static ROUTE parse(final String value, boolean failSilent) {
			if (value == null) {
				if (failSilent) {
					return null;
				} else {
					throw new IllegalArgumentException("Route cannot be null");
				}
			}
			if (UMS.label.equalsIgnoreCase(value)) return UMS;
			if (CPCONSOLE.label.equalsIgnoreCase(value)) return CPCONSOLE;
			if (CPD.label.equalsIgnoreCase(value)) return CPD;
			if (NAVIGATOR.label.equalsIgnoreCase(value)) return NAVIGATOR;
			if (GRAPHQL.label.equalsIgnoreCase(value)) return GRAPHQL;
			if (CMIS.label.equalsIgnoreCase(value)) return CMIS;
			if (CPESTATELESS.label.equalsIgnoreCase(value)) return CPESTATELESS;
			if (BAWAUTHORING.label.equalsIgnoreCase(value)) return BAWAUTHORING;
			if (BAIBPC.label.equalsIgnoreCase(value)) return BAIBPC;
			if (ES.label.equalsIgnoreCase(value)) return ES;
			if (OPS.label.equalsIgnoreCase(value)) return OPS;
			if (GITEA.label.equalsIgnoreCase(value)) return GITEA;
			
			if (failSilent) {
				return null;
			} else {
				throw new IllegalArgumentException(value + " is not a known route");
			}
		}
		
		public static List<ROUTE> parseList(final String list) {
			return parseList(list, false);
		}
		
		/**
		 * Splits on ";", so "cpd;Ums" gives [CPD, UMS]; with failSilent, unknown entries become
		 * null elements in the list rather than being dropped, and a null list gives an empty one.
		 */
		public static List<ROUTE> parseList(final String list, boolean failSilent) {
			final List<ROUTE> result = new ArrayList<ROUTE> ();
			if (list == null) {
				if (failSilent) {
					return result;
				} else {
					throw new IllegalArgumentException("Routes list cannot be null");
				}
			}
			
			final String[] namespaces = list.split(";");
			for (int i = 0; i < namespaces.length; i++) {
				result.add(parse(namespaces[i], failSilent));
			}
			return result;
		}
	}

	/**
	 * Returns null when the JSON has no metadata or its namespace differs from a non-null filter.
	 */
	public static Route parse (JSONObject json, String namespaceFilter) {
		final Route route = new Route ();
		if (parse(route, json, namespaceFilter)) {
			return route;
		} else {
			return null;
		}
	}
	
	/**
	 * Refreshes an existing Route in place; with no filter, only missing metadata makes it throw.
	 */
	public static void parse (Route route, JSONObject json) {
		if (!parse(route, json, null)) {
			throw new IllegalArgumentException ("Route could not be updated because of incomplete JSON definition");
		}
	}
	
	/**
	 * Only missing metadata or a namespace mismatch returns false; every other field is optional
	 * and stays null or empty when absent.
	 */
	private static boolean parse (Route route, JSONObject json, String namespaceFilter) {
		final JSONObject metadata = ((json.has("metadata")) ? json.getJSONObject("metadata") : null);
		if (metadata == null) return false;

		final String namespace = ((metadata.has("namespace")) ? metadata.getString("namespace") : null);
		// A null filter accepts any namespace, including a missing one.
		if (namespaceFilter != null) {
			if (!namespaceFilter.equals(namespace)) {
				return false;
			}
		}
		
		final String name = ((metadata.has("name")) ? metadata.getString("name") : null);
		String service = null;
		final List<Ingress> ingresses = new ArrayList<Ingress> ();

		if (json.has("status")) {
			final JSONObject status = json.getJSONObject("status");
			if (status.has("ingress")) {
				final JSONArray ingress = status.getJSONArray("ingress");
				int len = (ingress != null ? ingress.length() : 0);
				for (int i = 0; i < len; i++) {
					final JSONObject ingressObj = ingress.getJSONObject(i);
					final String ingressRouterName = ((ingressObj.has("routerName")) ? ingressObj.getString("routerName") : null);
					final String ingressHost = ((ingressObj.has("host")) ? ingressObj.getString("host") : null);
					final String ingressRouterCanonicalHostname = ((ingressObj.has("routerCanonicalHostname")) ? ingressObj.getString("routerCanonicalHostname") : null);
					
					String ingressStatus = null;
					if (ingressObj.has("conditions")) {
						final JSONArray conditions = ingressObj.getJSONArray("conditions");
						// Only the first condition's status is kept; the rest are reported on
						// standard output and ignored.
						if (conditions.length() > 1) System.out.println("Route '" + name + "' has multiple conditions objects using only first");
						if (conditions.length() > 0) {
							final JSONObject conditionsObj = conditions.getJSONObject(0);
							ingressStatus = ((conditionsObj.has("status")) ? conditionsObj.getString("status") : null);
						}
					}
					
					ingresses.add(new Ingress (ingressRouterName, ingressStatus, ingressHost, ingressRouterCanonicalHostname));
				}
			}
		}
		
		final Map<String, String> labels = new HashMap<String, String> ();
		// Labels and annotations are copied into new maps, with every value read as a string.
		JSONObject labelsObj = ((metadata.has("labels")) ? metadata.getJSONObject("labels") : null);
		if (labelsObj != null) {
			Iterator<String> keyIter = labelsObj.keys();
			while (keyIter.hasNext()) {
				final String key = keyIter.next();
				final String value = labelsObj.getString(key);
				labels.put(key, value);
			 }
		}
		
		final Map<String, String> annotations = new HashMap<String, String> ();
		JSONObject annotationsObj = ((metadata.has("annotations")) ? metadata.getJSONObject("annotations") : null);
		if (annotationsObj != null) {
			Iterator<String> keyIter = annotationsObj.keys();
			while (keyIter.hasNext()) {
				final String key = keyIter.next();
				final String value = annotationsObj.getString(key);
				annotations.put(key, value);
			 }
		}
		
		final JSONObject specObj = ((json.has("spec")) ? json.getJSONObject("spec") : null);
		if (specObj != null) {
			JSONObject toObj = ((specObj.has("to")) ? specObj.getJSONObject("to") : null);
			if (toObj != null) {
				String toKind = ((toObj.has("kind")) ? toObj.getString("kind") : null);
				String toName = ((toObj.has("name")) ? toObj.getString("name") : null);
				// The service is recorded only when spec.to.kind is exactly "Service" and a name
				// is present.
				if ("Service".equals(toKind)) {
					if (toName != null) service = toName;
				}
			}
		}
			
		// All fields are written here and nowhere earlier, so a parse that returns false or throws
		// leaves the target Route unchanged.
		route.setData (json, name, namespace, ingresses, service, labels, annotations);
		return true;
	}
	
	private void setData (JSONObject json, String name, String namespace, List<Ingress> ingresses, String service, Map<String, String> labels, Map<String, String> annotations) {
		this.json = json;
		this.name = name;
		this.namespace = namespace;
		// Sorts the caller's list in place before keeping it.
		Collections.sort(ingresses);
		this.ingresses = ingresses;
		// Cleared first so router names from an earlier parse do not survive a refresh.
		this.ingressesByName.clear();
		for (final Ingress ingress : ingresses) {
			this.ingressesByName.put(ingress.routerName, ingress);
		}
		this.service = service;
		this.labels = labels;
		this.annotations = annotations;
	}
	
	public boolean isAccepted (String name) {
		final Ingress ingress = this.ingressesByName.get(name);
		// Accepted only when that router's condition status is exactly "True"; an unknown router
		// gives false.
		return ((ingress != null) ? ("True".equals(ingress.status)) : false);
	}

	/**
	 * With exactly one ingress, that one decides whatever its router name; with zero or several,
	 * only the router named "default" counts, and its absence gives false.
	 */
	public boolean isAccepted() {
		if (ingresses.size() == 1) {
			return "True".equals(ingresses.get(0).status);
		} else {
			final Ingress ingress = this.ingressesByName.get("default");
			return ((ingress != null) ? ("True".equals(ingress.status)) : false);
		}
	}

	public String getHost(String name) {
		final Ingress ingress = this.ingressesByName.get(name);
		return ((ingress != null) ? ingress.host : null);
	}
	
	/**
	 * Same selection as isAccepted(): the single ingress, else the "default" router, else null.
	 */
	public String getHost() {
		if (ingresses.size() == 1) {
			return ingresses.get(0).host;
		} else {
			final Ingress ingress = this.ingressesByName.get("default");
			return ((ingress != null) ? ingress.host : null);
		}
	}

	public String getURLPrefix(String name) {
		final Ingress ingress = this.ingressesByName.get(name);
		return ((ingress != null) ? ingress.urlPrefix : null);
	}
	
	/**
	 * Uses the same single-or-"default" choice as getHost().
	 */
	public String getURLPrefix() {
		if (ingresses.size() == 1) {
			return ingresses.get(0).urlPrefix;
		} else {
			final Ingress ingress = this.ingressesByName.get("default");
			return ((ingress != null) ? ingress.urlPrefix : null);
		}
	}

	public String getBaseURL(String name) {
		final Ingress ingress = this.ingressesByName.get(name);
		return ((ingress != null) ? ingress.baseUrl : null);
	}
	
	/**
	 * Uses the same single-or-"default" choice as getHost().
	 */
	public String getBaseURL() {
		if (ingresses.size() == 1) {
			return ingresses.get(0).baseUrl;
		} else {
			final Ingress ingress = this.ingressesByName.get("default");
			return ((ingress != null) ? ingress.baseUrl : null);
		}
	}
	
	public String getAnnotationHAProxyTimeoutValue() {
		return this.getAnnotationValue(HAPROXYTIMEOUTANNOTATION);
	}

	public String getAnnotationValue(String annotationName) {
		// Returns null for an absent key; the map exists only after a successful parse.
		return this.annotations.get(annotationName);
	}

	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder ();

		// Entries are joined with ", " and no separator follows the last one.
		int size = this.ingresses.size();
		for (int i = 0; i < size; i++) {
			final Ingress ingress = this.ingresses.get(i);
			sb.append("Ingress: Name '").append(ingress.routerName).append("', Status '").append(ingress.status).append("', Host '").append(ingress.host).append("', urlPrefix '").append(ingress.urlPrefix).append("', baseUrl '").append(ingress.baseUrl).append("'");
			if (i < size - 1) sb.append (", ");
		}
		
		// A null service is printed as "-not a service-" so routes to other kinds are easy to tell
		// apart.
		return "Route: Name '" + this.name + "' (NS '" + this.namespace + "'), Ingresses: { " + sb.toString() + " }, service '" + ((this.service != null) ? this.service : "-not a service-") + "', labels " + this.labels + ", annotations " + this.annotations;
	}
}
