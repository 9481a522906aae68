package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): StorageAreaSet. */
public interface StorageAreaSet extends IndependentObjectSet {
}
