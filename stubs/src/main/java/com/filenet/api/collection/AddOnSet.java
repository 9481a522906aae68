// Stand-in for the content engine client API (com.filenet.api): AddOnSet.
package com.filenet.api.collection;

public interface AddOnSet extends IndependentObjectSet {
}
