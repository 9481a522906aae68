/*
 * Maps the text labels single and list to the content engine Cardinality constants and back; both
 * parse overloads scan values() in declaration order.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.Cardinality;

/**
 * Cardinality of a property template: one value or a list of values.
 */
public enum PROPERTYCARDINALITY {
	SINGLE("single", Cardinality.SINGLE),
	LIST("list", Cardinality.LIST);

	private final String label;
	private final Cardinality cardinality;

	private PROPERTYCARDINALITY(String label, Cardinality cardinality) {
		this.label = label;
		this.cardinality = cardinality;
	}

	public String getLabel() {
		return label;
	}

	public Cardinality getCardinality() {
		return cardinality;
	}

	/**
	 * Case is ignored, so 'LIST' and 'List' both give LIST; null or any other text falls through
	 * to IllegalArgumentException.
	 */
	public static PROPERTYCARDINALITY parse(String value) {
		for (PROPERTYCARDINALITY type : values()) {
			if (type.label.equalsIgnoreCase(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid cardinality. Valid are [single, list]");
	}

	/**
	 * Compares with ==, so only the exact Cardinality objects held by the two entries match;
	 * anything else throws IllegalArgumentException.
	 */
	public static PROPERTYCARDINALITY parse(Cardinality cardinality) {
		for (PROPERTYCARDINALITY type : values()) {
			if (type.cardinality == cardinality) {
				return type;
			}
		}
		throw new IllegalArgumentException(cardinality + " is not a valid cardinality");
	}
}
