package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): ChoiceListSet. */
public interface ChoiceListSet extends IndependentObjectSet {
}
