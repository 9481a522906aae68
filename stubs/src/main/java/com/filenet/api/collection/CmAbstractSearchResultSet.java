package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): CmAbstractSearchResultSet. */
public interface CmAbstractSearchResultSet extends IndependentObjectSet {
}
