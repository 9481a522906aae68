package com.ibm.dba.swat.cp4ba.deployment.util.nav;

/**
 * Repository server types a navigator desktop can list, with the label the navigator uses.
 */
public enum SERVERTYPE {
	P8("p8");

	public final String label;

	private SERVERTYPE(String label) {
		this.label = label;
	}

	/**
	 * Matches the label or the name, ignoring case; anything else gives null.
	 */
	public static SERVERTYPE parse(String value) {
		for (SERVERTYPE type : values()) {
			if (type.label.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}
}
