/*
 * Maps each text label to a content engine TypeID and back; both parse overloads scan values() in
 * declaration order. Some labels differ from the TypeID names: float is DOUBLE, integer is LONG
 * and id is GUID.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.TypeID;

/**
 * Data type of a property template.
 */
public enum PROPERTYDATATYPE {
	BINARY("binary", TypeID.BINARY),
	BOOLEAN("boolean", TypeID.BOOLEAN),
	DATE("date", TypeID.DATE),
	FLOAT("float", TypeID.DOUBLE),
	ID("id", TypeID.GUID),
	INTEGER("integer", TypeID.LONG),
	OBJECT("object", TypeID.OBJECT),
	STRING("string", TypeID.STRING);

	private final String label;
	private final TypeID typeID;

	private PROPERTYDATATYPE(String label, TypeID typeID) {
		this.label = label;
		this.typeID = typeID;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Case is ignored; null or an unknown label throws IllegalArgumentException.
	 */
	public static PROPERTYDATATYPE parse(String value) {
		for (PROPERTYDATATYPE type : values()) {
			if (type.label.equalsIgnoreCase(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid property data type. Valid are [binary, boolean, date, float, id, integer, object, string]");
	}

	/**
	 * Matched with ==; a TypeID with no entry here, such as one outside these eight, throws.
	 */
	public static PROPERTYDATATYPE parse(TypeID typeID) {
		for (PROPERTYDATATYPE type : values()) {
			if (type.typeID == typeID) {
				return type;
			}
		}
		throw new IllegalArgumentException(typeID + " is not a valid property data type");
	}
}
