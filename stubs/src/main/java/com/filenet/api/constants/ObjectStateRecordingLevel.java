// Stand-in for the content engine client API (com.filenet.api): ObjectStateRecordingLevel.
package com.filenet.api.constants;

public final class ObjectStateRecordingLevel {
	public static final ObjectStateRecordingLevel NONE = new ObjectStateRecordingLevel("NONE", 0);
	public static final ObjectStateRecordingLevel ORIGINAL_OBJECT = new ObjectStateRecordingLevel("ORIGINAL_OBJECT", 1);
	public static final ObjectStateRecordingLevel MODIFIED_OBJECT = new ObjectStateRecordingLevel("MODIFIED_OBJECT", 2);
	public static final ObjectStateRecordingLevel ORIGINAL_AND_MODIFIED_OBJECTS = new ObjectStateRecordingLevel("ORIGINAL_AND_MODIFIED_OBJECTS", 3);
	private final String name;
	private final int value;

	private ObjectStateRecordingLevel(String name, int value) {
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
