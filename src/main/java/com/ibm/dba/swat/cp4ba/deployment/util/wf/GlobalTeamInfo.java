/*
 * Holds one global team entry: parse marks it successful and copies the team name, team id and
 * process app name, each null when absent, while setError marks it failed with a message. toString
 * prints whichever state is set.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.wf;

import org.json.JSONObject;

public class GlobalTeamInfo
{
	public boolean success;

	public String errorMsg;

	// Only set, if updatable
	public JSONObject fragment;
	public String teamName;
	public String teamId;
	public String processAppName;

	public void parse(JSONObject obj, boolean updatable)
	{
		this.success = true;
		
		if (updatable)
		{
			// The source object itself is kept here, not a copy.
			this.fragment = obj;
		}
		this.teamName = (obj.has("teamName") ? obj.getString("teamName") : null);
		this.teamId = (obj.has("teamId") ? obj.getString("teamId") : null);
		this.processAppName = (obj.has("processAppName") ? obj.getString("processAppName") : null);
	}

	public void setError(String message)
	{
		this.success = false;
		this.errorMsg = message;
	}

	public String toString()
	{
		if (this.success)
		{
			return "GlobalTeamInfo - TeamName '" + this.teamName + "' (" + this.teamId + "), processAppName '" + this.processAppName + "'";
		}
		else
		{
			return "GlobalTeamInfo - Error: '" + this.errorMsg + "'";
		}
	}

}
