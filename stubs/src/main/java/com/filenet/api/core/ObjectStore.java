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

/** Stand-in for the content engine client API (com.filenet.api): ObjectStore. */
public interface ObjectStore extends IndependentObject {
	String get_SymbolicName();
	void set_SymbolicName(String v);
	String get_LocaleName();
	AuditLevel get_AuditLevel();
	void set_AuditLevel(AuditLevel v);
	Boolean get_TextSearchEnabled();
	void set_TextSearchEnabled(Boolean v);
	StringList get_TextSearchIndexingLanguages();
	void set_TextSearchIndexingLanguages(StringList v);
	void set_DatabaseConnection(CmDatabaseConnection v);
	AddOnInstallationRecordList get_AddOnInstallationRecords();
	ChoiceListSet get_ChoiceLists();
	EventActionSet get_EventActions();
	IndexAreaSet get_IndexAreas();
	PropertyTemplateSet get_PropertyTemplates();
	ClassDefinitionSet get_RootClassDefinitions();
	StorageAreaSet get_StorageAreas();
	StoragePolicySet get_StoragePolicies();
	SubscriptionSet get_SubscriptionSet();
	SubscriptionSet get_Subscriptions();
	CmSweepJobSet get_SweepJobs();
	IndependentObject fetchObject(String classIdent, String objectIdent, PropertyFilter filter);
	Integer getUpdateSequenceNumber();
	void installAddOn(AddOn addOn);
	boolean isAddOnInstalled(Id addOnId);
}
