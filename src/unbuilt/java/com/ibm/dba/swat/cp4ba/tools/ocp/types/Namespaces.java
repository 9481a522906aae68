/*
 * Indexes namespaces from a NamespaceList JSON document by name, by label key and value, and by
 * annotation key and value, then resolves which namespace hosts core common services, scoped
 * common services, CP4BA or the ml-service. The configured names given to parse (core name, scoped
 * names, a requester-to-scoped map and CP4BA names) are kept on the instance and steer resolution.
 * Configured names are tried first; only when none are configured do the resolvers fall back to
 * matching substrings of namespace names. A resolver throws IllegalArgumentException when it
 * cannot single out one namespace. Deployments are attached separately through setDeployments
 * after parsing.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class Namespaces extends Constants {

	/**
	 * Private, so instances come only from parse, which fills the indexes after construction.
	 */
	private Namespaces(String csCoreNS, List<String> csScopedNSs, Map<String, String> csScopedNSsbyRequester, List<String> cp4baNSs) {
		this.csCoreNS_Name = csCoreNS;
		this.csScopedNS_Names = csScopedNSs;
		this.csScopedNSsByRequester = csScopedNSsbyRequester;
		this.cp4baNS_Names = cp4baNSs;
	}


	protected String csCoreNS_Name;
	protected List<String> csScopedNS_Names;
	/**
	 * Maps a requesting namespace name to the name of the scoped common-services namespace serving
	 * it; consulted first by getCommonServiceScopedNamespace(String).
	 */
	protected Map<String, String> csScopedNSsByRequester;
	protected List<String> cp4baNS_Names;
	
	public Map<String, Namespace> namespacesByName = new HashMap<String, Namespace>();
	/**
	 * Two-level index: label key, then label value, then every namespace carrying that pair.
	 * Example: label app=x on ns1 and ns2 gives namespacesByLabel.get("app").get("x") equal to
	 * [ns1, ns2].
	 */
	public Map<String, Map<String, List<Namespace>>> namespacesByLabel = new HashMap<String,  Map<String, List<Namespace>>>();
	public Map<String, Map<String, List<Namespace>>> namespacesByAnnotation = new HashMap<String,  Map<String, List<Namespace>>>();
	public Deployments deployments;
	
	
	public static Namespaces parse(String csCoreNS, List<String> csScopedNSs, Map<String, String> csScopedNSsByRequester, List<String> cp4baNSs, JSONObject json) {
		String kind = json.has("kind")?json.getString("kind"):null;
		String version = json.has("apiVersion")?json.getString("apiVersion"):null;
		
		// Same rule as in the operator list: the document is rejected only if both kind and
		// apiVersion differ.
		if (!"NamespaceList".equals(kind) && !"v1".equals(version)) {
			throw new IllegalArgumentException("Unsupported kind '"+kind+"' and/or version '"+version+"'");
		}
		Namespaces namespaces = new Namespaces(csCoreNS, csScopedNSs, csScopedNSsByRequester, cp4baNSs);
		JSONArray arr = json.has("items")?json.getJSONArray("items"):null;
		int size =  arr!=null?arr.length():0;
		for (int i=0; i<size; i++) {
			JSONObject namespacesJSON = arr.getJSONObject(i);
			// Items for which Namespace.parse returns null are skipped and are not indexed.
			Namespace namespace = Namespace.parse(namespacesJSON);
			if (namespace != null) {
				namespaces.addNamespace(namespace);
			}
		}
		return namespaces;
	}

	
	/**
	 * Expects namespace.labels and namespace.annotations to be non-null, since both are iterated
	 * directly. Inner maps and lists are created the first time a key or value is seen.
	 */
	private void addNamespace(Namespace namespace) {
		namespacesByName.put(namespace.name, namespace);
		
		Iterator<Entry<String,String>> labelsIter = namespace.labels.entrySet().iterator();
		while (labelsIter.hasNext()) {
			Entry<String, String> entry = labelsIter.next();
			Map<String, List<Namespace>> namespacesPerLabel = namespacesByLabel.get(entry.getKey());
			if (namespacesPerLabel == null) {
				namespacesPerLabel = new HashMap<String, List<Namespace>>();
				namespacesByLabel.put(entry.getKey(), namespacesPerLabel); 
			}
			List<Namespace> namespacesByLabelPerKeyAndLabel = namespacesPerLabel.get(entry.getValue());
			if (namespacesByLabelPerKeyAndLabel == null) {
				namespacesByLabelPerKeyAndLabel = new ArrayList<Namespace>();
				namespacesPerLabel.put(entry.getValue(), namespacesByLabelPerKeyAndLabel);
			}
			namespacesByLabelPerKeyAndLabel.add(namespace);
		}
		Iterator<Entry<String,String>> annotationsIter = namespace.annotations.entrySet().iterator();
		while (annotationsIter.hasNext()) {
			Entry<String, String> entry = annotationsIter.next();
			Map<String, List<Namespace>> namespacesPerAnnotation = namespacesByAnnotation.get(entry.getKey());
			if (namespacesPerAnnotation == null) {
				namespacesPerAnnotation = new HashMap<String, List<Namespace>>();
				namespacesByAnnotation.put(entry.getKey(), namespacesPerAnnotation); 
			}
			List<Namespace> namespacesByAnnotationPerKeyAndValue = namespacesPerAnnotation.get(entry.getValue());
			if (namespacesByAnnotationPerKeyAndValue == null) {
				namespacesByAnnotationPerKeyAndValue = new ArrayList<Namespace>();
				namespacesPerAnnotation.put(entry.getValue(), namespacesByAnnotationPerKeyAndValue);
			}
			namespacesByAnnotationPerKeyAndValue.add(namespace);
		}
	}

	public void setDeployments(Deployments deployments) {
		this.deployments = deployments;
	}
	
	public Namespace getNamespaceByName(String name) {
		return namespacesByName.get(name);
	}
	
	/**
	 * Uses only the configured core name, with no substring fallback; throws when that name is not
	 * among the parsed namespaces.
	 */
	public Namespace getCommonServiceGlobalNamespace() {
		Namespace csCoreNS = namespacesByName.get(this.csCoreNS_Name);
		if (csCoreNS != null) {
			return csCoreNS;
		} else {
			throw new IllegalArgumentException("Did not find namespace '"+this.csCoreNS_Name+"' - Cannot derive unique namespace hosting core common-services");
		}
	}
	
	
	/**
	 * Order of resolution: exactly one configured scoped name gives that namespace or throws if it
	 * is not loaded; several configured names throw because the caller must choose; a null or
	 * empty list falls back to names containing "ibm-common-services", and exactly one must match.
	 */
	private Namespace getCommonServiceScopedNamespace() {
		if (csScopedNS_Names != null && csScopedNS_Names.size() == 1) {
			Namespace csScopedNS = namespacesByName.get(this.csScopedNS_Names.get(0));
			if (csScopedNS != null) {
				return csScopedNS;
			} else {
				throw new IllegalArgumentException("Did not find namespace '"+this.csScopedNS_Names.get(0)+"' - Cannot derive unique namespace hosting scoped common-services");
			}
		} else if (csScopedNS_Names != null && csScopedNS_Names.size() > 1) {
			throw new IllegalArgumentException("Found '"+this.csScopedNS_Names.size()+"' scoped common services namespaces, namespace name needs to be provided");
		} else {
			// cannot derive namespace
			List<Namespace> commonServiceNamespaces = new ArrayList<Namespace>();
			Iterator<Entry<String, Namespace>> iter = namespacesByName.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Namespace> entry = iter.next();
				if (entry.getKey().contains("ibm-common-services")) {
					commonServiceNamespaces.add(entry.getValue());
				}
			}
			if (commonServiceNamespaces.size() == 1) {
				return commonServiceNamespaces.get(0);
			} else {
				throw new IllegalArgumentException("Found '"+commonServiceNamespaces.size()+
						"' namespaces containing 'common-services' - Cannot derive unique namespace hosting common-services\n"+
						commonServiceNamespaces);
			}
		}
	}


	/**
	 * A null namespace is forwarded as a null name, which selects the no-argument resolution.
	 */
	public Namespace getCommonServiceScopedNamespace(Namespace cp4baNS) {
		return getCommonServiceScopedNamespace(cp4baNS!=null?cp4baNS.name:null);
	}
	
	/**
	 * Tries the requester map first, then checks the name against the configured scoped list, and
	 * falls back to name matching only when neither is configured.
	 */
	public Namespace getCommonServiceScopedNamespace(String cp4baNS_Name) {
		if (cp4baNS_Name == null) {
			return getCommonServiceScopedNamespace();
		}
		if (csScopedNSsByRequester != null && csScopedNSsByRequester.containsKey(cp4baNS_Name)) {
			// Returns null, rather than throwing, when the mapped scoped namespace is not among
			// the parsed namespaces.
			return namespacesByName.get(csScopedNSsByRequester.get(cp4baNS_Name));
		} else if (csScopedNS_Names != null && !csScopedNS_Names.isEmpty() && !csScopedNS_Names.contains(cp4baNS_Name)) {
			throw new IllegalArgumentException("Namespace '"+cp4baNS_Name+"' is not part of the scoped common services namespaces "+csScopedNS_Names+" - Cannot derive unique namespace hosting scoped common-services");
		} else 	if (csScopedNS_Names != null && !csScopedNS_Names.isEmpty()) {
			Namespace csScopedNS = namespacesByName.get(cp4baNS_Name);
			if (csScopedNS != null) {
				return csScopedNS;
			} else {
				throw new IllegalArgumentException("Did not find namespace '"+cp4baNS_Name+"' - Cannot derive unique namespace hosting scoped common-services");
			}
		} else {
			// cannot derive namespace
			List<Namespace> commonServiceNamespaces = new ArrayList<Namespace>();
			Iterator<Entry<String, Namespace>> iter = namespacesByName.entrySet().iterator();
			// With nothing configured, the one name containing "ibm-common-services" is taken;
			// when several contain it, the one named exactly so.
			while (iter.hasNext()) {
				Entry<String, Namespace> entry = iter.next();
				if (entry.getKey().contains("ibm-common-services")) {
					commonServiceNamespaces.add(entry.getValue());
				}
			}
			if (commonServiceNamespaces.size() == 1) {
				return commonServiceNamespaces.get(0);
			} else if (commonServiceNamespaces.size() > 1) {
				if (namespacesByName.containsKey("ibm-common-services")) {
					return namespacesByName.get("ibm-common-services");
				}
				throw new IllegalArgumentException("Found '"+commonServiceNamespaces.size()+
						"' namespaces containing 'common-services' - Cannot derive unique namespace hosting common-services\n"+
						commonServiceNamespaces);
			}
			// Runs only when no namespace name contains "ibm-common-services"; the given name
			// itself is then returned if it was parsed.
			iter = namespacesByName.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Namespace> entry = iter.next();
				if (entry.getKey().equals(cp4baNS_Name)) {
					return entry .getValue();
				}
			}
			throw new IllegalArgumentException("Did not find common services namespace with name '"+cp4baNS_Name+"'");
		}
	}


	/**
	 * Same three-way resolution as the scoped common-services lookup, with "cp4ba" as the
	 * substring used when no CP4BA names are configured.
	 */
	private Namespace getCP4BANamespace() {
		if (cp4baNS_Names != null && cp4baNS_Names.size() == 1) {
			Namespace cp4baNS = namespacesByName.get(this.cp4baNS_Names.get(0));
			if (cp4baNS != null) {
				return cp4baNS;
			} else {
				throw new IllegalArgumentException("Did not find namespace '"+this.cp4baNS_Names.get(0)+"' - Cannot derive unique namespace hosting CP4BA instance");
			}
		} else if (cp4baNS_Names != null && cp4baNS_Names.size() > 1) {
			throw new IllegalArgumentException("Found '"+this.cp4baNS_Names.size()+"' CP4BA instance namespaces, namespace name to be used needs to be provided");
		} else {
			// cannot derive namespace
			List<Namespace> cp4baNamespaces = new ArrayList<Namespace>();
			Iterator<Entry<String, Namespace>> iter = namespacesByName.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Namespace> entry = iter.next();
				if (entry.getKey().contains("cp4ba")) {
					cp4baNamespaces.add(entry.getValue());
				}
			}
			if (cp4baNamespaces.size() == 1) {
				return cp4baNamespaces.get(0);
			} else {
				throw new IllegalArgumentException("Found '"+cp4baNamespaces.size()+
						"' namespaces containing 'cp4ba' - Cannot derive unique namespace hosting CP4BA\n"+
						cp4baNamespaces);
			}
		}
	}


	/**
	 * A given name must appear in the configured CP4BA list when that list is non-empty, and it
	 * must also be among the parsed namespaces. Example: configured ["a"] and a request for "b"
	 * throws before any lookup is made.
	 */
	public Namespace getCP4BANamespace(String cp4baNS_Name) {
		if (cp4baNS_Name == null) {
			return getCP4BANamespace();
		} else 	if (cp4baNS_Names != null && !cp4baNS_Names.isEmpty() && !cp4baNS_Names.contains(cp4baNS_Name)) {
			throw new IllegalArgumentException("Namespace '"+cp4baNS_Name+"' is not part of the CP4BA instance namespaces "+cp4baNS_Names+" - Cannot derive unique namespace hosting CP4BA instance");
		} else {
			Namespace cp4baNS = namespacesByName.get(cp4baNS_Name);
			if (cp4baNS != null) {
				return cp4baNS;
			} else {
				throw new IllegalArgumentException("Did not find namespace '"+cp4baNS_Name+"' - Cannot derive unique namespace hosting CP4BA instance");
			}
		}
	}

	/**
	 * Ignores all configured names; exactly one namespace name must contain "ml-service", and zero
	 * or several matches throw.
	 */
	public Namespace getADSMLServiceServiceNamespace() {
		List<Namespace> adsmlserviceNamespaces = new ArrayList<Namespace>();
		Iterator<Entry<String, Namespace>> iter = namespacesByName.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, Namespace> entry = iter.next();
			if (entry.getKey().contains("ml-service")) {
				adsmlserviceNamespaces.add(entry.getValue());
			}
		}
		if (adsmlserviceNamespaces.size() == 1) {
			return adsmlserviceNamespaces.get(0);
		} else {
			throw new IllegalArgumentException("Found '"+adsmlserviceNamespaces.size()+
					"' namespaces containing 'ml-service' - Cannot derive unique namespace hosting ml-service\n"+
					adsmlserviceNamespaces);
		}
	}

}
