// Stand-in for the content engine client API (com.filenet.api): SecurityPrincipalType.
package com.filenet.api.constants;

public final class SecurityPrincipalType {
	public static final SecurityPrincipalType USER = new SecurityPrincipalType("USER", 2000);
	public static final SecurityPrincipalType GROUP = new SecurityPrincipalType("GROUP", 2001);
	public static final SecurityPrincipalType UNKNOWN = new SecurityPrincipalType("UNKNOWN", 2002);
	private final String name;
	private final int value;

	private SecurityPrincipalType(String name, int value) {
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
