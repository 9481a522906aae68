/*
 * Holds the Services of a ServiceList response in two indexes kept side by side. One maps
 * namespace to name to Service; the other maps namespace to label key to label value to the
 * Services carrying that label. parse validates kind and apiVersion, parses each item with
 * ACTION.GET and passes the non-null results to addService, which updates both indexes. Lookups
 * without an explicit namespace use the default namespace, which parse takes from the namespace
 * filter and which must be non-null for those lookups.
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

public class Services extends AbstractListType {

	public String defaultNamespace;

	public Map<String, Map<String, Service>> servicesPerNamespace = new HashMap<>();
	
	/**
	 * For example, a Service labelled app=web in namespace ns is reached through
	 * servicesByLabelInNamespace.get("ns").get("app").get("web").
	 */
	public Map<String, Map<String, Map<String, List<Service>>>> servicesByLabelInNamespace = new HashMap<>();
	
	public static Services parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) {
		String kind = json.has("kind") ? json.getString("kind") : null;
		String version = json.has("apiVersion") ? json.getString("apiVersion") : null;

		// A document is accepted unless both kind and apiVersion differ from the expected values.
		if (!"ServiceList".equals(kind) && !"v1".equals(version)) {
			throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");
		}

		Services services = new Services(cp4baversion, namespaceFilter);

		JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
		int size = arr != null ? arr.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject serviceJSON = arr.getJSONObject(i);
			Service service = Service.parse(ACTION.GET, serviceJSON, namespaceFilter);

			if (service != null) {
				services.addService(service);
			}
		}

		return services;
	}
	
	public Services(CP4BAVERSION cp4baversion, String defaultNamespace) {
		super(cp4baversion);
		this.defaultNamespace = defaultNamespace;
	}
	
	public Services(CP4BAVERSION cp4baversion, String defaultNamespace, String errorMessage) {
		super(cp4baversion, errorMessage);
		this.defaultNamespace = defaultNamespace;
	}
	
	private void addService(Service service) {
		String serviceNS = service.namespace;
		Map<String, Service> servicesMapPerNamespace = servicesPerNamespace.get(serviceNS);
		if (servicesMapPerNamespace == null) {
			servicesMapPerNamespace = new HashMap<String, Service>();
			servicesPerNamespace.put(serviceNS, servicesMapPerNamespace);
		}
		// A repeated name replaces the entry in this map, but the label lists below still gain the
		// new Service, so both the old and new objects stay in them.
		servicesMapPerNamespace.put(service.name, service);

		Map<String, Map<String, List<Service>>> servicesMapByLabelInNamespace = servicesByLabelInNamespace.get(serviceNS);
		if (servicesMapByLabelInNamespace == null ){
			servicesMapByLabelInNamespace = new HashMap<>();
			servicesByLabelInNamespace.put(serviceNS, servicesMapByLabelInNamespace);
		}

		
		// Relies on a non-null labels map, which Service.parse always supplies.
		for (Iterator<Map.Entry<String, String>> labelsIter = service.labels.entrySet().iterator(); labelsIter.hasNext(); ) {
			Map.Entry<String, String> entry = labelsIter.next();
			Map<String, List<Service>> servicesPerLabel = servicesMapByLabelInNamespace.get(entry.getKey());
			if (servicesPerLabel == null) {
				servicesPerLabel = new HashMap<>();
				servicesMapByLabelInNamespace.put(entry.getKey(), servicesPerLabel);
			}
			
			List<Service> servicesByLabelPerKeyAndLabel = servicesPerLabel.get(entry.getValue());
			if (servicesByLabelPerKeyAndLabel == null) {
				servicesByLabelPerKeyAndLabel = new ArrayList<Service>();
				servicesPerLabel.put(entry.getValue(), servicesByLabelPerKeyAndLabel);
			}
			
			servicesByLabelPerKeyAndLabel.add(service);
		}
	}
	
	public Service getService(String namespace, String name) {

		Map<String, Service> serviceInNamespace = servicesPerNamespace.get(namespace);
		if (serviceInNamespace == null) {
			return null;
		}
		return serviceInNamespace.get(name);
	}

	public Service getService(String name) {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getService(defaultNamespace, name);
	}

	/**
	 * Throws IllegalArgumentException when no default namespace is set. An absent namespace, key
	 * or value gives an empty list.
	 */
	public List<Service> getServicesByLabel(String labelKey, String labelValue) {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		
		return getServicesByLabel(defaultNamespace, labelKey, labelValue);
	}
	
	public List<Service> getServicesByLabel(String namespace, String labelKey, String labelValue) {

		Map<String, Map<String, List<Service>>> servicesInNamespace = servicesByLabelInNamespace.get(namespace);
		if (servicesInNamespace == null) {
			return new ArrayList<Service>();
		}
		
		Map<String, List<Service>> servicesForKey = servicesInNamespace.get(labelKey);
		if (servicesForKey == null) {
			return new ArrayList<Service>();
		}
		
		List<Service> services = null;
		// labelValue must be non-null. Only values containing '*' are compiled, and an invalid
		// pattern throws PatternSyntaxException. find() is unanchored, so "web.*" matches both
		// "web-1" and "myweb-2".
		if (labelValue.contains("*")) {
			// label value is a regular expression, the services of every matching label are returned
			Pattern pattern = Pattern.compile(labelValue, Pattern.MULTILINE);
			Matcher matcher;
			services = new ArrayList<Service>();
			
			// Each stored value under the key is tested, and the lists of all matches are
			// concatenated into a fresh list in HashMap order.
			for (Iterator<String> labels = servicesForKey.keySet().iterator(); labels.hasNext(); ) {
				String key = labels.next();
				
				matcher = pattern.matcher(key);
				if (matcher.find()) {
					services.addAll(servicesForKey.get(key));
				}
			}
		
		}
		else {
			// An exact match returns the stored list itself, so a caller that changes it also
			// changes the index.
			services = servicesForKey.get(labelValue);
		}
		
		// Only the exact-match path can leave null here, when no Service has that value.
		if (services == null) {
			return new ArrayList<Service>();
		}
		
		return services;
	}
	
	public boolean hasService(String namespace, String name) {
		if (getService(namespace, name) != null) {
			return true;
		}

		return false;
	}

	public boolean hasService(String name) {
		if (getService(name) != null) {
			return true;
		}

		return false;
	}
	
	public String toString() {
		// Prints only the name index, using each Service's toString.
		return servicesPerNamespace.toString();
	}

}
