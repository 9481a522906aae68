package com.filenet.api.collection;

import com.filenet.api.admin.AuditDefinition;

/** Stand-in for the content engine client API (com.filenet.api): AuditDefinitionList. */
public interface AuditDefinitionList extends java.util.List<AuditDefinition> {
}
