package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): ObjectStoreSet. */
public interface ObjectStoreSet extends IndependentObjectSet {
}
