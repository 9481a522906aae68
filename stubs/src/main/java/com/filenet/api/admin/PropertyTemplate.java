// Stand-in for the content engine client API (com.filenet.api): PropertyTemplate.
package com.filenet.api.admin;

import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.IndependentObject;

public interface PropertyTemplate extends IndependentObject {
	PropertyDefinition createClassProperty();
	String get_SymbolicName();
	void set_SymbolicName(String v);
	Cardinality get_Cardinality();
	void set_Cardinality(Cardinality v);
	TypeID get_DataType();
	Boolean get_IsHidden();
	Boolean get_IsValueRequired();
	void set_IsValueRequired(Boolean v);
	void set_RequiresUniqueElements(Boolean v);
	/**
	 * Only the setters are declared here; the real API also has get_DescriptiveTexts and
	 * get_DisplayNames.
	 */
	void set_DescriptiveTexts(LocalizedStringList v);
	void set_DisplayNames(LocalizedStringList v);
}
