// Stand-in for the content engine client API (com.filenet.api): ReferentialContainmentRelationshipSet.
package com.filenet.api.collection;

public interface ReferentialContainmentRelationshipSet extends IndependentObjectSet {
}
