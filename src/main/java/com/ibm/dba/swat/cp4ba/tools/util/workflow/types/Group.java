/*
 * Models one workflow group and builds it from the groups service's JSON. parse reads a group
 * object; parseDetails checks a whole response, using "data" only with status 200 and otherwise
 * returning a bare group with an error, and records which action was done and which member
 * changed.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workflow (BPM) group with its user and group members, as read or changed through the groups
 * REST service. The response holds the group in "data"; a failed call carries "errorMessage".
 */
public class Group extends AbstractBaseResult {

	public String groupName;
	public String groupID;
	public String description;
	public boolean deleted;
	public List<String> userMembers = new ArrayList<String>();
	public List<String> groupMembers = new ArrayList<String>();
	/** GET or UPDATE, and for an update the member that was added or removed */
	public ACTION action;
	public String changedMember;

	public Group(String groupName) {
		this.groupName = groupName;
	}

	public static Group parse(JSONObject json) {
		Group group = new Group(json.optString("groupName", null));
		// get plus String.valueOf accepts a numeric or text id, e.g. 42 becomes "42"; an absent
		// key leaves null.
		group.groupID = json.has("groupID") ? String.valueOf(json.get("groupID")) : null;
		group.description = json.optString("description", null);
		group.deleted = json.optBoolean("deleted", false);
		// A missing member array leaves the list empty.
		addAll(group.userMembers, json.optJSONArray("userMembers"));
		addAll(group.groupMembers, json.optJSONArray("groupMembers"));
		return group;
	}

	public static Group parseDetails(int responseCode, ACTION action, String groupName, String changedMember, JSONObject json) {
		Group group = (responseCode == 200 && json.has("data")) ? parse(json.getJSONObject("data")) : new Group(groupName);
		// The same two conditions as above decide the error, e.g. status 404 with
		// {"errorMessage":"x"} gives "Response code '404' - x"; without errorMessage the whole
		// JSON is the text.
		if (responseCode != 200 || !json.has("data"))
			group.setError("Response code '" + responseCode + "' - " + json.optString("errorMessage", json.toString()));
		group.action = action;
		group.changedMember = changedMember;
		return group;
	}

	public static Group parseDetails(int responseCode, ACTION action, Group group, String changedMember, JSONObject json) {
		// Only the given group's name is reused; its id and members are not carried into the
		// result.
		return parseDetails(responseCode, action, group.groupName, changedMember, json);
	}

	public boolean hasUserMember(String user) {
		return userMembers.contains(user);
	}

	public boolean hasGroupMember(String group) {
		return groupMembers.contains(group);
	}

	private static void addAll(List<String> list, JSONArray array) {
		// The loop condition also guards a null array; getString throws on an element that is not
		// a string.
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.getString(i));
	}

	@Override
	public String toString() {
		if (isFailure())
			return "Group '" + groupName + "' - Failure: " + errorMessage;
		return "Group '" + groupName + "' (" + groupID + ") - users " + userMembers + ", groups " + groupMembers + (action == ACTION.UPDATE ? " - changed member '" + changedMember + "'" : "");
	}
}
