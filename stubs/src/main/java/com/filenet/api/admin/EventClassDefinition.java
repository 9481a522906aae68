package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): EventClassDefinition. */
public interface EventClassDefinition extends ClassDefinition {
}
