/*
 * Wraps one plugin's JSON object and reads its name, id and dependency list from it on each call,
 * giving a natural ordering by name and a one-line text form.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Plugin implements Comparable<Plugin> {

	private JSONObject plugin;
	
	private boolean isModified;
	
	public Plugin(JSONObject json) {
		this.plugin = json;
	}
	
	
	public String getName() {
		// An absent key gives null rather than an exception, and a present value is trimmed.
		return this.plugin.has("name") ? this.plugin.getString("name").trim() : null;
	}
	
	public String getId() {
		return this.plugin.has("id") ? this.plugin.getString("id").trim() : null;
	}
	
	public List<String> getDependencies() {
		List<String> players = new ArrayList<String>();
		
		JSONArray dependenciesArr = this.plugin.has("dependencies") ? this.plugin.getJSONArray("dependencies") : null;
		
		// A missing "dependencies" key leaves len at zero, so the result is an empty list, never
		// null, and a new list is built on each call.
		int len = dependenciesArr != null ? dependenciesArr.length() : 0;
		for (int i = 0; i < len; i++) {
			players.add(dependenciesArr.getString(i));
		}
		
		return players;
	}

	public boolean isModified() {
		return isModified;
	}


	public void resetModified() {
		this.isModified = false;
	}
	
	public String getJSONForUpdate() {
		return null;
	}

	/**
	 * Natural order is by name, as Plugins sorts its ordered list with it.
	 */
	@Override
	public int compareTo(Plugin other) {
		// String.valueOf turns a null name into the text "null", so a nameless plugin sorts as
		// that text instead of throwing.
		return String.valueOf(getName()).compareTo(String.valueOf(other.getName()));
	}

	
	@Override
	public String toString() {
		StringBuilder bldr = new StringBuilder();
		bldr.append("Plugin: '").append(getName()).append("'")
			.append(" (id '").append(getId()).append("')")
			.append(", dependencies ").append(getDependencies());
		return bldr.toString();
	}
	


	
}
