package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The redaction policies of a repository from the reply's "list" array, by name; kept up to date by
 * the caller as it adds, renames and deletes policies.
 */
public class RoleBasedRedactionPolicies extends AbstractBaseResult {

	private Map<String, RoleBasedRedactionPolicy> policiesByName = new LinkedHashMap<String, RoleBasedRedactionPolicy>();

	public void setJSON(JSONObject json) {
		if (json.has("errors")) {
			setError(json.toString(1));
			return;
		}
		JSONArray arr = json.has("list") ? json.getJSONArray("list") : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			RoleBasedRedactionPolicy policy = new RoleBasedRedactionPolicy(arr.getJSONObject(i));
			policiesByName.put(policy.getName(), policy);
		}
	}

	public RoleBasedRedactionPolicy getPolicyByName(String name) {
		return policiesByName.get(name);
	}

	public void addAddedPolicy(RoleBasedRedactionPolicy policy) {
		policiesByName.put(policy.getName(), policy);
	}

	public void updateUpdatedPolicy(String oldName, RoleBasedRedactionPolicy policy) {
		policiesByName.remove(oldName);
		policiesByName.put(policy.getName(), policy);
	}

	public void removeDeletedRolicy(RoleBasedRedactionPolicy policy) {
		policiesByName.remove(policy.getName());
	}
}
