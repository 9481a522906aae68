package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common;

/**
 * Direction of a file copy between this machine and a container.
 */
public enum ACTION_COPYTO_COPYFROM {
	TOCONTAINER("toContainer"),
	FROMCONTAINER("fromContainer");

	public final String label;

	private ACTION_COPYTO_COPYFROM(String label) {
		this.label = label;
	}

	public static ACTION_COPYTO_COPYFROM parse(String str) {
		return parse(str, false);
	}

	/**
	 * Matches the label ignoring case. An unknown value throws unless ignoreInvalidValue is true,
	 * in which case null is returned.
	 */
	public static ACTION_COPYTO_COPYFROM parse(String str, boolean ignoreInvalidValue) {
		for (ACTION_COPYTO_COPYFROM value : values()) {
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
