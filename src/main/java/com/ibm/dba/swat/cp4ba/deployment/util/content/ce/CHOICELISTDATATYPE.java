/*
 * Maps the two choice list value types between a text label, matched case-insensitively, and the
 * Content Engine TypeID stored on a choice list, in both directions.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.TypeID;

/**
 * Data type of the values of a choice list.
 */
public enum CHOICELISTDATATYPE {
	STRING("string", TypeID.STRING),
	/**
	 * Integer choice lists are stored with the LONG type id.
	 */
	INTEGER("integer", TypeID.LONG);

	private final String label;
	private final TypeID typeID;

	private CHOICELISTDATATYPE(String label, TypeID typeID) {
		this.label = label;
		this.typeID = typeID;
	}

	public String getLabel() {
		return label;
	}

	public TypeID getTypeID() {
		return typeID;
	}

	public static CHOICELISTDATATYPE parse(String value) {
		for (CHOICELISTDATATYPE type : values()) {
			// A null value matches no label, so it ends in the exception below.
			if (type.label.equalsIgnoreCase(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid choice list data type. Valid are [string, integer]");
	}

	public static CHOICELISTDATATYPE parse(TypeID typeID) {
		for (CHOICELISTDATATYPE type : values()) {
			// Any other TypeID, such as DOUBLE, falls through and throws.
			if (type.typeID == typeID) {
				return type;
			}
		}
		throw new IllegalArgumentException(typeID + " is not a valid choice list data type");
	}
}
