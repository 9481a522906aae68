/*
 * Models one Kubernetes namespace item from a NamespaceList (its name, status phase, labels and
 * annotations). It also defines NAMESPACE, a fixed set of role keys parsed from text without
 * regard to case. Namespace.parse copies the JSON into plain maps, which Namespaces then indexes
 * by label and by annotation.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Namespace
{
	public enum NAMESPACE {
		/**
		 * Each constant's label is the same as its name, and parse compares input against that
		 * label ignoring case.
		 */
		CS("CS"), CP4BA("CP4BA"), OPS("OPS"), GITEA("GITEA"), MAILSERVER("MAILSERVER"), MAILCLIENT("MAILCLIENT");
		
		private final String label;
		
		private NAMESPACE(String label)
		{
			this.label = label;
		}
		
		public static NAMESPACE parse(String value)
		{
			return parse(value, false);
		}
		
		public static NAMESPACE parse(String value, boolean failSilent)
		{
			// With failSilent, both a null value and an unknown value give null instead of an
			// exception.
			if (value==null) {
				if (failSilent)
					return null;
				throw new IllegalArgumentException("Namespace cannot be null");
			}
			
			// For example, "cp4ba" and "Cp4Ba" both give CP4BA.
			if (CS.label.equalsIgnoreCase(value))
				return CS;
			else if (CP4BA.label.equalsIgnoreCase(value))
				return CP4BA;
			else if (OPS.label.equalsIgnoreCase(value))
				return OPS;
			else if (GITEA.label.equalsIgnoreCase(value))
				return GITEA;
			else if (MAILSERVER.label.equalsIgnoreCase(value))
				return MAILSERVER;
			else if (MAILCLIENT.label.equalsIgnoreCase(value))
				return MAILCLIENT;
			
			if (failSilent)
				return null;
			throw new IllegalArgumentException(value+" is not a known namespace");
		}
		
		public static List<NAMESPACE> parseList(String list)
		{
			return parseList(list, false);
		}
		
		public static List<NAMESPACE> parseList(String list, boolean failSilent)
		{
			List<NAMESPACE> result = new ArrayList<>();
			// A null list gives an empty list when failSilent is set.
			if (list==null) {
				if (failSilent)
					return result;
				throw new IllegalArgumentException("Namespace list cannot be null");
			}
			
			// Items are separated by semicolons, so "cs;CP4BA" gives [CS, CP4BA]. Spaces are not
			// trimmed: " cp4ba" matches no label, so it throws, or adds null when failSilent is
			// set.
			String[] namespaces = list.split(";");
			for (int i=0; i<namespaces.length; i++)
				result.add(parse(namespaces[i], failSilent));
			return result;
		}
	}
	
	
	public String name;
	public String phase;
	public Map<String,String> labels;
	public Map<String,String> annotations;
	
	public static Namespace parse(JSONObject json)
	{
		JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
    	// A missing metadata object gives null, and Namespaces skips it.
    	if (metadata == null)
    		return null;
    	
    	String name = metadata.has("name") ? metadata.getString("name") : null;
    	String phase = null;
    	// The status object is optional; without it the phase stays null and isActive returns
    	// false.
    	if (json.has("status")) {
    		JSONObject status = json.getJSONObject("status");
	    	phase = status.has("phase") ? status.getString("phase") : null;
    	}
    	Map<String,String> labels = new HashMap<>();
    	JSONObject labelsObj = metadata.has("labels") ? metadata.getJSONObject("labels") : null;
    	if (labelsObj != null) {
    		Iterator<String> keyIter = labelsObj.keys();
    		while (keyIter.hasNext()) {
    			String key = keyIter.next();
    	    	String value = labelsObj.getString(key);
    	    	labels.put(key, value);
    		}
    	}
    	Map<String,String> annotations = new HashMap<>();
    	JSONObject annotationsObj = metadata.has("annotations") ? metadata.getJSONObject("annotations") : null;
    	if (annotationsObj != null) {
    		Iterator<String> keyIter = annotationsObj.keys();
    		while (keyIter.hasNext()) {
    			String key = keyIter.next();
    	    	String value = annotationsObj.getString(key);
    	    	annotations.put(key, value);
    		}
    	}
    	return new Namespace(name, phase, labels, annotations);
	}
	
	public Namespace(String name, String phase, Map<String,String> labels, Map<String,String> annotations)
	{
		this.name = name;
		this.phase = phase;
		this.labels = labels;
		this.annotations = annotations;
	}
	
	public boolean isActive()
	{
		// Only the exact phase "Active" counts, so "Terminating" or a null phase gives false.
		return "Active".equals(phase);
	}
	
	@Override
	public String toString()
	{
		return "Namespace: '"+name+"' phase '"+phase+"', labels "+labels+", annotations "+annotations;
	}
}
