// Stand-in for the content engine client API (com.filenet.api): PropertyTemplateSet.
package com.filenet.api.collection;

public interface PropertyTemplateSet extends IndependentObjectSet {
}
