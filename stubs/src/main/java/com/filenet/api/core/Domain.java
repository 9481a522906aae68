// Stand-in for the content engine client API (com.filenet.api): Domain.
package com.filenet.api.core;

import com.filenet.api.collection.AddOnSet;
import com.filenet.api.collection.CmTextSearchAffinityGroupSet;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.collection.PEConnectionPointSet;

public interface Domain extends IndependentObject {
	ObjectStoreSet get_ObjectStores();
	AddOnSet get_AddOns();
	PEConnectionPointSet get_PEConnectionPoints();
	CmTextSearchAffinityGroupSet get_TextSearchAffinityGroups();
}
