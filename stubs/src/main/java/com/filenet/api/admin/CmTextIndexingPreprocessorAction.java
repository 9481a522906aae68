// Stand-in for the content engine client API (com.filenet.api): CmTextIndexingPreprocessorAction.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;

public interface CmTextIndexingPreprocessorAction extends IndependentObject {
}
