// Stand-in for the content engine client API (com.filenet.api): StoragePolicySet.
package com.filenet.api.collection;

public interface StoragePolicySet extends IndependentObjectSet {
}
