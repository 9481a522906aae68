package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.AccessType;

/**
 * Whether a permission entry allows or denies its access rights.
 */
public enum ACCESSTYPE {
	ALLOW("allow", AccessType.ALLOW),
	DENY("deny", AccessType.DENY);

	private final String label;
	private final AccessType accessType;

	private ACCESSTYPE(String label, AccessType accessType) {
		this.label = label;
		this.accessType = accessType;
	}

	public String getLabel() {
		return label;
	}

	public AccessType getAccessType() {
		return accessType;
	}

	/**
	 * Matches the label ignoring case. Null or any other text throws IllegalArgumentException.
	 */
	public static ACCESSTYPE parse(String value) {
		for (ACCESSTYPE type : values()) {
			if (type.label.equalsIgnoreCase(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid access type. Valid are [" + ALLOW.label + ", " + DENY.label + "]");
	}
}
