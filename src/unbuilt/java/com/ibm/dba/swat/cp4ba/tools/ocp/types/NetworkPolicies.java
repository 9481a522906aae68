/*
 * Groups network policies from a NetworkPolicyList JSON document by namespace and then by name,
 * optionally keeping only one namespace, and answers lookups with a default namespace. parse
 * passes namespaceFilter both to NetworkPolicy.parse, which drops policies from other namespaces,
 * and to the constructor as defaultNamespace. The single-argument lookups therefore use the
 * filtered namespace, and they throw when no filter was given.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkPolicies {

	/**
	 * Policy name looked up in the default namespace by getADSMongoBAWNetworkPolicy.
	 */
	public static final String BASTOADSMONGO_NETWORKPOLICY_NAME = "allow-baw-adsmongo"; 
	
	private CP4BAVERSION cp4baversion;
	
	public NetworkPolicies(CP4BAVERSION cp4baversion, String defaultNamespace) {
		this.cp4baversion = cp4baversion;
		this.defaultNamespace = defaultNamespace;
	}
	
	public static NetworkPolicies parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) {
		String kind = json.has("kind")?json.getString("kind"):null;
		String version = json.has("apiVersion")?json.getString("apiVersion"):null;
		
		// As in the other list parsers, the document is rejected only when both kind and
		// apiVersion differ.
		if (!"NetworkPolicyList".equals(kind) && !"networking.k8s.io/v1".equals(version)) {
			throw new IllegalArgumentException("Unsupported kind '"+kind+"' and/or version '"+version+"'");
		}
		NetworkPolicies policies = new NetworkPolicies(cp4baversion, namespaceFilter);
		JSONArray arr = json.has("items")?json.getJSONArray("items"):null;
		int size =  arr!=null?arr.length():0;
		for (int i=0; i<size; i++) {
			JSONObject policyJSON = arr.getJSONObject(i);
			// A null namespace argument makes each policy take its namespace from its own metadata
			// before the filter is applied.
			NetworkPolicy policy = NetworkPolicy.parse(ACTION.GET, policyJSON, null, namespaceFilter);
			if (policy != null) {
				policies.addPolicy(policy);
			}
		}
		return policies;
	}


	/**
	 * Namespace, then policy name, then policy; a second policy with the same namespace and name
	 * replaces the first.
	 */
	public Map<String, Map<String, NetworkPolicy>> policiesPerNamespace = new HashMap<String, Map<String, NetworkPolicy>>();
	
	public String defaultNamespace;
	
	public void addPolicy(NetworkPolicy policy) {
		Map<String, NetworkPolicy> policiesMapPerNamespace = policiesPerNamespace.get(policy.namespace);
		if (policiesMapPerNamespace == null) {
			policiesMapPerNamespace = new HashMap<String, NetworkPolicy>();
			policiesPerNamespace.put(policy.namespace, policiesMapPerNamespace);
		}
		policiesMapPerNamespace.put(policy.name, policy);
	}

	/**
	 * @return the network policy allowing BAW access to the ADS Mongo pod(s) in the default namespace, or null if it does not exist
	 */
	public NetworkPolicy getADSMongoBAWNetworkPolicy() {
		return getNetworkPolicy(BASTOADSMONGO_NETWORKPOLICY_NAME);
	}
	
	public NetworkPolicy getNetworkPolicy(String namespace, String name) {
		Map<String, NetworkPolicy> policyInNamespace = policiesPerNamespace.get(namespace);
		if (policyInNamespace == null) {
			return null;
		} else {
			return policyInNamespace.get(name);
		}
	}
	/**
	 * Throws instead of returning null when no default namespace is set, for example after parse
	 * was called with a null filter.
	 */
	public NetworkPolicy getNetworkPolicy(String name) {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		} else {
			return getNetworkPolicy(defaultNamespace, name);
		}
	}
	/**
	 * True only when the namespace has an entry and a policy with that name exists in it.
	 */
	public boolean hasNetworkPolicy(String namespace, String name) {
		if (getNetworkPolicy(namespace, name) != null) {
			return true;
		} else {
			return false;
		}
	}
	public boolean hasNetworkPolicy(String name) {
		if (getNetworkPolicy(name) != null) {
			return true;
		} else {
			return false;
		}
	}
}
