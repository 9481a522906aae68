/*
 * Lists the security actions that can be requested, each with the label used in configuration
 * text.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public enum SECURITYACTION {
	
	REMOVE("Remove"), UPDATE("Update"), ADD("Add"), REPLACE("Replace"), ATLEAST("Atleast");
	
	private final String label;
	
	private SECURITYACTION( String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	/**
	 * Only REMOVE is matched ignoring case; the other labels must match exactly, so "remove" works
	 * but "add" throws.
	 */
	public static SECURITYACTION parse(String value) {
		if ( REMOVE.label.equalsIgnoreCase(value)) return REMOVE;
		if ( ADD.label.equals(value)) return ADD;
		if ( REPLACE.label.equals(value)) return REPLACE;
		if ( UPDATE.label.equals(value)) return UPDATE;
		if ( ATLEAST.label.equals(value)) return ATLEAST;
		throw new IllegalArgumentException(value+" is not a known action type");
	}

}
