// Stand-in for the content engine client API (com.filenet.api): ReferentialContainmentRelationship.
package com.filenet.api.core;

public interface ReferentialContainmentRelationship extends IndependentObject {
	String get_ContainmentName();
	IndependentObject get_Head();
}
