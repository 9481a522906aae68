/*
 * Runs each content engine sub-action of the FNCM action through ContentTestSupport.run and then
 * reads the result back from object store OS1 with the FileNet API or FileNetStore helpers. Each
 * test starts from a store reset in setUp. Most tests check for SUCCESS on the first run, SKIP
 * when a repeat finds the work already done, and FAILURE when a target is missing. Several tests
 * chain jobs that depend on each other, for example a property template before the class that
 * lists it, or an event action before the subscription that names it, so the order of runs inside
 * a test matters. The check jobs do not assert a status; they report by writing into the shared
 * globalContext.
 */
package com.ibm.dba.swat.cp4ba.deployment.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.CmAdvancedStorageArea;
import com.filenet.api.admin.CmTextSearchIndexArea;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateString;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.filenet.api.events.EventAction;
import com.filenet.api.events.Subscription;
import com.filenet.api.sweep.CmBulkMoveContentJob;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.security.AccessPermission;

import com.filenet.api.admin.SubscribableClassDefinition;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.util.Id;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.FileNetStore;

/** One run per content engine job of the FNCM action, checked on the content engine stand-in. */
class ContentEngineJobsTest extends ContentTestSupport {

	/**
	 * Set in setUp after resetStore, so each test takes it from the store as it was rebuilt for
	 * that test.
	 */
	private ObjectStore os;

	@BeforeEach
	void setUp() {
		// Must come before the lookup below and before any run: it rebuilds FileNetStore with the
		// p8admin user and OS1, which the credentials in run name.
		resetStore();
		os = FileNetStore.objectStore("OS1");
	}

	/**
	 * Reads the arguments as alternating key and value, so json("a", 1, "b", true) gives
	 * {"a":1,"b":true}. An odd count throws ArrayIndexOutOfBoundsException at the last key, and a
	 * non-String key throws ClassCastException.
	 */
	private static JSONObject json(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	@Test
	void createFolder() {
		JSONObject cfg = json("parentFolderPath", "/", "folderName", "Invoices", "folderClassSymbolicName", "Folder");
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATEFOLDER", cfg));
		assertEquals("/Invoices", Factory.Folder.fetchInstance(os, "/Invoices", null).get_PathName());
		// The same config run again gives SKIP because /Invoices now exists.
		assertEquals(AutomationActionStatus.SKIP, run("CREATEFOLDER", cfg));
		// JSONObject.put changes cfg and returns it, so the OS9 override stays on cfg. The next
		// line has to set objectStoreName back to OS1 so that only the missing parent causes its
		// FAILURE.
		assertEquals(AutomationActionStatus.FAILURE, run("CREATEFOLDER", cfg.put("objectStoreName", "OS9")));
		assertEquals(AutomationActionStatus.FAILURE, run("CREATEFOLDER", cfg.put("objectStoreName", "OS1").put("parentFolderPath", "/Missing")));
	}

	@Test
	void checkObjectStoreExists() {
		run("CHECKOBJECTSTOREEXISTS", json("osSymbolicName", "OS1", "variableName", "os1Exists"));
		run("CHECKOBJECTSTOREEXISTS", json("osSymbolicName", "OS2", "variableName", "os2Exists"));
		// The check job stores the strings "true" and "false" under the given variableName, not
		// Booleans, which is why the values are compared as strings.
		assertEquals("true", globalContext.get("os1Exists"));
		assertEquals("false", globalContext.get("os2Exists"));
	}

	@Test
	void checkUserOrGroupExists() {
		FileNetStore.addGroup("Authors");
		// usersAndGroups is a list of type and name pairs. Authors is added as a group just before
		// this run; nobody is never added, so it reads as absent.
		run("CHECKCPEUSERORGROUPEXISTS", json("usersAndGroups", new JSONArray().put(json("type", "group", "name", "Authors")), "variableName", "authorsExist"));
		run("CHECKCPEUSERORGROUPEXISTS", json("usersAndGroups", new JSONArray().put(json("type", "user", "name", "nobody")), "variableName", "nobodyExists"));
		assertEquals("true", globalContext.get("authorsExist"));
		assertEquals("false", globalContext.get("nobodyExists"));
	}

	@Test
	void createIndexArea() {
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATEINDEXAREA", json("indexAreaName", "IA1", "rootDirectoryPath", "/indexareas/ia1")));
		List<CmTextSearchIndexArea> areas = FileNetStore.objects(os, CmTextSearchIndexArea.class);
		// Exactly one index area exists after the job, so the job created a single area, with the
		// root directory given in the config.
		assertEquals(1, areas.size());
		assertEquals("/indexareas/ia1", areas.get(0).get_RootDirectoryPath());
	}

	@Test
	void createStoragePolicy() {
		// The test creates no storage area, so it relies on OS1 in FileNetStore already holding
		// OS1_asa. The filter check then links the new policy to the id of the first advanced
		// storage area.
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATESTORAGEPOLICY", json("storagePolicyName", "SP1", "storageAreaName", "OS1_asa")));
		StoragePolicy policy = FileNetStore.objects(os, StoragePolicy.class).get(0);
		assertEquals("SP1", policy.get_DisplayName());
		assertTrue(policy.get_FilterExpression().contains(FileNetStore.objects(os, CmAdvancedStorageArea.class).get(0).get_Id().toString()));
	}

	@Test
	void createChoiceList() {
		JSONObject list = json("displayName", "Countries", "dataType", "string", "choices",
				new JSONArray().put(json("displayName", "USA", "value", "US")).put(json("displayName", "Canada", "value", "CA")));
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATECHOICELIST", json("choiceLists", new JSONArray().put(list))));
		ChoiceList created = FileNetStore.objects(os, ChoiceList.class).get(0);
		assertEquals("Countries", created.get_DisplayName());
		// ChoiceValues is read as a raw property and cast to Collection, so the count of 2 matches
		// the two entries under choices.
		assertEquals(2, ((java.util.Collection<?>) created.getProperties().getObjectValue("ChoiceValues")).size());
		// The same list object is submitted again and gives SKIP, so no second choice list is
		// created.
		assertEquals(AutomationActionStatus.SKIP, run("CREATECHOICELIST", json("choiceLists", new JSONArray().put(list))));
	}

	@Test
	void createPropertyTemplate() {
		JSONObject template = json("name", "Invoice number", "symbolicName", "InvoiceNumber", "dataType", "string", "cardinality", "single");
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATEPROPERTYTEMPLATE", json("propertyTemplates", new JSONArray().put(template))));
		// A dataType of "string" must produce the string subtype. The template is fetched by its
		// symbolic name, not its display name.
		assertTrue(FileNetStore.fetch(os, PropertyTemplate.class, "InvoiceNumber") instanceof PropertyTemplateString);
	}

	@Test
	void createClassDefinition() {
		JSONObject template = json("name", "Invoice number", "symbolicName", "InvoiceNumber", "dataType", "string", "cardinality", "single");
		// Runs first because the class definition below names InvoiceNumber in
		// propertyTemplateNames.
		run("CREATEPROPERTYTEMPLATE", json("propertyTemplates", new JSONArray().put(template)));
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATECLASSDEFINITION", json("baseClassSymbolicName", "Document",
				"className", "Invoice", "classSymbolicName", "Invoice", "propertyTemplateNames", new JSONArray().put("InvoiceNumber"))));
		ClassDefinition created = Factory.ClassDefinition.fetchInstance(os, "Invoice", null);
		assertEquals("Document", created.get_SuperclassDefinition().get_SymbolicName());
		assertTrue(created.get_PropertyDefinitions().toString().contains("InvoiceNumber"));
		// A base class symbolic name that does not exist gives FAILURE rather than a class with no
		// superclass.
		assertEquals(AutomationActionStatus.FAILURE, run("CREATECLASSDEFINITION", json("baseClassSymbolicName", "Missing",
				"className", "Orphan", "classSymbolicName", "Orphan", "propertyTemplateNames", new JSONArray())));
	}

	@Test
	void updateClassDefinition() {
		run("CREATECLASSDEFINITION", json("baseClassSymbolicName", "Document", "className", "Invoice", "classSymbolicName", "Invoice", "propertyTemplateNames", new JSONArray()));
		assertEquals(AutomationActionStatus.SUCCESS, run("UPDATECLASSDEFINITION", json("classSymbolicName", "Invoice", "enableCBR", true)));
		// enableCBR is read back through the raw IsCBREnabled property.
		assertEquals(Boolean.TRUE, Factory.ClassDefinition.fetchInstance(os, "Invoice", null).getProperties().getObjectValue("IsCBREnabled"));
	}

	/**
	 * Builds one grantee entry with two blocks, one for the class itself and one prefixed
	 * defaultInstance. Both blocks Add an allow entry with noinheritance. The class rights come
	 * from the argument, and the instance rights are always View content. This is why
	 * modifyClassSecurity checks both permission lists.
	 */
	private static JSONObject granteeSetting(String grantee, String type, String rights) {
		return json("enabled", "true", "granteeName", grantee, "granteeType", type, "securityAction", "Add", "securityAccessType", "allow",
				"securityInheritableDepth", "noinheritance", "securityAccessRights", rights,
				"defaultInstanceSecurityAction", "Add", "defaultInstanceSecurityAccessType", "allow",
				"defaultInstanceSecurityInheritableDepth", "noinheritance", "defaultInstanceSecurityAccessRights", "View content");
	}

	/**
	 * Scans the list in order and matches the grantee name ignoring case. It returns false for an
	 * empty list.
	 */
	private static boolean hasGrantee(AccessPermissionList permissions, String grantee) {
		for (Iterator<?> it = permissions.iterator(); it.hasNext();) {
			if (grantee.equalsIgnoreCase(((AccessPermission) it.next()).get_GranteeName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void modifyClassSecurity() {
		FileNetStore.addGroup("Authors");
		assertEquals(AutomationActionStatus.SUCCESS, run("MODIFYCLASSSECURITY", json("classes", new JSONArray()
				.put(json("classSymbolicName", "Document", "granteeSettings", new JSONArray().put(granteeSetting("Authors", "group", "View properties")))))));
		ClassDefinition document = Factory.ClassDefinition.fetchInstance(os, "Document", null);
		assertTrue(hasGrantee(document.get_Permissions(), "Authors"));
		assertTrue(hasGrantee(document.get_DefaultInstancePermissions(), "Authors"));
		// "!Link" names the twin of the level's link right; the root class is saved
		FileNetStore.addGroup("Editors");
		run("MODIFYCLASSSECURITY", json("classes", new JSONArray()
				.put(json("classSymbolicName", "Document", "granteeSettings", new JSONArray().put(granteeSetting("Editors", "group", "Full control,!Link"))))));
		// ORs together the masks of every entry whose name is exactly Editors, so entries split
		// across several permissions combine into one mask. It stays 0 if no Editors entry exists.
		int editorsMask = 0;
		// This reuses the document fetched before the second run, so the test expects that fetched
		// object to show the later save.
		for (Iterator<?> it = document.get_Permissions().iterator(); it.hasNext();) {
			AccessPermission permission = (AccessPermission) it.next();
			editorsMask |= "Editors".equals(permission.get_GranteeName()) ? permission.get_AccessMask() : 0;
		}
		assertEquals(983827 - 16, editorsMask);
		assertTrue((Integer) document.getProperties().getObjectValue("UpdateSequenceNumber") > 0);
	}

	@Test
	void modifyDocOrFolderSecurity() {
		FileNetStore.addGroup("Authors");
		run("CREATEFOLDER", json("parentFolderPath", "/", "folderName", "Invoices", "folderClassSymbolicName", "Folder"));
		JSONObject entity = json("entityType", "Folder", "fullPathName", "/Invoices", "granteeSettings", new JSONArray().put(granteeSetting("Authors", "group", "View properties")));
		assertEquals(AutomationActionStatus.SUCCESS, run("MODIFYDOCORFOLDERSECURITY", json("entities", new JSONArray().put(entity))));
		assertTrue(hasGrantee(Factory.Folder.fetchInstance(os, "/Invoices", null).get_Permissions(), "Authors"));
		// entity.put changes the shared entity. The missing path /Missing stays on it for the next
		// assertion.
		assertEquals(AutomationActionStatus.FAILURE, run("MODIFYDOCORFOLDERSECURITY", json("entities", new JSONArray().put(entity.put("fullPathName", "/Missing")))));
		// This entity still has fullPathName /Missing, so this FAILURE comes from both the
		// Document type and the missing path together.
		assertEquals(AutomationActionStatus.FAILURE, run("MODIFYDOCORFOLDERSECURITY", json("entities", new JSONArray().put(entity.put("entityType", "Document")))));
	}

	@Test
	void modifyObjectStore() {
		FileNetStore.addGroup("Authors");
		// Object store grantees use the flat keys action, accessType, inheritableDepth and
		// accessRights, not the security-prefixed keys that class security uses.
		JSONObject grantee = json("enabled", "true", "granteeName", "Authors", "granteeType", "group", "action", "Add", "accessType", "allow",
				"inheritableDepth", "noinheritance", "accessRights", "Use object store");
		assertEquals(AutomationActionStatus.SUCCESS, run("MODIFYOBJECTSTORE", json("enableTextSearch", true, "granteeSettings", new JSONArray().put(grantee))));
		assertTrue(hasGrantee(os.get_Permissions(), "Authors"));
		assertEquals(Boolean.TRUE, os.getProperties().getObjectValue("TextSearchEnabled"));
	}

	@Test
	void addAdminToObjectStore() {
		FileNetStore.addUser("newadmin", "pw");
		assertEquals(AutomationActionStatus.SUCCESS, run("ADDADMINTOOBJECTSTORE", json("granteeNames", new JSONArray().put("newadmin"), "updateTypes", "All")));
		assertTrue(hasGrantee(os.get_Permissions(), "newadmin"));
		// newadmin already holds an entry and otheradmin is new; the mixed list still gives
		// SUCCESS. With updateTypes All, the root folder gets the grant as well as the store.
		assertEquals(AutomationActionStatus.SUCCESS, run("ADDADMINTOOBJECTSTORE", json("granteeNames", new JSONArray().put("newadmin").put("otheradmin"), "updateTypes", "All")));
		assertTrue(hasGrantee(os.get_Permissions(), "otheradmin"));
		assertTrue(hasGrantee(Factory.Folder.fetchInstance(os, "/", null).get_Permissions(), "otheradmin"));
		// an admin that already holds an entry under a mixed-case name gets no second one
		FileNetStore.addGroup("Authors");
		run("MODIFYOBJECTSTORE", json("granteeSettings", new JSONArray().put(json("enabled", "true", "granteeName", "Authors", "granteeType", "group",
				"action", "Add", "accessType", "allow", "inheritableDepth", "noinheritance", "accessRights", "Use object store"))));
		// updateTypes ObjectStore limits this run to the store's own permissions, where Authors
		// already has an entry from the run above.
		run("ADDADMINTOOBJECTSTORE", json("granteeNames", new JSONArray().put("Authors"), "updateTypes", "ObjectStore"));
		int authors = 0;
		for (Iterator<?> it = os.get_Permissions().iterator(); it.hasNext();) {
			// Counts entries named authors in any case, so a duplicate entry under different
			// casing would raise the count above 1.
			authors += "authors".equalsIgnoreCase(((AccessPermission) it.next()).get_GranteeName()) ? 1 : 0;
		}
		assertEquals(1, authors);
	}

	/**
	 * The add-on name used by addAddOn and managePersistentTextExtract; the second test installs
	 * it before enabling text extraction.
	 */
	private static final String PTE = "5.6.0 Persistent Text Extract Extensions";

	@Test
	void addAddOn() {
		assertEquals(AutomationActionStatus.SUCCESS, run("ADDADDON", json("addOns", new JSONArray().put(PTE).put("5.2.1 Thumbnail Extensions"))));
		assertTrue(os.isAddOnInstalled(new Id("{CE560ADD-0000-0000-0000-000000000022}")));
		// An add-on that is already installed gives SKIP, and an unknown add-on name gives
		// FAILURE.
		assertEquals(AutomationActionStatus.SKIP, run("ADDADDON", json("addOns", new JSONArray().put(PTE))));
		assertEquals(AutomationActionStatus.FAILURE, run("ADDADDON", json("addOns", new JSONArray().put("9.9.9 Missing Extensions"))));
	}

	@Test
	void managePersistentTextExtract() {
		// The add-on has to be installed before text extraction can be enabled on a document
		// class.
		run("ADDADDON", json("addOns", new JSONArray().put(PTE)));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEPERSISTENTTEXTEXTRACT", json("enablePTE", "true", "docClasses", new JSONArray().put("Document"))));
		SubscribableClassDefinition document = (SubscribableClassDefinition) Factory.ClassDefinition.fetchInstance(os, "Document", null);
		// Enabling extraction on Document adds exactly one text indexing preprocessor definition.
		// An unknown class name gives FAILURE.
		assertEquals(1, document.get_TextIndexingPreprocessorDefinitions().size());
		assertEquals(AutomationActionStatus.FAILURE, run("MANAGEPERSISTENTTEXTEXTRACT", json("enablePTE", "true", "docClasses", new JSONArray().put("Missing"))));
	}

	@Test
	void configureGenAI() {
		run("ADDADDON", json("addOns", new JSONArray().put("5.7.0 GenAI Extensions")));
		// The configuration object comes from the GenAI add-on installed above and is fetched
		// before the job runs. The URL check therefore expects the job to update this same object.
		CmAbstractPersistable genAI = (CmAbstractPersistable) FileNetStore.query(os, "SELECT * FROM [Gen AI Configuration]").get(0);
		assertEquals(AutomationActionStatus.SUCCESS, run("CONFIGUREGENAI", json("genAIAccessCode", "code1", "genAIServiceURL", "https://genai.localhost")));
		assertEquals("https://genai.localhost", genAI.getProperties().getStringValue("GenaiServiceUrl"));
		// Submitting the same access code and URL again gives SKIP.
		assertEquals(AutomationActionStatus.SKIP, run("CONFIGUREGENAI", json("genAIAccessCode", "code1", "genAIServiceURL", "https://genai.localhost")));
	}

	@Test
	void deleteDesignArtifact() {
		run("CREATEFOLDER", json("parentFolderPath", "/", "folderName", "Invoices", "folderClassSymbolicName", "Folder"));
		// For artifactType folder, artifactNames are full folder paths. Deletion is checked by an
		// empty query on FolderName.
		assertEquals(AutomationActionStatus.SUCCESS, run("DELETEDESIGNARTIFACT", json("artifactType", "folder", "artifactNames", new JSONArray().put("/Invoices"))));
		assertTrue(FileNetStore.query(os, "SELECT * FROM Folder WHERE FolderName = 'Invoices'").isEmpty());
	}

	@Test
	void manageClassDefinitions() {
		JSONObject def = json("action", "add", "isEnabled", true, "className", "Claim", "classSymbolicName", "Claim", "baseClassSymbolicName", "Document",
				"propertyTemplateNames", new JSONArray());
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGECLASSDEFINITIONS", json("classDefinitions", new JSONArray().put(def))));
		assertEquals("Document", Factory.ClassDefinition.fetchInstance(os, "Claim", null).get_SuperclassDefinition().get_SymbolicName());
		// An update of a class that does not exist gives FAILURE.
		JSONObject update = json("action", "update", "isEnabled", true, "classSymbolicName", "Missing");
		assertEquals(AutomationActionStatus.FAILURE, run("MANAGECLASSDEFINITIONS", json("classDefinitions", new JSONArray().put(update))));
		// The add entry is reused with a new symbolic name and a missing base class, so that this
		// add fails rather than skipping the existing Claim.
		def.put("classSymbolicName", "Orphan").put("baseClassSymbolicName", "Missing");
		assertEquals(AutomationActionStatus.FAILURE, run("MANAGECLASSDEFINITIONS", json("classDefinitions", new JSONArray().put(def))));
	}

	@Test
	void manageAuditDefinitions() {
		JSONObject def = json("isEnabled", true, "action", "add", "auditEventName", "Document created", "eventType", "creation",
				"recordingLevel", "none", "auditTypes", new JSONArray().put("Success"));
		// The config turns on store audit history and also adds the definitions grouped by object
		// type and name. The test then counts exactly one audit definition on Document.
		JSONObject cfg = json("enableObjectStoreAuditHistory", true, "auditConfigDefinition",
				new JSONArray().put(json("objectType", "document class", "objectTypeName", "Document", "definitions", new JSONArray().put(def))));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEAUDITDEFINITIONS", cfg));
		SubscribableClassDefinition document = (SubscribableClassDefinition) Factory.ClassDefinition.fetchInstance(os, "Document", null);
		assertEquals(1, document.get_AuditDefinitions().size());
	}

	/**
	 * Returns a new object on each call, so later puts such as action or description on one copy
	 * do not reach the others.
	 */
	private static JSONObject eventAction() {
		return json("action", "add", "isEnabled", true, "isEventActionEnabled", true, "displayName", "Log creation", "scriptText", "importClass(java.lang.System);");
	}

	@Test
	void manageEventActions() {
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEEVENTACTIONS", json("eventActionDefinitions", new JSONArray().put(eventAction()))));
		assertEquals("Log creation", FileNetStore.objects(os, EventAction.class).get(0).get_DisplayName());
		// a delete and an add of the same name in one list create it anew
		JSONObject delete = eventAction().put("action", "delete");
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEEVENTACTIONS", json("eventActionDefinitions", new JSONArray().put(delete).put(eventAction().put("description", "new")))));
		// get(0) expects the delete to leave only the newly added action, whose description is
		// "new".
		assertEquals("new", FileNetStore.objects(os, EventAction.class).get(0).get_DescriptiveText());
	}

	@Test
	void manageSubscriptions() {
		// The subscription below names this event action by its display name, so the action has to
		// exist first.
		run("MANAGEEVENTACTIONS", json("eventActionDefinitions", new JSONArray().put(eventAction())));
		JSONObject def = json("action", "add", "isEnabled", true, "subscriptionType", "classSubscription", "isSubscriptionEnabled", true,
				"displayName", "On creation", "eventActionName", "Log creation", "targetClassSmybolicName", "Document",
				"subscribedEvents", new JSONArray().put("creation"));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGESUBSCRIPTIONS", json("subscriptionDefinitions", new JSONArray().put(def))));
		assertEquals("On creation", FileNetStore.objects(os, Subscription.class).get(0).get_DisplayName());
		// The update finds the subscription by displayName and only changes isSubscriptionEnabled,
		// which is read back as get_IsEnabled.
		JSONObject update = json("action", "update", "isEnabled", true, "subscriptionType", "classSubscription", "isSubscriptionEnabled", false, "displayName", "On creation");
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGESUBSCRIPTIONS", json("subscriptionDefinitions", new JSONArray().put(update))));
		assertEquals(Boolean.FALSE, FileNetStore.objects(os, Subscription.class).get(0).get_IsEnabled());
	}

	@Test
	void manageBulkMoveContentSweepJobs() {
		// The sweep job names storage policy SP1, so the policy is created first. The job is added
		// with isSweepJobEnabled false.
		run("CREATESTORAGEPOLICY", json("storagePolicyName", "SP1", "storageAreaName", "OS1_asa"));
		JSONObject def = json("action", "add", "isEnabled", true, "isSweepJobEnabled", false, "displayName", "Move to SP1", "sweepMode", "normal",
				"targetClassSmybolicName", "Document", "storagePolicyName", "SP1");
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEBULKMOVECONTENTSWEEPJOBS", json("sweepJobDefinitions", new JSONArray().put(def))));
		assertEquals("Move to SP1", FileNetStore.objects(os, CmBulkMoveContentJob.class).get(0).get_DisplayName());
	}

	@Test
	void fncmActionTypes() {
		// PRINTMESSAGE gives SKIP even though it runs.
		assertEquals(AutomationActionStatus.SKIP, run("PRINTMESSAGE", json("messages", new JSONArray().put("Object store OS1 ready"), "debugMessages", new JSONArray())));
		// An unknown sub-action type name throws IllegalArgumentException out of run instead of
		// giving a FAILURE status.
		assertThrows(IllegalArgumentException.class, () -> run("CREATEFOLDERS", json("folderName", "x")));
	}
}
