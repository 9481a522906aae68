// Stand-in for the content engine client API (com.filenet.api): PropertyDefinitionList.
package com.filenet.api.collection;

import com.filenet.api.admin.PropertyDefinition;

public interface PropertyDefinitionList extends java.util.List<PropertyDefinition> {
}
