/*
 * Builds a server list from the "servers" array of a JSON response, keeping servers in array order
 * and indexed by id. getSolutionServer looks up the id "Solution" and returns null when no such
 * server exists. toString lists each server on its own line.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servers extends AbstractBaseResult {
	private List<Server> servers = new ArrayList<Server>();
	private Map<String, Server> serversById = new HashMap<String, Server>();

	public Servers() {
		super();
	}

	public Servers(String errorMessage) {
		super();
		this.setError(errorMessage);
	}

	/**
	 * A missing "servers" key yields no servers and sets no error. Each call appends, and when ids
	 * repeat the map keeps the last server.
	 */
	public void setJSON(JSONObject json) {
		JSONArray serversArr = json.has("servers") ? json.getJSONArray("servers") : null;
		int size = serversArr != null ? serversArr.length() : 0;
		for (int i = 0; i < size; i++) {
			Server server = new Server(serversArr.getJSONObject(i));
			this.servers.add(server);
			this.serversById.put(server.getId(), server);
		}
	}

	public Server getSolutionServer() {
		return this.serversById.get("Solution");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Servers: \n");
		for (Server server : servers) {
			sb.append(server.toString()).append("\n");
		}
		return sb.toString();
	}

}
