package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8;

import java.util.Arrays;
import java.util.List;

/**
 * Access a principal is given on a navigator artifact: allow or deny (redaction roles), or one of
 * the P8 access levels (entry template security).
 */
public enum ACCESSTYPE {
	ALLOW("allow"),
	DENY("deny"),
	OWNER("owner"),
	AUTHOR("author"),
	READER("reader");

	public static final List<ACCESSTYPE> ALLOW_DENY = Arrays.asList(ALLOW, DENY);
	public static final List<ACCESSTYPE> OWNER_AUTHOR_READER = Arrays.asList(OWNER, AUTHOR, READER);

	public final String label;

	private ACCESSTYPE(String label) {
		this.label = label;
	}

	/**
	 * Matches the label ignoring case among the valid values; anything else throws.
	 */
	public static ACCESSTYPE parse(List<ACCESSTYPE> valid, String value) {
		for (ACCESSTYPE type : valid) {
			if (type.label.equalsIgnoreCase(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid access type. Valid are " + valid);
	}
}
