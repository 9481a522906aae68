package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.SecurityPrincipalType;

/**
 * Kind of grantee of a permission: a user or a group. value is the principal type number used by
 * the content engine and navigator.
 */
public enum GRANTEETYPE {
	USER(2000, "user", "USER"),
	GROUP(2001, "group", "GROUP");

	public final int value;
	public final String label;
	public final String labelUpper;

	private GRANTEETYPE(int value, String label, String labelUpper) {
		this.value = value;
		this.label = label;
		this.labelUpper = labelUpper;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Matches the label ignoring case. Null or any other text throws IllegalArgumentException.
	 */
	public static GRANTEETYPE parse(String value) {
		for (GRANTEETYPE type : values()) {
			if (type.label.equalsIgnoreCase(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid grantee type. Valid are [" + USER.label + ", " + GROUP.label + "]");
	}

	public static GRANTEETYPE parse(int value) {
		for (GRANTEETYPE type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid grantee type. Valid are [" + USER.value + ", " + GROUP.value + "]");
	}

	public static GRANTEETYPE parse(SecurityPrincipalType type) {
		return parse(type.getValue());
	}
}
