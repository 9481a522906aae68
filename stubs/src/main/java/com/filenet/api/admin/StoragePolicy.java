// Stand-in for the content engine client API (com.filenet.api): StoragePolicy.
package com.filenet.api.admin;

import com.filenet.api.collection.StorageAreaSet;
import com.filenet.api.core.IndependentObject;

public interface StoragePolicy extends IndependentObject {
	String get_FilterExpression();
	void set_FilterExpression(String v);
	StorageAreaSet get_StorageAreas();
}
