package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import org.json.JSONObject;

/**
 * One server entry of the navigator's server list (e.g. the "Solution" server that hosts the
 * application engine configurations).
 */
public class Server {

	private String id;
	private String name;

	public Server(JSONObject json) {
		this.id = json.has("id") ? json.getString("id") : null;
		this.name = json.has("name") ? json.getString("name") : null;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return "Server: '" + this.name + "' (id '" + this.id + "')";
	}
}
