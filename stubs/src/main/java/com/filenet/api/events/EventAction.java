// Stand-in for the content engine client API (com.filenet.api): EventAction.
package com.filenet.api.events;

public interface EventAction extends Action {
	Boolean get_IsEnabled();
	void set_IsEnabled(Boolean v);
}
