// Stand-in for the content engine client API (com.filenet.api): PrincipalSearchAttribute.
package com.filenet.api.constants;

public final class PrincipalSearchAttribute {
	public static final PrincipalSearchAttribute SHORT_NAME = new PrincipalSearchAttribute("SHORT_NAME", 1);
	public static final PrincipalSearchAttribute DISPLAY_NAME = new PrincipalSearchAttribute("DISPLAY_NAME", 2);
	private final String name;
	private final int value;

	private PrincipalSearchAttribute(String name, int value) {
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
