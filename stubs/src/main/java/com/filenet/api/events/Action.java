// Stand-in for the content engine client API (com.filenet.api): Action.
package com.filenet.api.events;

import com.filenet.api.core.IndependentObject;

public interface Action extends IndependentObject {
	String get_ProgId();
	void set_ProgId(String v);
	String get_ScriptText();
	void set_ScriptText(String v);
}
