// Stand-in for the content engine client API (com.filenet.api): ChoiceType.
package com.filenet.api.constants;

public final class ChoiceType {
	public static final ChoiceType INTEGER = new ChoiceType("INTEGER", 0);
	public static final ChoiceType STRING = new ChoiceType("STRING", 1);
	private final String name;
	private final int value;

	private ChoiceType(String name, int value) {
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
