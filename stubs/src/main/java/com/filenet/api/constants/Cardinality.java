// Stand-in for the content engine client API (com.filenet.api): Cardinality.
package com.filenet.api.constants;

public final class Cardinality {
	public static final Cardinality SINGLE = new Cardinality("SINGLE", 0);
	public static final Cardinality ENUM = new Cardinality("ENUM", 1);
	public static final Cardinality LIST = new Cardinality("LIST", 2);
	private final String name;
	private final int value;

	private Cardinality(String name, int value) {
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
