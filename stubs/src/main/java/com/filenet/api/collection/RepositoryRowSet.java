// Stand-in for the content engine client API (com.filenet.api): RepositoryRowSet.
package com.filenet.api.collection;

public interface RepositoryRowSet extends IndependentObjectSet {
}
