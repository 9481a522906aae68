package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): StringList. */
public interface StringList extends java.util.List<String> {
}
