// Stand-in for the content engine client API (com.filenet.api): PropertyTemplateInteger32.
package com.filenet.api.admin;

public interface PropertyTemplateInteger32 extends PropertyTemplate {
	void set_ChoiceList(ChoiceList v);
	void set_PropertyDefaultInteger32(Integer v);
	void set_PropertyMaximumInteger32(Integer v);
	void set_PropertyMinimumInteger32(Integer v);
}
