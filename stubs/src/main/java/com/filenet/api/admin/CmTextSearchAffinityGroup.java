// Stand-in for the content engine client API (com.filenet.api): CmTextSearchAffinityGroup.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;

public interface CmTextSearchAffinityGroup extends IndependentObject {
}
