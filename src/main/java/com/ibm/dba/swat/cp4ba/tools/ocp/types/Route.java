/*
 * Turns an OpenShift route JSON object into a Route object that holds its name, namespace, target
 * service, labels, annotations, TLS termination type and per-router ingress details. The static
 * parse methods either build a new Route or refill an existing one, and both go through the
 * private parse, which reads metadata, status.ingress and spec and hands the results to setData.
 * Ingresses are kept both as a sorted list and as a map by router name. The getters without a
 * router name pick the only ingress when there is one, and otherwise the "default" router's
 * ingress. Deletes are handled by a separate constructor that reads a Kubernetes Status response
 * and copies identity from the previous Route.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Route extends AbstractSingleType {
	
	/**
	 * Annotation key that getAnnotationHAProxyTimeoutValue reads from the route's annotations.
	 */
	private static final String HAPROXYTIMEOUTANNOTATION = "haproxy.router.openshift.io/timeout";
	
	/**
	 * One entry of status.ingress for a single router: the first condition's status and type, plus
	 * the host split into a first label and the rest.
	 */
	private static class Ingress implements Comparable<Ingress> {

		public String routerName;
		public String status;
		public String type;
		public String host;
		public String routerCanonicalHostname;
		public String baseUrl;
		public String urlPrefix;

		public Ingress(String routerName, String status, String type, String host, String routerCanonicalHostname) {
			this.routerName = routerName;
			this.status = status;
			this.type = type;
			this.host = host;
			this.routerCanonicalHostname = routerCanonicalHostname;
			
			// A non-null host must contain a dot. For host "a.b.c", indexOf(".") is 1, so baseUrl
			// is "b.c". With no dot, indexOf is -1 and substring(0, -1) in the next line throws.
			this.baseUrl = (host != null ? host.substring(host.indexOf(".") + 1) : null ); 
			// For host "a.b.c", urlPrefix is "a", the part before the first dot.
			this.urlPrefix = (host != null ? host.substring(0, host.indexOf(".")) : null ); 
		}

		/**
		 * Gives the sort order that setData applies to the ingress list.
		 */
		@Override
		public int compareTo(Ingress o) {
			// order ingress lexicographically by its router name
			return routerName.compareTo(o.routerName);
		}
	}
	
	/**
	 * Known route identifiers, each labelled with its own name in upper case.
	 */
	public enum ROUTE {
		UMS("UMS") ,
		CPCONSOLE("CPCONSOLE"),
		CPD("CPD"),
		NAVIGATOR("NAVIGATOR"),
		GRAPHQL("GRAPHQL"),
		CMIS("CMIS"),
		CPESTATEFUL("CPESTATEFUL"),
		CPESTATELESS("CPESTATELESS"),
		BAWAUTHORING("BAWAUTHORING"),
		BAIBPC("BAIBPC"),
		ES("ES"),
		OPS("OPS"),
		GITEA("GITEA"),
		MAILCLIENT("MAILCLIENT")
		;
		
		private final String label;
		
		private ROUTE(final String label) {
			this.label = label;
		}
		
		public static ROUTE parse(String value) {
			return parse(value, false);
		}
		
		/**
		 * Matches the label case-insensitively, so "cpd" and "CPD" both give CPD. When failSilent
		 * is true, a null or unknown value returns null; otherwise it throws
		 * IllegalArgumentException.
		 */
		public static ROUTE parse(String value, boolean failSilent) {
			if (value == null) {
				if (failSilent) {
					return null;
				} else {
					throw new IllegalArgumentException("Route cannot be null");
				}
			}
			if (UMS.label.equalsIgnoreCase(value))			return UMS;
			if (CPCONSOLE.label.equalsIgnoreCase(value))	return CPCONSOLE;
			if (CPD.label.equalsIgnoreCase(value))			return CPD;
			if (NAVIGATOR.label.equalsIgnoreCase(value))	return NAVIGATOR;
			if (GRAPHQL.label.equalsIgnoreCase(value))		return GRAPHQL;
			if (CMIS.label.equalsIgnoreCase(value))			return CMIS;
			if (CPESTATEFUL.label.equalsIgnoreCase(value))	return CPESTATEFUL;
			if (CPESTATELESS.label.equalsIgnoreCase(value))	return CPESTATELESS;
			if (BAWAUTHORING.label.equalsIgnoreCase(value))	return BAWAUTHORING;
			if (BAIBPC.label.equalsIgnoreCase(value))		return BAIBPC;
			if (ES.label.equalsIgnoreCase(value))			return ES;
			if (OPS.label.equalsIgnoreCase(value))			return OPS;
			if (GITEA.label.equalsIgnoreCase(value))		return GITEA;
			if (MAILCLIENT.label.equalsIgnoreCase(value))	return MAILCLIENT;
			
			if (failSilent) {
				return null;
			} else {
				throw new IllegalArgumentException(value + " is not a known route");
			}
		}
		
		public static List<ROUTE> parseList(String routes) {
			return parseList(routes, false);
		}
		
		/**
		 * Splits on ";" and parses each part in order, so "ums;cpd" gives [UMS, CPD]. When the
		 * flag is true, null input gives an empty list and unknown names add null entries instead
		 * of throwing. An empty string yields one empty part, which is unknown.
		 */
		public static List<ROUTE> parseList(String routes, boolean returnNullForNotExactMatch) {
			List<ROUTE> routesList = new ArrayList<ROUTE>();
			if (routes == null) {
				if (returnNullForNotExactMatch) {
					return routesList;
				} else {
					throw new IllegalArgumentException("Routes list cannot be null");
				}
			}
			
			// String.split drops trailing empty strings, so "ums;" gives only UMS, but an empty
			// part in the middle, as in "ums;;cpd", is passed to parse.
			String[] routeNames = routes.split(";");
			for (int i = 0; i < routeNames.length; ++i) {
				routesList.add(ROUTE.parse(routeNames[i], returnNullForNotExactMatch));
			}
			return routesList;
		}
	}
	
	/**
	 * OpenShift TLS termination modes; label holds the value found in spec.tls.termination.
	 */
	public enum TLSTERMINATIONTYPE {
		EDGE("edge"),
		PATTHROUGH("passthrough"),
		REENCRYPT("reencrypt")
		;
		
		public final String label;
		
		private TLSTERMINATIONTYPE(final String label) {
			this.label = label;
		}
		
		
		public static TLSTERMINATIONTYPE parse(String value) {
			return parse(value, false);
		}
		
		/**
		 * Same rules as ROUTE.parse: case-insensitive label match, with null returned only when
		 * failSilent is true.
		 */
		public static TLSTERMINATIONTYPE parse(String value, boolean failSilent) {
			if (value == null) {
				if (failSilent) {
					return null;
				} else {
					throw new IllegalArgumentException("TLS termination type cannot be null");
				}
			}
			if (EDGE.label.equalsIgnoreCase(value))				return EDGE;
			if (PATTHROUGH.label.equalsIgnoreCase(value))		return PATTHROUGH;
			if (REENCRYPT.label.equalsIgnoreCase(value))		return REENCRYPT;
			
			if (failSilent) {
				return null;
			} else {
				throw new IllegalArgumentException(value + " is not a known TLS termination type");
			}
		}
		
	}

	
	/**
	 * For DELETE, the JSON is the delete response, so the result is built from routePrevious and
	 * that response. For other actions, a fresh Route is filled, and null is returned if metadata
	 * is missing or the namespace differs from a non-null filterNS.
	 */
	public static Route parse(final ACTION action, final Route routePrevious, final JSONObject routeJson, final String filterNS) {
		if (action == ACTION.DELETE) { 
			return new Route(action, routePrevious, routeJson);
		}
		
		Route route = new Route(action);
		if (parse(route, routeJson, filterNS))
			return route;
		else
			return null;
	}


	/**
	 * Refills routePrevious in place with no namespace filter, so only missing metadata makes it
	 * fail, and that failure throws instead of returning null.
	 */
	public static void parse(final ACTION action, final Route routePrevious, final JSONObject routeJson) {
		routePrevious.action = action;
		if (!parse(routePrevious, routeJson, null)) {
			throw new IllegalArgumentException("Route could not be updated because of incomplete JSON definition");
		}
	}

	/**
	 * Returns false without touching the route when metadata is absent or the namespace is
	 * filtered out. Otherwise it gathers every field before calling setData, so name, namespace,
	 * ingresses, service, labels and annotations are replaced together.
	 */
	private static boolean parse(final Route route, final JSONObject routeJson, final String filterNS) {
		
		JSONObject metaNF = routeJson.has("metadata") ? routeJson.getJSONObject("metadata") : null;
		if (metaNF == null)
			return false;
		
		String ns = metaNF.has("namespace") ? metaNF.getString("namespace") : null;
		// A route with no namespace is rejected whenever a filter is given, since equals(null) is
		// false.
		if (filterNS != null && !filterNS.equals(ns))
			return false;
		
		String name = metaNF.has("name") ? metaNF.getString("name") : null;
		// Stays null unless spec.to names a Service, and toString then prints "-not a service-".
		String serviceName = null; 
		
		// get ingress
		List<Ingress> ingressList = new ArrayList<Ingress>();
		if (routeJson.has("status")) {
			JSONObject statusObj = routeJson.getJSONObject("status");
			if (statusObj.has("ingress")) {
				JSONArray ingressListArr = statusObj.getJSONArray("ingress");
				int ingressLen = (ingressListArr != null ? ingressListArr.length() : 0);
				for (int i = 0; i < ingressLen; ++i) {
					JSONObject ingressObj = ingressListArr.getJSONObject(i);
					String ingresRouterName = (ingressObj.has("routerName") ? ingressObj.getString("routerName") : null );
					String ingressHost = (ingressObj.has("host") ? ingressObj.getString("host") : null );
					
					String ingressRouterCanonicalHostname = (ingressObj.has("routerCanonicalHostname") ? ingressObj.getString("routerCanonicalHostname") : null );
					
					String conditionStatus = null;
					String conditionType = null;
					// Only the first condition is stored. An empty conditions array, or none at
					// all, leaves status and type null, so isAccepted returns false.
					if (ingressObj.has("conditions")) {
						JSONArray conditionsObj = ingressObj.getJSONArray("conditions");
						if ( conditionsObj.length() > 1) {
							System.out.println("Route '" + name + "' has multiple conditions objects using only first" );
						}
						if (conditionsObj.length() > 0) {
							JSONObject conditionObj = conditionsObj.getJSONObject(0);
							conditionStatus = (conditionObj.has("status") ? conditionObj.getString("status") : null );
							conditionType = (conditionObj.has("type") ? conditionObj.getString("type") : null );
						}						
					}
					
					// Missing routerName, host or hostname fields are passed as null. A null host
					// gives null urlPrefix and baseUrl.
					Ingress ingress = new Ingress(ingresRouterName
												, conditionStatus
												, conditionType
												, ingressHost
												, ingressRouterCanonicalHostname
												);
					ingressList.add(ingress);
				}
			}
		}
		
		Map<String, String> labels = new HashMap<String, String>();
		JSONObject labelsNF = (metaNF.has("labels") ? metaNF.getJSONObject("labels") : null);
		if (labelsNF != null) {
			for (Iterator<String> iter = labelsNF.keys(); iter.hasNext(); ) {
				String key = iter.next();
				// org.json getString throws if a label value is not a string.
				String value = labelsNF.getString(key);
				labels.put(key, value);
			}
		}

		Map<String, String> annotations = new HashMap<String, String>();
		JSONObject annotsNF = (metaNF.has("annotations") ? metaNF.getJSONObject("annotations") : null);
		if (annotsNF != null) {
			for (Iterator<String> iter = annotsNF.keys(); iter.hasNext(); ) {
				String key = iter.next();
				String value = annotsNF.getString(key);
				annotations.put(key, value);
			}
		}

		// Reset first, so an in-place update of a route without a TLS section clears the old type.
		route.tlsTerminationType = null;
		JSONObject specNF = (routeJson.has("spec") ? routeJson.getJSONObject("spec") : null);
		if (specNF != null) {
			JSONObject toNF = (specNF.has("to") ? specNF.getJSONObject("to") : null);
			if ( toNF != null) {
				String kindNF = (toNF.has("kind") ? toNF.getString("kind") : null);
				String nameNF = (toNF.has("name") ? toNF.getString("name") : null);
				// Only targets of kind "Service" with a name set the service; other kinds leave it
				// null.
				if ( "Service".equals(kindNF) && nameNF != null) {
					serviceName = nameNF; 
				}
			}

			JSONObject tlsNF = (specNF.has("tls") ? specNF.getJSONObject("tls") : null);
			if ( tlsNF != null) {
				// A tls object without termination also leaves the type null, so every isTLS check
				// returns false.
				route.tlsTerminationType = (tlsNF.has("termination") ? tlsNF.getString("termination") : null); 
			}
		}
		route.setData(routeJson
					, name
					, ns
					, ingressList
					, serviceName
					, labels
					, annotations
					);
		return true;
	}

	public JSONObject json;
    /**
     * Kept in step with ingressesByName by setData; the list keeps duplicates, while the map keeps
     * one entry per router name.
     */
    private List<Ingress> ingresses = new ArrayList<Ingress>();
    private Map<String, Ingress> ingressesByName = new HashMap<String, Ingress>();
    public String service;
    /**
     * Not filled by parsing; it is set only through setServiceHostname.
     */
    public String serviceHostname;
	public Map<String, String> labels;
	public Map<String, String> annotations;
	public String tlsTerminationType;

	public Route(ACTION action) {
		super();
		this.action = action;
	}
	
	/**
	 * Builds the result of a delete. Success requires kind "Status" and status "Success"; on
	 * success both deleted and alreadyExists are true. Only name, namespace and service are copied
	 * from the previous route, so ingresses stay empty and labels and annotations stay null.
	 */
	public Route(ACTION action, Route route, JSONObject routeJson) {
		boolean success = ( routeJson.has("kind") && "Status".equals(routeJson.getString("kind")) 
						&& routeJson.has("status")
						? ("Success".equals(routeJson.getString("status")))
						: false); 
		
		this.action = action;
		this.success = success;
		this.alreadyExists = (success && action == ACTION.DELETE);
		this.deleted = (success && action == ACTION.DELETE);
		this.doesNotExist = false;
		this.created = false;
		this.updated = false;
		this.errorMessage = null;
		
		this.name = route.name;
		this.namespace = route.namespace;
		this.service = route.service;
		
 	}
	
	public Route(final ACTION action, String name, String namespace, boolean doesNotExist) {
		super(action, name, namespace, doesNotExist);
	}
	
	public Route(final ACTION action, String name, String namespace, String errorMessage) {
		super(name, namespace, action, errorMessage);
	}
	
	/**
	 * Sorts the given list in place and stores that same list. It then rebuilds the name index
	 * from scratch, so stale routers from an earlier parse do not remain. When router names
	 * repeat, the last one in sorted order wins in the map.
	 */
	private void setData(final JSONObject json
						, final String name
						, final String namespace
						, final List<Ingress> ingresses
						, final String service
						, final Map<String, String> labels
						, final Map<String, String> annotations
			) {
		this.json = json;
		this.name = name;
		this.namespace = namespace;
				
		// keep the ingresses sorted and also index them by router name
		Collections.sort(ingresses);
		this.ingresses = ingresses;
		ingressesByName.clear();
		for (Ingress ingress : ingresses) {
			ingressesByName.put(ingress.routerName, ingress);
		}
		this.service = service;
		
		this.labels = labels;
		this.annotations = annotations;
	}
	

	/**
	 * Changes only action, created and alreadyExists; other result flags keep their values.
	 */
	public void updateFlags(ACTION action, boolean created, boolean alreadyExists) {
		this.action = action;
		this.created = created;
		this.alreadyExists = alreadyExists;
	}
	
	
	public void setServiceHostname(String serviceHostname) {
		this.serviceHostname = serviceHostname;
	}
	
	
	public boolean isUpdated() {
		return updated;
	}
	
	
	/**
	 * True only if that router's ingress exists and its first condition status is exactly "True";
	 * the match is case-sensitive.
	 */
	public boolean isAccepted(String routerName) {
		Ingress ingress = ingressesByName.get(routerName);
		return (ingress != null ? "True".equals(ingress.status) : false);
	}

	/**
	 * With exactly one ingress, its router name is ignored. With zero or several, only the router
	 * named "default" counts, so two non-default ingresses give false.
	 */
	public boolean isAccepted() {
		if (ingresses.size() == 1) {
			return "True".equals(ingresses.get(0).status );
		} else {
			Ingress ingress = ingressesByName.get("default");
			return (ingress != null ? "True".equals(ingress.status) : false);
		}
	}

	public String getIngressStatus(String routerName) {
		Ingress ingress = ingressesByName.get(routerName);
		return (ingress != null ? ingress.status : "-not available-");
	}

	/**
	 * Uses the same selection as isAccepted(). A single ingress with no condition returns null
	 * rather than "-not available-".
	 */
	public String getIngressStatus() {
		if (ingresses.size() == 1) {
			return ingresses.get(0).status;
		} else {
			Ingress ingress = ingressesByName.get("default");
			return (ingress != null ? ingress.status : "-not available-");
		}
	}

	public String getHost(String routerName) {
		Ingress ingress = ingressesByName.get(routerName);
		return (ingress != null ? ingress.host : null);
	}

	/**
	 * Same selection as isAccepted(); null when no ingress is chosen.
	 */
	public String getHost() {
		if (ingresses.size() == 1) {
			return ingresses.get(0).host;
		} else {
			Ingress ingress = ingressesByName.get("default");
			return (ingress != null ? ingress.host : null);
		}
	}

	public String getURLPrefix(String routerName) {
		Ingress ingress = ingressesByName.get(routerName);
		return (ingress != null ? ingress.urlPrefix : null);
	}

	/**
	 * Same selection as isAccepted(), returning the host part before the first dot.
	 */
	public String getURLPrefix() {
		if (ingresses.size() == 1) {
			return ingresses.get(0).urlPrefix;
		} else {
			Ingress ingress = ingressesByName.get("default");
			return (ingress != null ? ingress.urlPrefix : null);
		}
	}

	public String getBaseURL(String routerName) {
		Ingress ingress = ingressesByName.get(routerName);
		return (ingress != null ? ingress.baseUrl : null);
	}

	/**
	 * Same selection as isAccepted(), returning the host after its first dot.
	 */
	public String getBaseURL() {
		if (ingresses.size() == 1) {
			return ingresses.get(0).baseUrl;
		} else {
			Ingress ingress = ingressesByName.get("default");
			return (ingress != null ? ingress.baseUrl : null);
		}
	}

	public String getServiceName() {
		return service;
	}
	
	
	public String getServiceHostname() {
		return serviceHostname;
	}

	public String getAnnotationHAProxyTimeoutValue() {
		return getAnnotationValue(HAPROXYTIMEOUTANNOTATION);
	}
	
	/**
	 * Looks up the map filled by parse; annotations is null on a Route built by the delete
	 * constructor.
	 */
	public String getAnnotationValue(String name) {
		return annotations.get(name);
	}
	
	/**
	 * equalsIgnoreCase(null) is false, so a route without TLS is neither edge, passthrough nor
	 * reencrypt.
	 */
	public boolean isTLSEdgeTermination() {
		return TLSTERMINATIONTYPE.EDGE.label.equalsIgnoreCase(tlsTerminationType);
	}

	public boolean isTLSPassthroughTermination() {
		return TLSTERMINATIONTYPE.PATTHROUGH.label.equalsIgnoreCase(tlsTerminationType);
	}

	public boolean isTLSReencryptTermination() {
		return TLSTERMINATIONTYPE.REENCRYPT.label.equalsIgnoreCase(tlsTerminationType);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Lists ingresses in sorted router-name order, with a comma between entries but none after
		// the last.
		int size = ingresses.size();
		for (int i = 0; i < size; ++i) {
			Ingress ingress = ingresses.get(i);
			sb.append("Ingress: Name '" + ingress.routerName 
					+ "', Status '" + ingress.status + "', Host '" + ingress.host + "'" 
					+ ", urlPrefix '" + ingress.urlPrefix + "'"
					+ ", baseUrl '" + ingress.baseUrl + "'"
					);
			if (i < size - 1)
				sb.append(", ");
		}
		return "Route: Name '" + this.name + "' (NS '" + namespace 
				+ "'), Ingresses: { " + sb.toString() + " }, " 
				+ "service '" + (service != null ? service : "-not a service-") + "'" 
				+ ", labels " + labels + ", annotations " + annotations
				;
		
	}




}
