// Stand-in for the content engine client API (com.filenet.api): FolderSet.
package com.filenet.api.collection;

public interface FolderSet extends IndependentObjectSet {
}
