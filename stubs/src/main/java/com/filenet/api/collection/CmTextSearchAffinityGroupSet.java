// Stand-in for the content engine client API (com.filenet.api): CmTextSearchAffinityGroupSet.
package com.filenet.api.collection;

public interface CmTextSearchAffinityGroupSet extends IndependentObjectSet {
}
