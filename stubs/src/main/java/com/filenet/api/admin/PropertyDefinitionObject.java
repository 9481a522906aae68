// Stand-in for the content engine client API (com.filenet.api): PropertyDefinitionObject.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;

public interface PropertyDefinitionObject extends PropertyDefinition {
	IndependentObject get_PropertyDefaultObject();
	void set_PropertyDefaultObject(IndependentObject v);
}
