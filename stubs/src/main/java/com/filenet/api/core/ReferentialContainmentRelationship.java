package com.filenet.api.core;

/** Stand-in for the content engine client API (com.filenet.api): ReferentialContainmentRelationship. */
public interface ReferentialContainmentRelationship extends IndependentObject {
	String get_ContainmentName();
	IndependentObject get_Head();
}
