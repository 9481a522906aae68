package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): BooleanList. */
public interface BooleanList extends java.util.List<Boolean> {
}
