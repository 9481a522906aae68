// Stand-in for the content engine client API (com.filenet.api): Event.
package com.filenet.api.events;

import com.filenet.api.core.IndependentObject;

public interface Event extends IndependentObject {
}
