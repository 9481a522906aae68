package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common;

/**
 * Labels are the lowercase words used in the configuration JSON.
 */
public enum ACTION_COPY_DELETE 
{
	COPY("copy"),
	DELETE("delete");
	
	public final String label;
	
	private ACTION_COPY_DELETE(String label)
	{
		this.label = label;
	}
	
	/**
	 * Matching is exact and case-sensitive; an unknown value throws.
	 */
	public static ACTION_COPY_DELETE parse(String str)
	{
		for (ACTION_COPY_DELETE action : values())
		{
			if (action.label.equals(str))
			{
				return action;
			}
		}
		throw new IllegalArgumentException(str+" is not a known action");
	}
}
