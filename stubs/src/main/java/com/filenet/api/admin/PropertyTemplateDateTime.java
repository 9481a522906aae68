// Stand-in for the content engine client API (com.filenet.api): PropertyTemplateDateTime.
package com.filenet.api.admin;

import java.util.Date;

public interface PropertyTemplateDateTime extends PropertyTemplate {
	void set_IsDateOnly(Boolean v);
	void set_PropertyDefaultDateTime(Date v);
	void set_PropertyMaximumDateTime(Date v);
	void set_PropertyMinimumDateTime(Date v);
}
