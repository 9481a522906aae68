/*
 * Holds one process field entry: parse marks it successful and copies the two flags, which default
 * to false, and the kind and name, which are null when absent. setError instead marks it failed,
 * and toString shows the name, searchable flag and kind, or the error.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.wf;

import org.json.JSONObject;

public class ProcessFieldInfo
{
	public boolean success;

	public String errorMsg;

	// Only set, if updatable
	public JSONObject fragment;
	public boolean duplicatedInOtherKind;
	public boolean full_text_searchable;
	public String kind;
	public String name;

	public void parse(JSONObject obj, boolean updatable)
	{
		this.success = true;

		if (updatable)
		{
			// The parsed object is kept by reference only when updatable is true; otherwise
			// fragment stays null.
			this.fragment = obj;
		}
		this.duplicatedInOtherKind = (obj.has("duplicatedInOtherKind") ? obj.getBoolean("duplicatedInOtherKind") : false);
		this.full_text_searchable = (obj.has("full_text_searchable") ? obj.getBoolean("full_text_searchable") : false);
		this.kind = (obj.has("kind") ? obj.getString("kind") : null);
		this.name = (obj.has("name") ? obj.getString("name") : null);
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
			return "ProcessFieldInfo - Name '" + this.name + "' (full_text_searchable '" + this.full_text_searchable
					+ "', kind '" + this.kind + "')";
		}
		else
		{
			return "ProcessFieldInfo - Error: '" + this.errorMsg + "'";
		}
	}

}
