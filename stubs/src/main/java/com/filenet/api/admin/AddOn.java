// Stand-in for the content engine client API (com.filenet.api): AddOn.
package com.filenet.api.admin;

import com.filenet.api.collection.IdList;
import com.filenet.api.core.IndependentObject;

public interface AddOn extends IndependentObject {
	IdList get_Prerequisites();
}
