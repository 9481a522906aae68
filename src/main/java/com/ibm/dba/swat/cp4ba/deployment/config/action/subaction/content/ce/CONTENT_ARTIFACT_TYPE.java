package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

/**
 * Kinds of content design artifacts a sub-action can delete.
 */
public enum CONTENT_ARTIFACT_TYPE {
	FOLDER("folder"),
	DOCUMENT("document"),
	CLASSDEFINITION("classdefinition"),
	PROPERTYTEMPLATE("propertytemplate"),
	CHOICELIST("choicelist"),
	STORAGEPOLICY("storagepolicy");

	public final String label;

	private CONTENT_ARTIFACT_TYPE(String label) {
		this.label = label;
	}

	/**
	 * Matches the label ignoring case. With failSilent an unknown or null value gives null,
	 * otherwise IllegalArgumentException.
	 */
	public static CONTENT_ARTIFACT_TYPE parse(String value, boolean failSilent) {
		for (CONTENT_ARTIFACT_TYPE type : values()) {
			if (type.label.equalsIgnoreCase(value)) {
				return type;
			}
		}
		if (failSilent) {
			return null;
		}
		throw new IllegalArgumentException(value + " is not a valid artifact type");
	}
}
