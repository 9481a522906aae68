/*
 * Builds ApplicationConfiguration objects from the "list" array of a JSON response and indexes
 * them by name for getAppConfig. A response without "list" yields an empty collection, and
 * toString prints one indented line per entry in array order.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationsConfiguration {

	private List<ApplicationConfiguration> appConfigs = new ArrayList<ApplicationConfiguration>();;
	private Map<String, ApplicationConfiguration> appConfigsByName = new HashMap<String, ApplicationConfiguration>();
	
	public ApplicationsConfiguration(JSONObject json) {
		JSONArray appConfigArr = json.has("list") ? json.getJSONArray("list") : null;
		// len stays 0 when the array is missing, so the loop never dereferences the null array.
		int len = appConfigArr != null ? appConfigArr.length() : 0;
		for (int i=0; i < len; i ++) {
			ApplicationConfiguration appConfig = new ApplicationConfiguration(appConfigArr.getJSONObject(i));
			appConfigs.add(appConfig);
			// A later entry with the same name overwrites the earlier one in the map. Entries
			// without a name are stored under the null key, which HashMap allows.
			appConfigsByName.put(appConfig.getName(), appConfig);
		}
	}
	
	public ApplicationConfiguration getAppConfig(String name) {
		// Returns null when no configuration has that name.
		return appConfigsByName.get(name);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Application configurations: \n");
		for (ApplicationConfiguration appConfig : appConfigs) {
			builder.append("    ").append(appConfig.toString()).append("\n");
		}
		return builder.toString();
	}
}
