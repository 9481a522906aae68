// Stand-in for the content engine client API (com.filenet.api): PrincipalSearchSortType.
package com.filenet.api.constants;

public final class PrincipalSearchSortType {
	public static final PrincipalSearchSortType NONE = new PrincipalSearchSortType("NONE", 0);
	public static final PrincipalSearchSortType ASCENDING = new PrincipalSearchSortType("ASCENDING", 1);
	private final String name;
	private final int value;

	private PrincipalSearchSortType(String name, int value) {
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
