package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): UserSet. */
public interface UserSet extends IndependentObjectSet {
}
