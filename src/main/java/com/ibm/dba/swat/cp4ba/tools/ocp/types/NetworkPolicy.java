/*
 * Represents one Kubernetes NetworkPolicy: its name, namespace and raw spec JSON, plus the outcome
 * flags it inherits from AbstractSingleType. The three parse overloads build on each other. The
 * narrowest reads metadata and spec, the next sets the outcome flags, and the widest then
 * overwrites name and namespace with the values the caller passes.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import org.json.JSONObject;

public class NetworkPolicy extends AbstractSingleType
{
	public enum NETWORKPOLICY
	{
		ADSMONGOBAW
	};
	
	public JSONObject spec;

	public static NetworkPolicy parse(ACTION action, String name, String namespace, JSONObject json, String namespaceFilter, boolean success, boolean alreadyExists, boolean doesNotExist, boolean created, boolean updated, boolean deleted, String errorMessage)
	{
		NetworkPolicy policy = parse(action, json, namespaceFilter, success, alreadyExists, doesNotExist, created, updated, deleted, errorMessage);
		if (policy!=null)
		{
			// Overwrites what was read from metadata; the namespace filter was already checked
			// against the metadata namespace before this point.
			policy.name = name;
			policy.namespace = namespace;
		}
		
		return policy;
	}
	public static NetworkPolicy parse(ACTION action, JSONObject json, String namespaceFilter, boolean success, boolean alreadyExists, boolean doesNotExist, boolean created, boolean updated, boolean deleted, String errorMessage)
	{
		NetworkPolicy policy = parse(action, json, namespaceFilter);
		if (policy!=null)
		{
			policy.success= success;
			
			policy.alreadyExists = alreadyExists;
			policy.doesNotExist = doesNotExist;

			policy.created = created;
			policy.updated = updated;
			policy.deleted = deleted;
			
			policy.errorMessage = errorMessage;
		}
		
		return policy;
	}
	
	public static NetworkPolicy parse(ACTION action, JSONObject json, String namespaceFilter)
	{
		String name = null;
		String namespace = null;
		
		JSONObject metadata = (json.has("metadata") ? json.getJSONObject("metadata") : null);
		// Without metadata the method returns null, and callers skip the item.
		if (metadata==null)
			return null;
		
		name = (metadata.has("name") ? metadata.getString("name") : null);
		namespace = (metadata.has("namespace") ? metadata.getString("namespace") : null);
		
		// The filter does not apply to DELETE: with filter "a" and namespace "b", GET returns null
		// while DELETE still builds an object.
		if ((namespaceFilter!=null) && (!namespaceFilter.equals(namespace)) && (action!=ACTION.DELETE))
			return null;

		// spec is null when absent; getSpec then returns null.
		JSONObject spec = (json.has("spec") ? json.getJSONObject("spec") : null);
		
		return new NetworkPolicy(action, name, namespace, spec);
	}
	
	public NetworkPolicy(ACTION action, String name, String namespace, JSONObject spec)
	{
		super(name, namespace, action);
		
		this.spec = spec;
	}
	/**
	 * The error constructor leaves spec null.
	 */
	public NetworkPolicy(ACTION action, String name, String namespace, String errorMessage)
	{
		super(name, namespace, action, errorMessage);
	}
	
	public JSONObject getSpec()
	{
		return this.spec;
	}	
}
