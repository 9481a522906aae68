// Stand-in for the content engine client API (com.filenet.api): StringList.
package com.filenet.api.collection;

public interface StringList extends java.util.List<String> {
}
