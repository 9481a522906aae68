package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

/**
 * What a sub-action entry asks for on a process engine artifact: add it, delete it, update it, or
 * only reference an existing one (work baskets of a role).
 */
public enum ACTION {
	ADD("add"),
	DELETE("delete"),
	UPDATE("update"),
	REFERENCE("reference");

	public final String label;

	private ACTION(String label) {
		this.label = label;
	}

	/**
	 * Matches the label ignoring case. With failSilent an unknown or null value gives null,
	 * otherwise IllegalArgumentException.
	 */
	public static ACTION parse(String value, boolean failSilent) {
		for (ACTION action : values()) {
			if (action.label.equalsIgnoreCase(value)) {
				return action;
			}
		}
		if (failSilent) {
			return null;
		}
		throw new IllegalArgumentException(value + " is not a known action");
	}
}
