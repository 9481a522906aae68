// Stand-in for the content engine client API (com.filenet.api): PropertyTemplateBoolean.
package com.filenet.api.admin;

public interface PropertyTemplateBoolean extends PropertyTemplate {
	void set_PropertyDefaultBoolean(Boolean v);
}
