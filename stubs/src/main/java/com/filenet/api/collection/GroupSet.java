package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): GroupSet. */
public interface GroupSet extends IndependentObjectSet {
}
