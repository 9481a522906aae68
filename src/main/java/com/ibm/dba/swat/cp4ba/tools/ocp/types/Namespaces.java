/*
 * Indexes the namespaces from a Kubernetes NamespaceList JSON and picks the namespace that hosts
 * core common services, scoped common services, the CP4BA instance or the ml-service. parse checks
 * the list header, creates an instance that holds the namespace names the caller configured, and
 * passes each parsed Namespace to addNamespace. addNamespace indexes each namespace by name and by
 * each label and annotation key/value pair. The lookups first check the configured names and
 * otherwise match a substring in the namespace names. They throw IllegalArgumentException when no
 * single namespace can be chosen. Deployments is attached separately through setDeployments and is
 * not read in this class.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Namespaces 
{
	/**
	 * Name that getCommonServiceGlobalNamespace looks up; it has no fallback search.
	 */
	protected String csCoreNS_Name;
	/**
	 * Configured scoped common-services names; when null or empty, the lookups search for names
	 * containing "ibm-common-services".
	 */
	protected List<String> csScopedNS_Names;
	/**
	 * Maps a CP4BA namespace name to the name of its scoped common-services namespace; the named
	 * lookup checks this before csScopedNS_Names.
	 */
	protected Map<String,String> csScopedNSsByRequester; 
	/**
	 * Configured CP4BA namespace names; when null or empty, the no-argument lookup searches for
	 * names containing "cp4ba".
	 */
	protected List<String> cp4baNS_Names;

	public Map<String,Namespace> namespacesByName;
	/**
	 * Two-level index from label key to label value to the namespaces carrying that pair, in the
	 * order they were added; for example, label app=x on namespaces a and b gives
	 * get("app").get("x") = [a, b].
	 */
	public Map<String,Map<String,List<Namespace>>> namespacesByLabel;
	public Map<String,Map<String,List<Namespace>>> namespacesByAnnotation;
	public Deployments deployments;

	public static Namespaces parse(String csCoreNS, List<String> csScopedNSs, Map<String, String> csScopedNSsByRequester, List<String> cp4baNSs, JSONObject json)
	{
		String kind = (json.has("kind") ? json.getString("kind") : null);
		String version = (json.has("apiVersion") ? json.getString("apiVersion") : null);
		
		// The header is rejected only when the kind is not NamespaceList and the apiVersion is
		// also not v1, so a document matching either one passes; kind "PodList" with apiVersion
		// "v1" is accepted.
		if ((!"NamespaceList".equals(kind)) && (!("v1".equals(version))))
			throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");

		Namespaces namespaces = new Namespaces(csCoreNS, csScopedNSs, csScopedNSsByRequester, cp4baNSs);
		
		{
			// A missing items array gives an empty index, not an error.
			JSONArray arr = (json.has("items") ? json.getJSONArray("items") : null);
			
			int size = ((arr!=null) ? arr.length() : 0);
			for (int i=0; i<size; i++)
			{
				JSONObject namespacesJSON = arr.getJSONObject(i);
				
				// Items for which Namespace.parse returns null are skipped.
				Namespace namespace = Namespace.parse(namespacesJSON);
				if (namespace!=null)
					namespaces.addNamespace(namespace);
			}
		}
		
		return namespaces;
	}
	
	private Namespaces(String csCoreNS, List<String> csScopedNSs, Map<String, String> csScopedNSsByRequester, List<String> cp4baNSs)
	{
		this.namespacesByName = new HashMap<String,Namespace> ();
		this.namespacesByLabel = new HashMap<String,Map<String,List<Namespace>>>();
		this.namespacesByAnnotation = new HashMap<String,Map<String,List<Namespace>>>();
		
		this.csCoreNS_Name = csCoreNS;
		this.csScopedNS_Names = csScopedNSs;
		this.csScopedNSsByRequester = csScopedNSsByRequester;
		this.cp4baNS_Names = cp4baNSs;
	}
	
	private void addNamespace(Namespace namespace)
	{
		// A later namespace with the same name replaces the earlier one here, but both stay in the
		// label and annotation lists, because those lists only append.
		namespacesByName.put(namespace.name, namespace);
		
		for (Iterator<Map.Entry<String,String>> labelsIter = namespace.labels.entrySet().iterator(); labelsIter.hasNext(); )
		{
			Map.Entry<String,String> entry = labelsIter.next();
			
			// The inner map and list are created on first use, so every key in namespacesByLabel
			// has at least one value list.
			Map<String,List<Namespace>> namespacesPerLabel = namespacesByLabel.get(entry.getKey());
			if (namespacesPerLabel==null)
			{
				namespacesPerLabel = new HashMap<String,List<Namespace>>();
				namespacesByLabel.put(entry.getKey(), namespacesPerLabel);
			}
			
			List<Namespace> namespacesByLabelPerKeyAndLabel = namespacesPerLabel.get(entry.getValue());
			if (namespacesByLabelPerKeyAndLabel==null)
			{
				namespacesByLabelPerKeyAndLabel = new ArrayList<Namespace>();
				namespacesPerLabel.put(entry.getValue(), namespacesByLabelPerKeyAndLabel);
			}
			
			namespacesByLabelPerKeyAndLabel.add(namespace);
		}
		
		for (Iterator<Map.Entry<String,String>> annotationsIter = namespace.annotations.entrySet().iterator(); annotationsIter.hasNext(); )
		{
			Map.Entry<String,String> entry = annotationsIter.next();
			
			Map<String,List<Namespace>> namespacesPerAnnotation = namespacesByAnnotation.get(entry.getKey());
			if (namespacesPerAnnotation==null)
			{
				namespacesPerAnnotation = new HashMap<String,List<Namespace>>();
				namespacesByAnnotation.put(entry.getKey(), namespacesPerAnnotation);
			}
			
			List<Namespace> namespacesByAnnotationPerKeyAndValue = namespacesPerAnnotation.get(entry.getValue());
			if (namespacesByAnnotationPerKeyAndValue==null)
			{
				namespacesByAnnotationPerKeyAndValue = new ArrayList<Namespace>();
				namespacesPerAnnotation.put(entry.getValue(), namespacesByAnnotationPerKeyAndValue);
			}
			
			namespacesByAnnotationPerKeyAndValue.add(namespace);
		}
	} 
	
	public void setDeployments(Deployments deployments)
	{
		this.deployments = deployments;
	}
	
	public Namespace getNamespaceByName(String name)
	{
		return this.namespacesByName.get(name);
	}
	
	public Namespace getCommonServiceGlobalNamespace()
	{
		Namespace csCoreNS = this.namespacesByName.get(this.csCoreNS_Name);
		if (csCoreNS!=null)
			return csCoreNS;

		// Throws instead of returning null, so callers can use the result without a null check.
		throw new IllegalArgumentException("Did not find namespace '" + this.csCoreNS_Name +"' - Cannot derive unique namespace hosting core common-services"); 
	}
	
	/**
	 * With exactly one configured name, that namespace must exist. With more than one name the
	 * choice is ambiguous and the method throws. With null or empty, exactly one namespace name
	 * must contain "ibm-common-services".
	 */
	private Namespace getCommonServiceScopedNamespace()
	{
		if (csScopedNS_Names!=null && csScopedNS_Names.size()==1)
		{
			Namespace csScopedNS = this.namespacesByName.get(csScopedNS_Names.get(0));
			if (csScopedNS!=null)
				return csScopedNS;
			
			throw new IllegalArgumentException("Did not find namespace '" + this.csScopedNS_Names.get(0) +"' - Cannot derive unique namespace hosting scoped common-services"); 
		}
		else if (csScopedNS_Names != null && csScopedNS_Names.size()>1)
		{
			throw new IllegalArgumentException("Found '" + csScopedNS_Names.size() + "' scoped common services namespaces, namespace name needs to be provided");
		}
		else
		{
			List<Namespace> commonServiceNamespaces = new ArrayList<Namespace>();
			
			for (Iterator<Map.Entry<String, Namespace>> iter = this.namespacesByName.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry<String, Namespace> entry = iter.next();
				// This is a substring match: "ibm-common-services" and "ibm-common-services-2"
				// both match, so two hits throw here, while the named overload prefers the exact
				// name.
				if (entry.getKey().contains("ibm-common-services"))
					commonServiceNamespaces.add(entry.getValue());
			}
			
			if (commonServiceNamespaces.size()==1)
				return commonServiceNamespaces.get(0);
			else
				throw new IllegalArgumentException("Found '" + commonServiceNamespaces.size() + "' namespaces containing 'common-services' - Cannot derive unique namespace hosting common-services\n" + commonServiceNamespaces); 
		}
	}
	
	public Namespace getCommonServiceScopedNamespace(Namespace cp4baNS)
	{
		// A null namespace falls through to the lookup that uses only the configured names.
		return this.getCommonServiceScopedNamespace(cp4baNS!=null ? cp4baNS.name : null);
	}
	public Namespace getCommonServiceScopedNamespace(String cp4baNS_Name)
	{
		if (cp4baNS_Name==null)
			return this.getCommonServiceScopedNamespace();
		
		// The checks run in this order: the requester map, then whether the name is outside the
		// configured scoped list, then whether it is inside that list, and finally a search of
		// namespace names.
		if (this.csScopedNSsByRequester!=null && this.csScopedNSsByRequester.containsKey(cp4baNS_Name))
		{
			// This branch returns null when the mapped name is not in namespacesByName, while the
			// other branches throw.
			return(this.namespacesByName.get(this.csScopedNSsByRequester.get(cp4baNS_Name)));
		}
		else if (this.csScopedNS_Names!=null && (!this.csScopedNS_Names.isEmpty()) && (!this.csScopedNS_Names.contains(cp4baNS_Name)) )
		{
			throw new IllegalArgumentException("Namespace '" + cp4baNS_Name +"' is not part of the scoped common services namespaces " + this.csScopedNS_Names + " - Cannot derive unique namespace hosting scoped common-services"); 
		}
		else if (this.csScopedNS_Names!=null && (!this.csScopedNS_Names.isEmpty()))
		{
			// Here the CP4BA namespace is itself one of the configured scoped names, so it is
			// returned as its own scoped common-services namespace.
			Namespace csScopedNS = this.namespacesByName.get(cp4baNS_Name);
			if (csScopedNS!=null)
				return csScopedNS;
			
			throw new IllegalArgumentException("Did not find namespace '" + cp4baNS_Name +"' - Cannot derive unique namespace hosting scoped common-services"); 
		}
		else 
		{
			List<Namespace> commonServiceNamespaces = new ArrayList<Namespace>();
			
			for (Iterator<Map.Entry<String, Namespace>> iter = this.namespacesByName.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry<String, Namespace> entry = iter.next();
				if (entry.getKey().contains("ibm-common-services"))
					commonServiceNamespaces.add(entry.getValue());
			}
			
			if (commonServiceNamespaces.size()==1)
				return commonServiceNamespaces.get(0);
			else if (commonServiceNamespaces.size()>1)
			{
				// Beside other names containing it, the namespace named exactly "ibm-common-services" is the one meant.
				if (this.namespacesByName.containsKey("ibm-common-services"))
					return this.namespacesByName.get("ibm-common-services");
				// Several substring matches with no namespace named exactly "ibm-common-services"
				// cannot be resolved.
				throw new IllegalArgumentException("Found '" + commonServiceNamespaces.size() + "' namespaces containing 'common-services' - Cannot derive unique namespace hosting common-services\n" + commonServiceNamespaces); 
			}
			
			// When no name contains "ibm-common-services", the CP4BA namespace itself is used if
			// it exists; this scan gives the same result as namespacesByName.get(cp4baNS_Name).
			for (Iterator<Map.Entry<String, Namespace>> iter = this.namespacesByName.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry<String, Namespace> entry = iter.next();
				if (entry.getKey().equals(cp4baNS_Name))
					return entry.getValue();
			}

			throw new IllegalArgumentException("Did not find common services namespace with name '" + cp4baNS_Name + "'"); 
		}
	}
	
	/**
	 * Same resolution as the scoped lookup: one configured name must exist, several configured
	 * names throw, and with none exactly one namespace name must contain "cp4ba".
	 */
	private Namespace getCP4BANamespace()
	{
		if (this.cp4baNS_Names!=null && this.cp4baNS_Names.size()==1)
		{
			Namespace cp4baNS = this.namespacesByName.get(this.cp4baNS_Names.get(0));
			if (cp4baNS!=null)
				return cp4baNS;
			
			throw new IllegalArgumentException("Did not find namespace '" + this.cp4baNS_Names.get(0) +"' - Cannot derive unique namespace hosting CP4BA instance"); 
		}
		else if (this.cp4baNS_Names != null && this.cp4baNS_Names.size()>1)
		{
			throw new IllegalArgumentException("Found '" + this.cp4baNS_Names.size() + "' CP4BA instance namespaces " + this.cp4baNS_Names + ", namespace name to be used needs to be provided");
		}
		else
		{
			List<Namespace> cp4baNamespaces = new ArrayList<Namespace>();
			
			for (Iterator<Map.Entry<String, Namespace>> iter = this.namespacesByName.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry<String, Namespace> entry = iter.next();
				// "cp4ba-prod" and "cp4ba-test" would both match and cause the throw below.
				if (entry.getKey().contains("cp4ba"))
					cp4baNamespaces.add(entry.getValue());
			}
			
			if (cp4baNamespaces.size()==1)
				return cp4baNamespaces.get(0);
			else
				throw new IllegalArgumentException("Found '" + cp4baNamespaces.size() + "' namespaces containing 'cp4ba' - Cannot derive unique namespace hosting CP4BA\n" + cp4baNamespaces); 
		}
	}
	
	public Namespace getCP4BANamespace(String cp4baNS_Name)
	{
		if (cp4baNS_Name==null)
			return this.getCP4BANamespace();

		// A non-empty configured list acts as an allow-list; with a null or empty list, any
		// existing namespace is accepted.
		if (this.cp4baNS_Names!=null && (!this.cp4baNS_Names.isEmpty()) && (!this.cp4baNS_Names.contains(cp4baNS_Name)))
		{
			throw new IllegalArgumentException("Namespace '" + cp4baNS_Name +"' is not part of the CP4BA instance namespaces " + this.cp4baNS_Names + " - Cannot derive unique namespace hosting CP4BA instance"); 
		}
		else
		{
			Namespace cp4baNS = this.namespacesByName.get(cp4baNS_Name);
			if (cp4baNS!=null)
				return cp4baNS;
			
			throw new IllegalArgumentException("Did not find namespace '" + cp4baNS_Name +"' - Cannot derive unique namespace hosting CP4BA instance"); 
		}
	}
	
	/**
	 * There is no configured list for this lookup; exactly one namespace name must contain
	 * "ml-service", otherwise it throws with the matches listed.
	 */
	public Namespace getADSMLServiceServiceNamespace()
	{
		List<Namespace> adsmlserviceNamespaces = new ArrayList<Namespace>();
			
		for (Iterator<Map.Entry<String, Namespace>> iter = this.namespacesByName.entrySet().iterator(); iter.hasNext(); )
		{
			Map.Entry<String, Namespace> entry = iter.next();
			if (entry.getKey().contains("ml-service"))
				adsmlserviceNamespaces.add(entry.getValue());
		}
			
		if (adsmlserviceNamespaces.size()==1)
			return adsmlserviceNamespaces.get(0);
		else
			throw new IllegalArgumentException("Found '" + adsmlserviceNamespaces.size() + "' namespaces containing 'ml-service' - Cannot derive unique namespace hosting ml-service\n" + adsmlserviceNamespaces); 
	}
}
