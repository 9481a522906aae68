// Stand-in for the content engine client API (com.filenet.api): CmTextIndexingPreprocessorDefinition.
package com.filenet.api.admin;

import com.filenet.api.core.EngineObject;

public interface CmTextIndexingPreprocessorDefinition extends EngineObject {
	void set_DisplayName(String v);
	void set_IsEnabled(Boolean v);
	void set_TextIndexingPreprocessorAction(CmTextIndexingPreprocessorAction v);
}
