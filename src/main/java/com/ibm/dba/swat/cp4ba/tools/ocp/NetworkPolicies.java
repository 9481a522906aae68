/*
 * Indexes NetworkPolicy objects from a list response by namespace and then by name, in the same
 * shape as ConfigMaps. parse checks kind and apiVersion, lets NetworkPolicy.parse filter each item
 * by namespace, and files the rest through addPolicy. The namespace filter passed to parse is kept
 * as the default namespace, and the single-argument lookups throw when it is null.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkPolicies
{
	private CP4BAVERSION cp4baversion;
    public String defaultNamespace;
    public Map<String,Map<String,NetworkPolicy>> policiesPerNamespace = new HashMap<>();
    
    public static NetworkPolicies parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) 
    {
        String kind = json.has("kind") ? json.getString("kind") : null;
        String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
        if (!"NetworkPolicyList".equals(kind) && !"networking.k8s.io/v1".equals(version))
        	throw new IllegalArgumentException("Unsupported kind '"+kind+"' and/or version '"+version+"'");
        
        NetworkPolicies policies = new NetworkPolicies(cp4baversion, namespaceFilter);
        
        JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
        // A missing items array gives an empty index.
        int size = arr != null ? arr.length() : 0;
        for (int i=0; i<size; i++)
        {
        	JSONObject policyJSON = arr.getJSONObject(i);
        	
        	NetworkPolicy policy = NetworkPolicy.parse(policyJSON, namespaceFilter);
        	if (policy != null)
        		policies.addPolicy(policy);
        }
		return policies;
    }
    
    public NetworkPolicies(CP4BAVERSION cp4baversion, String defaultNamespace) 
    {
    	this.cp4baversion = cp4baversion;
    	this.defaultNamespace = defaultNamespace;
    }
	
	public void addPolicy(NetworkPolicy policy)
	{
		Map<String,NetworkPolicy> policiesMapPerNamespace = policiesPerNamespace.get(policy.namespace);
		if (policiesMapPerNamespace == null) {
			policiesMapPerNamespace = new HashMap<>();
			policiesPerNamespace.put(policy.namespace, policiesMapPerNamespace);
		}
		// A later policy with the same namespace and name replaces the earlier one.
		policiesMapPerNamespace.put(policy.name, policy);
	}
	
	public NetworkPolicy getADSMongoBAWNetworkPolicy()
	{
		// Looks only in the default namespace, so it throws when parse was given no namespace
		// filter.
		return getNetworkPolicy("allow-baw-adsmongo");
	}
	
	public NetworkPolicy getNetworkPolicy(String namespace, String name)
	{
		Map<String,NetworkPolicy> policyInNamespace = policiesPerNamespace.get(namespace);
		if (policyInNamespace == null)
			return null;
		return policyInNamespace.get(name);
	}
	
	public NetworkPolicy getNetworkPolicy(String name)
	{
		if (defaultNamespace == null)
			throw new IllegalArgumentException("No default namespace defined");
		return getNetworkPolicy(defaultNamespace, name);
	}
	
	public boolean hasNetworkPolicy(String namespace, String name)
	{
		// An unknown namespace or name gives false rather than an error.
		if (getNetworkPolicy(namespace, name)!=null)
			return true;
		return false;
	}
	
	public boolean hasNetworkPolicy(String name)
	{
		// Goes through the single-argument lookup, so with no default namespace it throws instead
		// of returning false.
		if (getNetworkPolicy(name)!=null)
			return true;
		return false;
	}
}
