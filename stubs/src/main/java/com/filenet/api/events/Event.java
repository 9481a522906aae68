package com.filenet.api.events;

import com.filenet.api.core.IndependentObject;

/** Stand-in for the content engine client API (com.filenet.api): Event. */
public interface Event extends IndependentObject {
}
