/*
 * Parses one saved view entry: parse reads the id, read-only flag and data type from the top level
 * and the rest from the nested "metadata" object. That includes the sharing state and, when the
 * view is shared, its list of teams. toString joins these into one line, adding the teams only
 * when the view is shared.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.wf;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedViewInfo extends AbstractBaseResult
{

	/**
	 * One team the view is shared with; missing keys leave its fields null.
	 */
	public static class TeamInfo
	{
		public String teamName;
		public String teamId;
		public String processAppName;

		public TeamInfo(JSONObject team) {
			this.teamName = (team.has("teamName") ? team.getString("teamName") : null);
			this.teamId = (team.has("teamId") ? team.getString("teamId") : null);
			this.processAppName = (team.has("processAppName") ? team.getString("processAppName") : null);
		}


	}

	public String id;
	public Boolean isReadOnly;
	public String dataType;
	public String owner;
	public String creator;
	public String lastUpdater;
	public String name;
	public String description;
	public String creationDate;
	public Boolean isShared;
	public List<TeamInfo> teams;


	public void parse(JSONObject obj)
	{

		super.success = true;

		// Every entry must carry "metadata"; org.json's getJSONObject throws a JSONException when
		// it is missing.
		JSONObject meta = obj.getJSONObject("metadata");

		this.id = (obj.has("id") ? obj.getString("id") : null);
		// A missing "readonly" key gives false, not null.
		this.isReadOnly = (obj.has("readonly") ? obj.getBoolean("readonly") : false);
		this.dataType = (obj.has("datatype") ? obj.getString("datatype") : null);
		// Owner, creator and last updater are objects in the reply; only their "id" strings are
		// kept.
		this.owner = (meta.has("owner") ? meta.getJSONObject("owner").getString("id") : null);
		this.creator = (meta.has("creator") ? meta.getJSONObject("creator").getString("id") : null);
		this.lastUpdater = (meta.has("lastUpdater") ? meta.getJSONObject("lastUpdater").getString("id") : null);
		this.name = (meta.has("name") ? meta.getString("name") : null);
		this.description = (meta.has("description") ? meta.getString("description") : null);
		this.creationDate = (meta.has("creationDate") ? meta.getString("creationDate") : null);
		// isShared stays null when there is no "sharing" object, so callers must test for null
		// before unboxing. teams is read only when isShared is true and is null otherwise.
		this.isShared = (meta.has("sharing") ? meta.getJSONObject("sharing").getBoolean("shared") : null);
		this.teams = (meta.has("sharing") && (this.isShared != null && this.isShared) ? parseTeams(meta.getJSONObject("sharing").getJSONArray("teams")) : null);
	}

	private static List<TeamInfo> parseTeams (JSONArray teams)
	{
		List<TeamInfo> result = new ArrayList<>();

		int len = teams != null ? teams.length() : 0;
		for (int i=0; i<len; i++)
		{
			result.add(new TeamInfo(teams.getJSONObject(i)));
		}

		return result;
	}

	public String toString()
	{
		if (super.success)
		{
			StringBuilder sb = new StringBuilder();
			// Teams are joined with "; " between them; for example, two teams give "teamName 'A',
			// ..., processApp 'X'; teamName 'B', ...".
			int len = this.teams != null ? this.teams.size() : 0;
			for (int i=0; i<len; i++)
			{
				TeamInfo team = this.teams.get(i);
				sb.append("teamName '").append(team.teamName).append("', teamId '").append(team.teamId).append("', processApp '").append(team.processAppName).append("'");
				if (i < len-1)
				{
					sb.append("; ");
				}
			}
			
			return "SavedViewInfo - Name '" + this.name + "' (" + this.id
					+ "), description '" + this.description
					+ "', dataType '" + this.dataType
					+ "', owner '" + this.owner
					+ "', creator '" + this.creator
					+ "' (creation date " + this.creationDate
					+ "), lastModified by '" + this.lastUpdater
					+ "', isReadOnly '" + this.isReadOnly
					+ "', isShared '" + this.isShared + "'"
					+ (this.isShared != null && this.isShared ? ", teams: " + sb.toString() : "");
		}
		else
		{
			return "CaseSolutionInfo - Error: '" + super.errorMessage + "'";
		}
	}

}
