/*
 * Caches NetworkPolicy objects by namespace and then by policy name, builds them from a
 * NetworkPolicyList JSON, and keeps the cache in step with create and delete calls made through
 * EnvironmentInformation. parse checks the header and uses namespaceFilter as the default
 * namespace. It parses each item as a GET result marked as a success that already exists, and adds
 * those that are not null. Lookups that take only a policy name search the default namespace and
 * throw when it is null.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkPolicies extends AbstractListType
{
	public static final String BASTOADSMONGO_NETWORKPOLICY_NAME = "allow-baw-adsmongo";
	
	/**
	 * Set from namespaceFilter in parse; when null, the lookups that take only a name throw.
	 */
	public String defaultNamespace;
	public Map<String,Map<String,NetworkPolicy>> policiesPerNamespace;

	public static NetworkPolicies parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter)
	{
		String kind = (json.has("kind") ? json.getString("kind") : null);
		String version = (json.has("apiVersion") ? json.getString("apiVersion") : null);
		
		// As with namespaces, the header passes when either the kind or the apiVersion matches.
		if ((!"NetworkPolicyList".equals(kind)) && (!("networking.k8s.io/v1".equals(version))))
			throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");

		NetworkPolicies policies = new NetworkPolicies(cp4baversion, namespaceFilter);
		{
			JSONArray arr = (json.has("items") ? json.getJSONArray("items") : null);
			
			int size = ((arr!=null) ? arr.length() : 0);
			for (int i=0; i<size; i++)
			{
				JSONObject policyJSON = arr.getJSONObject(i);
				
				// NetworkPolicy.parse returns null for items outside namespaceFilter, so only
				// policies in the filtered namespace are kept.
				NetworkPolicy policy = NetworkPolicy.parse(ACTION.GET, policyJSON, namespaceFilter, true, true, false, false, false, false, null);
				if (policy!=null)
					policies.addPolicy(policy);
			}
		}
		
		return policies;
	}

	public NetworkPolicies(CP4BAVERSION cp4baversion, String defaultNamespace)
	{
		super(cp4baversion);
		this.defaultNamespace = defaultNamespace;
		this.policiesPerNamespace = new HashMap<String,Map<String,NetworkPolicy>>();
	}
	public NetworkPolicies(CP4BAVERSION cp4baversion, String defaultNamespace, String errorMessage)
	{
		super(cp4baversion, errorMessage);
		this.defaultNamespace = defaultNamespace;
		this.policiesPerNamespace = new HashMap<String,Map<String,NetworkPolicy>>();
	}

	private void addPolicy(NetworkPolicy policy)
	{
		// The namespace and name of the policy are the map keys; a second policy with the same
		// pair replaces the first.
		Map<String, NetworkPolicy> policiesMapPerNamespace = this.policiesPerNamespace.get(policy.namespace);
		if (policiesMapPerNamespace==null)
		{
			policiesMapPerNamespace = new HashMap<String, NetworkPolicy>();
			this.policiesPerNamespace.put(policy.namespace, policiesMapPerNamespace);
		}
		
		policiesMapPerNamespace.put(policy.name, policy);
	}
	private void removePolicy(NetworkPolicy policy)
	{
		Map<String, NetworkPolicy> policiesMapPerNamespace = this.policiesPerNamespace.get(policy.namespace);
		if (policiesMapPerNamespace!=null)
		{
			policiesMapPerNamespace.remove(policy.name);
			// An inner map that becomes empty is removed, so policiesPerNamespace only lists
			// namespaces that still hold a policy.
			if (policiesMapPerNamespace.isEmpty())
				this.policiesPerNamespace.remove(policy.namespace);
		}
	}

	/**
	 * The lookup uses defaultNamespace, so it throws when no default namespace is set.
	 */
	public NetworkPolicy getADSMongoBAWNetworkPolicy()
	{
		return this.getNetworkPolicy(BASTOADSMONGO_NETWORKPOLICY_NAME);
	}
	public NetworkPolicy getNetworkPolicy(String namespace, String name)
	{
		Map<String, NetworkPolicy> policyInNamespace = this.policiesPerNamespace.get(namespace);
		if (policyInNamespace==null)
			return null;
		
		return policyInNamespace.get(name);
	}
	public NetworkPolicy getNetworkPolicy(String name)
	{
		if (this.defaultNamespace == null)
			throw new IllegalArgumentException("No default namespace defined");
		
		return this.getNetworkPolicy(this.defaultNamespace, name);
	}
	
	public boolean hasNetworkPolicy(String namespace, String name)
	{
		NetworkPolicy policy = this.getNetworkPolicy(namespace, name);
		if (policy != null)
			return true;
		
		return false;
	}
	public boolean hasNetworkPolicy(String name)
	{
		NetworkPolicy policy =  this.getNetworkPolicy(name);
		if (policy != null)
			return true;
		
		return false;
	}
	
	public NetworkPolicy createNetworkPolicy(EnvironmentInformation envInfo, String namespace, JSONObject yamlDoc)
	{
		NetworkPolicy result = envInfo.createNetworkPolicy(namespace, yamlDoc);
		// The cache is updated only on success, so a failed create leaves it unchanged while the
		// failed result is still returned to the caller.
		if (result.isSuccess())
			this.addPolicy(result);
		
		return result;
	}

	public NetworkPolicy deleteNetworkPolicy(EnvironmentInformation envInfo, String targetNamespace, String policyName) 
	{
		NetworkPolicy result = envInfo.deleteNetworkPolicy(targetNamespace, policyName);
		// The returned result's namespace and name select the entry to remove, so they must match
		// how the policy was cached.
		if (result.isSuccess())
			this.removePolicy(result);
		
		return result;
	}	
}
