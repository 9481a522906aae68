// Stand-in for the content engine client API (com.filenet.api): IsolatedRegion.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;

public interface IsolatedRegion extends IndependentObject {
	ObjectStore get_ObjectStore();
}
