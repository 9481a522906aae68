package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): PropertyTemplateBoolean. */
public interface PropertyTemplateBoolean extends PropertyTemplate {
	void set_PropertyDefaultBoolean(Boolean v);
}
