/*
 * Holds the connection definitions listed for one dos, each later given its integration type and
 * tos or an error, plus messages about the listing. setConnections creates the entries from a JSON
 * array, and getFirstConnection hands out the first of them.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The case connection definitions (project areas) of one design object store (DOS).
 */
public class ConnectionDefinitions {

	/**
	 * One connection definition: its name, and once its details are read, its integration type and
	 * target object store (TOS).
	 */
	public static class ConnectionDefinition {
		/**
		 * connectionDefinitionName is null when the listing entry has no "Name"; integrationType
		 * and tos stay null until setDetails.
		 */
		public String connectionDefinitionName;
		public String dos;
		public String integrationType;
		public String tos;
		/**
		 * error is non-null only after setError, and toString shows it only then.
		 */
		public String error;

		public ConnectionDefinition(String connectionDefinitionName, String dos) {
			this.connectionDefinitionName = connectionDefinitionName;
			this.dos = dos;
		}

		public void setError(String error) {
			this.error = error;
		}

		public void setDetails(String integrationType, String tos) {
			this.integrationType = integrationType;
			this.tos = tos;
		}

		@Override
		public String toString() {
			return "ConnectionDefinition '" + connectionDefinitionName + "' - DOS '" + dos + "', TOS '" + tos + "', IntegrationType '" + integrationType + "'" + (error != null ? ", Error '" + error + "'" : "");
		}
	}

	public final String dos;
	public final List<ConnectionDefinition> connections = new ArrayList<ConnectionDefinition>();
	public final List<String> messages = new ArrayList<String>();

	public ConnectionDefinitions(String dos) {
		this.dos = dos;
	}

	public void addMessage(String message) {
		messages.add(message);
	}

	/** Each entry names one connection definition in "Name". */
	public void setConnections(JSONArray json) {
		// Entries are added in array order, each tagged with this object's dos; a second call adds
		// to the earlier entries rather than replacing them.
		for (int i = 0; i < json.length(); i++) {
			JSONObject entry = json.getJSONObject(i);
			connections.add(new ConnectionDefinition(entry.optString("Name", null), dos));
		}
	}

	public boolean hasNoConnections() {
		return connections.isEmpty();
	}

	public ConnectionDefinition getFirstConnection() {
		// Returns null when no entries were added.
		return connections.isEmpty() ? null : connections.get(0);
	}

	@Override
	public String toString() {
		return "ConnectionDefinitions for DOS '" + dos + "' - " + connections + (messages.isEmpty() ? "" : " - Messages " + messages);
	}
}
