// Stand-in for the content engine client API (com.filenet.api): SubscribedEventList.
package com.filenet.api.collection;

import com.filenet.api.events.SubscribedEvent;

public interface SubscribedEventList extends java.util.List<SubscribedEvent> {
}
