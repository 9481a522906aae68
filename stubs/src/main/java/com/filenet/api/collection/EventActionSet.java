// Stand-in for the content engine client API (com.filenet.api): EventActionSet.
package com.filenet.api.collection;

public interface EventActionSet extends IndependentObjectSet {
}
