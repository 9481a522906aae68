package com.filenet.api.core;

import com.filenet.api.admin.*;
import com.filenet.api.collection.*;
import com.filenet.api.constants.*;
import com.filenet.api.core.*;
import com.filenet.api.events.*;
import com.filenet.api.meta.*;
import com.filenet.api.query.*;
import com.filenet.api.property.*;
import com.filenet.api.security.*;
import com.filenet.api.sweep.*;
import com.filenet.api.util.*;
import java.util.Date;
import java.util.Iterator;

/** Stand-in for the content engine client API (com.filenet.api): IndependentObject. */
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
