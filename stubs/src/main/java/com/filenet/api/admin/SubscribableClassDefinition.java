// Stand-in for the content engine client API (com.filenet.api): SubscribableClassDefinition.
package com.filenet.api.admin;

import com.filenet.api.collection.AuditDefinitionList;
import com.filenet.api.collection.CmTextIndexingPreprocessorDefinitionList;
import com.filenet.api.core.Subscribable;

public interface SubscribableClassDefinition extends ReplicableClassDefinition, Subscribable {
	AuditDefinitionList get_AuditDefinitions();
	void set_AuditDefinitions(AuditDefinitionList v);
	CmTextIndexingPreprocessorDefinitionList get_TextIndexingPreprocessorDefinitions();
}
