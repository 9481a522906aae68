/*
 * Parses a "result" array of process fields into ProcessFieldInfo entries, stored in a list in
 * reply order and in a map keyed by field name. hasProcessField and getProcessField read only the
 * map, so parse must run before them.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.wf;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessFieldsInfo extends AbstractBaseResult
{
	public List<ProcessFieldInfo> processFields;
	public Map<String, ProcessFieldInfo> processFieldsByName;

	public ProcessFieldsInfo()
	{
		this.processFields = new ArrayList<>();
		this.processFieldsByName = new HashMap<>();
	}
	
	public void parse(JSONObject json, boolean updatable)
	{
		super.success = true;

		JSONArray arr = (json.has("result") ? json.getJSONArray("result") : null);
		int size = arr != null ? arr.length() : 0;
		for (int i=0; i<size; i++)
		{
			JSONObject obj = arr.getJSONObject(i);
			ProcessFieldInfo info = new ProcessFieldInfo();
			info.parse(obj, updatable);
			this.processFields.add(info);
			// Two fields with the same name, even of different kinds, share one map key, so the
			// later one wins while the list keeps both.
			this.processFieldsByName.put(info.name, info);
		}
	}


	/**
	 * Map values are never null here, so this is true exactly when some parsed field had that
	 * name.
	 */
	public boolean hasProcessField(String name)
	{
		if (this.processFieldsByName.get(name) != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public ProcessFieldInfo getProcessField(String name)
	{
		return this.processFieldsByName.get(name);
	}


	public String toString()
	{
		if (super.success)
		{
			StringBuilder sb = new StringBuilder();

			sb.append("ProcessFieldsInfo:" + "\n");
			for (ProcessFieldInfo info : this.processFields)
			{
				sb.append("  " + info).append("\n");
			}
			
			return sb.toString();
		}
		else
		{
			return "ProcessFieldsInfo - Error: '" + super.errorMessage + "'";
		}
	}
}
