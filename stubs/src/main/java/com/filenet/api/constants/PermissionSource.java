// Stand-in for the content engine client API (com.filenet.api): PermissionSource.
package com.filenet.api.constants;

public final class PermissionSource {
	public static final PermissionSource SOURCE_DIRECT = new PermissionSource("SOURCE_DIRECT", 0);
	public static final PermissionSource SOURCE_DEFAULT = new PermissionSource("SOURCE_DEFAULT", 1);
	public static final PermissionSource SOURCE_TEMPLATE = new PermissionSource("SOURCE_TEMPLATE", 2);
	public static final PermissionSource SOURCE_PARENT = new PermissionSource("SOURCE_PARENT", 3);
	private final String name;
	private final int value;

	private PermissionSource(String name, int value) {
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
