/*
 * Maps the labels "delete" and "update" to constants and parses them back by exact, case-sensitive
 * match. It also converts each constant to the same-named constant of
 * ACTION_ADD_DELETE_UPDATE_CLONE.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common;

public enum ACTION_DELETE_UPDATE 
{
	DELETE("delete"),
	UPDATE("update");
	
	public final String label;
	
	private ACTION_DELETE_UPDATE(String label)
	{
		this.label = label;
	}
	
	/**
	 * This is the strict form: an unknown or null string throws instead of returning null.
	 */
	public static ACTION_DELETE_UPDATE parse(String str)
	{
		return parse(str, false);
	}
	
	public ACTION_ADD_DELETE_UPDATE_CLONE transform()
	{
		if (this == ACTION_DELETE_UPDATE.DELETE)
		{
			return ACTION_ADD_DELETE_UPDATE_CLONE.DELETE;
		}
		else if (this == ACTION_DELETE_UPDATE.UPDATE)
		{
			return ACTION_ADD_DELETE_UPDATE_CLONE.UPDATE;
		}
		else
		{
			throw new IllegalArgumentException(label+" is not supported to be converted");			
		}
	}
	
	
	public static ACTION_DELETE_UPDATE parse(String str, boolean ignoreInvalidValue)
	{
		if (DELETE.label.equals(str))
		{
			return DELETE;
		}
		else if (UPDATE.label.equals(str))
		{
			return UPDATE;
		}
		// Reached for null or any other text, for example "Delete" with a capital D.
		if (ignoreInvalidValue)
		{
			return null;
		}
		else
		{
			throw new IllegalArgumentException(str+" is not a known action");
		}		
	}
}
