package com.filenet.api.property;

/** Stand-in for the content engine client API (com.filenet.api): PropertyFilter. */
public interface PropertyFilter {
}
