package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): RealmSet. */
public interface RealmSet extends IndependentObjectSet {
}
