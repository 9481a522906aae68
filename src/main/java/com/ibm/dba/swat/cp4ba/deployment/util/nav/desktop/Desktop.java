/*
 * Holds a navigator desktop read from a JSON object, or a failed result when built from an error
 * message. The two parsing paths read different keys: the JSON constructor reads description,
 * isDefault and defaultRepository, while the public setJSON reads defaultRepositoryId and the
 * servers array. Servers are indexed by repository id so the default repository's connection point
 * and object store id can be looked up, which only works after the public setJSON path has filled
 * the servers.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.SERVERTYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Desktop {

	/**
	 * Holds one entry of the servers array; any key absent from the JSON leaves its field null.
	 */
	public static class Server {
		public String displayName;
		public String repositoryId;
		public SERVERTYPE serverType;
		public String connectionPoint;
		public String objectStoreDisplayName;
		public String objectStore;
		public String objectStoreId;

		public Server(JSONObject server) {
			this.displayName = server.has("displayName") ? server.getString("displayName") : null;
			this.repositoryId = server.has("repositoryId") ? server.getString("repositoryId") : null;
			this.serverType = server.has("serverType") ? SERVERTYPE.parse(server.getString("serverType")) : null;
			this.connectionPoint = server.has("connectionPoint") ? server.getString("connectionPoint") : null;
			this.objectStoreDisplayName = server.has("objectStoreDisplayName") ? server.getString("objectStoreDisplayName") : null;
			this.objectStore = server.has("objectStore") ? server.getString("objectStore") : null;
			this.objectStoreId = server.has("objectStoreId") ? server.getString("objectStoreId") : null;
		}
	}
	
	private boolean success = true; // success by default
	private String errorMessage;
	private JSONObject desktop;
	private String applicationName;
	private String name;
	private String id;
	private String description;
	private String defaultRepository;
	private boolean isDefault;
	/**
	 * Filled only on the copy path, and each such setJSON call appends, so two calls keep the
	 * servers of both.
	 */
	private List<Server> servers = new ArrayList<Server>();
	private Map<String,Server> serversById = new HashMap<String,Server>();

	public Desktop() {
	}

	public Desktop(JSONObject desktop) {
		setJSON(false, desktop);
	}

	public Desktop(String errorMessage) {
		setError(errorMessage);
	}

	public void setJSON(JSONObject desktop) {
		setJSON(true, desktop);
	}
	
	/**
	 * isForCopy selects the key set, and the servers array is read only when it is true, so a
	 * Desktop built by the JSON constructor has no servers even if its JSON carries some.
	 */
	private void setJSON(boolean isForCopy, JSONObject desktop) {
		this.desktop = desktop;
		this.id = desktop.has("id") ? desktop.getString("id") : null;
		this.name = desktop.has("name") ? desktop.getString("name") : null;
		this.applicationName = desktop.has("applicationName") ? desktop.getString("applicationName") : null;
		if (isForCopy) {
			this.defaultRepository = desktop.has("defaultRepositoryId") ? desktop.getString("defaultRepositoryId") : null;
		}
		else {
			this.description = desktop.has("description") ? desktop.getString("description") : null;
			// Any value other than "No" in any case counts as default: "yes" or "" give true, "NO"
			// gives false, and a missing key gives false.
			this.isDefault = desktop.has("isDefault") ? ! "No".equalsIgnoreCase(desktop.getString("isDefault")) : false;
			this.defaultRepository = desktop.has("defaultRepository") ? desktop.getString("defaultRepository") : null;
		}
		
		JSONArray _servers = desktop.has("servers") && isForCopy ? desktop.getJSONArray("servers") : null;
		int len = _servers != null ? _servers.length() : 0;
		for (int i=0; i<len; i++) {
			Server server = new Server(_servers.getJSONObject(i));
			this.servers.add(server);
			// A later server with the same repositoryId replaces the earlier one in the map, while
			// both stay in the list.
			this.serversById.put(server.repositoryId, server);
		}
	}

	public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public boolean isSucess() {
		return this.success;
	}

	public boolean isFailure() {
		return ! this.success;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public String getId() { return this.id; }

	public String getName() { return this.name; }

	public String getDefaultRepository() { return this.defaultRepository; }
	public boolean isDefaultDesktop() { return this.isDefault; }
	
	/**
	 * Both default-repository lookups throw from getServer when no servers were parsed, no default
	 * repository is set, or no server has that repository id.
	 */
	public String getConnectionPointForDefaultRepo() { return getServer(this.defaultRepository).connectionPoint; }
	public String getObjectStoreIdForDefaultRepo() { return getServer(this.defaultRepository).objectStoreId; }
	
	public List<Server> getServers() { return this.servers; }
	
	private Server getServer(String repository) {
		if (servers.isEmpty() || repository == null) {
			throw new UnsupportedOperationException("Either servers or selected repository is null/empty");
		}
		Server server = serversById.get(repository);
		if (server == null) {
			throw new IllegalArgumentException("Server details for server '"+repository+"' not found");
		}
		return server;
	}

	@Override
	public String toString() {
		return "Desktop: "+this.name+" (id '"+this.id+"'), appName '"+this.applicationName+"', description '"+this.description+"', defaultRepository '"+this.defaultRepository+"'";
	}
}
