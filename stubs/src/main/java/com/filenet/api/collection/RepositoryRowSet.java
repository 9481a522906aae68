package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): RepositoryRowSet. */
public interface RepositoryRowSet extends IndependentObjectSet {
}
