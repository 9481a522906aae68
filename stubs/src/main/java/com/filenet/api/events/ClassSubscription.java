// Stand-in for the content engine client API (com.filenet.api): ClassSubscription.
package com.filenet.api.events;

public interface ClassSubscription extends Subscription {
	Boolean get_IncludeSubclassesRequested();
	void set_IncludeSubclassesRequested(Boolean v);
}
