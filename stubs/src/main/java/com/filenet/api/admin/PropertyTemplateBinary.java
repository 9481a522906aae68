// Stand-in for the content engine client API (com.filenet.api): PropertyTemplateBinary.
package com.filenet.api.admin;

public interface PropertyTemplateBinary extends PropertyTemplate {
	void set_IsReadProtected(Boolean v);
	void set_MaximumLengthBinary(Integer v);
}
