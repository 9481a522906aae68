package com.filenet.api.collection;

import com.filenet.api.admin.CmTextIndexingPreprocessorDefinition;

/** Stand-in for the content engine client API (com.filenet.api): CmTextIndexingPreprocessorDefinitionList. */
public interface CmTextIndexingPreprocessorDefinitionList extends java.util.List<CmTextIndexingPreprocessorDefinition> {
}
