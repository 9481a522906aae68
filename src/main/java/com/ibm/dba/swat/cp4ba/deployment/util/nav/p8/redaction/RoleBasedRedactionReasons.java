/*
 * Indexes the redaction reasons of a reply by name, in arrival order. Unlike the role and policy
 * collections, it does not check for an "errors" key and has no update methods.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The redaction reasons from the reply's "list" array, by name.
 */
public class RoleBasedRedactionReasons extends AbstractBaseResult {

	private Map<String, RoleBasedRedactionReason> reasonsByName = new LinkedHashMap<String, RoleBasedRedactionReason>();

	/**
	 * A later reason with the same name replaces the earlier one. A reply without "list" leaves
	 * the map empty.
	 */
	public void setJSON(JSONObject json) {
		JSONArray arr = json.has("list") ? json.getJSONArray("list") : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			RoleBasedRedactionReason reason = new RoleBasedRedactionReason(arr.getJSONObject(i));
			reasonsByName.put(reason.getName(), reason);
		}
	}

	public RoleBasedRedactionReason getReasonByName(String name) {
		return reasonsByName.get(name);
	}
}
