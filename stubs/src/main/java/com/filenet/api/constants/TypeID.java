// Stand-in for the content engine client API (com.filenet.api): TypeID.
package com.filenet.api.constants;

public final class TypeID {
	public static final TypeID BINARY = new TypeID("BINARY", 1);
	public static final TypeID BOOLEAN = new TypeID("BOOLEAN", 2);
	public static final TypeID DATE = new TypeID("DATE", 3);
	public static final TypeID DOUBLE = new TypeID("DOUBLE", 4);
	public static final TypeID GUID = new TypeID("GUID", 5);
	public static final TypeID LONG = new TypeID("LONG", 6);
	public static final TypeID OBJECT = new TypeID("OBJECT", 7);
	public static final TypeID STRING = new TypeID("STRING", 8);
	private final String name;
	private final int value;

	private TypeID(String name, int value) {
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
