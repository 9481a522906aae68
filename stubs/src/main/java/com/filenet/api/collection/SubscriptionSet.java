// Stand-in for the content engine client API (com.filenet.api): SubscriptionSet.
package com.filenet.api.collection;

public interface SubscriptionSet extends IndependentObjectSet {
}
