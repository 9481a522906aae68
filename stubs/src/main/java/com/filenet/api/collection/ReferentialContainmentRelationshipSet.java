package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): ReferentialContainmentRelationshipSet. */
public interface ReferentialContainmentRelationshipSet extends IndependentObjectSet {
}
