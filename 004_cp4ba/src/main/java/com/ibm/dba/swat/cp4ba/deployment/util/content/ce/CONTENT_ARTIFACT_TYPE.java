package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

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
	 * Matches the label ignoring case. Null or any other text throws IllegalArgumentException.
	 */
	public static CONTENT_ARTIFACT_TYPE parse(String value) {
		for (CONTENT_ARTIFACT_TYPE type : values()) {
			if (type.label.equalsIgnoreCase(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid artifact type");
	}
}
