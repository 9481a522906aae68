package com.filenet.api.core;

/** Stand-in for the content engine client API (com.filenet.api): Containable. */
public interface Containable extends IndependentObject {
}
