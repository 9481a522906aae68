package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): StoragePolicySet. */
public interface StoragePolicySet extends IndependentObjectSet {
}
