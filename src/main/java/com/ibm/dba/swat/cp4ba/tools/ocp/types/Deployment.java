/*
 * Turns one Deployment JSON object into a typed value. For a DELETE action the reply is read as a
 * Status object: "Success" gives a normal value, anything else gives an error value flagged with
 * alreadyExists. For other actions it requires metadata, applies the optional namespace filter,
 * copies metadata.labels and spec.selector.matchLabels into maps and keeps the whole JSON as
 * content. Deployments.parse calls it with ACTION.GET and skips null results.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.util.JSONUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class  Deployment extends AbstractSingleType {
	
	public Map<String,String> labels; 
	public Map<String,String> podLabels; 
	public JSONObject content;
	
	// method to parse JSONObject and return an typed object
	public static Deployment parse( ACTION action, JSONObject jsonObject, String providedNamespace, String namespaceFilter ) {

		// Created up front, so even a successful DELETE result carries empty, non-null maps, which
		// Deployments.addDeployment iterates.
		Map<String, String> labels = new HashMap<String, String>();
		Map<String, String> podLabels = new HashMap<String, String>();

		// special handling for status messages returned after delete
		if ( action==ACTION.DELETE) {
			// special handling of delete action
			// returned object which and system response
			String name = jsonObject.has("details") && jsonObject.getJSONObject("details").has("name") ? jsonObject.getJSONObject("details").getString("name") : "";
			// Only a reply with kind "Status" counts; the name comes from details.name and is ""
			// when absent.
			if ( jsonObject.has("kind") && "Status".equals( jsonObject.getString("kind") )) {
				if ( jsonObject.has("status") && "Success".equals( jsonObject.getString("status") ) ) {
					return new Deployment ( action, name, providedNamespace, labels, podLabels, jsonObject );
				}
				else { 
					// Any other status keeps the whole reply text as the error message.
					Deployment deployment  = new Deployment ( action, name, providedNamespace, jsonObject.toString() );
					deployment.alreadyExists=true;
					return deployment;
				}
			}
			else {
				Deployment deployment = new Deployment ( action, name, providedNamespace, "Unexpected kind " + jsonObject.toString() );
				deployment.alreadyExists=true;
				return deployment;
			}
		}

		JSONObject metadataObj = jsonObject.has("metadata") ? jsonObject.getJSONObject("metadata") : null;
		// Without metadata the item is not a usable Deployment, and null tells the caller to skip
		// it.
		if ( metadataObj == null) 
			return null;
		
		//
		// parse metadata
		//
		String namespace = metadataObj.has ( "namespace" ) ? metadataObj.getString( "namespace" ) : null;
		// With a filter, items from other namespaces or with no namespace are dropped; a null
		// filter keeps every item.
		if ( namespaceFilter!=null && !namespaceFilter.equals( namespace ) )
			return null ;
	
		String name = metadataObj.has ( "name" ) ? metadataObj.getString( "name" ) : null;
		
		// parse labels
		JSONObject labelsObj = metadataObj.has ( "labels" ) ? metadataObj.getJSONObject( "labels" ) : null;
		if ( labelsObj != null) {
			Iterator<String> keyIter = labelsObj.keys();
			while ( keyIter.hasNext() ) {
				String key = keyIter.next();
				String value = labelsObj.getString(key);
				labels.put(key, value);
			}
		}

		// retrieve labels of Pod to identify pods of current Deployment
		JSONObject labelsJSONObj = JSONUtil.resolveAsJSONObject(jsonObject, "spec/selector/matchLabels", false);
		// matchLabels are the labels the Deployment's selector uses to find its pods, so podLabels
		// can be matched against pod labels.
		if ( labelsJSONObj != null) {
			Iterator<String> keys = labelsJSONObj.keys();
			while ( keys.hasNext() ) {
				String key = keys.next();
				podLabels.put(key, labelsJSONObj.getString(key));
			}
		}

		// we don't parse all attributes but store all content - parsing will be done on content if needed
		return new Deployment ( action, name, namespace,labels,podLabels, jsonObject );
	}
	
	// normal constructor
	public Deployment(ACTION action, String name, String namespace, Map<String,String> labels, Map<String,String> podLabels, JSONObject content ) {
		super ( name, namespace, action );

		this.labels = labels;
		this.podLabels = podLabels;
		this.content = content;				
	}

	// error constructor
	public Deployment(ACTION action, String name, String namespace, String errorMessage ) {
		// Error form: labels, podLabels and content stay null.
		super ( name, namespace, action, errorMessage );
	}
	
	@Override
	public String toString() {
		return "Deployment '" + this.name + "' (" + this.namespace + ")";
	}

}
