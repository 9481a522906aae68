// Stand-in for the content engine client API (com.filenet.api): PropertyTemplateString.
package com.filenet.api.admin;

public interface PropertyTemplateString extends PropertyTemplate {
	void set_ChoiceList(ChoiceList v);
	void set_MaximumLengthString(Integer v);
	void set_PropertyDefaultString(String v);
	void set_UsesLongColumn(Boolean v);
}
