// Stand-in for the content engine client API (com.filenet.api): ClassDefinitionSet.
package com.filenet.api.collection;

public interface ClassDefinitionSet extends IndependentObjectSet {
}
