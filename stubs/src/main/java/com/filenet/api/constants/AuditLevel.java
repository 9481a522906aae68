// Stand-in for the content engine client API (com.filenet.api): AuditLevel.
package com.filenet.api.constants;

public final class AuditLevel {
	public static final AuditLevel NONE = new AuditLevel("NONE", 0);
	public static final AuditLevel ENABLED = new AuditLevel("ENABLED", 1);
	private final String name;
	private final int value;

	private AuditLevel(String name, int value) {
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
