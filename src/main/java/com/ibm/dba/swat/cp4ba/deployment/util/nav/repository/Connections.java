/*
 * Reads the navigator's connection list once through setJSON. Every entry is kept in arrival order
 * and also indexed either by id, if it is a repository, or by name, if it is a platform
 * configuration. The object store lookups scan the ordered list instead of a map, so several
 * repositories can match one object store; the single-result lookup returns the first one in list
 * order.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.repository;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The navigator's connections read from the reply's "list" array: repositories and platform
 * (solution / external) configurations, in the order received.
 */
public class Connections extends AbstractBaseResult {

	/**
	 * Holds every entry, including those whose map key collides with an earlier one.
	 */
	private List<Connection> connections = new ArrayList<Connection>();
	/**
	 * A later repository with the same id replaces the earlier one in this map, but both stay in
	 * connections. A null id is a valid HashMap key.
	 */
	private Map<String, Connection> repositoriesById = new HashMap<String, Connection>();
	private Map<String, Connection> platformConfigsByName = new HashMap<String, Connection>();

	public Connections() {
	}

	public Connections(String errorMessage) {
		setError(errorMessage);
	}

	public void setJSON(JSONObject json) {
		// A reply without "list" leaves all three collections empty.
		JSONArray arr = json.has("list") ? json.getJSONArray("list") : null;
		int len = arr != null ? arr.length() : 0;
		for (int i = 0; i < len; i++) {
			Connection con = new Connection(arr.getJSONObject(i));
			connections.add(con);
			if (con.isRepository()) {
				repositoriesById.put(con.getId(), con);
			} else {
				platformConfigsByName.put(con.getName(), con);
			}
		}
	}

	public Connection getPlatformConfig(String name) {
		return platformConfigsByName.get(name);
	}

	public Connection getRepositoryConfigById(String id) {
		return repositoriesById.get(id);
	}

	/**
	 * Builds a new list on each call, in arrival order; it is empty when there are no solution
	 * connections.
	 */
	public List<Connection> getSolutionConnections() {
		List<Connection> result = new ArrayList<Connection>();
		for (Connection con : connections) {
			if (con.isSolution()) result.add(con);
		}
		return result;
	}

	/**
	 * Repositories whose object store symbolic name matches; null when there is none.
	 */
	public List<Connection> getRepositoryConfigsByObjectStoreSymbolicName(String symbolicName) {
		// symbolicName must not be null, because equals is called on it.
		List<Connection> result = new ArrayList<Connection>();
		for (Connection con : connections) {
			if (con.isRepository() && symbolicName.equals(con.getObjectStore())) result.add(con);
		}
		// An empty result becomes null, so callers must check for null rather than call isEmpty.
		return result.isEmpty() ? null : result;
	}

	/**
	 * Repositories whose object store display name matches; null when there is none.
	 */
	public List<Connection> getRepositoryConfigsByObjectStoreDisplayName(String displayName) {
		List<Connection> result = new ArrayList<Connection>();
		for (Connection con : connections) {
			if (con.isRepository() && displayName.equals(con.getObjectStoreName())) result.add(con);
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * The first repository for the object store symbolic name, or null.
	 */
	public Connection getRepositoryConfigByObjectStoreSymbolicName(String symbolicName) {
		List<Connection> result = getRepositoryConfigsByObjectStoreSymbolicName(symbolicName);
		// Returns the first match in list order. For example, with repositories A then B on object
		// store "OS1", it returns A.
		return result != null ? result.get(0) : null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Connections:\n");
		for (Connection con : connections) {
			sb.append("   ").append(con).append("\n");
		}
		return sb.toString();
	}
}
