// Stand-in for the content engine client API (com.filenet.api): RealmSet.
package com.filenet.api.collection;

public interface RealmSet extends IndependentObjectSet {
}
