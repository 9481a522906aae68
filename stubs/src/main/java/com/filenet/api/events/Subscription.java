// Stand-in for the content engine client API (com.filenet.api): Subscription.
package com.filenet.api.events;

import com.filenet.api.collection.SubscribedEventList;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.Subscribable;
import com.filenet.api.util.Id;

public interface Subscription extends IndependentObject {
	Boolean get_IsEnabled();
	void set_IsEnabled(Boolean v);
	String get_FilterExpression();
	void set_FilterExpression(String v);
	Boolean get_IsSynchronous();
	void set_IsSynchronous(Boolean v);
	EventAction get_EventAction();
	void set_EventAction(EventAction v);
	SubscribedEventList get_SubscribedEvents();
	void set_SubscribedEvents(SubscribedEventList v);
	Subscribable get_SubscriptionTarget();
	void set_SubscriptionTarget(Subscribable v);
	Id get_FilteredPropertyId();
}
