package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): AddOnSet. */
public interface AddOnSet extends IndependentObjectSet {
}
