package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): PEConnectionPointSet. */
public interface PEConnectionPointSet extends IndependentObjectSet {
}
