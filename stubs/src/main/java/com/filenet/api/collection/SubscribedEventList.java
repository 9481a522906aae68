package com.filenet.api.collection;

import com.filenet.api.events.SubscribedEvent;

/** Stand-in for the content engine client API (com.filenet.api): SubscribedEventList. */
public interface SubscribedEventList extends java.util.List<SubscribedEvent> {
}
