// Stand-in for the content engine client API (com.filenet.api): PropertyTemplateFloat64.
package com.filenet.api.admin;

public interface PropertyTemplateFloat64 extends PropertyTemplate {
	void set_PropertyDefaultFloat64(Double v);
	void set_PropertyMaximumFloat64(Double v);
	void set_PropertyMinimumFloat64(Double v);
}
