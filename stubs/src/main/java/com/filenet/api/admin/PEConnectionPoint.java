// Stand-in for the content engine client API (com.filenet.api): PEConnectionPoint.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;

public interface PEConnectionPoint extends IndependentObject {
	IsolatedRegion get_IsolatedRegion();
}
