package com.filenet.api.admin;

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

/** Stand-in for the content engine client API (com.filenet.api): ClassDefinition. */
public interface ClassDefinition extends Subscribable {
	ClassDefinition createSubclass();
	String get_SymbolicName();
	void set_SymbolicName(String v);
	AccessPermissionList get_DefaultInstancePermissions();
	void set_DefaultInstancePermissions(AccessPermissionList v);
	ClassDefinitionSet get_ImmediateSubclassDefinitions();
	Boolean get_IsCBREnabled();
	void set_IsCBREnabled(Boolean v);
	PropertyDefinitionList get_PropertyDefinitions();
	void set_PropertyDefinitions(PropertyDefinitionList v);
	ClassDefinition get_SuperclassDefinition();
	void set_DescriptiveTexts(LocalizedStringList v);
	void set_DisplayNames(LocalizedStringList v);
}
