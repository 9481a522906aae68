// Stand-in for the content engine client API (com.filenet.api): Choice.
package com.filenet.api.admin;

import com.filenet.api.constants.ChoiceType;
import com.filenet.api.core.EngineObject;

public interface Choice extends EngineObject {
	String get_DisplayName();
	void set_DisplayName(String v);
	void set_ChoiceType(ChoiceType v);
	void set_ChoiceStringValue(String v);
	void set_ChoiceIntegerValue(Integer v);
}
