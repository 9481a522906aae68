// Stand-in for the content engine client API (com.filenet.api): ChoiceList.
package com.filenet.api.admin;

import com.filenet.api.constants.TypeID;
import com.filenet.api.core.IndependentObject;

public interface ChoiceList extends IndependentObject {
	TypeID get_DataType();
	void set_DataType(TypeID v);
	Boolean get_HasHierarchy();
	void set_ChoiceValues(com.filenet.api.collection.ChoiceList v);
}
