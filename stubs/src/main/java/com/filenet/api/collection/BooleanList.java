// Stand-in for the content engine client API (com.filenet.api): BooleanList.
package com.filenet.api.collection;

public interface BooleanList extends java.util.List<Boolean> {
}
