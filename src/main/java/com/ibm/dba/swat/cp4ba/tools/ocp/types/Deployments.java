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

/**
 * Indexes Deployments by namespace, then name, and by namespace, then label key, then label value,
 * then list.
 */
public class Deployments extends AbstractListType {

	
	public String defaultNamespace;
	public List<Deployment> deployments = new ArrayList<Deployment> ();
	public Map<String, Map<String, Deployment>> 
	deploymentsPerNamespace = new HashMap<String, Map<String, Deployment>>();
	public Map<String, Map<String, Map<String, List<Deployment>>>>
	deploymentsByLabelInNamespace = new HashMap<String, Map<String, Map<String, List<Deployment>>>>();
	
	public static Deployments parse(CP4BAVERSION cp4baversion, JSONObject jsonObject, String namespace ) {
		
		String kind = jsonObject.has("kind") ? jsonObject.getString("kind") : null;
		String version = jsonObject.has("apiVersion") ? jsonObject.getString("apiVersion") : null;
		
		// This throws only when the kind is not DeploymentList and the apiVersion is also not v1;
		// either one matching lets the input pass.
		if ( !"DeploymentList".equals(kind) && !"v1".equals(version)) {
			throw new IllegalArgumentException ( "Unsupported kind '" + kind + "' and/or version '" + version + "'");
		}
	
		
		// create Deployments using the namespace filter as default namespace
		Deployments deployments = new Deployments(cp4baversion, namespace);
		
		JSONArray items = jsonObject.has("items") ? jsonObject.getJSONArray("items") : null;
		// A missing items array gives an empty result, not an error.
		final int size = items!=null ? items.length() : 0;
		for ( int i=0; i<size; i++ ) { 
			// read item as JSONObject
			JSONObject item = items.getJSONObject( i );
			// parse Deployment from JSON
			Deployment deployment = Deployment.parse( ACTION.GET, item, null, namespace );
			if ( deployment != null ) {
				deployments.addDeployment(deployment);
			}
		} 
		
		return deployments;
	}
	
	public Deployments (CP4BAVERSION cp4baversion, String defaultNamespace) {
		super(cp4baversion);
		this.defaultNamespace = defaultNamespace;
	}

	// error constructor
	public Deployments (CP4BAVERSION cp4baversion, String defaultNamespace, String errorMessage ) {
		super(cp4baversion,errorMessage);
		this.defaultNamespace = defaultNamespace;
	}
	// store deployment for access by name and by label
	private void addDeployment (
			Deployment deployment ) {
		
		String deploymentNS = deployment.namespace;
		// The list keeps every Deployment added, even when two share a name.
		this.deployments.add(deployment);
		
		// first immediate access by name
		Map<String,Deployment> deploymentsMapPerNamespace = 
				
				this.deploymentsPerNamespace.get(deploymentNS);
		if ( deploymentsMapPerNamespace == null ) {
			deploymentsMapPerNamespace = new HashMap<String,Deployment>();
			this.deploymentsPerNamespace.put( deploymentNS, deploymentsMapPerNamespace );
		}
		// A repeated name in the same namespace replaces the earlier entry in this map but not in
		// the list.
		deploymentsMapPerNamespace.put( deployment.name, deployment );
				
		// 2nd access via labels
		Map<String, Map<String,List<Deployment>>> deploymentsMapByLabelInNamespace = 
				this.deploymentsByLabelInNamespace.get(deploymentNS);
		if (deploymentsMapByLabelInNamespace == null) {
			deploymentsMapByLabelInNamespace = new HashMap<String,Map<String,List<Deployment>>>();
			this.deploymentsByLabelInNamespace.put(deploymentNS, deploymentsMapByLabelInNamespace);
		}
		
		// access by labels
		Iterator<Map.Entry<String, String>> labelsIter = deployment.labels.entrySet().iterator();
		while ( labelsIter.hasNext() ) {
			Map.Entry<String, String> entry = labelsIter.next();
			
			Map<String,List<Deployment>> deploymentsPerLabel = 
					deploymentsMapByLabelInNamespace.get( entry.getKey() ); 
			if ( deploymentsPerLabel==null){
				deploymentsPerLabel = new HashMap<String,List<Deployment>>();
				deploymentsMapByLabelInNamespace.put(entry.getKey(), deploymentsPerLabel);
			}
			
			List<Deployment> deploymentsByLabelPerKeyAndLabel = deploymentsPerLabel.get(entry.getValue() );
			if ( deploymentsByLabelPerKeyAndLabel==null) {
				deploymentsByLabelPerKeyAndLabel = new ArrayList<Deployment>();
				deploymentsPerLabel.put(entry.getValue(), deploymentsByLabelPerKeyAndLabel);
			}
			deploymentsByLabelPerKeyAndLabel.add( deployment );
		}
	}
	// to search by name
	/**
	 * 
	 * @param namespace
	 * @param name
	 * @return deployment; null for unknown
	 */
	public Deployment getDeployment ( String namespace, String name ) {
		
		final Map<String,Deployment> deploymentInNamespace = this.deploymentsPerNamespace.get(namespace);
		if ( deploymentInNamespace == null ) 
			return null;
			
		return deploymentInNamespace.get(name);
		
	}
	
	/**
	 * 
	 * @param name
	 * @return deployment in default namespace; null for unknown
	 */
	public Deployment getDeployment ( String name ) {
		// A null default namespace throws here instead of looking up a null key.
		if ( this.defaultNamespace == null )
			throw new IllegalArgumentException ( "No default namespace defined" );
		return getDeployment( this.defaultNamespace, name );
	}

	
	// to search using label
	/**
	 * 
	 * @param key - label key
	 * @param label - label value, may contain a pattern with '*'
	 * @return list of deployments in default namespace
	 */
	public List<Deployment> getDeploymentsByLabel (  String key, String label ) {
		if ( this.defaultNamespace == null )
			throw new IllegalArgumentException ( "No default namespace defined" );
		return getDeploymentsByLabel(this.defaultNamespace, key, label );
	}
	
	/**
	 * 
	 * @param namespace - namespace for which Deployments should be retrieved
	 * @return list of deployments
	 */
	public List<Deployment> getDeploymentsByLabel (  String namespace, String key, String label ) {
		
		Map<String, Map<String,List<Deployment>>> deploymentsInNamespace = 
				this.deploymentsByLabelInNamespace.get(namespace);
		
		if ( deploymentsInNamespace == null) {
			// Misses return a new empty list, never null.
			return new ArrayList<Deployment> ();
		}
		
		Map<String, List<Deployment>> deploymentsForKey = 
				deploymentsInNamespace.get(key);
		if ( deploymentsForKey == null ) {
			return new ArrayList<Deployment> ();
		}

		// support wildcard
		List<Deployment> deployments = null;
		// label must not be null. With a '*' the whole value is compiled as a regex, not a glob,
		// as in the pod, service and route lookups (e.g. ".*gitea.*"): "app-*" means "app" plus
		// any number of "-", and a lone "*" throws PatternSyntaxException.
		if ( label.contains("*") ) {
			final Pattern pattern = Pattern.compile(label, Pattern.MULTILINE );
			deployments = new ArrayList<Deployment>();
			Iterator<String> labels = deploymentsForKey.keySet().iterator();
			while ( labels.hasNext() ) {
				String keyLabel = labels.next();
				Matcher matcher = pattern.matcher(keyLabel);
				// find() matches anywhere in the value, so "app-*" also matches "myapp".
				if ( matcher.find() ) {
					// Deployments of every matching value are collected.
					deployments.addAll(deploymentsForKey.get(keyLabel));
				}
			}
		}
		// supports single value or value list (the list is included in matched key of deploymentsForKey
		else {			
			deployments = deploymentsForKey.get(label);
		}

		if ( deployments == null ) {
			// no match found
			return new ArrayList<Deployment> ();
		}
		else {
			// For an exact value this is the index's own list, so changes made by the caller alter later lookups.
			return deployments;
		}
	}
	
	public boolean hasDeployment ( String namespace, String name ) {
		if ( this.getDeployment(namespace, name) != null )
			return true;
		else
			return false;
	}	
	
	public boolean hasDeployment ( String name ) {
		if ( this.getDeployment( name) != null )
			return true;
		else
			return false;
	}	
	
	@Override
	public String toString() {
		return this.deploymentsPerNamespace.toString();
	}
}
