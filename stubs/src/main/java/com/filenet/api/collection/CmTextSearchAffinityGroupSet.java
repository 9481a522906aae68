package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): CmTextSearchAffinityGroupSet. */
public interface CmTextSearchAffinityGroupSet extends IndependentObjectSet {
}
