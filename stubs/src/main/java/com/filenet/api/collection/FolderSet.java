package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): FolderSet. */
public interface FolderSet extends IndependentObjectSet {
}
