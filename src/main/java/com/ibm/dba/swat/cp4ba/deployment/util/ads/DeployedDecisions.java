package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The names of the decision services deployed to the decision runtime.
 */
public class DeployedDecisions {
	public boolean successful;
	private String error;
	private final List<String> names = new ArrayList<>();

	public DeployedDecisions(HTTPResponseWrapper response) {
		this.successful = response.getResponseCode() == HttpURLConnection.HTTP_OK && response.isJSONArray();
		if (!successful) {
			this.error = response.toString(false);
			return;
		}
		JSONArray arr = response.getAsJSONArray();
		for (int i = 0; i < arr.length(); i++) names.add(arr.getJSONObject(i).getString("name"));
	}

	public String getError() {
		return error;
	}

	public boolean hasDecisionServiceWithName(String name) {
		return names.contains(name);
	}

	/**
	 * The first deployed name that starts and ends as given, or null.
	 */
	public String getDecisionServiceWithName(String start, String ending) {
		for (String name : names) {
			if (name.startsWith(start) && name.endsWith(ending)) return name;
		}
		return null;
	}
}
