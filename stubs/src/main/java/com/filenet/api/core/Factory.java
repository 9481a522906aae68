// Stand-in for the content engine client API (com.filenet.api): Factory, creating and fetching objects of the in-memory store (standin.FileNetStore).
package com.filenet.api.core;

import com.filenet.api.property.PropertyFilter;
import standin.FileNetStore;

/**
 * Every fetchInstance in this stub drops its PropertyFilter and passes only the store, the type
 * and the key on to FileNetStore. The library uses the filter to choose which properties the
 * returned object carries, so no filtering can be observed through this class.
 */
public class Factory {

	public static class AccessPermission {
		public static com.filenet.api.security.AccessPermission createInstance() {
			return FileNetStore.create(null, com.filenet.api.security.AccessPermission.class, null);
		}
	}

	public static class Action {
		public static com.filenet.api.events.Action fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.events.Action.class, key);
		}
	}

	public static class AuditDefinition {
		public static com.filenet.api.admin.AuditDefinition createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.AuditDefinition.class, null);
		}
	}

	public static class Choice {
		public static com.filenet.api.admin.Choice createInstance() {
			return FileNetStore.create(null, com.filenet.api.admin.Choice.class, null);
		}
		public static com.filenet.api.collection.ChoiceList createList() {
			return FileNetStore.list(com.filenet.api.collection.ChoiceList.class);
		}
	}

	public static class ChoiceList {
		public static com.filenet.api.admin.ChoiceList createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.ChoiceList.class, null);
		}
	}

	public static class ClassDefinition {
		public static com.filenet.api.admin.ClassDefinition fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.admin.ClassDefinition.class, key);
		}
	}

	public static class ClassSubscription {
		public static com.filenet.api.events.ClassSubscription createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return FileNetStore.create(os, com.filenet.api.events.ClassSubscription.class, classId);
		}
	}

	public static class CmBulkMoveContentJob {
		public static com.filenet.api.sweep.CmBulkMoveContentJob createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return FileNetStore.create(os, com.filenet.api.sweep.CmBulkMoveContentJob.class, classId);
		}
	}

	public static class CmSweep {
		public static com.filenet.api.sweep.CmSweep fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.sweep.CmSweep.class, key);
		}
	}

	public static class CmTextIndexingPreprocessorAction {
		public static com.filenet.api.admin.CmTextIndexingPreprocessorAction fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.admin.CmTextIndexingPreprocessorAction.class, key);
		}
	}

	public static class CmTextIndexingPreprocessorDefinition {
		public static com.filenet.api.admin.CmTextIndexingPreprocessorDefinition createInstance() {
			return FileNetStore.create(null, com.filenet.api.admin.CmTextIndexingPreprocessorDefinition.class, null);
		}
	}

	public static class CmTextSearchIndexArea {
		public static com.filenet.api.admin.CmTextSearchIndexArea createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.CmTextSearchIndexArea.class, null);
		}
	}

	public static class Document {
		public static com.filenet.api.core.Document createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return FileNetStore.create(os, com.filenet.api.core.Document.class, classId);
		}
		public static com.filenet.api.core.Document fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.core.Document.class, key);
		}
	}

	public static class DocumentClassDefinition {
		public static com.filenet.api.admin.DocumentClassDefinition fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.admin.DocumentClassDefinition.class, key);
		}
	}

	public static class EventAction {
		public static com.filenet.api.events.EventAction createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return FileNetStore.create(os, com.filenet.api.events.EventAction.class, classId);
		}
	}

	public static class EventClassDefinition {
		public static com.filenet.api.admin.EventClassDefinition getInstance(com.filenet.api.core.ObjectStore os, Object key) {
			return FileNetStore.get(os, com.filenet.api.admin.EventClassDefinition.class, key);
		}
	}

	public static class Folder {
		public static com.filenet.api.core.Folder createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return FileNetStore.create(os, com.filenet.api.core.Folder.class, classId);
		}
		public static com.filenet.api.core.Folder fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.core.Folder.class, key);
		}
		/**
		 * The classId argument is ignored here, and only the store, the Folder type and the key
		 * reach FileNetStore.get. In the library, classId names the class of the returned object.
		 */
		public static com.filenet.api.core.Folder getInstance(com.filenet.api.core.ObjectStore os, String classId, Object key) {
			return FileNetStore.get(os, com.filenet.api.core.Folder.class, key);
		}
	}

	public static class LocalizedString {
		public static com.filenet.api.admin.LocalizedString createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.LocalizedString.class, null);
		}
		public static com.filenet.api.collection.LocalizedStringList createList() {
			return FileNetStore.list(com.filenet.api.collection.LocalizedStringList.class);
		}
	}

	public static class PropertyTemplateBinary {
		public static com.filenet.api.admin.PropertyTemplateBinary createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.PropertyTemplateBinary.class, null);
		}
	}

	public static class PropertyTemplateBoolean {
		public static com.filenet.api.admin.PropertyTemplateBoolean createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.PropertyTemplateBoolean.class, null);
		}
	}

	public static class PropertyTemplateDateTime {
		public static com.filenet.api.admin.PropertyTemplateDateTime createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.PropertyTemplateDateTime.class, null);
		}
	}

	public static class PropertyTemplateFloat64 {
		public static com.filenet.api.admin.PropertyTemplateFloat64 createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.PropertyTemplateFloat64.class, null);
		}
	}

	public static class PropertyTemplateId {
		public static com.filenet.api.admin.PropertyTemplateId createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.PropertyTemplateId.class, null);
		}
	}

	public static class PropertyTemplateInteger32 {
		public static com.filenet.api.admin.PropertyTemplateInteger32 createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.PropertyTemplateInteger32.class, null);
		}
	}

	public static class PropertyTemplateObject {
		public static com.filenet.api.admin.PropertyTemplateObject createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.PropertyTemplateObject.class, null);
		}
	}

	public static class PropertyTemplateString {
		public static com.filenet.api.admin.PropertyTemplateString createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.PropertyTemplateString.class, null);
		}
	}

	public static class SecurityPolicy {
		public static com.filenet.api.security.SecurityPolicy fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.security.SecurityPolicy.class, key);
		}
	}

	public static class StorageArea {
		public static com.filenet.api.admin.StorageArea fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.admin.StorageArea.class, key);
		}
	}

	public static class StoragePolicy {
		public static com.filenet.api.admin.StoragePolicy createInstance(com.filenet.api.core.ObjectStore os) {
			return FileNetStore.create(os, com.filenet.api.admin.StoragePolicy.class, null);
		}
		public static com.filenet.api.admin.StoragePolicy fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.admin.StoragePolicy.class, key);
		}
	}

	public static class SubscribedEvent {
		public static com.filenet.api.events.SubscribedEvent createInstance() {
			return FileNetStore.create(null, com.filenet.api.events.SubscribedEvent.class, null);
		}
		public static com.filenet.api.collection.SubscribedEventList createList() {
			return FileNetStore.list(com.filenet.api.collection.SubscribedEventList.class);
		}
	}

	public static class Subscription {
		public static com.filenet.api.events.Subscription fetchInstance(com.filenet.api.core.ObjectStore os, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(os, com.filenet.api.events.Subscription.class, key);
		}
	}

	public static class Connection {
		public static com.filenet.api.core.Connection getConnection(String uri) {
			return FileNetStore.connection(uri);
		}
	}

	public static class Domain {
		/**
		 * The connection, the domain name and the filter are all ignored here. Each call returns
		 * FileNetStore.domain(), whatever name is asked for, whereas the library fetches the named
		 * domain through the given connection.
		 */
		public static com.filenet.api.core.Domain fetchInstance(com.filenet.api.core.Connection conn, String name, PropertyFilter filter) {
			return FileNetStore.domain();
		}
	}

	public static class EntireNetwork {
		/**
		 * The connection and the filter are ignored. Each call returns
		 * FileNetStore.entireNetwork(), whereas the library fetches it through the given
		 * connection.
		 */
		public static com.filenet.api.core.EntireNetwork fetchInstance(com.filenet.api.core.Connection conn, PropertyFilter filter) {
			return FileNetStore.entireNetwork();
		}
	}

	public static class ObjectStore {
		public static com.filenet.api.core.ObjectStore createInstance(com.filenet.api.core.Domain domain, String[] adminNames, String[] userNames) {
			return FileNetStore.createObjectStore(domain, adminNames, userNames);
		}

		public static com.filenet.api.core.ObjectStore fetchInstance(com.filenet.api.core.Domain domain, Object key, PropertyFilter filter) {
			return FileNetStore.fetch(domain, com.filenet.api.core.ObjectStore.class, key);
		}
	}
}
