// Stand-in for the content engine client API (com.filenet.api): CmAbstractSearchResultSet.
package com.filenet.api.collection;

public interface CmAbstractSearchResultSet extends IndependentObjectSet {
}
