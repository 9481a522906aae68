/*
 * Parses a service reply that lists solutions, each with a location and a map of string properties
 * from which the name, prefix and project area are read. setJSON keeps the solutions in reply
 * order and in a map keyed by solution name, which hasSolution and getSolution consult.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionsServiceResult extends AbstractBaseResult {

	public static class Solution { 
		public String solutionLocation;
		public Map<String,String> properties = new HashMap<>();
		
		public Solution(JSONObject json) {
			solutionLocation = json.has("solutionLocation") && !json.isNull("solutionLocation") ? json.getString("solutionLocation") : null;
			JSONObject propertiesObj = json.has("properties") && !json.isNull("properties") ? json.getJSONObject("properties") : null;
			if(propertiesObj!=null) {
				Iterator<String> keysIter = propertiesObj.keys();
				while(keysIter.hasNext()) {
					String key = keysIter.next();
					// getString needs each property to be a JSON string; a value of any other type
					// makes construction throw.
					properties.put(key, propertiesObj.getString(key));
				}
			}
		}
		
		public String getSolutionName() {
			return properties.get("solutionName");
		}
		
		/**
		 * Form-encodes the name as UTF-8, so "Claims Processing" becomes "Claims+Processing"; the
		 * checked encoding exception is rethrown as an unchecked one.
		 */
		public String getSolutionNameEncoded() {
			 try {
				return URLEncoder.encode(getSolutionName(),"UTF8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		
		public String getSolutionPrefix() {
			return properties.get("solutionPrefix");
		}
		
		public String getProjectArea() {
			return properties.get("projectArea");
		}
		
		@Override
		public String toString() {
			return getSolutionName() + " (Encoded '"+getSolutionNameEncoded()+"', Prefix '"+getSolutionPrefix()+"')";
		}
	}
	
	public List<Solution> solutions = new ArrayList<>();
	
	public Map<String,Solution> solutionsByName = new HashMap<>();
	
	public SolutionsServiceResult() {
		super();
	}

	public SolutionsServiceResult(String errorMessage) {
		super();
		setError(errorMessage);
	}
	
	/**
	 * Appends to the existing collections without clearing them; a missing success key counts as
	 * false.
	 */
	public void setJSON(JSONObject json) {
		success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONArray payload = json.has("payload") ? json.getJSONArray("payload") : null;
		int size = payload != null ? payload.length() : 0;
		
		for(int i=0; i<size; i++) {
			Solution solution = new Solution(payload.getJSONObject(i));
			solutions.add(solution);
			// A later solution with the same name replaces the earlier one in the map only; a
			// solution with no solutionName property is stored under the null key.
			solutionsByName.put(solution.getSolutionName(), solution);
		}
	}
	
	/**
	 * Exact, case-sensitive match on the solutionName property.
	 */
	public boolean hasSolution(String name) {
		return solutionsByName.containsKey(name);
	}
	
	public Solution getSolution(String name) {
		return solutionsByName.get(name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Solutions: success '"+success+"'"+"\n");
		
		if(solutions.isEmpty()) {
			sb.append("    -none-\n");
		}
		for(Solution solution : solutions) {
			sb.append("    ").append(solution).append("\n");
		}

		return sb.toString();
	}
	
	
}
