package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): IndexAreaSet. */
public interface IndexAreaSet extends IndependentObjectSet {
}
