// Stand-in for the content engine client API (com.filenet.api): AuditDefinitionList.
package com.filenet.api.collection;

import com.filenet.api.admin.AuditDefinition;

public interface AuditDefinitionList extends java.util.List<AuditDefinition> {
}
