// Stand-in for the content engine client API (com.filenet.api): ClassDefinition.
package com.filenet.api.admin;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.core.Subscribable;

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
	/**
	 * Only the setters are declared here; the real API also has get_DescriptiveTexts and
	 * get_DisplayNames.
	 */
	void set_DescriptiveTexts(LocalizedStringList v);
	void set_DisplayNames(LocalizedStringList v);
}
