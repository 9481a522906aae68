/*
 * Parses a service reply that lists project areas, each kept as a raw property map plus the users
 * and groups drawn from its assignGroups and assignedUsers arrays. setJSON builds each
 * ProjectArea, records it in a list and in a map keyed by its Name property, and remembers the
 * default one; the lookup and toString methods then read these collections.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectAreasServiceResult extends AbstractBaseResult {

	public static class ProjectArea {
		
		private List<UserGroup> usersOrGroups = new ArrayList<>();
		private Map<String,UserGroup> usersOrGroupsByName = new HashMap<>();
		
		public Map<String,Object> properties = new HashMap<>();
		
		/**
		 * Each property is copied as the org.json value it holds, so strings stay strings and
		 * arrays stay JSONArray, which the casts below and in isDefaultPA rely on. Without a
		 * properties object, the area has no name and no members.
		 */
		public ProjectArea(JSONObject json) {
			JSONObject propertiesObj = json.has("properties") ? json.getJSONObject("properties") : null;
			if(propertiesObj!=null) {
				Iterator<String> keysIter = propertiesObj.keys();
				while(keysIter.hasNext()) {
					String key = keysIter.next();
					properties.put(key, propertiesObj.get(key));
				}
				
				if(properties.containsKey("assignGroups")) {
					JSONArray itemsArr = (JSONArray) properties.get("assignGroups");
					int itemsLen = itemsArr != null ? itemsArr.length() : 0;
					
					for(int counter=0;counter<itemsLen; counter++) {
						UserGroup userOrGroup = new UserGroup(GRANTEETYPE.GROUP,itemsArr.getJSONObject(counter));
						usersOrGroups.add(userOrGroup);
						usersOrGroupsByName.put(userOrGroup.name, userOrGroup);
					}
				}
				
				if(properties.containsKey("assignedUsers")) {
					JSONArray itemsArr = (JSONArray) properties.get("assignedUsers");
					int itemsLen = itemsArr != null ? itemsArr.length() : 0;
					
					for(int counter=0;counter<itemsLen; counter++) {
						UserGroup userOrGroup = new UserGroup(GRANTEETYPE.USER,itemsArr.getJSONObject(counter));
						usersOrGroups.add(userOrGroup);
						usersOrGroupsByName.put(userOrGroup.name, userOrGroup);
					}
				}
			}
		}
		public boolean isDefaultPA() {
			// Compares case-insensitively, so "TRUE" and "true" both count; an absent key gives
			// null, which equalsIgnoreCase treats as no match.
			return "true".equalsIgnoreCase((String) properties.get("Default_PA"));
		}
		
		public String getName() {
			return (String)properties.get("Name");
		}

		@Override
		public String toString() {
			return toString(0);
		}
		public String toString(int indent) {
			StringBuilder sb = new StringBuilder();

			String indent1 = Util.indent(indent);
			String indent2 = Util.indent(indent+1);
			
			sb.append(indent1).append("ProjectArea: name '"+getName()+"'"+(isDefaultPA()?" (DEFAULT)":"")+"\n");
			
			sb.append(indent2).append("Users and Groups:\n");
			if(usersOrGroups.isEmpty()) {
				// Entry lines get both prefixes so they sit deeper than the "Users and Groups"
				// line, which itself carries only indent2.
				sb.append(indent1).append(indent2).append("-none-\n");
			}
			for(UserGroup userGroup : usersOrGroups) {
				sb.append(indent1).append(indent2).append(userGroup).append("\n");
			}

			return sb.toString();
		}
	}
	
	/**
	 * All parsed areas in reply order, including any whose name repeats another.
	 */
	public List<ProjectArea> projectAreas = new ArrayList<>();
	
	public Map<String,ProjectArea> projectAreasByName = new HashMap<>();
	
	public ProjectArea defaultProjectArea;
	
	public ProjectAreasServiceResult() {
		super();
	}

	public ProjectAreasServiceResult(String errorMessage) {
		super();
		setError(errorMessage);
	}
	
	public void setJSON(JSONObject json) {
		success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONArray payload = json.has("payload") ? json.getJSONArray("payload") : null;
		int size = payload != null ? payload.length() : 0;
		
		// When several areas are flagged as default, the last one read wins; likewise a repeated
		// Name keeps the last area in the map while the list keeps all of them. A missing payload
		// leaves both empty and defaultProjectArea null.
		for(int i=0; i<size; i++) {
			ProjectArea projectArea = new ProjectArea(payload.getJSONObject(i));
			if(projectArea.isDefaultPA()) {
				defaultProjectArea = projectArea;
			}
			projectAreas.add(projectArea);
			projectAreasByName.put(projectArea.getName(), projectArea);
		}
	}
	
	public boolean hasProjectArea(String name) {
		if(projectAreasByName.get(name)!=null) {
			return true;
		}
		return false;
	}
	
	public ProjectArea getProjectArea(String name) {
		return projectAreasByName.get(name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("ProjectAreas: success '"+success+"'"+"\n");
		
		if(projectAreas.isEmpty()) {
			sb.append("    -none-\n");
		}
		for(ProjectArea projectArea : projectAreas) {
			// Passes indent 1 so each area nests under the ProjectAreas header line.
			sb.append(projectArea.toString(1)).append("\n");
		}

		return sb.toString();
	}
	
	
}
