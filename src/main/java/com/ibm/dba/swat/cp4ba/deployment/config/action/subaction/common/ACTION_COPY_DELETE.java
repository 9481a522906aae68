package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common;

/**
 * Action of a sub action that copies or deletes an entity; labels are the words used in the configuration JSON.
 */
public enum ACTION_COPY_DELETE {
	COPY("copy"),
	DELETE("delete");

	public final String label;

	private ACTION_COPY_DELETE(String label) {
		this.label = label;
	}

	public static ACTION_COPY_DELETE parse(String str) {
		return parse(str, false);
	}

	/**
	 * Matches the label ignoring case. An unknown value throws unless ignoreInvalidValue is true,
	 * in which case null is returned.
	 */
	public static ACTION_COPY_DELETE parse(String str, boolean ignoreInvalidValue) {
		for (ACTION_COPY_DELETE value : values()) {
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
