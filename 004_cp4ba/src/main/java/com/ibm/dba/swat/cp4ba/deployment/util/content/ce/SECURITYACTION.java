package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

/**
 * What a security modification does with the entry of its grantee: add a new entry, remove the
 * entry, replace the entry's rights (update) or raise them to at least the given rights.
 */
public enum SECURITYACTION {
	ADD("add"),
	REMOVE("remove"),
	UPDATE("update"),
	ATLEAST("atleast");

	private final String label;

	private SECURITYACTION(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Matches the label ignoring case. Null or any other text throws IllegalArgumentException.
	 */
	public static SECURITYACTION parse(String value) {
		for (SECURITYACTION action : values()) {
			if (action.label.equalsIgnoreCase(value)) {
				return action;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid security action. Valid are [add, remove, update, atleast]");
	}
}
