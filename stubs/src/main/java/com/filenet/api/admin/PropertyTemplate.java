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

/** Stand-in for the content engine client API (com.filenet.api): PropertyTemplate. */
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
	void set_DescriptiveTexts(LocalizedStringList v);
	void set_DisplayNames(LocalizedStringList v);
}
