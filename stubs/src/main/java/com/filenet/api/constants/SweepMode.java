// Stand-in for the content engine client API (com.filenet.api): SweepMode.
package com.filenet.api.constants;

public final class SweepMode {
	public static final SweepMode SWEEP_MODE_NORMAL = new SweepMode("SWEEP_MODE_NORMAL", 0);
	public static final SweepMode SWEEP_MODE_PREVIEW = new SweepMode("SWEEP_MODE_PREVIEW", 1);
	public static final SweepMode SWEEP_MODE_PREVIEW_COUNTERS_ONLY = new SweepMode("SWEEP_MODE_PREVIEW_COUNTERS_ONLY", 2);
	private final String name;
	private final int value;

	private SweepMode(String name, int value) {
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
