// Stand-in for the content engine client API (com.filenet.api): AccessType.
package com.filenet.api.constants;

public final class AccessType {
	public static final AccessType ALLOW = new AccessType("ALLOW", 1);
	public static final AccessType DENY = new AccessType("DENY", 2);
	private final String name;
	private final int value;

	private AccessType(String name, int value) {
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
