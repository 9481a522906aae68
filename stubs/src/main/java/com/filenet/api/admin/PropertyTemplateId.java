// Stand-in for the content engine client API (com.filenet.api): PropertyTemplateId.
package com.filenet.api.admin;

import com.filenet.api.util.Id;

public interface PropertyTemplateId extends PropertyTemplate {
	void set_PropertyDefaultId(Id v);
}
