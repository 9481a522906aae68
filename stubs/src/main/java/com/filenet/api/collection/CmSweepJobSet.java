// Stand-in for the content engine client API (com.filenet.api): CmSweepJobSet.
package com.filenet.api.collection;

public interface CmSweepJobSet extends IndependentObjectSet {
}
