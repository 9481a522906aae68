// Stand-in for the content engine client API (com.filenet.api): StorageAreaSet.
package com.filenet.api.collection;

public interface StorageAreaSet extends IndependentObjectSet {
}
