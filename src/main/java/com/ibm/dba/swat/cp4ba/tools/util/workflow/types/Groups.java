/*
 * Builds the list of groups from a groups service response, parsing each entry with Group.parse.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflow (BPM) groups listed by the groups REST service ("data" / "groups").
 */
public class Groups {

	public List<Group> groups = new ArrayList<Group>();

	public static Groups parse(JSONObject json) {
		Groups result = new Groups();
		// A missing "data" or "groups" gives an empty list; a "data" that is not an object makes
		// getJSONObject throw.
		JSONArray array = json.has("data") ? json.getJSONObject("data").optJSONArray("groups") : null;
		for (int i = 0; array != null && i < array.length(); i++)
			result.groups.add(Group.parse(array.getJSONObject(i)));
		return result;
	}

	@Override
	public String toString() {
		return "Groups - " + groups;
	}
}
