// Stand-in for the content engine client API (com.filenet.api): GroupSet.
package com.filenet.api.collection;

public interface GroupSet extends IndependentObjectSet {
}
