package com.filenet.api.events;

import com.filenet.api.admin.*;
import com.filenet.api.collection.*;
import com.filenet.api.constants.*;
import com.filenet.api.core.*;
import com.filenet.api.events.*;
import com.filenet.api.meta.*;
import com.filenet.api.query.*;
import com.filenet.api.property.*;
import com.filenet.api.security.*;
import com.filenet.api.sweep.*;
import com.filenet.api.util.*;
import java.util.Date;
import java.util.Iterator;

/** Stand-in for the content engine client API (com.filenet.api): Subscription. */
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
