// Stand-in for the content engine client API (com.filenet.api): IndexAreaSet.
package com.filenet.api.collection;

public interface IndexAreaSet extends IndependentObjectSet {
}
