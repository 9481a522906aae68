// Stand-in for the content engine client API (com.filenet.api): PEConnectionPointSet.
package com.filenet.api.collection;

public interface PEConnectionPointSet extends IndependentObjectSet {
}
