// Stand-in for the content engine client API (com.filenet.api): ObjectStore.
package com.filenet.api.core;

import com.filenet.api.admin.AddOn;
import com.filenet.api.admin.CmDatabaseConnection;
import com.filenet.api.collection.AddOnInstallationRecordList;
import com.filenet.api.collection.ChoiceListSet;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.CmSweepJobSet;
import com.filenet.api.collection.EventActionSet;
import com.filenet.api.collection.IndexAreaSet;
import com.filenet.api.collection.PropertyTemplateSet;
import com.filenet.api.collection.StorageAreaSet;
import com.filenet.api.collection.StoragePolicySet;
import com.filenet.api.collection.StringList;
import com.filenet.api.collection.SubscriptionSet;
import com.filenet.api.constants.AuditLevel;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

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
	SubscriptionSet get_Subscriptions();
	CmSweepJobSet get_SweepJobs();
	IndependentObject fetchObject(String classIdent, String objectIdent, PropertyFilter filter);
	Integer getUpdateSequenceNumber();
	void installAddOn(AddOn addOn);
	boolean isAddOnInstalled(Id addOnId);
}
