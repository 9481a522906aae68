// Stand-in for the content engine client API (com.filenet.api): ClassDescription.
package com.filenet.api.meta;

import com.filenet.api.core.EngineObject;

public interface ClassDescription extends EngineObject {
	String get_SymbolicName();
	String get_DisplayName();
}
