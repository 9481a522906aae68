// Stand-in for the content engine client API (com.filenet.api): CmTextIndexingPreprocessorDefinitionList.
package com.filenet.api.collection;

import com.filenet.api.admin.CmTextIndexingPreprocessorDefinition;

public interface CmTextIndexingPreprocessorDefinitionList extends java.util.List<CmTextIndexingPreprocessorDefinition> {
}
