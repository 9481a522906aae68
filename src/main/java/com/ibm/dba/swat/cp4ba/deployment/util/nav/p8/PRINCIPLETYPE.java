package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8;

/**
 * Kind of P8 principal looked up in a directory.
 */
public enum PRINCIPLETYPE {
	USER("user"),
	GROUP("group");

	public final String label;

	private PRINCIPLETYPE(String label) {
		this.label = label;
	}

	/**
	 * Matches the label ignoring case; anything else gives null.
	 */
	public static PRINCIPLETYPE parse(String value) {
		for (PRINCIPLETYPE type : values()) {
			if (type.label.equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}
}
