/*
 * Turns the JSON reply of an object store service into typed objects. setJSON walks the "payload"
 * array, builds one ObjectStore per element, keeps all of them in payload order, and also points
 * dos and tos at the entries whose type is "DOS" or "TOS". The toString methods of the outer and
 * nested classes together print one line per store.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * helper class for the result of the objectStore Service
 * 
 *
 */
public class ObjectStoreServiceResult extends AbstractBaseResult {
	/**
	 * One payload entry. Each field is null when its key is missing or holds JSON null, so callers
	 * must null-check before use.
	 */
	public static class ObjectStore {
		public String    domainName;
		public String    type;
		public String    profile;
		public String    osDescription;
		public String    osLastConfigDate;
		public String    intType;
		public String    osChStoreDatabaseConnectionName;
		public Boolean   osChStoreEnabled;
		/**
		 * Filled from the entry's "properties" object. The display and symbolic names are read
		 * from here, not from top-level fields.
		 */
		public Map<String,String> properties = new HashMap<>();
		
		public ObjectStore(final JSONObject json) {
			this.domainName                    = json.has("domainName") && !json.isNull("domainName") ? json.getString("domainName") : null;
			this.type                          = json.has("type") && !json.isNull("type") ? json.getString("type") : null;
			// The JSON key is the capitalised "Profile", unlike the other keys.
			this.profile                       = json.has("Profile") && !json.isNull("Profile") ? json.getString("Profile") : null;
			this.osDescription                 = json.has("OS_description") && !json.isNull("OS_description") ? json.getString("OS_description") : null;
			this.osLastConfigDate              = json.has("OS_last_config_date") && !json.isNull("OS_last_config_date") ? json.getString("OS_last_config_date") : null;
			this.intType                       = json.has("intType") && !json.isNull("intType") ? json.getString("intType") : null;
			this.osChStoreDatabaseConnectionName = json.has("OS_ch_store_database_connection_name") && !json.isNull("OS_ch_store_database_connection_name") ? json.getString("OS_ch_store_database_connection_name") : null;
			// Boolean object rather than primitive, so a missing flag stays null instead of
			// turning into false.
			this.osChStoreEnabled              = json.has("OS_ch_store_enabled") && !json.isNull("OS_ch_store_enabled") ? Boolean.valueOf(json.getBoolean("OS_ch_store_enabled")) : null;
			
			final JSONObject propertiesObj = json.has("properties") && !json.isNull("properties") ? json.getJSONObject("properties") : null;
			if (propertiesObj != null) {
				for (final Iterator<String> keys = propertiesObj.keys(); keys.hasNext(); ) {
					final String key = keys.next();
					this.properties.put(key, propertiesObj.getString(key));
				}
			}
		}
		
		/**
		 * Both getters return null when the properties object lacks the key or was absent.
		 */
		public String getDisplayName() { return this.properties.get("OS_dsp_name"); }
		public String getSymbolicName() { return this.properties.get("OS_sym_name"); }
		
		@Override
		public String toString() {
			// The type suffix is left out only for "NA". A store named "Target" with type "TOS"
			// prints "Target (type 'TOS')", and a null type prints " (type 'null')".
			return new StringBuilder().append(getDisplayName()).append(!"NA".equals(this.type) ? new StringBuilder().append(" (type '").append(this.type).append("')").toString() : "").toString();
		}
	}
	public List<ObjectStore> objectStores = new ArrayList<>();
	/**
	 * If several entries share a type, the last one in the payload wins. The field stays null when
	 * no entry matches.
	 */
	public ObjectStore dos;
	public ObjectStore tos;
	
	public ObjectStoreServiceResult() { super(); }
	public ObjectStoreServiceResult(final String errorMessage) {
		this.setError(errorMessage);
	}

	/**
	 * parses the JSON response of the service
	 * @param json the JSON structure as return object
	 */
	public void setJSON(final JSONObject json) {
		// A reply without a "success" key counts as a failure.
		this.success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONArray payload = json.has("payload") ? json.getJSONArray("payload") : null;
		final int size = payload != null ? payload.length() : 0;
		// A missing payload gives size 0, so the result keeps an empty list. Each call appends to
		// the existing list.
		for (int i = 0; i < size; i++) {
			final ObjectStore objectStore = new ObjectStore(payload.getJSONObject(i));
			
			if ("DOS".equals(objectStore.type)) this.dos = objectStore;
			else if ("TOS".equals(objectStore.type)) this.tos = objectStore;
			
			this.objectStores.add(objectStore);
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		
		sb.append("ObjectStores: success '").append(this.success).append("'\n");
		// Prints "-none-" so an empty result is still visible in the output.
		if (this.objectStores.isEmpty()) sb.append("    -none-\n");
		for (final ObjectStore objectStore : this.objectStores) {
			sb.append("    ").append(objectStore).append("\n");
		}
		
		return sb.toString();
	}
}
