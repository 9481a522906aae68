// Stand-in for the content engine client API (com.filenet.api): Integer32List.
package com.filenet.api.collection;

public interface Integer32List extends java.util.List<Integer> {
}
