// Stand-in for the content engine client API (com.filenet.api): PrincipalSearchType.
package com.filenet.api.constants;

public final class PrincipalSearchType {
	public static final PrincipalSearchType EXACT = new PrincipalSearchType("EXACT", 4);
	public static final PrincipalSearchType PREFIX_MATCH = new PrincipalSearchType("PREFIX_MATCH", 1);
	public static final PrincipalSearchType CONTAINS = new PrincipalSearchType("CONTAINS", 3);
	private final String name;
	private final int value;

	private PrincipalSearchType(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
