// Stand-in for the content engine client API (com.filenet.api): IdList.
package com.filenet.api.collection;

import com.filenet.api.util.Id;

public interface IdList extends java.util.List<Id> {
}
