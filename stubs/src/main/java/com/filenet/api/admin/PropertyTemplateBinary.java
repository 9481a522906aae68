package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): PropertyTemplateBinary. */
public interface PropertyTemplateBinary extends PropertyTemplate {
	void set_IsReadProtected(Boolean v);
	void set_MaximumLengthBinary(Integer v);
}
