package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): Float64List. */
public interface Float64List extends java.util.List<Double> {
}
