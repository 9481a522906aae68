// Stand-in for the content engine client API (com.filenet.api): RefreshMode.
package com.filenet.api.constants;

public final class RefreshMode {
	public static final RefreshMode REFRESH = new RefreshMode("REFRESH", 0);
	public static final RefreshMode NO_REFRESH = new RefreshMode("NO_REFRESH", 1);
	private final String name;
	private final int value;

	private RefreshMode(String name, int value) {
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
