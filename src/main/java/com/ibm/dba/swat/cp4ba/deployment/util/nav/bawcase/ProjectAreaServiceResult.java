/*
 * Holds the parsed reply of a service that describes one project area: its connection details, the
 * users and groups assigned to it, and its associated solutions. setJSON fills the fields from the
 * reply, the add and remove methods then edit the membership, and toModifyDataJSON turns the
 * current state back into a request body. Membership is kept twice, as an ordered list and as a
 * map keyed by name, and each method that changes one also changes the other so the two stay in
 * step. Solutions are also held as a list and a name map, but nothing here edits them after
 * parsing.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult;
import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectAreaServiceResult extends AbstractBaseResult {

	public String name;
	
	public String desktop;
	
	public String caseOpsUserName;
	
	public String osName;
	
	public String paConnPoint;
	
	/**
	 * One associated solution; each field is null when its key is absent or holds JSON null, so a
	 * partial entry does not throw here.
	 */
	public static class Solution {
		
		public String solutionPrefix;
		
		public String solutionDescription;
		
		public String solutionName;
		
		public String solutionId;
		
		public Solution(JSONObject json) {
			solutionPrefix = json.has("solutionPrefix") && !json.isNull("solutionPrefix") ? json.getString("solutionPrefix") : null;
			solutionDescription = json.has("solutionDescription") && !json.isNull("solutionDescription") ? json.getString("solutionDescription") : null;
			solutionName = json.has("solutionName") && !json.isNull("solutionName") ? json.getString("solutionName") : null;
			solutionId = json.has("solutionId") && !json.isNull("solutionId") ? json.getString("solutionId") : null;
		}
		
		@Override
		public String toString() {
			return "Solution '"+solutionName+"' ("+solutionPrefix+" / "+solutionId+")";
		}
		
	}
	
	public ProjectAreaServiceResult() {
		super();
	}

	public ProjectAreaServiceResult(String errorMessage) {
		super();
		setError(errorMessage);
	}
	
	/**
	 * Ordered membership; toModifyDataJSON and toString walk it, so its order is the order in
	 * which users and groups are sent and printed.
	 */
	private List<UserGroup> usersOrGroups = new ArrayList<>();
	/**
	 * Lookup index over usersOrGroups. When a user and a group share a name, the one read later
	 * replaces the earlier one here, while the list keeps both.
	 */
	private Map<String,UserGroup> usersOrGroupsByName = new HashMap<>();
	
	public List<Solution> associatedSolutions = new ArrayList<>();
	
	public Map<String,Solution> associatedSolutionsByName = new HashMap<>();
		
	/**
	 * Items are appended to the existing lists and maps and nothing is cleared first, so a second
	 * call on the same object adds to what the first call read. A missing success key counts as
	 * false.
	 */
	public void setJSON(String name, JSONObject json) {
		this.name = name;
		
		success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONObject payload = json.has("payload") ? json.getJSONObject("payload") : null;
		// Without a payload, only name and success are set and every other field keeps its prior
		// value.
		if(payload == null) {
			return;
		}
		
		desktop = payload.has("desktop") ? payload.getString("desktop") : null;
		caseOpsUserName = payload.has("caseOpsUserName") ? payload.getString("caseOpsUserName") : null;
		osName = payload.has("OS_name") ? payload.getString("OS_name") : null;
		paConnPoint = payload.has("PA_conn_point") ? payload.getString("PA_conn_point") : null;

		// Groups are read before users, so on a shared name the user entry ends up in
		// usersOrGroupsByName, and hasGroup for that name then returns false.
		if(payload.has("assignGroups")) {
			JSONArray itemsArr = payload.has("assignGroups") ? payload.getJSONArray("assignGroups") : null;
			int itemsLen = itemsArr != null ? itemsArr.length() : 0;
			
			for(int counter=0;counter<itemsLen; counter++) {
				UserGroup userOrGroup = new UserGroup(GRANTEETYPE.GROUP,itemsArr.getJSONObject(counter));
				usersOrGroups.add(userOrGroup);
				usersOrGroupsByName.put(userOrGroup.name, userOrGroup);
			}
		}
		
		if(payload.has("assignedUsers")) {
			JSONArray itemsArr = payload.has("assignedUsers") ? payload.getJSONArray("assignedUsers") : null;
			int itemsLen = itemsArr != null ? itemsArr.length() : 0;
			
			for(int counter=0;counter<itemsLen; counter++) {
				UserGroup userOrGroup = new UserGroup(GRANTEETYPE.USER,itemsArr.getJSONObject(counter));
				usersOrGroups.add(userOrGroup);
				usersOrGroupsByName.put(userOrGroup.name, userOrGroup);
			}
		}

		if(payload.has("associatedSolutions")) {
			// associatedSolutions
			JSONArray itemsArr = payload.has("associatedSolutions") ? payload.getJSONArray("associatedSolutions") : null;
			int itemsLen = itemsArr != null ? itemsArr.length() : 0;
			
			for(int counter=0;counter<itemsLen; counter++) {
				Solution solution = new Solution(itemsArr.getJSONObject(counter));
				associatedSolutions.add(solution);
				// Keyed by solutionName; a second solution with the same name replaces the first
				// in the map only.
				associatedSolutionsByName.put(solution.solutionName, solution);
			}
		}
	}
	
	/**
	 * Builds the modify request from the current state, so call it after setJSON and after any add
	 * or remove calls. org.json drops a key whose value is null, so a null name or paConnPoint
	 * leaves that key out rather than sending null.
	 */
	public JSONObject toModifyDataJSON() {
		JSONObject result = new JSONObject();
		
		result.put("projectAreaName", this.name);
		// The description is always sent empty, whatever the server reported.
		result.put("projectAreaDescription", "");
		result.put("connectionPointName", this.paConnPoint);
		
		JSONArray solutions = new JSONArray();
		for(Solution solution : associatedSolutions) {
			solutions.put(solution.solutionName);
		}
		result.put("solutions", solutions);

		// users and groups
		JSONArray users = new JSONArray();
		JSONArray groups = new JSONArray();
		for(UserGroup userGroup : usersOrGroups) {
			// Every entry not typed USER goes into groups.
			if(userGroup.type==GRANTEETYPE.USER) {
				users.put(userGroup.name);
			} else {
				groups.put(userGroup.name);
			}
		}
		result.put("users", users);
		result.put("groups", groups);
				
		return result;
	}

	/**
	 * Matches only an entry of the USER type; a group with the same name gives false.
	 */
	public boolean hasUser(String user) {
		UserGroup userGroup = usersOrGroupsByName.get(user);
		if(userGroup!=null && userGroup.type==GRANTEETYPE.USER) {
			return true;
		}
		return false;
	}

	/**
	 * Matches only an entry of the GROUP type; a user with the same name gives false.
	 */
	public boolean hasGroup(String group) {
		UserGroup userGroup = usersOrGroupsByName.get(group);
		if(userGroup!=null && userGroup.type==GRANTEETYPE.GROUP) {
			return true;
		}
		return false;
	}


	/**
	 * Removes the entry from both the list and the map and returns true; a name that is missing or
	 * belongs to a group leaves both untouched and returns false.
	 */
	public boolean removeUser(String user) {
		UserGroup userGroup = usersOrGroupsByName.get(user);
		if(userGroup!=null && userGroup.type==GRANTEETYPE.USER) {
			usersOrGroups.remove(userGroup);
			usersOrGroupsByName.remove(user);
			return true;
		}
		return false;
	}

	public boolean removeGroup(String group) {
		UserGroup userGroup = usersOrGroupsByName.get(group);
		if(userGroup!=null && userGroup.type==GRANTEETYPE.GROUP) {
			usersOrGroups.remove(userGroup);
			usersOrGroupsByName.remove(group);
			return true;
		}
		return false;
	}

	/**
	 * Keyed by distinguishedName. Returns false without any change when an entry of either type
	 * already holds that name, or when the search result is not a user; passing a group result
	 * here therefore always fails.
	 */
	public boolean addUser(P8UserGroupSearchResult.P8UserGroup user) {
		UserGroup userGroup = usersOrGroupsByName.get(user.distinguishedName);
		if(userGroup==null && user.type==GRANTEETYPE.USER) {
			userGroup = new UserGroup(user);	
			usersOrGroups.add(userGroup);
			usersOrGroupsByName.put(user.distinguishedName, userGroup);
			return true;
		}
		return false;
	}

	/**
	 * Mirror of addUser for groups: names already present and results typed as users are refused.
	 */
	public boolean addGroup(P8UserGroupSearchResult.P8UserGroup group) {
		UserGroup userGroup = usersOrGroupsByName.get(group.distinguishedName);
		if(userGroup==null && group.type==GRANTEETYPE.GROUP) {
			userGroup = new UserGroup(group);
			usersOrGroups.add(userGroup);
			usersOrGroupsByName.put(group.distinguishedName, userGroup);
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("ProjectArea: success '"+success+"', name '"+name+"', TOS '"+osName+"', desktop '"+desktop+"'"+"\n");
		
		sb.append("  Associated solutions:\n");
		if(associatedSolutions.isEmpty()) {
			sb.append("    -none-\n");
		}
		for(Solution solution : associatedSolutions) {
			sb.append("    "+solution.solutionName+" ("+solution.solutionPrefix+")"+"\n");
		}
		
		sb.append("  Users and Groups:\n");
		if(usersOrGroups.isEmpty()) {
			sb.append("    -none-\n");
		}
		for(UserGroup userGroup : usersOrGroups) {
			sb.append("    "+userGroup.type.label+" '"+userGroup.displayName+"' ("+userGroup.name+")"+"\n");
		}
		
		return sb.toString();
	}
	
	
}
