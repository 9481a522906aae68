// Stand-in for the content engine client API (com.filenet.api): UserSet.
package com.filenet.api.collection;

public interface UserSet extends IndependentObjectSet {
}
