package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): EventActionSet. */
public interface EventActionSet extends IndependentObjectSet {
}
