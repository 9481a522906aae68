package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): CmSweepJobSet. */
public interface CmSweepJobSet extends IndependentObjectSet {
}
