package com.filenet.api.core;

/** Stand-in for the content engine client API (com.filenet.api): Document. */
public interface Document extends Containable, Subscribable {
}
