/*
 * Two CE object types, each with a lowercase label for matching and a capitalised one for display;
 * parse maps text to a type ignoring case.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public enum CEOBJECTTYPE {

	DOCUMENTCLASS ( "document class", "Document class" ),
	FOLDERCLASS   ( "folder class",   "Folder class" ),
	;

	public final String label;
	public final String labelUpper;

	private CEOBJECTTYPE(String label, String labelUpper) {
		this.label = label;
		this.labelUpper = labelUpper;
	}

	public static CEOBJECTTYPE parse(String value) {
		if ( DOCUMENTCLASS.label.equalsIgnoreCase( value ) ) {
			return DOCUMENTCLASS;
		} else if ( FOLDERCLASS.label.equalsIgnoreCase( value ) ) {
			return FOLDERCLASS;
		} else {
			// Input is not trimmed, so padded text or null ends here.
			throw new IllegalArgumentException(value + " is not a known CE object type. Valid are ["+DOCUMENTCLASS.label+", "+FOLDERCLASS.label+"]");
		}
	}

}
