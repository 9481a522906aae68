// Stand-in for the content engine client API (com.filenet.api): Float64List.
package com.filenet.api.collection;

public interface Float64List extends java.util.List<Double> {
}
