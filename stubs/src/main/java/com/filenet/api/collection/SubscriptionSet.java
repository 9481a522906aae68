package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): SubscriptionSet. */
public interface SubscriptionSet extends IndependentObjectSet {
}
