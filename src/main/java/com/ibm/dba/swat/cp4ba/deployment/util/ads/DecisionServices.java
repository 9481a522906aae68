/*
 * Holds the decision services parsed from a JSON array, both in arrival order and indexed by name,
 * on top of the shared success and error result base. setJSON fills both collections together, and
 * the lookups and name list read from them. toString prints either the error or one indented line
 * per service.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DecisionServices extends AbstractBaseResult {
	private List<DecisionService>				decisionServices = new ArrayList<DecisionService>();
	/**
	 * Name index kept beside the list; with duplicate names the list keeps every entry while the
	 * map keeps only the last.
	 */
	private Map<String, DecisionService>		decisionServicesByName = new HashMap<String, DecisionService>();

	public DecisionServices() {
	}

	public DecisionServices(String errorMessage) {
		this.setError(errorMessage);
	}

	/**
	 * Appends to what is already held instead of replacing it, so two calls yield both batches.
	 */
	public void setJSON(JSONArray json) {
		for (int i=0, size=json.length(); i<size; i++) {
            JSONObject jsonProject = json.getJSONObject(i);
            DecisionService decisionService = new DecisionService(jsonProject);
            decisionServices.add(decisionService);
            decisionServicesByName.put(decisionService.name, decisionService);
        }		
	}
	
	public boolean hasDecisionService(String name) {
		return decisionServicesByName.containsKey(name);
	}
	
	public List<DecisionService> getDecisionServices() {
		// Returns the internal list itself, so changes made by the caller affect this object.
		return decisionServices;
	}

	public DecisionService getDecisionService(String name) {
		return decisionServicesByName.get(name);
	}

	public List<String> getDecisionServicesNames() {
		List<String>	result = new ArrayList<String>();
		for (DecisionService service : this.decisionServices) {
			result.add(service.name);
		}
		return result;
	}

	public String toString() {
		if (!this.success) {
			return "Error: " + this.getErrorMessage();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Decision services:\n");
		int len = decisionServices.size();
		for (int i=0; i<len; i++) {
			DecisionService decisionService = decisionServices.get(i);
			sb.append("  ").append(decisionService.toString());
			// A newline is added only between entries, so the text has no trailing line break.
			if (i<len-1) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
