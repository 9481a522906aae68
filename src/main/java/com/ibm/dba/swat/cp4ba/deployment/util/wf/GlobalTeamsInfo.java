/*
 * Turns a "teams" reply into GlobalTeamInfo entries, kept in a list in reply order and in two
 * lookup maps, one by team name and one by process app name plus team name. The getters and
 * hasGlobalTeam only read these maps, so parse must run first.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.wf;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalTeamsInfo extends AbstractBaseResult
{
	public List<GlobalTeamInfo> globalTeams;
	public Map<String, GlobalTeamInfo> globalTeamsByName;
	public Map<String, GlobalTeamInfo> globalTeamsByAppNameAndName;

	public GlobalTeamsInfo()
	{
		this.globalTeams = new ArrayList<>();
		this.globalTeamsByName = new HashMap<>();
		this.globalTeamsByAppNameAndName = new HashMap<>();
	}

	public void parse(JSONObject json, boolean updatable)
	{
		// A reply without "teams" still counts as success, with no entries.
		super.success = true;

		JSONArray arr = (json.has("teams") ? json.getJSONArray("teams") : null);
		int size = arr != null ? arr.length() : 0;
		for (int i=0; i<size; i++)
		{
			JSONObject obj = arr.getJSONObject(i);
			GlobalTeamInfo info = new GlobalTeamInfo();
			info.parse(obj, updatable);
			this.globalTeams.add(info);
			// A duplicate key overwrites the earlier entry in the map while the list keeps both.
			// For example, process app "App" and team "T" give the key "App-T", and a missing name
			// puts "null" in the key.
			this.globalTeamsByName.put(info.teamName, info);
			this.globalTeamsByAppNameAndName.put(info.processAppName + "-" + info.teamName, info);

		}
	}


	public boolean hasGlobalTeam(String name)
	{
		if (this.globalTeamsByName.get(name) != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public GlobalTeamInfo getGlobalTeam(String name)
	{
		return this.globalTeamsByName.get(name);
	}


	public GlobalTeamInfo getGlobalTeam(String processAppName, String name)
	{
		return this.globalTeamsByAppNameAndName.get(processAppName + "-" + name);
	}


	public String toString()
	{
		if (super.success)
		{
			StringBuilder sb = new StringBuilder();

			sb.append("GlobalTeamsInfo:" + "\n");
			for (GlobalTeamInfo info : this.globalTeams)
			{
				sb.append("  " + info).append("\n");
			}
			
			return sb.toString();
		}
		else
		{
			return "GlobalTeamsInfo - Error: '" + super.errorMessage + "'";
		}
	}
}
