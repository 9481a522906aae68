package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common;

/**
 * How a line is added to a text file: after the last line or after the last non-empty line, optionally only when the line is not there yet.
 */
public enum ACTION_EDITTXTFILE {
	ADDLINEAFTERLASTLINE("addLineAfterLastLine"),
	ADDLINEAFTERLASTEMPTYLINE("addLineAfterLastEmptyLine"),
	ADDLINEAFTERLASTLINECHECKEXISTS("addLineAfterLastLineCheckExists"),
	ADDLINEAFTERLASTEMPTYLINECHECKEXISTS("addLineAfterLastEmptyLineCheckExists");

	public final String label;

	private ACTION_EDITTXTFILE(String label) {
		this.label = label;
	}

	public static ACTION_EDITTXTFILE parse(String str) {
		return parse(str, false);
	}

	/**
	 * Matches the label ignoring case. An unknown value throws unless ignoreInvalidValue is true,
	 * in which case null is returned.
	 */
	public static ACTION_EDITTXTFILE parse(String str, boolean ignoreInvalidValue) {
		for (ACTION_EDITTXTFILE value : values()) {
			if (value.label.equalsIgnoreCase(str)) {
				return value;
			}
		}
		if (ignoreInvalidValue) {
			return null;
		}
		throw new IllegalArgumentException(str + " is not a known action");
	}
}
