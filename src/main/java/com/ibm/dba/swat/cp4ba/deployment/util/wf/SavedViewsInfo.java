/*
 * Parses a "results" array of saved views into SavedViewInfo entries, kept in a list in reply
 * order and in a map by view name. hasView and getSavedView read only that map.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.wf;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedViewsInfo extends AbstractBaseResult
{
	public List<SavedViewInfo> savedViews;
	public Map<String, SavedViewInfo> savedViewsByName;

	public SavedViewsInfo()
	{
		this.savedViews = new ArrayList<>();
		this.savedViewsByName = new HashMap<>();
	}
	
	public void parse(JSONObject json)
	{
		super.success = true;

		// A missing "results" key leaves both collections empty while success stays true.
		JSONArray arr = (json.has("results") ? json.getJSONArray("results") : null);
		int size = arr != null ? arr.length() : 0;
		for (int i=0; i<size; i++)
		{
			JSONObject obj = arr.getJSONObject(i);
			SavedViewInfo info = new SavedViewInfo();
			info.parse(obj);
			this.savedViews.add(info);
			// Views with the same name share one key, so the later one replaces the earlier in the
			// map. A view with no name is stored under the null key.
			this.savedViewsByName.put(info.name, info);
		}
	}


	public boolean hasView(String name)
	{
		if (this.savedViewsByName.get(name) != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public SavedViewInfo getSavedView(String name)
	{
		return this.savedViewsByName.get(name);
	}


	public String toString()
	{
		if (super.success)
		{
			StringBuilder sb = new StringBuilder();

			sb.append("SavedViewsInfo:" + "\n");
			for (SavedViewInfo info : this.savedViews)
			{
				sb.append("  " + info).append("\n");
			}
			
			return sb.toString();
		}
		else
		{
			return "SavedViewsInfo - Error: '" + super.errorMessage + "'";
		}
	}
}
