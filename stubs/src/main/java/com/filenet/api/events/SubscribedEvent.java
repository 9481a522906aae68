// Stand-in for the content engine client API (com.filenet.api): SubscribedEvent.
package com.filenet.api.events;

import com.filenet.api.admin.EventClassDefinition;
import com.filenet.api.core.EngineObject;

public interface SubscribedEvent extends EngineObject {
	EventClassDefinition get_EventClass();
	void set_EventClass(EventClassDefinition v);
}
