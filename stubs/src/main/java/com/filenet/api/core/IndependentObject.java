// Stand-in for the content engine client API (com.filenet.api): IndependentObject.
package com.filenet.api.core;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.util.Id;
import java.util.Date;

public interface IndependentObject extends EngineObject {
	void save(RefreshMode mode);
	void delete();
	void refresh();
	Id get_Id();
	String get_Name();
	String get_DisplayName();
	void set_DisplayName(String v);
	String get_DescriptiveText();
	void set_DescriptiveText(String v);
	String get_Creator();
	Date get_DateCreated();
	String get_LastModifier();
	Date get_DateLastModified();
	String get_Owner();
	AccessPermissionList get_Permissions();
	void set_Permissions(AccessPermissionList v);
}
