package com.ibm.dba.swat.cp4ba.deployment.util.bai;

/**
 * The kinds of BAI artifacts the DELETEARTIFACT sub action handles. The constant name DASHHBOARD is
 * the one its callers use; the config value is "dashboard".
 */
public enum BAI_ARTIFACT_TYPE {
	DASHHBOARD("dashboard"),
	GOAL("goal"),
	INDEX("index");

	public final String label;

	private BAI_ARTIFACT_TYPE(String label) {
		this.label = label;
	}

	public static BAI_ARTIFACT_TYPE parse(String value) {
		for (BAI_ARTIFACT_TYPE type : values()) {
			if (type.label.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) return type;
		}
		throw new IllegalArgumentException("Unknown artifact type '" + value + "' ");
	}
}
