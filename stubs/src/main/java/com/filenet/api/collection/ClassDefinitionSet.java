package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): ClassDefinitionSet. */
public interface ClassDefinitionSet extends IndependentObjectSet {
}
