// Stand-in for the content engine client API (com.filenet.api): ChoiceListSet.
package com.filenet.api.collection;

public interface ChoiceListSet extends IndependentObjectSet {
}
