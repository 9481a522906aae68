// Stand-in for the content engine client API (com.filenet.api): PropertyDefinition.
package com.filenet.api.admin;

import com.filenet.api.constants.TypeID;
import com.filenet.api.core.EngineObject;

public interface PropertyDefinition extends EngineObject {
	String get_SymbolicName();
	String get_DisplayName();
	TypeID get_DataType();
	Boolean get_IsSystemOwned();
}
