package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): Integer32List. */
public interface Integer32List extends java.util.List<Integer> {
}
