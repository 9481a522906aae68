package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): ReplicableClassDefinition. */
public interface ReplicableClassDefinition extends ClassDefinition {
}
