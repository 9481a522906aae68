package com.filenet.api.meta;

import com.filenet.api.core.EngineObject;

/** Stand-in for the content engine client API (com.filenet.api): ClassDescription. */
public interface ClassDescription extends EngineObject {
	String get_SymbolicName();
	String get_DisplayName();
}
