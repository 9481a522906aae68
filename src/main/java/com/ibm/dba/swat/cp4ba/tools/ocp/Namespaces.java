/*
 * Works out which cluster namespace fills each role (core common services, scoped common services,
 * CP4BA instance, ML service, Gitea) from a NamespaceList JSON response. parse stores the names
 * given by configuration, then indexes every parsed Namespace by name, by label and by annotation.
 * The role getters use a configured name when exactly one applies; otherwise they search namespace
 * names for a substring and accept a single match. When a lookup is ambiguous or finds nothing, it
 * throws IllegalArgumentException. getGiteaNamespace falls back to the CP4BA lookup.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Namespaces
{
	private String csCoreNS_Name;
	/**
	 * Configured scoped common-services names. Null or empty means the namespace is searched for
	 * by name, and more than one means callers must pass the name to use.
	 */
	private List<String> csScopedNS_Names;
	
	/**
	 * Configured CP4BA instance names, used by the same rules as the scoped common-services names.
	 */
	private List<String> cp4baNS_Names;
    
	public Map<String,Namespace> namespacesByName = new HashMap<>();
	public Map<String,Map<String,List<Namespace>>> namespacesByLabel = new HashMap<>(); // map per 'key' of map per 'value' of list of namespaces
	public Map<String,Map<String,List<Namespace>>> namespacesByAnnotation = new HashMap<>(); // map per 'key' of map per 'value' of list of namespaces
	
	public static Namespaces parse(String csCoreNS, List<String> csScopedNSs, List<String> cp4baNSs, JSONObject json) 
    {
        String kind = json.has("kind") ? json.getString("kind") : null;
        String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
        if (!"NamespaceList".equals(kind) && !"v1".equals(version))
        	throw new IllegalArgumentException("Unsupported kind '"+kind+"' and/or version '"+version+"'");
        
        // The configured names are only stored here; they are checked against the cluster when a
        // getter runs.
        Namespaces namespaces = new Namespaces(csCoreNS, csScopedNSs, cp4baNSs);
        
        JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
        int size = arr != null ? arr.length() : 0;
        for (int i=0; i<size; i++)
        {
        	JSONObject namespacesJSON = arr.getJSONObject(i);
        	
        	// Items without metadata come back null from Namespace.parse and are skipped.
        	Namespace namespace = Namespace.parse(namespacesJSON);
        	if (namespace != null)
        		namespaces.addNamespace(namespace);
        }
		return namespaces;
    }
    
	private Namespaces(String csCoreNS, List<String> csScopedNSs, List<String> cp4baNSs) 
    {
		this.csCoreNS_Name = csCoreNS;
		this.csScopedNS_Names = csScopedNSs;
		this.cp4baNS_Names = cp4baNSs;
    }
	
	private void addNamespace(Namespace namespace)
	{
		// If two items share a name, the later one wins here, but both stay in the label and
		// annotation lists.
		namespacesByName.put(namespace.name, namespace);
		
		Iterator<Map.Entry<String, String>> labelsIter = namespace.labels.entrySet().iterator();
		while (labelsIter.hasNext()) {
			Map.Entry<String, String> entry = labelsIter.next();
			// A namespace labelled env=prod ends up in namespacesByLabel.get("env").get("prod");
			// one entry is added for each label it carries.
			Map<String,List<Namespace>> namespacesPerLabel = namespacesByLabel.get(entry.getKey());
			if (namespacesPerLabel == null) {
				namespacesPerLabel = new HashMap<>();
				namespacesByLabel.put(entry.getKey(), namespacesPerLabel);
			}
			List<Namespace> namespacesByLabelPerKeyAndLabel = namespacesPerLabel.get(entry.getValue());
			if (namespacesByLabelPerKeyAndLabel == null) {
				namespacesByLabelPerKeyAndLabel = new ArrayList<>();
				namespacesPerLabel.put(entry.getValue(), namespacesByLabelPerKeyAndLabel);
			}
			namespacesByLabelPerKeyAndLabel.add(namespace);
		}
		
		Iterator<Map.Entry<String, String>> annotationsIter = namespace.annotations.entrySet().iterator();
		while (annotationsIter.hasNext()) {
			Map.Entry<String, String> entry = annotationsIter.next();
			Map<String,List<Namespace>> namespacesPerAnnotation = namespacesByAnnotation.get(entry.getKey());
			if (namespacesPerAnnotation == null) {
				namespacesPerAnnotation = new HashMap<>();
				namespacesByAnnotation.put(entry.getKey(), namespacesPerAnnotation);
			}
			List<Namespace> namespacesByAnnotationPerKeyAndValue = namespacesPerAnnotation.get(entry.getValue());
			if (namespacesByAnnotationPerKeyAndValue == null) {
				namespacesByAnnotationPerKeyAndValue = new ArrayList<>();
				namespacesPerAnnotation.put(entry.getValue(), namespacesByAnnotationPerKeyAndValue);
			}
			namespacesByAnnotationPerKeyAndValue.add(namespace);
		}
	}
	
	public Namespace getCommonServiceGlobalNamespace()
	{
		// Only the configured core name is used here; there is no search by substring.
		Namespace csCoreNS = namespacesByName.get(this.csCoreNS_Name);
		if (csCoreNS != null)
			return csCoreNS;
		
		throw new IllegalArgumentException("Did not find namespace '"+this.csCoreNS_Name+"' - Cannot derive unique namespace hosting core common-services");
	}
	
	private Namespace getCommonServiceScopedNamespace()
	{
		// With exactly one configured name, that name is used directly. Several names throw, and
		// null or empty starts the search below.
		if (this.csScopedNS_Names==null || this.csScopedNS_Names.size()!=1) {
			if (this.csScopedNS_Names!=null && this.csScopedNS_Names.size()>1)
				throw new IllegalArgumentException("Found '"+this.csScopedNS_Names.size()+"' scoped common services namespaces, namespace name needs to be provided");
			
			// no scoped ns defined, try to find one
			List<Namespace> commonServiceNamespaces = new ArrayList<>();
			Iterator<Map.Entry<String, Namespace>> iter = namespacesByName.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Namespace> entry = iter.next();
				// The match is on a substring, so both "ibm-common-services" and
				// "x-common-services" count. Exactly one hit is returned; zero or two hits throw.
				if (entry.getKey().contains("common-services"))
					commonServiceNamespaces.add(entry.getValue());
			}
			if (commonServiceNamespaces.size()==1) {
				return commonServiceNamespaces.get(0);
			}
			// Unlike the public overload, this path does not prefer an exact "ibm-common-services"
			// when several match.
			throw new IllegalArgumentException("Found '"+commonServiceNamespaces.size()+"' namespaces containing 'common-services' - Cannot derive unique namespace hosting common-services\n"+commonServiceNamespaces);
		}
	
		Namespace csScopedNS = namespacesByName.get(this.csScopedNS_Names.get(0));
		if (csScopedNS != null)
			return csScopedNS;
		
		throw new IllegalArgumentException("Did not find namespace '"+this.csScopedNS_Names.get(0)+"' - Cannot derive unique namespace hosting scoped common-services");
	}
	
	public Namespace getCommonServiceScopedNamespace(String cp4baNS_Name)
	{
		// A null argument falls back to the configured-or-searched lookup.
		if (cp4baNS_Name == null)
			return getCommonServiceScopedNamespace();
		
		// When scoped names are configured, the given name must be one of them. For example, with
		// [ns-a, ns-b] configured, "ns-c" throws.
		if (this.csScopedNS_Names!=null && !this.csScopedNS_Names.isEmpty() && !this.csScopedNS_Names.contains(cp4baNS_Name)) {
			throw new IllegalArgumentException("Namespace '"+cp4baNS_Name+"' is not part of the scoped common services namespaces "+this.csScopedNS_Names+" - Cannot derive unique namespace hosting scoped common-services");
		}
		
		if (this.csScopedNS_Names!=null && !this.csScopedNS_Names.isEmpty()) {
			// scoped ns defined, look in matching namespaces only
			Namespace csScopedNS = namespacesByName.get(cp4baNS_Name);
			if (csScopedNS != null)
				return csScopedNS;
			
			throw new IllegalArgumentException("Did not find namespace '"+cp4baNS_Name+"' - Cannot derive unique namespace hosting scoped common-services");
		}
		
		// no scoped ns defined, try to find correct one
		List<Namespace> commonServiceNamespaces = new ArrayList<>();
		// No scoped names are configured, so namespaces are searched by the substring
		// "common-services".
		Iterator<Map.Entry<String, Namespace>> iter = namespacesByName.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Namespace> entry = iter.next();
			if (entry.getKey().contains("common-services"))
				commonServiceNamespaces.add(entry.getValue());
		}
		if (commonServiceNamespaces.size()==1)
			return commonServiceNamespaces.get(0);
		if (commonServiceNamespaces.size()>1) {
			// Beside other names containing it, the namespace named exactly "ibm-common-services" is the one meant.
			if (namespacesByName.containsKey("ibm-common-services"))
				return namespacesByName.get("ibm-common-services");
			// Several matches and no namespace named exactly ibm-common-services: the list of
			// matches goes into the message.
			throw new IllegalArgumentException("Found '"+commonServiceNamespaces.size()+"' namespaces containing 'common-services' - Cannot derive unique namespace hosting common-services\n"+commonServiceNamespaces);
		}
		
		// none found -> try for exact match
		iter = namespacesByName.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Namespace> entry = iter.next();
			if (entry.getKey().equals(cp4baNS_Name))
				return entry.getValue();
		}
		
		throw new IllegalArgumentException("Did not find common services namespace with name '"+cp4baNS_Name+"'");
	}
	
	private Namespace getCP4BANamespace()
	{
		// Uses the same rules as the scoped lookup: one configured name is used directly, several
		// throw, and none starts a search.
		if (this.cp4baNS_Names==null || this.cp4baNS_Names.size()!=1) {
			if (this.cp4baNS_Names!=null && this.cp4baNS_Names.size()>1)
				throw new IllegalArgumentException("Found '"+this.cp4baNS_Names.size()+"' CP4BA instance namespaces, namespace name to be used needs to be provided");
			
			// no ns defined, try to find one
			List<Namespace> cp4baNamespaces = new ArrayList<>();
			Iterator<Map.Entry<String, Namespace>> iter = namespacesByName.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Namespace> entry = iter.next();
				// Any namespace whose name contains "cp4ba" is a candidate, and exactly one must
				// match.
				if (entry.getKey().contains("cp4ba"))
					cp4baNamespaces.add(entry.getValue());
			}
			if (cp4baNamespaces.size()==1) {
				return cp4baNamespaces.get(0);
			}
			throw new IllegalArgumentException("Found '"+cp4baNamespaces.size()+"' namespaces containing 'cp4ba' - Cannot derive unique namespace hosting CP4BA\n"+cp4baNamespaces);
		}
	
		Namespace cp4baNS = namespacesByName.get(this.cp4baNS_Names.get(0));
		if (cp4baNS != null)
			return cp4baNS;
		
		throw new IllegalArgumentException("Did not find namespace '"+this.cp4baNS_Names.get(0)+"' - Cannot derive unique namespace hosting CP4BA instance");
	}
	
	public Namespace getCP4BANamespace(String cp4baNS_Name)
	{
		if (cp4baNS_Name == null)
			return getCP4BANamespace();
		
		// A configured list limits which names may be asked for; with no list, any existing
		// namespace name is accepted.
		if (this.cp4baNS_Names!=null && !this.cp4baNS_Names.isEmpty() && !this.cp4baNS_Names.contains(cp4baNS_Name)) {
			throw new IllegalArgumentException("Namespace '"+cp4baNS_Name+"' is not part of the CP4BA instance namespaces "+this.cp4baNS_Names+" - Cannot derive unique namespace hosting CP4BA instance");
		}
		
		Namespace cp4baNS = namespacesByName.get(cp4baNS_Name);
		if (cp4baNS != null)
			return cp4baNS;
		
		throw new IllegalArgumentException("Did not find namespace '"+cp4baNS_Name+"' - Cannot derive unique namespace hosting CP4BA instance");
	}
	
	public Namespace getADSMLServiceServiceNamespace()
	{
		List<Namespace> adsmlserviceNamespaces = new ArrayList<>();
		Iterator<Map.Entry<String, Namespace>> iter = namespacesByName.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Namespace> entry = iter.next();
			// Configured names play no part here: exactly one name containing "ml-service" must
			// exist, otherwise it throws.
			if (entry.getKey().contains("ml-service"))
				adsmlserviceNamespaces.add(entry.getValue());
		}
		if (adsmlserviceNamespaces.size()==1) {
			return adsmlserviceNamespaces.get(0);
		}
		
		throw new IllegalArgumentException("Found '"+adsmlserviceNamespaces.size()+"' namespaces containing 'ml-service' - Cannot derive unique namespace hosting ml-service\n"+adsmlserviceNamespaces);
	}
	
	public Namespace getGiteaNamespace()
	{
		List<Namespace> giteaNamespaces = new ArrayList<>();
		Iterator<Map.Entry<String, Namespace>> iter = namespacesByName.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Namespace> entry = iter.next();
			if (entry.getKey().contains("gitea"))
				giteaNamespaces.add(entry.getValue());
		}
		if (giteaNamespaces.size()==1) {
			return giteaNamespaces.get(0);
		}
		
		// fall back to CP4BA namespace
		return getCP4BANamespace();
	}
}
