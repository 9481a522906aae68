package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): DocumentClassDefinition. */
public interface DocumentClassDefinition extends SubscribableClassDefinition {
}
