// Stand-in for the content engine client API (com.filenet.api): ObjectStoreSet.
package com.filenet.api.collection;

public interface ObjectStoreSet extends IndependentObjectSet {
}
