/*
 * Holds a workflow listing reply: setJSON reads a work class name, a flag for whether that name
 * exists, and an "items" array turned into Item entries of authored name and name. Callers read
 * these through the getters. toString prints them only when the inherited success flag is set, and
 * otherwise prints the inherited error message.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.workflow;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferedWorkflows extends AbstractBaseResult
{

	/**
	 * One listed workflow; a missing key leaves its field null.
	 */
	public static class Item
	{
		public String authoredName;
		public String name;
		
		public Item (JSONObject obj)
		{
			this.authoredName = (obj.has("authoredName") ? obj.getString("authoredName") : null);
			this.name = (obj.has("name") ? obj.getString("name") : null);
		}
		
		public String toString()
		{
			return "[authoredName '" + this.authoredName + "', name '" + this.name + "']";
		}
	}
	
	private boolean workclassNameExists;
	
	private String workclassName;
	
	private List<Item> items = new ArrayList<>();
	
	public TransferedWorkflows()
	{
		
	}

	public TransferedWorkflows (String errorMessage)
	{
		super.setError(errorMessage);
	}
	
	public void setJSON (JSONObject json)
	{
		this.workclassNameExists = (json.has("workclass_name_exists") ? json.getBoolean("workclass_name_exists") : false);
		this.workclassName = (json.has("workclass_name") ? json.getString("workclass_name") : null);
		
		// A missing "items" key gives a length of 0, so the list stays as it was. Each call
		// appends to the existing list rather than replacing it.
		JSONArray itemsArr = (json.has("items") ? json.getJSONArray("items") : null);
		int len = itemsArr != null ? itemsArr.length() : 0;
		for (int i=0; i<len; i++)
		{
			this.items.add(new Item(itemsArr.getJSONObject(i)));
		}
	}

	
	public boolean workClassNameExists()
	{
		return this.workclassNameExists;
	}
	
	public String getWorkClassName()
	{
		return this.workclassName;
	}
	
	
	/**
	 * Returns the live list, so changes the caller makes show in this object.
	 */
	public List<Item> getItems()
	{
		return this.items;
	}
	
	public String toString()
	{
		if (super.success)
		{
			return "TransferedWorkflows: workclassNameExists '" + this.workclassNameExists
					+ "', workclassName '" + this.workclassName
					+ "', items " + this.items;
		}
		else
		{
			return "Error: " + super.getErrorMessage();
		}
	}
	
	
}
