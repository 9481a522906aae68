// Stand-in for the content engine client API (com.filenet.api): LocalizedString.
package com.filenet.api.admin;

import com.filenet.api.core.EngineObject;

public interface LocalizedString extends EngineObject {
	void set_LocalizedText(String v);
	void set_LocaleName(String v);
	String get_LocaleName();
}
