package com.filenet.api.collection;

/** Stand-in for the content engine client API (com.filenet.api): PropertyTemplateSet. */
public interface PropertyTemplateSet extends IndependentObjectSet {
}
