/*
 * Reads values out of an exported saved view JSON by slash-separated paths such as
 * "metadata/name". The getters split the path and let getJSONObject walk the nested objects.
 * getString and getArray stop at the parent and read the last key themselves, falling back to a
 * default or an empty array when any step is absent.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.wf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportedSavedViewInfo
{

	private JSONObject json;
	
	
	public ExportedSavedViewInfo(JSONObject json)
	{
		this.json = json;
	}
	
	public String getName(String defaultValue)
	{
		return this.getString("metadata/name", defaultValue);
	}

	public String getDescription(String defaultValue)
	{
		return this.getString("metadata/description", defaultValue);
	}

	public JSONObject getSharingInfo()
	{
		String path = "metadata/sharing";
		String [] elems = path.split("/");
		return this.getJSONObject(elems, true);
	}
	
	
	

	/**
	 * Collects the name of each alias whose field kind is "Instance", compared ignoring case.
	 * Entries without "field" are skipped, and a missing "output/aliases" yields an empty list.
	 */
	public List<String> getInstanceAliases()
	{
		List<String> result = new ArrayList<>();

		JSONArray arr = getArray("output/aliases");
		for (int i=0; i < arr.length(); i++)
		{
			JSONObject item = arr.getJSONObject(i);
			if (item.has("field"))
			{
				JSONObject field = item.getJSONObject("field");
				if (field.has("kind") && "Instance".equalsIgnoreCase(field.getString("kind")))
				{
					result.add(field.getString("name"));
				}
			}
		}

		return result;
	}
	
	
	
	/**
	 * Returns null as soon as a step is missing. For elems ["metadata","name"] without full, it
	 * walks only "metadata" and returns that object.
	 */
	private JSONObject getJSONObject(String[] elems, boolean full)
	{
		JSONObject cur = this.json;

		// Without 'full' the last element is left out, so the parent object is returned
		int len = full ? elems.length : elems.length - 1;
		for (int i=0; i < len; i++)
		{
			String elem = elems[i];
			if (cur == null || !cur.has(elem))
			{
				return null;
			}
			else
			{
				cur = cur.getJSONObject(elem);
			}
		}

		return cur;
	}
	
	
	private String getString(String path, String defaultValue)
	{
		String [] elems = path.split("/");
		JSONObject cur = getJSONObject(elems, false);

		return (cur != null && cur.has(elems[elems.length-1]) ? cur.getString(elems[elems.length-1]) : defaultValue);
	}

	private JSONArray getArray(String path)
	{
		String [] elems = path.split("/");
		JSONObject cur = getJSONObject(elems, false);

		return (cur != null && cur.has(elems[elems.length-1]) ? cur.getJSONArray(elems[elems.length-1]) : new JSONArray());

	}

}
