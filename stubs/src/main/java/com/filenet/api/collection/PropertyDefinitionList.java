package com.filenet.api.collection;

import com.filenet.api.admin.PropertyDefinition;

/** Stand-in for the content engine client API (com.filenet.api): PropertyDefinitionList. */
public interface PropertyDefinitionList extends java.util.List<PropertyDefinition> {
}
