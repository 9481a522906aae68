/*
 * Static helpers that drive a Content Engine domain and object store through the Content Engine
 * Java API. They open and release connections; read and create storage policies, storage and index
 * areas, choice lists, property templates, class definitions, folders, documents, sweep jobs,
 * event actions, subscriptions and add-ons; and apply security, audit and cleanup changes. Most
 * methods take an ILog and a CPEConnection from connectToCPEDomain or connectToCPEObjectStore, and
 * the caller releases it with closeCPEConnection. Readers and single-object writers usually report
 * failures through setError on a result object, while the connect, class and document security and
 * cleanup methods throw RuntimeException. Security changes run as a backwards pass that matches
 * existing access entries by grantee, followed by a pass that adds entries for changes still
 * unapplied. Cleanup builds creator-filtered queries, wraps each row in InternalSearchResult and
 * tallies it per user in CleanupStats.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.admin.AuditDefinition;
import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.CmAdvancedStorageArea;
import com.filenet.api.admin.CmDatabaseConnection;
import com.filenet.api.admin.CmTextIndexingPreprocessorAction;
import com.filenet.api.admin.CmTextIndexingPreprocessorDefinition;
import com.filenet.api.admin.CmTextSearchAffinityGroup;
import com.filenet.api.admin.CmTextSearchIndexArea;
import com.filenet.api.admin.DatabaseStorageArea;
import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.admin.EventClassDefinition;
import com.filenet.api.admin.FileStorageArea;
import com.filenet.api.admin.FixedStorageArea;
import com.filenet.api.admin.IndexArea;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PEConnectionPoint;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateBinary;
import com.filenet.api.admin.PropertyTemplateBoolean;
import com.filenet.api.admin.PropertyTemplateDateTime;
import com.filenet.api.admin.PropertyTemplateFloat64;
import com.filenet.api.admin.PropertyTemplateId;
import com.filenet.api.admin.PropertyTemplateInteger32;
import com.filenet.api.admin.PropertyTemplateObject;
import com.filenet.api.admin.PropertyTemplateString;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.admin.SubscribableClassDefinition;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.AuditDefinitionList;
import com.filenet.api.collection.BooleanList;
import com.filenet.api.collection.ChoiceListSet;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.CmAbstractSearchResultSet;
import com.filenet.api.collection.CmSweepJobSet;
import com.filenet.api.collection.CmTextIndexingPreprocessorDefinitionList;
import com.filenet.api.collection.CmTextSearchAffinityGroupSet;
import com.filenet.api.collection.DateTimeList;
import com.filenet.api.collection.EventActionSet;
import com.filenet.api.collection.Float64List;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.GroupSet;
import com.filenet.api.collection.IndexAreaSet;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.collection.PEConnectionPointSet;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.collection.PropertyTemplateSet;
import com.filenet.api.collection.RealmSet;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.collection.StorageAreaSet;
import com.filenet.api.collection.StoragePolicySet;
import com.filenet.api.collection.StringList;
import com.filenet.api.collection.SubscriptionSet;
import com.filenet.api.collection.UserSet;
import com.filenet.api.constants.AuditLevel;
import com.filenet.api.constants.InstallationStatus;
import com.filenet.api.constants.PrincipalSearchAttribute;
import com.filenet.api.constants.PrincipalSearchSortType;
import com.filenet.api.constants.PrincipalSearchType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.EntireNetwork;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.events.Action;
import com.filenet.api.events.EventAction;
import com.filenet.api.events.Subscription;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.Group;
import com.filenet.api.security.Realm;
import com.filenet.api.security.User;
import com.filenet.api.sweep.CmSweepJob;
import com.filenet.api.util.Id;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.deployment.util.content.RetrieveADPProjectIdResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.StoragePolicyCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplates;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplateDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplateCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.DocumentSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.DocumentDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEAuditDefinitions.AUDITTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEAuditDefinitions.CEAuditDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEConnectionPoints;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONObject;

/**
 * All methods of this class are static and share only constants. getCEConnection and
 * releaseCEConnection, which open and release connections, are reached through the CPEJavaBase
 * superclass.
 */
public class CEManagerUtil extends CPEJavaBase {

	/**
	 * Used as the logger category in every log call and in the isFineLoggable and isFinestLoggable
	 * checks, so log levels for this whole class are set by its fully qualified name.
	 */
	public static final String CLASSNAME = CEManagerUtil.class.getName();

	/**
	 * Add-on id that hasTextExtrationAddOn passes to isAddOnInstalled. When that check fails,
	 * enablePersistentTextExtract and isPersistentTextExtractEnabled do nothing beyond it.
	 */
	private static final Id PERSISTENT_TEXT_EXTRACT_EXTENSIONS = new Id("{CE560ADD-0000-0000-0000-000000000022}");
	/**
	 * Add-on id that hasPersistentGenAIAddOn passes to isAddOnInstalled on the connection's object
	 * store.
	 */
	private static final Id GENAI_EXTENSIONS = new Id("{CE570ADD-0000-0000-0000-000000000023}");
	/**
	 * Id of the text indexing preprocessor action. isTextExtractPreprocessorPresent compares each
	 * preprocessor definition's action against it, and enablePersistentTextExtract fetches the
	 * action object by it before attaching it to a class.
	 */
	private static final Id TEXT_EXTRACTION_PREPROCESSOR_ACTION_ID = new Id("{B83DD197-BC50-C401-87B5-8C63B9A00000}");

	// Connects to the CPE domain only, not to the object store.
	// When username and password are both passed they are used, otherwise the RetrievalConfig CP4BA admin username/password are used.
	public static CPEConnection connectToCPEDomain(ILog debug, RetrievalConfig rConfig, String cpeUrlPrefix, String username, String password) {
		// The level checks are read once. This way the entry log and the exit log in finally,
		// which carries the milliseconds elapsed since start, are either both written or both
		// skipped.
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "connectToCPEDomain", "> Entering");
		}
		Connection conn = null;
		try {
			String localUsername = null;
			String localPassword = null;
			// Both values must be non-null to be used. A username without a password, or the
			// reverse, falls back entirely to the admin pair from rConfig instead of mixing the
			// two.
			if (username != null && password != null) {
				// If credentials are provided then use them
				localUsername = username;
				localPassword = password;
			} else {
				// Otherwise use CP4BA admin username and password
				localUsername = rConfig.cp4baAdminUserName;
				localPassword = rConfig.cp4baAdminPassword;
			}
			// getCEConnection gets the chosen pair and the URL prefix. If it throws, conn stays
			// null and the catch block has nothing to release.
			conn = getCEConnection(debug, rConfig, cpeUrlPrefix, localUsername, localPassword);
			// fetchInstance goes to the server, so unusable credentials or an unreachable endpoint
			// show up here. conn is already assigned at this point, which is why the catch
			// releases it.
			Domain domain = Factory.Domain.fetchInstance(conn, null, null);
			// No object store is attached, so this connection suits only domain-level calls such
			// as getPEConnectionPoints, getAffinityGroups and createObjectStoreInstance. On
			// success the caller owns the connection and must pass it to closeCPEConnection.
			return new CPEConnection(debug, conn, domain, null);
		} catch (Exception e) {
			if (conn != null) {
				releaseCEConnection(debug, conn);
			}
			debug.log(LogLevel.SEVERE, CLASSNAME, "connectToCPEDomain", "Error connecting to CPE - " + e + "\n" + Util.getStacktrace(e));
			// Every failure, checked or not, is logged at SEVERE with the stack trace and rethrown
			// as an unchecked RuntimeException with the cause attached.
			throw new RuntimeException("Error connecting to CPE and object store - " + e, e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "connectToCPEDomain", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	// Connects to the object store.
	// When username and password are both passed they are used, otherwise the RetrievalConfig CP4BA admin username/password are used.
	public static CPEConnection connectToCPEObjectStore(ILog debug, RetrievalConfig rConfig, String cpeUrlPrefix, String username, String password, String repoId) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "connectToCPEObjectStore", "> Entering");
		}
		// Credentials are chosen before the try, with the same rule as connectToCPEDomain: only a
		// full username and password pair overrides the rConfig admin account.
		String localUsername = null;
		String localPassword = null;
		if (username != null && password != null) {
			// If credentials are provided then use them
			localUsername = username;
			localPassword = password;
		} else {
			// Otherwise use CP4BA admin username and password
			localUsername = rConfig.cp4baAdminUserName;
			localPassword = rConfig.cp4baAdminPassword;
		}
		Connection conn = null;
		try {
			conn = getCEConnection(debug, rConfig, cpeUrlPrefix, localUsername, localPassword);
			Domain domain = Factory.Domain.fetchInstance(conn, null, null);
			// The object stores are listed through the domain and searched on the client instead
			// of being fetched by name, so an unknown repoId does not throw.
			ObjectStoreSet objectStores = domain.get_ObjectStores();
			ObjectStore resultObjectStore = null;
			Iterator objStoreIter = objectStores.iterator();
			// Linear scan with a case-sensitive equals on the symbolic name; the first match wins.
			// Example: repoId 'content' does not select a store whose symbolic name is 'CONTENT'.
			while (objStoreIter.hasNext()) {
				ObjectStore objStore = (ObjectStore) objStoreIter.next();
				if (objStore.get_SymbolicName().equals(repoId)) {
					resultObjectStore = objStore;
					break;
				}
			}
			// A missing store is only logged, and only at FINEST. The connection is still returned
			// with a null object store, so the caller has to detect that case itself.
			if (isFinestLoggable) {
				if (resultObjectStore == null) {
					debug.log(LogLevel.FINEST, CLASSNAME, "connectToCPEObjectStore", "Object store '" + repoId + "' not found");
				} else {
					debug.log(LogLevel.FINEST, CLASSNAME, "connectToCPEObjectStore", "Fetched object store '" + repoId + "' (UpdateSequenceId '" + resultObjectStore.getUpdateSequenceNumber() + "')");
				}
			}
			// Returned with the connection, the domain and the matched store, which may be null as
			// noted above.
			return new CPEConnection(debug, conn, domain, resultObjectStore);
		} catch (Exception e) {
			// The connection is released only on failure; when the method returns normally,
			// ownership passes to the caller.
			if (conn != null) {
				releaseCEConnection(debug, conn);
			}
			debug.log(LogLevel.SEVERE, CLASSNAME, "connectToCPEObjectStore", "Error connecting to CPE and object store '" + repoId + "' - " + e + "\n" + Util.getStacktrace(e));
			throw new RuntimeException("Error connecting to CPE and object store '" + repoId + "' - " + e, e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "connectToCPEObjectStore", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	// Closes the passed CPE connection.
	public static void closeCPEConnection(ILog debug, CPEConnection cpeConnection) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "closeCPEConnection", "> Entering");
		}
		try {
			// Releases the underlying Connection held by the wrapper. A failure here is logged at
			// SEVERE and rethrown as RuntimeException, so closing can fail loudly.
			releaseCEConnection(debug, cpeConnection.getConn());
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "closeCPEConnection", "Error closing connection to CPE - " + e + "\n" + Util.getStacktrace(e));
			throw new RuntimeException("Error closing connection to CPE - " + e, e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "closeCPEConnection", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	// Returns the PE connection points of the CPE domain.
	public static PEConnectionPoints getPEConnectionPoints(ILog debug, CPEConnection cpeConnection) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getConnectionPoints", "> Entering");
		}
		// Filled entry by entry inside the try. Unlike the storage readers below, this method
		// rethrows a failure instead of reporting it on the wrapper.
		PEConnectionPoints result = new PEConnectionPoints();
		try {
			// Connection points belong to the domain, so a connection from connectToCPEDomain
			// without an object store is enough here.
			PEConnectionPointSet connectionPoints = cpeConnection.getDomain().get_PEConnectionPoints();
			// Each point is handed to the wrapper in the iteration order of the domain's set.
			for (Iterator<PEConnectionPoint> iter = connectionPoints.iterator(); iter.hasNext(); ) {
				result.addPEConnectionPoint(iter.next());
			}
			return result;
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getConnectionPoints", "Error getting connection points - " + e + "\n" + Util.getStacktrace(e));
			throw new RuntimeException("Error getting connection points - " + e, e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getConnectionPoints", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	// Creates a new object store instance on the data source refered by the given CmDatabaseConnection object
	public static void createObjectStoreInstance(ILog debug, CPEConnection cpeConnection, String[] adminNames, String[] userNames, CmDatabaseConnection dbConn, String objStoreName) throws Exception {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createObjectStoreInstance", "> Entering");
		}
		// There is no catch. Any failure of the factory call or the save propagates through the
		// declared throws Exception, and finally only guarantees the exit log.
		try {
			ObjectStore objStore = null;
			// The admin and user name arrays go straight to the factory call together with the
			// domain. The new store does not exist on the server until save.
			objStore = Factory.ObjectStore.createInstance(cpeConnection.getDomain(), adminNames, userNames);
			objStore.set_DisplayName(objStoreName);
			// Display name and symbolic name are both set to objStoreName, so
			// connectToCPEObjectStore later finds the store under that same name.
			objStore.set_SymbolicName(objStoreName);
			objStore.set_DatabaseConnection(dbConn);
			// save with REFRESH creates the store and reloads its properties, so get_Name in the
			// log below shows the server's value.
			objStore.save(RefreshMode.REFRESH);
			if (isFineLoggable) {
				debug.log(LogLevel.FINEST, CLASSNAME, "createObjectStoreInstance", "Created object store '" + objStore.get_Name() + "'");
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "createObjectStoreInstance", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	// Retrieves the storage policies.
	public static StoragePolicies getStoragePolicies(ILog debug, CPEConnection cpeConnection) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getStoragePolicies", "> Entering");
		}
		// Created before the try so the catch can attach an error and still return the policies
		// collected before the failure; the method never throws.
		StoragePolicies storagePolicies = new StoragePolicies();
		try {
			if (isFinestLoggable) {
				debug.log(LogLevel.FINEST, CLASSNAME, "getStoragePolicies", "------ Object Store - Storage Policies ------");
			}
			// Reads the policies of the object store attached to the connection, so the connection
			// must come from connectToCPEObjectStore.
			StoragePolicySet sps = cpeConnection.getObjStore().get_StoragePolicies();
			Iterator<StoragePolicy> itsps = sps.iterator();
			while (itsps.hasNext()) {
				StoragePolicy policy = itsps.next();
				storagePolicies.addStoragePolicy(policy);
				// Detailed logging, including a walk over every storage area of each policy,
				// happens only at FINEST. The policies are collected at any log level.
				if (isFinestLoggable) {
					debug.log(LogLevel.FINEST, CLASSNAME, "getStoragePolicies",
							"Name='" + policy.get_Name() + 
							"', Display name='" + policy.get_DisplayName() +  
							"', Owner='" + policy.get_Owner() + 
							"', FilterExpression='" + policy.get_FilterExpression() + 
							"', Id='" + policy.get_Id() + 
							"', Creator='" + policy.get_Creator() + 
							"', Created='" + policy.get_DateCreated() + 
							"', Last modifier='" + policy.get_LastModifier() + 
							"', Last modified " + policy.get_DateLastModified() +
							"', Storage areas:");
					// Each policy's storage areas are read only to be logged; this inner walk adds
					// nothing to the result.
					StorageAreaSet sas = policy.get_StorageAreas();
					Iterator<StorageArea> itsas = sas.iterator();
					while (itsas.hasNext()) {
						StorageArea sa = itsas.next();
						debug.log(LogLevel.FINEST, CLASSNAME, "getStoragePolicies",
								"Display Name='" + sa.get_DisplayName() +  
								"', Owner='" + sa.get_Owner() + 
								"', Id='" + sa.get_Id() + 
								"', Creator='" + sa.get_Creator() + 
								"', Created='" + sa.get_DateCreated() + 
								"', Last modifier='" + sa.get_LastModifier() + 
								"', Last modified " + sa.get_DateLastModified() +
								"'");
					}
				}
			}
			return storagePolicies;
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getStoragePolicies", "Error retrieving storage policies " + e + "\n" + Util.getStacktrace(e));
			// The wrapper carries both the error text and any policies added before the exception,
			// so callers should check for the error before using the list.
			storagePolicies.setError("Error retrieving storage policies " + e);
			return storagePolicies;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getStoragePolicies", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	// Retrieves the storage areas.
	public static StorageAreas getStorageAreas(ILog debug, CPEConnection cpeConnection) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getStorageAreas", "> Entering");
		}
		StorageAreas storageAreas = new StorageAreas();
		try {
			if (isFinestLoggable) {
				debug.log(LogLevel.FINEST, CLASSNAME, "getStorageAreas", "------ Object Store - Storage Areas ------");
			}
			// Storage areas come from the connection's object store and are added to the wrapper
			// in iteration order.
			StorageAreaSet sas = cpeConnection.getObjStore().get_StorageAreas();
			Iterator<StorageArea> itsas = sas.iterator();
			while (itsas.hasNext()) {
				StorageArea sa = itsas.next();
				storageAreas.addStorageArea(sa);
				if (isFinestLoggable) {
					// The label is for logging only. The order of the instanceof checks decides
					// it, starting with the advanced area type, and an area matching none of the
					// four types is logged with an empty label.
					String typeStr = "";
					if (sa instanceof CmAdvancedStorageArea) {
						typeStr = "Advanced Storage Area";
					}
					else if (sa instanceof DatabaseStorageArea) {
						typeStr = "Database Storage Area";
					}
					else if (sa instanceof FileStorageArea) {
						typeStr = "File Storage Area";
					}
					else if (sa instanceof FixedStorageArea) {
						typeStr = "Fixed Storage Area";
					}
					debug.log(LogLevel.FINEST, CLASSNAME, "getStorageAreas",
							"Display Name='" + sa.get_DisplayName() + "' (" + typeStr + 
							"), Owner='" + sa.get_Owner() + 
							"', Id='" + sa.get_Id() + 
							"', Creator='" + sa.get_Creator() + 
							"', Created='" + sa.get_DateCreated() + 
							"', Last modifier='" + sa.get_LastModifier() + 
							"', Last modified='" + sa.get_DateLastModified() +
							"'");
				}
			}
			return storageAreas;
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getStorageAreas", "Error retrieving storage areas " + e + "\n" + Util.getStacktrace(e));
			storageAreas.setError("Error retrieving storage areas " + e);
			return storageAreas;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getStorageAreas", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	// Retrieves the text search affinity groups.
	public static AffinityGroups getAffinityGroups(ILog debug, CPEConnection cpeConnection) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getAffinityGroups", "> Entering");
		}
		AffinityGroups affinityGroups = new AffinityGroups();
		try {
			if (isFinestLoggable) {
				debug.log(LogLevel.FINEST, CLASSNAME, "getAffinityGroups", "------ Domain - Text Search Affinity Groups ------");
			}
			// Affinity groups belong to the domain, not to the object store, so this works on a
			// domain-only connection. createIndexArea calls it to pick the group for a new index
			// area.
			CmTextSearchAffinityGroupSet tags = cpeConnection.getDomain().get_TextSearchAffinityGroups();
			Iterator<CmTextSearchAffinityGroup> itags = tags.iterator();
			while (itags.hasNext()) {
				CmTextSearchAffinityGroup affinityGroup = itags.next();
				affinityGroups.addAffinityGroup(affinityGroup);
				if (isFinestLoggable) {
					debug.log(LogLevel.FINEST, CLASSNAME, "getAffinityGroups",
							"Display name='" + affinityGroup.get_DisplayName() + 
							"', Descriptive text='" + affinityGroup.get_DescriptiveText() + 
							"', Id='" + affinityGroup.get_Id() + 
							"', Creator='" + affinityGroup.get_Creator() + 
							"', Created='" + affinityGroup.get_DateCreated() + 
							"', Last modifier='" + affinityGroup.get_LastModifier() + 
							"', Last modified " + affinityGroup.get_DateLastModified() +
							"'");
				}
			}
			return affinityGroups;
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getAffinityGroups", "Error retrieving text search affinity groups " + e + "\n" + Util.getStacktrace(e));
			// The method never throws; failures are reported through setError on the returned
			// wrapper, which may also hold groups read before the failure.
			affinityGroups.setError("Error retrieving text search affinity groups " + e);
			return affinityGroups;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getAffinityGroups", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	/**
	 * Returns the root directory path of the first text search index area in any object store of
	 * the domain, taking stores and areas in the order the API lists them. Returns null both when
	 * there is none and when an error occurs, so a caller cannot tell the two cases apart from the
	 * value.
	 */
	public static String findIndexAreaRootFolderFromExistingIndexAreas(ILog debug, CPEConnection cpeConnection) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "findIndexAreaRootFolderFromExistingIndexAreas", "> Entering");
		}
		try {
			Domain domain = cpeConnection.getDomain();
			// The search covers every object store of the domain, not only the one attached to the
			// connection.
			ObjectStoreSet oss = domain.get_ObjectStores();
			Iterator<ObjectStore> ioss = oss.iterator();
			while (ioss.hasNext()) {
				ObjectStore objectStore = ioss.next();
				if (finest)
					debug.log(LogLevel.FINEST, CLASSNAME, "findIndexAreaRootFolderFromExistingIndexAreas", "------ Object Store - Index Areas ------");

				IndexAreaSet ias = objectStore.get_IndexAreas();
				Iterator<IndexArea> itias = ias.iterator();
				while (itias.hasNext()) {
					IndexArea indexArea = itias.next();
					// Other index area types are skipped, since only a CmTextSearchIndexArea is
					// cast and has a root directory path to return.
					if (indexArea instanceof CmTextSearchIndexArea) {

						CmTextSearchIndexArea textSearchIndexArea = (CmTextSearchIndexArea) indexArea;
						if (finest)
							debug.log(LogLevel.FINEST, CLASSNAME, "getIndexAreas", "" + "Name='" + textSearchIndexArea.get_Name() + "'" + ", Display name='"
									+ textSearchIndexArea.get_DisplayName() + "'" + ", Root directory='" + textSearchIndexArea.get_RootDirectoryPath() + "'" + ", Id='"
									+ textSearchIndexArea.get_Id() + "'" + ", Creator='" + textSearchIndexArea.get_Creator() + "'" + ", Created='"
									+ textSearchIndexArea.get_DateCreated() + "'" + ", Last modifier='" + textSearchIndexArea.get_LastModifier() + "'"
									+ ", Last modified " + textSearchIndexArea.get_DateLastModified() + "'");
						// Returns on the first match; the finally block still logs the exit with
						// the elapsed time.
						return textSearchIndexArea.get_RootDirectoryPath();
					}
				}

			}
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "findIndexAreaRootFolderFromExistingIndexAreas", "Error determining root path " + e + "\n" + Util.getStacktrace(e));
			return null;
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "findIndexAreaRootFolderFromExistingIndexAreas", d, "< Exiting");
			}
		}
		// Reached when the loops finish without finding any text search index area.
		return null;
	}

	/**
	 * Collects the text search index areas of the connection's object store and logs each at
	 * FINEST, leaving out other index area types. Errors go on the returned wrapper, which may
	 * then also hold areas added before the failure.
	 */
	public static IndexAreas getIndexAreas(ILog debug, CPEConnection cpeConnection) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "getIndexAreas", "> Entering");
		}
		IndexAreas indexAreas = new IndexAreas();
		try {
			if (finest)
				debug.log(LogLevel.FINEST, CLASSNAME, "getIndexAreas", "------ Object Store - Index Areas ------");

			IndexAreaSet ias = cpeConnection.getObjStore().get_IndexAreas();
			Iterator<IndexArea> itias = ias.iterator();
			while (itias.hasNext()) {
				IndexArea indexArea = itias.next();
				if (indexArea instanceof CmTextSearchIndexArea) {

					CmTextSearchIndexArea textSearchIndexArea = (CmTextSearchIndexArea) indexArea;
					// Only the cast CmTextSearchIndexArea is stored in the wrapper.
					indexAreas.addIndexAreas(textSearchIndexArea);
					if (finest)
						debug.log(LogLevel.FINEST, CLASSNAME, "getIndexAreas", "" + "Name='" + textSearchIndexArea.get_Name() + "'" + ", Display name='"
								+ textSearchIndexArea.get_DisplayName() + "'" + ", Root directory='" + textSearchIndexArea.get_RootDirectoryPath() + "'" + ", Id='"
								+ textSearchIndexArea.get_Id() + "'" + ", Creator='" + textSearchIndexArea.get_Creator() + "'" + ", Created='"
								+ textSearchIndexArea.get_DateCreated() + "'" + ", Last modifier='" + textSearchIndexArea.get_LastModifier() + "'"
								+ ", Last modified " + textSearchIndexArea.get_DateLastModified() + "'");
				}
			}
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getIndexAreas", "Error retrieving index areas " + e + "\n" + Util.getStacktrace(e));
			indexAreas.setError("Error retrieving index areas " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "getIndexAreas", d, "< Exiting");
			}
		}
		return indexAreas;
	}

	/**
	 * Creates and saves a text search index area in the connection's object store, attached to the
	 * domain's only affinity group and rooted at rootDirectoryPath. The result holds the saved
	 * area or an error; the method never throws.
	 */
	public static IndexAreaCreationResult createIndexArea(ILog debug, CPEConnection cpeConnection, String indexAreaName, String rootDirectoryPath) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "createIndexArea", "> Entering");
		}
		IndexAreaCreationResult res = new IndexAreaCreationResult();
		try {
			//  Only a domain with a single affinity group is supported
			AffinityGroups affinityGroups = getAffinityGroups(debug, cpeConnection);
			// Any domain for which hasSingleAffinityGroup is false is rejected before an index
			// area object is built, so nothing has to be undone.
			if (!affinityGroups.hasSingleAffinityGroup()) {
				res.setError("Domain has multiple text search affinity groups defined which is not supported by this method");
				return res;
			}
			// Create an instance of a CmTextSearchIndexArea object
			CmTextSearchIndexArea indexArea = Factory.CmTextSearchIndexArea.createInstance(cpeConnection.getObjStore());
			// Set the display name of the index area
			indexArea.set_DisplayName(indexAreaName);
			// The group returned by getSingleAffinityGroup is used both for the area and for the
			// log line below.
			indexArea.set_AffinityGroup(affinityGroups.getSingleAffinityGroup());
			// The root path is passed on as given; it is not checked or normalized here.
			indexArea.set_RootDirectoryPath(rootDirectoryPath);
			if (finest)
				debug.log(LogLevel.FINEST, CLASSNAME, "createIndexArea", "Affinity group '" + affinityGroups.getSingleAffinityGroup().get_DisplayName() + "'");
			// Nothing reaches the server until this save, so an exception before it leaves the
			// object store unchanged.
			indexArea.save(RefreshMode.REFRESH);
			res.setIndexArea(indexArea);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "createIndexArea", "Error creating index area " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error creating index area " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "createIndexArea", d, "< Exiting");
			}
		}
		return res;
	}

	/**
	 * Deletes the given index area object and returns it in the result, or the error if the delete
	 * fails; the method never throws.
	 */
	public static IndexAreaDeletionResult deleteIndexArea(ILog debug, CPEConnection cpeConnection, CmTextSearchIndexArea indexArea) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "deleteIndexArea", "> Entering");
		}
		IndexAreaDeletionResult res = new IndexAreaDeletionResult();
		try {
			// delete only marks the object for deletion locally; the save that follows sends the
			// removal to the server.
			indexArea.delete();
			indexArea.save(RefreshMode.REFRESH);
			res.setIndexArea(indexArea);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "deleteIndexArea", "Error deleting index area " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error deleting index area " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "deleteIndexArea", d, "< Exiting");
			}
		}
		return res;
	}

	/**
	 * Creates a storage policy whose filter expression selects exactly one storage area by id, and
	 * returns it or an error in the result.
	 */
	public static StoragePolicyCreationResult createStoragePolicy(ILog debug, CPEConnection cpeConnection, String storagePolicyName, String description,
			StorageArea storageArea) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "createStoragePolicy", "> Entering");
		}

		StoragePolicyCreationResult res = new StoragePolicyCreationResult();
		try {
			// A null description falls back to the policy name, while an empty string is kept as
			// it is.
			if (description == null)
				description = storagePolicyName;
			StoragePolicy storagePolicy = Factory.StoragePolicy.createInstance(cpeConnection.getObjStore());
			storagePolicy.set_DisplayName(storagePolicyName);
			storagePolicy.set_DescriptiveText(description);
			// The filter compares the Id property with the area's id in its printed braces form,
			// so an area whose id prints as {ABC} gives the filter Id = {ABC}.
			storagePolicy.set_FilterExpression("Id = " + storageArea.get_Id().toString());
			if (finest)
				debug.log(LogLevel.FINEST, CLASSNAME, "createStoragePolicy", "Filter criteria 'Id = " + storageArea.get_Id().toString() + "'");
			// save with REFRESH creates the policy and reloads it, so the result holds the
			// server's copy including its new id.
			storagePolicy.save(RefreshMode.REFRESH);
			res.setStoragePolicy(storagePolicy);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "createStoragePolicy", "Error creating storage policy " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error creating storage policy " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "createStoragePolicy", d, "< Exiting");
			}
		}
		return res;
	}

	/**
	 * Deletes the given storage policy. Only RuntimeException is caught, which includes the API's
	 * EngineRuntimeException; the result holds the deleted object or the error.
	 */
	public static StoragePolicyDeletionResult deleteStoragePolicy(ILog debug, CPEConnection cpeConnection, StoragePolicy storagePolicy) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "deleteStoragePolicy", "> Entering");
		}
		StoragePolicyDeletionResult res = new StoragePolicyDeletionResult();
		try {
			storagePolicy.delete();
			storagePolicy.save(RefreshMode.REFRESH);
			res.setStoragePolicy(storagePolicy);
		} catch (RuntimeException e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "deleteStoragePolicy", "Error deleting storage policy " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error deleting storage policy " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "deleteStoragePolicy", d, "< Exiting");
			}
		}
		return res;
	}

	/**
	 * Reads every choice list of the connection's object store into the wrapper and logs the main
	 * attributes of each at FINEST. Failures go to setError and the method never throws.
	 */
	public static ChoiceLists getChoiceLists(ILog debug, CPEConnection cpeConnection) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "getChoiceList", "> Entering");
		}

		ChoiceLists choiceListsResult = new ChoiceLists();
		try {
			if (finest)
				debug.log(LogLevel.FINEST, CLASSNAME, "getChoiceList", "------ Object Store - Choice Lists ------");

			ChoiceListSet choiceLists = cpeConnection.getObjStore().get_ChoiceLists();
			Iterator<ChoiceList> itcls = choiceLists.iterator();
			while (itcls.hasNext()) {
				ChoiceList choiceList = itcls.next();
				choiceListsResult.addChoiceList(choiceList);
				if (finest)
					debug.log(LogLevel.FINEST, CLASSNAME, "getChoiceLists", "Name='" + choiceList.get_Name() + "'" + ", Display name='" + choiceList.get_DisplayName() + "'"
							+ ", Descriptive text='" + choiceList.get_DescriptiveText() + "'" + ", Id='" + choiceList.get_Id() + "'" + ", Owner='" + choiceList.get_Owner()
							+ "'" + ", Creator='" + choiceList.get_Creator() + "'" + ", Created='" + choiceList.get_DateCreated() + "'" + ", Last modifier='"
							+ choiceList.get_LastModifier() + "'" + ", Last modified='" + choiceList.get_DateLastModified() + "'" + ", Data type='"
							+ CHOICELISTDATATYPE.parse(choiceList.get_DataType()) + "'" + ", HasHierarchy='" + choiceList.get_HasHierarchy() + "'");
			}
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getChoiceList", "Error retrieving choice lists - " + e + "\n" + Util.getStacktrace(e));
			choiceListsResult.setError("Error retrieving choice lists - " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "getChoiceList", d, "< Exiting");
			}
		}
		return choiceListsResult;
	}

	/**
	 * Builds the choice list from the definition for the connection's object store and saves it;
	 * the result holds the saved list or the error message.
	 */
	public static ChoiceListCreationResult createChoiceList(ILog debug, CPEConnection cpeConnection, ChoiceListDefinition choiceListDefinition) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		long st = System.currentTimeMillis();

		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "createChoiceList", "> Entering");
		}
		ChoiceListCreationResult res = new ChoiceListCreationResult();
		try {
			// getChoiceList builds the object for this store; it becomes persistent only with the
			// save below.
			ChoiceList choiceList = choiceListDefinition.getChoiceList(cpeConnection.getObjStore());
			choiceList.save(RefreshMode.REFRESH);

			res.setChoiceList(choiceList);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "createChoiceList", "Error creating choice list " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error creating choice list " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "createChoiceList", d, "< Exiting");
			}
		}
		return res;
	}

	/**
	 * Deletes the given choice list with a delete and save pair. Only runtime exceptions are
	 * caught and turned into an error result.
	 */
	public static ChoiceListDeletionResult deleteChoiceList(ILog debug, CPEConnection cpeConnection, ChoiceList choiceList) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "deleteChoiceList", "> Entering");
		}
		ChoiceListDeletionResult res = new ChoiceListDeletionResult();
		try {
			choiceList.delete();
			choiceList.save(RefreshMode.REFRESH);
			res.setChoiceList(choiceList);
		} catch (RuntimeException e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "deletePropertyTemplate", "Error deleting choice list " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error deleting choice list " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "deleteChoiceList", d, "< Exiting");
			}
		}
		return res;
	}
	
	/** 
	 * get the property templates of the object store
	 * @param debug logger
	 * @param cpeConnection the cpe connection
	 * @return the property templates of the object store
	 */
	public static PropertyTemplates getPropertyTemplates(ILog debug, CPEConnection cpeConnection) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		
		final long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "getPropertyTemplates", "> Entering");
		
		// Filled during the loop. On failure it holds the templates read so far plus the error, so
		// the caller has to check for the error.
		PropertyTemplates propertyTemplates = new PropertyTemplates();
		
		try {
			if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "getPropertyTemplates", "------ Object Store - Property Templates ------");
			// Templates are read from the object store attached to the connection.
			PropertyTemplateSet propTemplates = cpeConnection.getObjStore().get_PropertyTemplates();
			Iterator<PropertyTemplate> itps = propTemplates.iterator();
			while(itps.hasNext()) {
				PropertyTemplate propTemplate = itps.next();
				
				propertyTemplates.addPropertyTemplate(propTemplate);
				// The FINEST line lists the template's identity, audit fields, data type,
				// cardinality and flags, with data type and cardinality turned into labels by
				// their parse methods.
				if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "getPropertyTemplates", new StringBuilder()
						.append("Name='").append(propTemplate.get_Name())
						.append("', Display name='").append(propTemplate.get_DisplayName())
						.append("', Symbolic name='").append(propTemplate.get_SymbolicName())
						.append("', Descriptive text='").append(propTemplate.get_DescriptiveText())
						.append("', Id='").append(propTemplate.get_Id())
						.append("', Owner='").append(propTemplate.get_Owner())
						.append("', Creator='").append(propTemplate.get_Creator())
						.append("', Created='").append(propTemplate.get_DateCreated())
						.append("', Last modifier='").append(propTemplate.get_LastModifier())
						.append("', Last modified='").append(propTemplate.get_DateLastModified())
						.append("', Data type='").append(PROPERTYDATATYPE.parse(propTemplate.get_DataType()))
						.append("', Cardinality='").append(PROPERTYCARDINALITY.parse(propTemplate.get_Cardinality()))
						.append("', Required='").append(propTemplate.get_IsValueRequired())
						.append("', Hidden='").append(propTemplate.get_IsHidden())
						.append("'")
						.toString());
			}
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getPropertyTemplates", new StringBuilder()
					.append("Error retrieving property templates ").append(e).append("\n")
					.append(Util.getStacktrace(e))
					.toString());
			propertyTemplates.setError(new StringBuilder("Error retrieving property templates ").append(e).toString());
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "getPropertyTemplates", System.currentTimeMillis() - start, "< Exiting");
		}
		return propertyTemplates;
	}
	
	/** 
	 * create property template
	 * 
	 * @param debug  the logger
	 * @param cpeConnection  the cpe connection
	 * @param name  the name of the property template
	 * @param symbolicName  the symbolic name of the property template
	 * @param description  the description of the property template
	 * @param dataType  the data type of the property template 
	 * @param cardinality  the cardinality of the property template
	 * @param additionalProps  additional properties of the property template
	 * @return the result holding the created property template or the error
	 */
	public static PropertyTemplateCreationResult createPropertyTemplate(
			ILog debug, CPEConnection cpeConnection, 
			String name,
			String symbolicName,
			String description,
			PROPERTYDATATYPE dataType,
			PROPERTYCARDINALITY cardinality,
			Map<String,Object> additionalProps) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createPropertyTemplate", "> Entering");
		
		PropertyTemplateCreationResult result = new PropertyTemplateCreationResult();
		// All FINEST details of one template are gathered in this buffer and written as a single
		// log line just before the save.
		StringBuilder finestDebug = new StringBuilder();
		try {
			// Stays null if dataType reaches the default branch. The first use of it below then
			// throws, and the catch turns that into an error result. additionalProps must not be
			// null either.
			PropertyTemplate template = null;
			
			// general data type dependent properties
			switch (dataType) {
				// Each case creates the typed template and applies only the optional keys that
				// belong to that type. Values are cast to the Java type each setter expects, so an
				// Integer given as MinimumValue for FLOAT fails with a ClassCastException and ends
				// in an error result.
				case BINARY:
					PropertyTemplateBinary binaryPropTemplate = Factory.PropertyTemplateBinary.createInstance(cpeConnection.getObjStore());
					template = binaryPropTemplate;
					if (isFinestLoggable) {
						finestDebug.append("Creating binary property template");
					}
					// MaximumLength is read as an Integer for binary templates; an absent key
					// leaves the attribute unset.
					if (additionalProps.containsKey("MaximumLength")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting maximum length '").append(additionalProps.get("MaximumLength")).append("'").toString());
						binaryPropTemplate.set_MaximumLengthBinary((Integer) additionalProps.get("MaximumLength"));
					}
					if (additionalProps.containsKey("IsReadProtected")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting is read protected '").append(additionalProps.get("IsReadProtected")).append("'").toString());
						binaryPropTemplate.set_IsReadProtected((Boolean) additionalProps.get("IsReadProtected"));
					}
					break;
				case BOOLEAN:
					PropertyTemplateBoolean booleanPropTemplate = Factory.PropertyTemplateBoolean.createInstance(cpeConnection.getObjStore());
					template = booleanPropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating boolean property template");
					// Only PropertyDefault is applied for boolean templates, and it must be a
					// Boolean.
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder("Setting property default protected '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						booleanPropTemplate.set_PropertyDefaultBoolean((Boolean) additionalProps.get("PropertyDefault"));
					}
					break;
				case DATE:
					PropertyTemplateDateTime datePropTemplate = Factory.PropertyTemplateDateTime.createInstance(cpeConnection.getObjStore());
					template = datePropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating date property template");
					// Date bounds and the date default must be java.util.Date values; IsDateOnly
					// must be a Boolean.
					if (additionalProps.containsKey("IsDateOnly")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting is date only '").append(additionalProps.get("IsDateOnly")).append("'").toString());
						datePropTemplate.set_IsDateOnly((Boolean) additionalProps.get("IsDateOnly"));
					}
					if (additionalProps.containsKey("MinimumValue")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting minimum value '").append(additionalProps.get("MinimumValue")).append("'").toString());
						datePropTemplate.set_PropertyMinimumDateTime((Date) additionalProps.get("MinimumValue"));
					}
					if (additionalProps.containsKey("MaximumValue")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting maximum value '").append(additionalProps.get("MaximumValue")).append("'").toString());
						datePropTemplate.set_PropertyMaximumDateTime((Date) additionalProps.get("MaximumValue"));
					}
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						datePropTemplate.set_PropertyDefaultDateTime((Date) additionalProps.get("PropertyDefault"));
					}
					break;
				case FLOAT:
					PropertyTemplateFloat64 floatPropTemplate = Factory.PropertyTemplateFloat64.createInstance(cpeConnection.getObjStore());
					template = floatPropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating float property template");
					if (additionalProps.containsKey("MinimumValue")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting minimum value '").append(additionalProps.get("MinimumValue")).append("'").toString());
						// Float bounds and the float default must be Double values.
						floatPropTemplate.set_PropertyMinimumFloat64((Double) additionalProps.get("MinimumValue"));
					}
					if (additionalProps.containsKey("MaximumValue")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting maximum value '").append(additionalProps.get("MaximumValue")).append("'").toString());
						floatPropTemplate.set_PropertyMaximumFloat64((Double) additionalProps.get("MaximumValue"));
					}
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						floatPropTemplate.set_PropertyDefaultFloat64((Double) additionalProps.get("PropertyDefault"));
					}
					break;
				case ID:
					PropertyTemplateId idPropTemplate = Factory.PropertyTemplateId.createInstance(cpeConnection.getObjStore());
					template = idPropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating id property template");
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						// The ID default comes in as a string and is parsed into an Id here, so an
						// unparsable string throws and ends in an error result.
						idPropTemplate.set_PropertyDefaultId(new Id((String) additionalProps.get("PropertyDefault")));
					}
					break;
				case INTEGER:
					PropertyTemplateInteger32 integerPropTemplate = Factory.PropertyTemplateInteger32.createInstance(cpeConnection.getObjStore());
					template = integerPropTemplate;
					if (isFineLoggable) finestDebug.append("Creating integer property template");
					if (additionalProps.containsKey("MinimumValue")) {
						if (isFineLoggable) finestDebug.append(new StringBuilder(", Setting minimum value '").append(additionalProps.get("MinimumValue")).append("'").toString());
						// Integer bounds and the integer default must be Integer values. The
						// choice list must be a ChoiceList object, not its name.
						integerPropTemplate.set_PropertyMinimumInteger32((Integer) additionalProps.get("MinimumValue"));
					}
					if (additionalProps.containsKey("MaximumValue")) {
						if (isFineLoggable) finestDebug.append(new StringBuilder(", Setting maximum value '").append(additionalProps.get("MaximumValue")).append("'").toString());
						integerPropTemplate.set_PropertyMaximumInteger32((Integer) additionalProps.get("MaximumValue"));
					}
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						integerPropTemplate.set_PropertyDefaultInteger32((Integer) additionalProps.get("PropertyDefault"));
					}
					if (additionalProps.containsKey("ChoiceList")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting choice list '").append(((ChoiceList) additionalProps.get("ChoiceList")).get_DisplayName()).append("'").toString());
						integerPropTemplate.set_ChoiceList((ChoiceList) additionalProps.get("ChoiceList"));
					}
					break;
				case OBJECT:
					// Object templates take no optional keys from additionalProps in this method.
					PropertyTemplateObject objectPropTemplate = Factory.PropertyTemplateObject.createInstance(cpeConnection.getObjStore());
					template = objectPropTemplate;
					
					if (isFinestLoggable) {
						finestDebug.append("Creating object property template");
						if (isFinestLoggable) {
							finestDebug.append("Creating binary property template");
						}
					}
					
					break;
				case STRING:
					PropertyTemplateString stringPropTemplate = Factory.PropertyTemplateString.createInstance(cpeConnection.getObjStore());
					template = stringPropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating string property template");
					if (additionalProps.containsKey("MaximumLength")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting MaximumLength '").append(additionalProps.get("MaximumLength")).append("'").toString());
						// For strings, MaximumLength and PropertyDefault go to their string
						// setters and UseLongColumn goes to set_UsesLongColumn. ChoiceList must be
						// a ChoiceList object.
						stringPropTemplate.set_MaximumLengthString((Integer) additionalProps.get("MaximumLength"));
					}
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						stringPropTemplate.set_PropertyDefaultString((String) additionalProps.get("PropertyDefault"));
					}
					if (additionalProps.containsKey("UseLongColumn")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting use long column '").append(additionalProps.get("UseLongColumn")).append("'").toString());
						stringPropTemplate.set_UsesLongColumn((Boolean) additionalProps.get("UseLongColumn"));
					}
					if (additionalProps.containsKey("ChoiceList")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting choice list '").append(((ChoiceList) additionalProps.get("ChoiceList")).get_DisplayName()).append("'").toString());
						stringPropTemplate.set_ChoiceList((ChoiceList) additionalProps.get("ChoiceList"));
					}
					break;
				default:
					break;
			}
			
			// general properties
			if (additionalProps.containsKey("IsValueRequired")) {
				if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting is value required '").append(additionalProps.get("IsValueRequired")).append("'").toString());
				// IsValueRequired is the one optional key applied to every data type, after the
				// type-specific keys.
				template.set_IsValueRequired((Boolean) additionalProps.get("IsValueRequired"));
			}
			
			// set localized name
			LocalizedStringList localizedNameStringList = Factory.LocalizedString.createList();
			// Display name and description are each a list with one localized string in the object
			// store's own locale, read through get_LocaleName.
			LocalizedString localizedNameString = Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
			localizedNameString.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
			localizedNameString.set_LocalizedText(name);
			localizedNameStringList.add(localizedNameString);
			template.set_DisplayNames(localizedNameStringList);
			
			// set localized description
			LocalizedStringList localizedDescriptionStringList = Factory.LocalizedString.createList();
			LocalizedString localizedDescriptionString = Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
			localizedDescriptionString.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
			// A null or blank description falls back to name, so the template always gets a
			// descriptive text.
			if (description==null || description.trim().length()==0) description = name;
			localizedDescriptionString.set_LocalizedText(description);
			localizedDescriptionStringList.add(localizedDescriptionString);
			template.set_DescriptiveTexts(localizedDescriptionStringList);

			if (isFinestLoggable) finestDebug.append(" - SymbolicName '").append(symbolicName).append("', name '").append(name).append("', description '").append(description).append("', cardinality '").append(cardinality).append("', dataType '").append(dataType).append("'");
			// getCardinality maps the local enum value to the API cardinality value.
			template.set_Cardinality(cardinality.getCardinality());
			template.set_SymbolicName(symbolicName);
			// Single-valued templates always get RequiresUniqueElements false, whatever
			// additionalProps says. Other cardinalities set the flag only when the key is present.
			if (cardinality == PROPERTYCARDINALITY.SINGLE) {
				if (isFinestLoggable) finestDebug.append(", Setting required unique elements 'false'");
				template.set_RequiresUniqueElements(false);
			} else if (additionalProps.containsKey("RequiresUniqueElements")) {
				if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting required unique elements '").append(additionalProps.get("RequiresUniqueElements")).append("'").toString());
				template.set_RequiresUniqueElements((Boolean) additionalProps.get("RequiresUniqueElements"));
			}
			
			if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "createPropertyTemplate", finestDebug.toString());
			
			// save property
			template.save(RefreshMode.REFRESH);
			
			// Reached only after a successful save, so the result holds the persisted template.
			result.setPropertyTemplate(template);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "createPropertyTemplate", new StringBuilder()
					.append("Error creating property template ").append(e).append("\n")
					.append(Util.getStacktrace(e))
					.toString());
			result.setError(new StringBuilder("Error creating property template ").append(e).toString());
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createPropertyTemplate", System.currentTimeMillis() - start, "< Exiting");
		}
		return result;
	}
	
	/** 
	 * delete property template
	 * 
	 * @param debug  the logger
	 * @param cpeConnection  the cpe connection
	 * @param propertyTemplate  the property template to delete
	 * @return the result of the deletion operation
	 */
	public static PropertyTemplateDeletionResult deletePropertyTemplate(
			ILog debug, CPEConnection cpeConnection, 
			PropertyTemplate propertyTemplate) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "deletePropertyTemplate", "> Entering");
		
		PropertyTemplateDeletionResult result = new PropertyTemplateDeletionResult();
		
		try {
			// Only RuntimeException is caught here. The deleted template is returned in the result
			// for reference.
			propertyTemplate.delete();
			propertyTemplate.save(RefreshMode.REFRESH);
			result.setPropertyTemplate(propertyTemplate);
		} catch (RuntimeException e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "deletePropertyTemplate", new StringBuilder()
					.append("Error deleting property template ").append(e).append("\n")
					.append(Util.getStacktrace(e))
					.toString());
			result.setError(new StringBuilder("Error deleting property template ").append(e).toString());
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "deletePropertyTemplate", System.currentTimeMillis() - start, "< Exiting");
		}
		return result;
	}	
		
	/**
	 * Gets an existing class definition.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param symbolicName the symbolic name
	 * 
	 * @return the result
	 */
	static public ClassDefinitionSearchResult getClassDefinition(ILog debug, CPEConnection cpeConnection, String symbolicName) 
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "getClassDefinition", "> Entering");

		ClassDefinitionSearchResult classDefinitionSearchResult = new ClassDefinitionSearchResult();

		try
		{
			// Fetches the class by symbolic name from the connection's object store, with no
			// property filter.
			ClassDefinition objClassDef 	= 
					com.filenet.api.core.Factory.ClassDefinition.fetchInstance(cpeConnection.getObjStore(), symbolicName, null);	

			classDefinitionSearchResult.setClassDefinitiony(objClassDef);
		}
		catch (EngineRuntimeException e)
		{				
			// Both error ids are treated as the class not existing: the result gets an
			// informational message and no error. Callers therefore test getClassDefinition for
			// null, as isPersistentTextExtractEnabled does.
			if ("FNRCE0051".equals(e.getExceptionCode().getErrorId()) || "FNRCE0002".equals(e.getExceptionCode().getErrorId()))
			{
				debug.log(LogLevel.FINE, CLASSNAME, "getClassDefinition", "Class definition for symbolic name '" + symbolicName + "' not found");	
				classDefinitionSearchResult.addMsg("Class definition for symbolic name '" + symbolicName + "' not found");
			}
			else
			{
				// Other engine errors become an error result and are logged without the stack
				// trace.
				debug.log(LogLevel.SEVERE, CLASSNAME, "getClassDefinition", "Error retrieving class definition " + e);
				classDefinitionSearchResult.setError("Error retrieving class definition " + e);
			}
		}
		catch (Exception e)
		{
			// Non-engine exceptions are logged with their stack trace and reported as an error
			// result.
			debug.log(LogLevel.SEVERE, CLASSNAME, "getClassDefinition", "Error retrieving class definition " + e + "\n" + Util.getStacktrace(e));
			classDefinitionSearchResult.setError("Error retrieving class definition " + e);
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "getClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}

		return classDefinitionSearchResult;
	}
	
	/**
	 * Updates the IsCBREnabled flag of the class held by classDef and saves only when that value
	 * changes. With isCBREnabled null nothing is written, and the result still carries the class
	 * without the modified flag set.
	 */
	static public IClassDefinitionResult  modifyClassDefinition(ILog debug, CPEConnection cpeConnection, 	
			IClassDefinitionResult classDef, Boolean isCBREnabled)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyClassDefinition", "> Entering");

		ClassDefinitionUpdateResult classDefinitionModificationResult = new ClassDefinitionUpdateResult();
		
		try
		{
			ClassDefinition objClassDef = classDef.getClassDefinition();
			
			// Tracks whether any setting changed, so an unchanged class is not saved at all.
			boolean updated = false;
			if (isCBREnabled != null)
			{
				if (objClassDef.get_IsCBREnabled() != isCBREnabled)
				{
					objClassDef.set_IsCBREnabled(isCBREnabled);
					updated = true;
				}
			}
			if (updated)
			{
				objClassDef.save(RefreshMode.REFRESH);
				// The modified flag is set only after a successful save.
				classDefinitionModificationResult.setModified(true);
			}
			classDefinitionModificationResult.setClassDefinitiony(objClassDef);
		}
		catch (Exception e)
		{
			debug.log(LogLevel.SEVERE, CLASSNAME, "modifyClassDefinition", "Error creating class definition " + e + "\n" + Util.getStacktrace(e));
			classDefinitionModificationResult.setError("Error modifying class definition " + e);
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return classDefinitionModificationResult;
	}
	
	/**
	 * Creates a new class definition based on an existing base class.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param displayName the name of the subclass definition to be created
	 * @param symbolicName the symbolic name of the subclass definition to be created
	 * @param classDescription the description of the subclass definition to be created
	 * @param baseClass the base class definition
	 * @param isCBREnabled flag specifying if CBR shall be enabled
	 * @param propertyTemplates the property templates of the subclass definition to be created
	 * 
	 * @return the result
	 */
	static public IClassDefinitionResult  createClassDefinition(ILog debug, CPEConnection cpeConnection, String displayName, String symbolicName, 
			String classDescription, IClassDefinitionResult baseClass, 	boolean isCBREnabled, 
			List<PropertyTemplate> propertyTemplates
			)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createClassDefinition", "> Entering");
		
		// Typed as the interface so the same variable carries either the created class or the
		// error.
		IClassDefinitionResult classDefinitionCreationResult = new ClassDefinitionCreationResult();
			
		try
		{
			// createSubclass builds an unsaved subclass definition under the base class; it exists
			// on the server only after the save below.
			ClassDefinition objClassDefNew = baseClass.getClassDefinition().createSubclass();
						
			// The symbolic name is set as given, without any local check.
			objClassDefNew.set_SymbolicName(symbolicName);	
			
			// The display name goes in as a one-entry localized list in the object store's locale.
			LocalizedStringList displayNameLocalizedNameStringList = com.filenet.api.core.Factory.LocalizedString.createList();		                                		
			LocalizedString displayNameLocalizedStr = com.filenet.api.core.Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
			displayNameLocalizedStr.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
			displayNameLocalizedStr.set_LocalizedText(displayName);
			displayNameLocalizedNameStringList.add(displayNameLocalizedStr);
			objClassDefNew.set_DisplayNames(displayNameLocalizedNameStringList);

			//if no description is available, we take the display name as descriptionText of the classDefinition
			if (null == classDescription || classDescription.trim().length() == 0)
			{
				classDescription = displayName;
			}
			
			// The description, possibly the display name fallback, goes in the same way as the
			// display name.
			LocalizedStringList descriptionLocalizedNameStringList = com.filenet.api.core.Factory.LocalizedString.createList();		                                		
			LocalizedString descriptionLocalizedStr = com.filenet.api.core.Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
			descriptionLocalizedStr.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
			descriptionLocalizedStr.set_LocalizedText(classDescription);
			descriptionLocalizedNameStringList.add(descriptionLocalizedStr);
			objClassDefNew.set_DescriptiveTexts(descriptionLocalizedNameStringList);
			
			objClassDefNew.set_IsCBREnabled(isCBREnabled);
			
			// Starts from the property definitions the subclass already has from its base class
			// and appends one class property per template, in list order. propertyTemplates must
			// not be null.
			PropertyDefinitionList pdl = objClassDefNew.get_PropertyDefinitions();
			
			for (PropertyTemplate propertyTemplate: propertyTemplates)
			{
				pdl.add(propertyTemplate.createClassProperty());
			}
			
			// The extended list is set back on the subclass before the save.
			objClassDefNew.set_PropertyDefinitions(pdl);
			
			objClassDefNew.save(RefreshMode.REFRESH);
			// Reached only when the save succeeded, so the result holds the persisted subclass.
			classDefinitionCreationResult.setClassDefinitiony(objClassDefNew);
		}
		catch (Exception e)
		{
			debug.log(LogLevel.SEVERE, CLASSNAME, "createClassDefinition", "Error creating class definition " + e + "\n" + Util.getStacktrace(e));
			classDefinitionCreationResult.setError("Error creating class definition " + e);
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return classDefinitionCreationResult;
	}
	
	/**
	 * Deletes a class definition.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param classDefinition the class definition
	 * 
	 * @return the result
	 */
	static public ClassDefinitionDeletionResult  deleteClassDefinition(
			ILog debug, 
			CPEConnection cpeConnection, 
			ClassDefinition classDefinition)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "deleteClassDefinition", "> Entering");
		
		ClassDefinitionDeletionResult classDefinitionDeletionResult = new ClassDefinitionDeletionResult();
			
		try
		{			
			// delete marks the class for deletion and the save sends it. Only runtime exceptions
			// are caught.
			classDefinition.delete();
			
			classDefinition.save(RefreshMode.REFRESH);
			
			classDefinitionDeletionResult.setClassDefinitiony(classDefinition);
		}
		catch (RuntimeException e)
		{
			debug.log(LogLevel.SEVERE, CLASSNAME, "deleteClassDefinition", "Error deleting class definition " + e + "\n" + Util.getStacktrace(e));
			classDefinitionDeletionResult.setError("Error deleting class definition " + e);
		}

		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "deleteClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return classDefinitionDeletionResult;
	}
	
	/**
	 * create class definition.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param classDefinition class defintion definition
	 * 
	 * @return the result
	 */
	public static ClassDefinitionCreationResult createClassDefinition(ILog debug, CPEConnection cpeConnection, 
			ClassDefinitionDefinition classDefinition)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createClassDefinition", "> Entering");
		
		ClassDefinitionCreationResult result = new ClassDefinitionCreationResult();
		
		try
		{	        	
			// create class definition 	
			ClassDefinition _classDefinition = classDefinition.getClassDefinition(cpeConnection);
			// getClassDefinition builds the class for this connection; it becomes persistent with
			// this save.
			_classDefinition.save(RefreshMode.REFRESH);
			result.setClassDefinitiony(_classDefinition);
		}
		catch (Exception e) 
		{					
			debug.log(LogLevel.SEVERE, CLASSNAME, "createClassDefinition", "Error creating class defintion '" 
					+ classDefinition.getClassName()  + " - " + e + "\n" + Util.getStacktrace(e));
			// The error text carries the stack trace as well, unlike most result errors here.
			result.setError("Error creating class definition '" + classDefinition.getClassName()  + " - " + e + "\n" + Util.getStacktrace(e));
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		return result;
	}
	
	/**
	 * Saves the class definition held by the given class definition definition.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param classDefinitionDefinition class defintion definition
	 * 
	 * @return the result
	 */
	public static ClassDefinitionUpdateResult updateClassDefinition(ILog debug, CPEConnection cpeConnection, 
			ClassDefinitionDefinition classDefinitionDefinition)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "updateClassDefinition", "> Entering");
		
		ClassDefinitionUpdateResult result = new ClassDefinitionUpdateResult();

		try
		{	        	
			//update
			classDefinitionDefinition.getClassDefinition().save(RefreshMode.REFRESH);
			// Cleared only after a successful save, so a failed save leaves the definition marked
			// modified and it can be retried.
			classDefinitionDefinition.setModified(false);
			// On success the result always reports a modification, even if the held class had no
			// pending changes.
			result.setModified(true);
		}
		catch (Exception e) 
		{					
			debug.log(LogLevel.SEVERE, CLASSNAME, "updateClassDefinition", "Error updating class definition '" + classDefinitionDefinition.getClassName() + "' - " + e + "\n" + Util.getStacktrace(e));
			result.setError("Error updating subscription '" + classDefinitionDefinition.getClassName() + "' - " + e + "\n" + Util.getStacktrace(e));
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "updateClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return result;
	}
	
	/**
	 * Gets the default storage area.
	 * 
	 * @param classDefinition the class definition
	 * 
	 * @return the default storage area
	 */
	static public StorageArea getDefaultStorageArea(ClassDefinition classDefinition)
	{
		// Scans the class's property definitions for the object-valued one with symbolic name
		// StorageArea and returns its default value. Null means there is no such definition or it
		// has no default.
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while (iter.hasNext())
		{
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			// The name comparison is exact and case-sensitive, and only PropertyDefinitionObject
			// instances are considered.
			if (pd instanceof PropertyDefinitionObject && pd.get_SymbolicName().equals("StorageArea")) {
				PropertyDefinitionObject pdo = (PropertyDefinitionObject) pd;
				return (StorageArea) pdo.get_PropertyDefaultObject();
			}
		}
		return null;
	}	
	
	/**
	 * Sets the default storage area.
	 * 
	 * @param classDefinition the class definition
	 * @param storageArea the default storage area to set
	 */
	static public void setDefaultStorageArea(ClassDefinition classDefinition, StorageArea storageArea)
	{
		// Changes only the local class definition, so the caller must save it for the new default
		// to reach the server. Every matching definition is updated, not just the first.
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while (iter.hasNext())
		{
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			if (pd instanceof PropertyDefinitionObject && pd.get_SymbolicName().equals("StorageArea")) {
				PropertyDefinitionObject pdo = (PropertyDefinitionObject) pd;
				pdo.set_PropertyDefaultObject(storageArea);
			}
		}
	}
	
	/**
	 * Gets the default storage policy.
	 * 
	 * @param classDefinition the class definition
	 * 
	 * @return the default storage policy
	 */
	static public StoragePolicy getDefaultStoragePolicy(ClassDefinition classDefinition)
	{
		// Same lookup as getDefaultStorageArea, but for the StoragePolicy property definition; the
		// default is cast to StoragePolicy.
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while (iter.hasNext())
		{
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			if (pd instanceof PropertyDefinitionObject && pd.get_SymbolicName().equals("StoragePolicy")) {
				PropertyDefinitionObject pdo = (PropertyDefinitionObject) pd;
				return (StoragePolicy) pdo.get_PropertyDefaultObject();
			}
		}
		return null;
	}	

	/**
	 * Sets the default storage policy.
	 * 
	 * @param classDefinition the class definition
	 * @param storagePolicy the default storage policy to set
	 */
	static public void setDefaultStoragePolicy(ClassDefinition classDefinition, StoragePolicy storagePolicy)
	{
		// Sets the default object of the StoragePolicy property definition on the local class
		// only; nothing is saved here.
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while (iter.hasNext())
		{
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			if (pd instanceof PropertyDefinitionObject && pd.get_SymbolicName().equals("StoragePolicy")) {
				PropertyDefinitionObject pdo = (PropertyDefinitionObject) pd;
				pdo.set_PropertyDefaultObject(storagePolicy); 
			}
		}
	}
	
	/**
	 * Searches a particular folder.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param completeFolderName the complete folder name
	 * 
	 * @return the result
	 */
	static public FolderSearchResult searchFolder(ILog debug, CPEConnection cpeConnection, String completeFolderName)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "searchFolder", "> Entering");
		
		FolderSearchResult folderSearchResult = new FolderSearchResult();
		
		try
		{			
			// fetchInstance accepts either a path from the root, such as /Top/Sub, or an id
			// string.
			Folder folder = com.filenet.api.core.Factory.Folder.fetchInstance(cpeConnection.getObjStore(), completeFolderName, null);
			folderSearchResult.setFolder(folder);	
		}
		catch (EngineRuntimeException e)
		{		
			// Only the not-found code becomes an informational message. Other engine errors become
			// an error result and, unlike the generic case below, are not logged at SEVERE.
			if ("FNRCE0051".equals(e.getExceptionCode().getErrorId()))
			{
				if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "searchFolder", "Folder '" + completeFolderName + "' not found");
				folderSearchResult.addMsg("Folder '" + completeFolderName + "' not found");
			}
			else
			{
				folderSearchResult.setError("Error searching for folder '" + completeFolderName + "' " + e);	
			}
		}
		catch (Exception e)
		{
			debug.log(LogLevel.SEVERE, CLASSNAME, "searchFolder", "Error searching for folder " + e + "\n" + Util.getStacktrace(e));
			folderSearchResult.setError("Error searching for folder '" + completeFolderName + "' " + e);
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "searchFolder", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return folderSearchResult;
	}

  /**
   * Create a folder with given name and properties in given parent/container
   */
  public static FolderCreationResult createFolder(ILog debug, CPEConnection cpeConnection,
      String containerFolderPath, String folderName, IClassDefinitionResult folderBaseClass,
      Map<String, Object> properties) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "createFolder", "> Entering");
    }
    FolderCreationResult folderCreationResult = new FolderCreationResult();
    // Joins the container path and the name with exactly one slash: '/A' and 'B' give '/A/B', and
    // '/A/' and 'B' also give '/A/B'.
    final String completePath = containerFolderPath.endsWith("/") ? containerFolderPath + folderName
        : containerFolderPath + "/" + folderName;
    try {
      // If a folder already exists at the path it is returned, flagged as already existing, and
      // nothing is created.
      Folder folder = Factory.Folder.fetchInstance(cpeConnection.getObjStore(), completePath, null);
      folderCreationResult.setAlreadyExisted(true, folder);
      return folderCreationResult;
    } catch (EngineRuntimeException e) {
      if ("FNRCE0051".equals(e.getExceptionCode().getErrorId())) {
        if (isFineLoggable) {
          debug.log(LogLevel.FINE, CLASSNAME, "createFolder", "Folder '" + completePath + "' not already found");
        }
      }
      try {
        // getInstance only builds a local reference without a server round trip, so a container
        // path that does not exist shows up as an error at save time.
        Folder containerFolder = Factory.Folder.getInstance(cpeConnection.getObjStore(), null, containerFolderPath);
        // The new folder's class is given by the id string of the class definition held by
        // folderBaseClass.
        Folder newFolder = Factory.Folder.createInstance(cpeConnection.getObjStore(),
            folderBaseClass.getClassDefinition().get_Id().toString());
        newFolder.set_FolderName(folderName);
        // Setting the parent files the new folder under the container when it is saved.
        newFolder.set_Parent(containerFolder);
        Properties props = newFolder.getProperties();
        // properties may be null. Each value goes to the putValue overload of its runtime type,
        // and a value of another type, such as a Long or an Id, is skipped without any message.
        if (properties != null) {
          Iterator<Map.Entry<String, Object>> iter = properties.entrySet().iterator();
          while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            Object value = entry.getValue();
            if (value instanceof Boolean) {
              props.putValue(entry.getKey(), (Boolean) value);
            } else if (value instanceof BooleanList) {
              props.putValue(entry.getKey(), (BooleanList) value);
            } else if (value instanceof String) {
              props.putValue(entry.getKey(), (String) value);
            } else if (value instanceof StringList) {
              props.putValue(entry.getKey(), (StringList) value);
            } else if (value instanceof Integer) {
              props.putValue(entry.getKey(), (Integer) value);
            } else if (value instanceof Integer32List) {
              props.putValue(entry.getKey(), (Integer32List) value);
            } else if (value instanceof Double) {
              props.putValue(entry.getKey(), (Double) value);
            } else if (value instanceof Float64List) {
              props.putValue(entry.getKey(), (Float64List) value);
            } else if (value instanceof Date) {
              props.putValue(entry.getKey(), (Date) value);
            } else if (value instanceof DateTimeList) {
              props.putValue(entry.getKey(), (DateTimeList) value);
            }
          }
        }
        // One save creates the folder with its name, its parent and all its properties.
        newFolder.save(RefreshMode.REFRESH);
        folderCreationResult.setFolder(newFolder);
      } catch (Exception e1) {
        debug.log(LogLevel.SEVERE, CLASSNAME, "createFolder",
            "Error creating folder " + e1 + "\n" + Util.getStacktrace(e1));
        // The error message names the folder, the container and the class used.
        folderCreationResult.setError("Error creating folder '" + folderName + "' in folder '" + containerFolderPath
            + "' - based on class '" + folderBaseClass.getClassDefinition().get_DisplayName() + "' - " + e1);
        return folderCreationResult;
      } finally {
        if (isFineLoggable) {
          debug.log(LogLevel.FINE, CLASSNAME, "createFolder", System.currentTimeMillis() - start, "< Exiting");
        }
      }
      return folderCreationResult;
    }
  }

  /**
   * Delete a folder. Recursively deleting based on given parameters
   */
  public static FolderDeletionResult deleteFolder(ILog debug, CPEConnection cpeConnection, Folder folder,
      boolean deleteSubFolders, boolean deleteDocuments) {
    // Starts the recursive deletion at level 0 with validation on, so the whole tree is checked
    // against the flags before anything is removed. The result collects leveled messages, counts
    // and any error.
    FolderDeletionResult folderDeletionResult = new FolderDeletionResult();
    // The boolean outcome of the private overload is not needed here, since the result object
    // already records success or error.
    deleteFolder(debug, cpeConnection, folder, deleteSubFolders, deleteDocuments, true, 0, folderDeletionResult);
    return folderDeletionResult;
  }

  /**
   * Delete a folder and return a result. Recursively deleting based on given
   * parameters
   */
  private static boolean deleteFolder(ILog debug, CPEConnection cpeConnection, Folder folder, boolean deleteSubFolders,
      boolean deleteDocuments, boolean validate, int level, FolderDeletionResult folderDeletionResult) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "deleteFolder", "> Entering");
    }
    // Read before the try so the error message in the outer catch can name the folder.
    String completeFolderName = folder.get_PathName();
    try {
      List<Document> documents = new ArrayList<Document>();
      List<Folder> folders = new ArrayList<Folder>();
      List<IndependentObject> others = new ArrayList<IndependentObject>();
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "deleteFolder", "delete folder '" + completeFolderName + "' ("
            + folder.get_FolderName() + ")");
      }
      // Filed objects are reached through containment relationships; documents, folders and
      // anything else go into three separate lists.
      ReferentialContainmentRelationshipSet refConRelSet = folder.get_Containees();
      Iterator it = refConRelSet.iterator();
      while (it.hasNext()) {
        ReferentialContainmentRelationship rel = (ReferentialContainmentRelationship) it.next();
        if (isFineLoggable) {
          debug.log(LogLevel.FINE, CLASSNAME, "deleteFolder",
              "rel '" + rel.get_ContainmentName() + " / " + rel.get_Name() + "'");
        }
        // The contained object is taken from the head of each relationship.
        IndependentObject obj = rel.get_Head();
        if (obj instanceof Document) {
          documents.add((Document) obj);
        } else if (obj instanceof Folder) {
          folders.add((Folder) obj);
        } else {
          others.add(obj);
        }
      }
      // and a check of the subfolders
      FolderSet subFolders = folder.get_SubFolders();
      Iterator itFolders = subFolders.iterator();
      while (itFolders.hasNext()) {
        Folder childFolder = (Folder) itFolders.next();
        folders.add(childFolder);
      }

      /*
       * fill result and validate according options
       */
      if (validate) {
        List<String> messages = new ArrayList<String>();
        // Custom objects and any other non-document, non-folder content always block deletion,
        // whatever the flags say, because nothing here deletes them.
        if (!others.isEmpty()) {
          messages.add(others.size() + " custom object" + (others.size() > 1 ? "s" : ""));
        }
        if (!folders.isEmpty() && !deleteSubFolders) {
          messages.add(folders.size() + " folder" + (folders.size() > 1 ? "s" : ""));
        }
        if (!documents.isEmpty() && !deleteDocuments) {
          messages.add(documents.size() + " document" + (documents.size() > 1 ? "s" : ""));
        }
        if (!messages.isEmpty()) {
          // Example: one custom object and two documents with deleteDocuments false give 'contains
          // 1 custom object and 2 documents'.
          folderDeletionResult.addValidationMessage(level, merge("contains ", messages));
        }

        // call recursively
        if (!folders.isEmpty()) {
          // Walks the entire subtree below this folder and adds messages at increasing levels;
          // this check never deletes.
          for (Folder subFolder : folders) {
            checkSubFoldersForContent(debug, cpeConnection, subFolder, deleteSubFolders, deleteDocuments, level + 1,
                folderDeletionResult);
          }
        }

        // check result of validation
        if (folderDeletionResult.hasValidationMessages()) {
          // Any message anywhere in the tree stops the call before the first deletion, so the
          // flags are enforced for the whole tree at once.
          folderDeletionResult.setError("Error deleting folder '" + completeFolderName + "'");
          folderDeletionResult.setError();
          return false;
        }
      }

      // delete sub folders
      if (!folders.isEmpty()) {
        // Subfolders are deleted first, each depth first, then this folder's documents, then the
        // folder itself. The first failure stops the walk and leaves deletions already done in
        // place.
        for (Folder subFolder : folders) {
          folderDeletionResult.addMessage(level, (level == 0 ? "Folder '" : "Sub folder '") + folder.get_FolderName()
              + "'");
          if (!deleteFolder(debug, cpeConnection, subFolder, deleteSubFolders, deleteDocuments, false, level + 1,
              folderDeletionResult)) {
            folderDeletionResult.setError();
            return false;
          }
        }
      } else {
        folderDeletionResult.addMessage(level, (level == 0 ? "Folder '" : "Sub folder '") + folder.get_FolderName()
            + "'");
      }

      // delete documents
      if (!documents.isEmpty()) {
        for (Document doc : documents) {
          String name = null;
          try {
            // re-read document from CE
            Document tobeDeletedDoc = Factory.Document.fetchInstance(cpeConnection.getObjStore(), doc.get_Id(), null);
            // Only the id of the document reached through the relationship is used; the delete
            // works on the object fetched by that id.
            name = tobeDeletedDoc.get_Name();
            tobeDeletedDoc.delete();
            tobeDeletedDoc.save(RefreshMode.REFRESH);
            folderDeletionResult.addMessage(level + 1, "Successfully deleted document '" + name + "'");
            folderDeletionResult.addDeletedDocument();
          } catch (EngineRuntimeException e) {
            // A failing document is reported with its name if the fetch succeeded, or -unknown- if
            // the fetch itself failed, and it stops the whole deletion.
            folderDeletionResult.addMessage(level + 1, "Failure to delete document '" + (name != null ? name : "-unknown-")
                + "' - Error: " + e + "\n" + Util.getStacktrace(e));
            folderDeletionResult.setError();
            return false;
          }
        }
      }

      // delete itself
      String name = null;
      try {
        // re-read folder from CE
        Folder toBeDeletedFolder = Factory.Folder.fetchInstance(cpeConnection.getObjStore(), folder.get_Id(), null);
        // The folder itself is removed last, by id, after its subfolders and documents are gone.
        name = toBeDeletedFolder.get_Name();
        toBeDeletedFolder.delete();
        toBeDeletedFolder.save(RefreshMode.REFRESH);
        folderDeletionResult.addMessage(level, "Successfully deleted folder '" + name + "'");
        folderDeletionResult.addDeletedFolder();
        return true;
      } catch (EngineRuntimeException e) {
        folderDeletionResult.addMessage(level, "Failure to delete folder '" + (name != null ? name : "-unknown-") + "'");
        folderDeletionResult.setError();
        return false;
      }
    } catch (RuntimeException e) {
      // Other runtime errors, for example while listing containees, end the call with an error
      // that names the folder path.
      debug.log(LogLevel.SEVERE, CLASSNAME, "deleteFolder", "Error deleting folder " + e + "\n" + Util.getStacktrace(e));
      folderDeletionResult.setError("Error deleting folder '" + completeFolderName + "' " + e);
      return false;
    } finally {
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "deleteFolder", System.currentTimeMillis() - start, "< Exiting");
      }
    }
  }

  /**
   * Classifies one folder's content the same way deleteFolder does and adds a validation message
   * when it holds content the flags do not allow. It then recurses into all its subfolders; it
   * reads but never deletes.
   */
  private static void checkSubFoldersForContent(ILog debug, CPEConnection cpeConnection, Folder folder,
      boolean deleteSubFolders, boolean deleteDocuments, int level, FolderDeletionResult folderDeletionResult) {
    List<Document> documents = new ArrayList<Document>();
    List<Folder> folders = new ArrayList<Folder>();
    List<IndependentObject> others = new ArrayList<IndependentObject>();
    ReferentialContainmentRelationshipSet refConRelSet = folder.get_Containees();
    Iterator it = refConRelSet.iterator();
    while (it.hasNext()) {
      ReferentialContainmentRelationship rel = (ReferentialContainmentRelationship) it.next();
      IndependentObject obj = rel.get_Head();
      if (obj instanceof Document) {
        documents.add((Document) obj);
      } else if (obj instanceof Folder) {
        folders.add((Folder) obj);
      } else {
        others.add(obj);
      }
    }
    // and a check of the sub folders
    FolderSet subFolders = folder.get_SubFolders();
    Iterator itFolders = subFolders.iterator();
    while (itFolders.hasNext()) {
      Folder childFolder = (Folder) itFolders.next();
      folders.add(childFolder);
    }

    /*
     * fill result and validate according options
     */
    List<String> messages = new ArrayList<String>();
    if (!others.isEmpty()) {
      messages.add(others.size() + " custom object" + (others.size() > 1 ? "s" : ""));
    }
    // Subfolders count against the flags only when deleteSubFolders is false, documents only when
    // deleteDocuments is false, and custom objects always.
    if (!folders.isEmpty() && !deleteSubFolders) {
      messages.add(folders.size() + " folder" + (folders.size() > 1 ? "s" : ""));
    }
    if (!documents.isEmpty() && !deleteDocuments) {
      messages.add(documents.size() + " document" + (documents.size() > 1 ? "s" : ""));
    }
    if (!messages.isEmpty()) {
      // Example: sub folder 'X' holding 3 documents with deleteDocuments false adds the message
      // "contains sub folder 'X' that contains 3 documents" at this level.
      folderDeletionResult.addValidationMessage(level,
          merge("contains sub folder '" + folder.get_Name() + "' that contains ", messages));
    }

    // call check recursively for all contained folders
    for (Folder subFolder : folders) {
      // The recursion continues below even when this folder already produced a message, so every
      // offending folder in the tree is listed.
      checkSubFoldersForContent(debug, cpeConnection, subFolder, deleteSubFolders, deleteDocuments, level + 1,
          folderDeletionResult);
    }
  }

  /**
   * Generate a message
   */
  private static String merge(String label, List<String> messages) {
    // Joins the parts as an English list after the label. One part stands alone, two are joined
    // with ' and ', and three or more use commas with ', and ' before the last. Example: [1 custom
    // object, 2 folders, 3 documents] gives '1 custom object, 2 folders, and 3 documents'.
    if (!messages.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      sb.append(label);
      int length = messages.size();
      for (int i = 0; i < length; i++) {
        sb.append(messages.get(i));
        // The two-part case is checked first so it gets ' and ' without a comma.
        if (length == 2 && i < length - 1) {
          sb.append(" and ");
        } else if (i < length - 2) {
          sb.append(", ");
        } else if (i < length - 1) {
          sb.append(", and ");
        }
      }
      return sb.toString();
    }
    // An empty list yields an empty string, without the label.
    return "";
  }

  /**
   * Retrieve a document by its path
   */
  public static DocumentSearchResult getDocument(ILog debug, CPEConnection cpeConnection, String documentPathName) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "getDocument", "> Entering '" + documentPathName + "'");
    }
    DocumentSearchResult documentSearchResult = new DocumentSearchResult();
    try {
      // fetchObject with class Document resolves documentPathName as a path or an id, and the
      // result is cast to Document.
      Document document = (Document) cpeConnection.getObjStore().fetchObject("Document", documentPathName, null);
      // The requested path is stored with the document in the result.
      documentSearchResult.setDocument(documentPathName, document);
    } catch (EngineRuntimeException e) {
      // A missing document is a message, not an error, so callers check whether a document was
      // set.
      if ("FNRCE0051".equals(e.getExceptionCode().getErrorId())) {
        debug.log(LogLevel.FINE, CLASSNAME, "getDocument", "Document with path/name '" + documentPathName + "' not found");
        documentSearchResult.addMsg("Document with path/name '" + documentPathName + "' not found");
      } else {
        // Other engine errors become an error result without a SEVERE log entry.
        documentSearchResult.setError("Error while searching document '" + documentPathName + "' " + e);
      }
    } catch (Exception e) {
      debug.log(LogLevel.SEVERE, CLASSNAME, "getDocument",
          "Error while searching document '" + documentPathName + "' - " + e + "\n" + Util.getStacktrace(e));
      documentSearchResult.setError("Error while searching document '" + documentPathName + "' - " + e);
    } finally {
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "getDocument", System.currentTimeMillis() - start, "< Exiting");
      }
    }
    return documentSearchResult;
  }

  /**
   * Retrieve a folder
   */
  public static FolderSearchResult getFolder(ILog debug, CPEConnection cpeConnection, String folderPathName) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "getFolder", "> Entering '" + folderPathName + "'");
    }
    FolderSearchResult folderSearchResult = new FolderSearchResult();
    try {
      Folder folder = Factory.Folder.fetchInstance(cpeConnection.getObjStore(), folderPathName, null);
      folderSearchResult.setFolder(folder);
    } catch (EngineRuntimeException e) {
      // A missing folder adds neither a message nor an error, so the result simply holds no
      // folder. searchFolder, by contrast, adds a not-found message.
      if ("FNRCE0051".equals(e.getExceptionCode().getErrorId())) {
        debug.log(LogLevel.FINE, CLASSNAME, "getFolder", "Folder with path/name '" + folderPathName + "' not found");
      } else {
        folderSearchResult.setError("Error while searching folder '" + folderPathName + "' " + e);
      }
    } catch (Exception e) {
      debug.log(LogLevel.SEVERE, CLASSNAME, "getFolder",
          "Error while searching folder '" + folderPathName + "' - " + e + "\n" + Util.getStacktrace(e));
      folderSearchResult.setError("Error while searching folder '" + folderPathName + "' - " + e);
    } finally {
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "getFolder", System.currentTimeMillis() - start, "< Exiting");
      }
    }
    return folderSearchResult;
  }


  //------------------------------------------------------------------------
  /**
   * Deletes the document held by the specified
   * search result from the repository.<br>
   *
   * @param debug Logger
   * @param cpeConnection Connection to CPE
   * @param doc Search result holding the document to delete
   * @return Wrapper object containing the search result and error message, if any
   */
  public static DocumentDeletionResult deleteDocument(final ILog debug, final CPEConnection cpeConnection, final DocumentSearchResult doc) {    
    // The path kept in the search result is used only for logs and messages.
    final String documentPathName= doc.getOriginalPath();    
    final boolean isFineLoggable= debug.isFineLoggable(CLASSNAME);
    
    final long start= System.currentTimeMillis();
    if( isFineLoggable ) {debug.log(LogLevel.FINE, CLASSNAME, "getDocument", "> Entering '"+documentPathName+"'");}

    // The result wraps the search result that was passed in.
    final DocumentDeletionResult documentDeletionResult= new DocumentDeletionResult(doc);
    
    Document document;
    try {
      document = ((doc==null ? null : doc.getDocument()));
      // delete marks the document and save removes it on the server.
      document.delete();
      document.save(RefreshMode.REFRESH);                              
    } catch( EngineRuntimeException e ) {
      // FNRCE0051: document not found
      if( "FNRCE0051".equals(e.getExceptionCode().getErrorId()) ) {
        debug.log(LogLevel.FINE, CLASSNAME, "getDocument", "Document with path/name '"+documentPathName+"' not found"); 
      } else {
        // Other engine errors become an error result; the message wording is shared with
        // getDocument.
        documentDeletionResult.setError("Error while searching document '"+documentPathName+"' "+e);
      }
    } catch( RuntimeException e ) {
      debug.log(LogLevel.SEVERE, CLASSNAME, "getDocument", "Error while searching document '"+documentPathName+"' - "+e+"\n"+Util.getStacktrace(e));
      documentDeletionResult.setError("Error while searching document '"+documentPathName+"' - "+e);
    } finally {
      if( isFineLoggable ) {debug.log(LogLevel.FINE, CLASSNAME, "getDocument", (System.currentTimeMillis()-start), "< Exiting");}
    }

    return documentDeletionResult;
  }

  //------------------------------------------------------------------------
  /**
   * Applies text search and security changes to the object store.<br>
   *
   * @param debug Logger
   * @param cpeConnection Connection to CPE
   * @param replaceSecurityEntries Whether existing security entries are replaced
   * @param ignoreMissingGrantees Whether missing grantees are ignored
   * @param changes Changes to apply
   * @return Result holding messages, modification state and error, if any
   */
  public static ObjectStoreChangeResult applyObjectStoreChanges(final ILog debug, final CPEConnection cpeConnection, final Boolean replaceSecurityEntries, final Boolean ignoreMissingGrantees, final ObjectStoreChanges changes) {
    final boolean isFineLoggable= debug.isFineLoggable(CLASSNAME);
    final boolean isFinestLoggable= debug.isFinestLoggable(CLASSNAME);
    
    final long start= System.currentTimeMillis();
    if( isFineLoggable ) {debug.log(LogLevel.FINE, CLASSNAME, "applyObjectStoreChanges", "> Entering");}
    
    final ObjectStoreChangeResult result= new ObjectStoreChangeResult(true, false);
    try {            
      if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Fetched object store '"+cpeConnection.getObjectStoreName()+"'");}
      // Taken with getObjStore(true), the same call used below to reload the store after the
      // intermediate save.
      ObjectStore objStore= cpeConnection.getObjStore(true);
      
      // *** TEXT SEARCH CHANGES
      final String defaultTextSearchIndexingLanguage= changes.getDefaultTextSearchIndexingLanguage();
      // A null language leaves the indexing languages alone.
      if( defaultTextSearchIndexingLanguage!=null ) {
        
        StringList indexingLanguages = objStore.get_TextSearchIndexingLanguages();
  
        // contains looks at the whole list, so a language already present at any position counts
        // as set and is not moved to the front.
        if( indexingLanguages.contains(defaultTextSearchIndexingLanguage)) {
          // Language already in the indexing languages
          if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Current value for default text search indexing language already set to '"+defaultTextSearchIndexingLanguage+"'");}
          result.addMsg("Skipping to set default text indexing language - Already set correctly");          
        } else {
          // Add language as first entry
          if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Setting value '"+defaultTextSearchIndexingLanguage+"' as default text search indexing language");}
          // Inserted at index 0 so the language becomes the first entry; the others keep their
          // order after it.
          indexingLanguages.add(0, defaultTextSearchIndexingLanguage);
          objStore.set_TextSearchIndexingLanguages(indexingLanguages);
          // This change is saved at once, apart from the final save below, and the store is
          // reloaded so the later changes start from the saved state.
          cpeConnection.getObjStore().save(RefreshMode.REFRESH);
          result.addMsg("Modified default text indexing language to '"+defaultTextSearchIndexingLanguage+"'");
          result.hasBeenModified(true);
          
          objStore= cpeConnection.getObjStore(true);    // reload object store after save()
        }
      }
      
      final Boolean enableTextSearch= changes.getTextSearchEnabled();
      if( enableTextSearch!=null) {
        // A null enableTextSearch leaves text search as it is.
        boolean currentEnableTextSearch= objStore.get_TextSearchEnabled();     
        if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Current value of TextSearch '"+(currentEnableTextSearch ? "enabled" : "disabled")+"'");}
        // Written only when the current value differs. The new value is the negation of the
        // current one, which in this branch equals the requested value.
        if( currentEnableTextSearch!=enableTextSearch.booleanValue()) {
          objStore.set_TextSearchEnabled(!currentEnableTextSearch);
          result.addMsg("Modified TextSearch to '"+(!currentEnableTextSearch ? "enabled" : "disabled")+"'");
          if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Modified TextSearch to '"+(!currentEnableTextSearch ? "enabled" : "disabled")+"'");}
          result.hasBeenModified(true);
        } else {
          result.addMsg("Skipping to set text search - Already set to '"+(currentEnableTextSearch ? "enabled" : "disabled")+"'");
        }
      }
      
      // *** SECURITY CHANGES      
      if( !changes.securityModifications.isEmpty() ) {
        // *** Resolve realm for the object store
        final Realm realm= getRealmForOS(debug, cpeConnection);
        
        // *** Log existing object store security entries
        if( isFinestLoggable ) { 
          // The current object store permissions are logged only at FINEST and are read through
          // another getObjStore call.
          debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "------ Object Store Security ------");        
          final AccessPermissionList security= cpeConnection.getObjStore().get_Permissions();
          for( final Iterator itSecurity= security.iterator(); itSecurity.hasNext(); ) {
            final AccessPermission permission= (AccessPermission)itSecurity.next();
            final int accessMask= permission.get_AccessMask().intValue(); 
            // The label is Full Control, Use Object Store or View Object Store only when the mask
            // equals that level exactly. Any other mask, even a superset of a level, is logged as
            // Custom.
            debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Grantee name='"+permission.get_GranteeName()+"', Grantee type='"+permission.get_GranteeType().toString()+"', Permission source='"+permission.get_PermissionSource().toString()+"', Access type='"+permission.get_AccessType().toString()+"', Inheritable depth='"+permission.get_InheritableDepth().toString()+"', Access mask='"+permission.get_AccessMask().toString()+(accessMask==OBJECTSTOREACCESSRIGHT.FULL_CONTROL_LEVEL ? " (Full Control)" : (accessMask==OBJECTSTOREACCESSRIGHT.USEOBJECTSTORE_LEVEL ? " (Use Object Store)" : (accessMask==OBJECTSTOREACCESSRIGHT.VIEWOBJECTSTORE_LEVEL ? " (View Object Store)" : " (Custom)")))+"', Access rights "+OBJECTSTOREACCESSRIGHT.parseAccessMask(permission.get_AccessMask().intValue())+"");
          }
        }
        
        // The helper below overwrites the modified flag with its own outcome. A language or text
        // search change recorded earlier is therefore remembered here and restored afterwards.
        final boolean modifiedBeforeSecurity= result.hasBeenModified();
        modifyObjectStoreSecurityEntryFromAccessPermissionList(debug, cpeConnection, realm, objStore, replaceSecurityEntries, ignoreMissingGrantees, changes, result);
        if( modifiedBeforeSecurity ) {result.hasBeenModified(true);}
      }
      
      // *** PERSIST CHANGES
      
      if( !result.isSucess() ) {        
        // *** Error while processing modification
      } else if( result.hasBeenModified() ) {
        // *** Save changes
        if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "About to save ObjecStore changes, current update sequence number '"+objStore.getUpdateSequenceNumber()+"'");}
        // One save persists the text search flag and the permission list that the helper set on
        // objStore.
        objStore.save(RefreshMode.REFRESH);
        // refresh fetches the store again so the log below shows the new update sequence number.
        objStore.refresh();
        if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Saved ObjecStore changes, new update sequence number '"+objStore.getUpdateSequenceNumber()+"'");}
      } else {
        // *** No modification applied      
      }
      
    } catch( Exception e ) {
      debug.log(LogLevel.SEVERE, CLASSNAME, "applyObjectStoreChanges", "Error applying security changes "+e+"\n"+Util.getStacktrace(e));
      // On any failure the modified flag is cleared and the error is set on the result, even if
      // the earlier language save already went through.
      result.hasBeenModified(false);
      
      result.setError("Error applying security changes "+e);
    
    } finally {
      if( isFineLoggable ) {debug.log(LogLevel.FINE, CLASSNAME, "applyObjectStoreChanges", System.currentTimeMillis()-start, "< Exiting");}      
    }      
    return result;
  }

  /**
   * Labels a mask for messages by exact equality with the three level constants; the spaces around
   * each label let it sit between words. Example: a mask with one right added to the use level is
   * labelled ' (Custom) '.
   */
  private static String getAccessMaskType(int accessMask) {
    return (accessMask==OBJECTSTOREACCESSRIGHT.FULL_CONTROL_LEVEL ? " (Full Control) " :
         (accessMask==OBJECTSTOREACCESSRIGHT.USEOBJECTSTORE_LEVEL ? " (Use Object Store) " :
         (accessMask==OBJECTSTOREACCESSRIGHT.VIEWOBJECTSTORE_LEVEL ? " (View Object Store) " :
               " (Custom) ")));
  }
	
	
	/**
	 * Applies the given object store security changes (remove, update, atleast, add) to the
	 * access permission list of the object store. Existing entries are matched by grantee name,
	 * changes that could not be applied to an existing entry are added as new entries.
	 */
	private static void modifyObjectStoreSecurityEntryFromAccessPermissionList(ILog debug, CPEConnection cpeConnection, Realm realm,
			ObjectStore objectStoreConfig, Boolean replaceSecurityEntries, Boolean ignoreUnknownGrantee, ObjectStoreChanges changes, 
			ObjectStoreChangeResult result) {

		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

		final long startMillis = System.currentTimeMillis();

		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList",
				"> Entering");
		
		try {

			// check if we have anything to modify
			if (changes==null || changes.getModifications().isEmpty()) {
				
				// With no changes the method returns before reading the permission list, leaving
				// the object store untouched.
				result.setState(true, false);
				
				return;
				
			}
			
			result.setState(true, true);

			/*
			 * Load original access permission (ACL)
			 */		
			AccessPermissionList apl = objectStoreConfig.get_Permissions();
			
			// Set by any removal, update or addition, and decides whether set_Permissions is
			// called at the end.
			boolean hasBeenModified = false;
			
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Handling updates to object store security for object store '" + objectStoreConfig.get_DisplayName() + "'");
			// The store's display name goes into both the log and the result messages.
			result.addMsg("Handling updates to object store security for object store '" + objectStoreConfig.get_DisplayName() + "'");
			
			// A null replaceSecurityEntries behaves like false: existing entries are matched and
			// kept unless a change says otherwise.
			if (replaceSecurityEntries==null || !replaceSecurityEntries) {

				// Walks from the last index down, so apl.remove(i) does not shift entries still to
				// be visited. Example: with three entries i takes 2, 1, 0, and removing index 1
				// leaves index 0 in place for the next step.
				int i = apl.size();
				int accessMask;
				
				/*
				 * Handle existing entries by looping backwards through APL array (and remove entries from it)
				 */
				while (--i >= 0) {
					AccessPermission ap = (AccessPermission)apl.get(i);
					
					final String granteeName = ap.get_GranteeName();
					// The change is looked up by grantee name through getModificationByGrantee.
					// applies then checks the entry's grantee type against the change.
					final ObjectStoreModification objectStoreModification = changes.getModificationByGrantee(granteeName);
					
					// check for modifications needed
					if (objectStoreModification==null || !objectStoreModification.applies(ap.get_GranteeType())) continue;
					
					if (objectStoreModification.action == SECURITYACTION.REMOVE) {
						
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Removing entry for principal '" + granteeName + "'");
						result.addMsg("Removing entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : ""));
						
						// remove from array
						apl.remove(i);
						
						// applied keeps the second pass from adding an entry for this grantee
						// again.
						objectStoreModification.applied = true;
						hasBeenModified = true;
						
					} else if (objectStoreModification.action == SECURITYACTION.ATLEAST) {
						
						accessMask = ap.get_AccessMask();
						
						// ATLEAST is satisfied when the entry already holds every requested bit
						// and has the requested depth; extra rights are fine. Otherwise the
						// requested bits are ORed in: existing 0b0101 with requested 0b0011 gives
						// 0b0111, keeping the extra bit.
						if (((accessMask & objectStoreModification.getAccessMask()) == objectStoreModification.getAccessMask())
								&& objectStoreModification.inheritableDepth.getInheritableDepth() == ap.get_InheritableDepth().intValue()) {
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Skipping updating (atleast) entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1() + " - Values already correctly specified");
							result.addMsg("Skipping updating (atleast) entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1() + " - Values already correctly specified");
							
							objectStoreModification.applied = true;
							
						} else {
							int newAccessMask = accessMask | objectStoreModification.getAccessMask();
	
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1());
							result.addMsg("Updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1());
							
							// The depth is set to the requested one whether or not it differed.
							ap.set_InheritableDepth(objectStoreModification.inheritableDepth.getInheritableDepth());
							ap.set_AccessMask(newAccessMask);
							
							objectStoreModification.applied = true;
							hasBeenModified = true;
							
						}
					} else if (objectStoreModification.action == SECURITYACTION.UPDATE) {
						
						// An UPDATE without access rights is left unapplied here; the second pass
						// then reports it as skipped and marks it applied.
						if (objectStoreModification.accessRights==null || objectStoreModification.accessRights.isEmpty()) {
							
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Access mask for principal '" + ap.get_GranteeName() + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " is not specified - skipping");
							result.addMsg("Access mask for principal '" + ap.get_GranteeName() + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " is not specified - skipping");

						} else if ((objectStoreModification.getAccessMask() == ap.get_AccessMask().intValue())
								&& objectStoreModification.inheritableDepth.getInheritableDepth() == ap.get_InheritableDepth().intValue()) {
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Skipping updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1() + " - Values already correctly specified");
							result.addMsg("Skipping updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1() + " - Values already correctly specified");
							
							objectStoreModification.applied = true;
							
						} else {
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1());
							result.addMsg("Updating entry for principal '" + granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to" + getAccessMaskType(objectStoreModification.getAccessMask()) + objectStoreModification.accessRights + " (AccessMask: "	+ objectStoreModification.getAccessMask() + ") - " + objectStoreModification.inheritableDepth.getLabel1());
							
							ap.set_InheritableDepth(objectStoreModification.inheritableDepth.getInheritableDepth());
							ap.set_AccessMask(objectStoreModification.getAccessMask());
							
							objectStoreModification.applied = true;
							hasBeenModified = true;

						}
						
					} else if (objectStoreModification.action == SECURITYACTION.ADD) {
						// ADD never changes an existing entry, even if its mask differs from the
						// requested one; the change is only marked applied.
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Skipping adding principal '" + ap.get_GranteeName() + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " as it already exists");
						result.addMsg("Skipping adding principal '" + ap.get_GranteeName() + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " as it already exists");
						
						objectStoreModification.applied = true;
						
					}
				}
			} else {
				// With replaceSecurityEntries true every current entry is dropped. All changes,
				// including REMOVE, are then handled by the second pass against an empty list.
				if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Clearing existing object store security entries");
				result.addMsg("Clearing existing object store security entries");
				
				apl.clear();
			}
			
			/*
			 * Now - add users (by inserting them at the end of array)
			 */
			for (ObjectStoreModification objectStoreModification : changes.getModifications()) {
				
				// Changes handled in the first pass are skipped. What remains had no matching
				// entry, or the list was cleared.
				if (objectStoreModification.applied) continue;
				
				// ADD, UPDATE and ATLEAST all end up creating a new entry here, provided access
				// rights are given.
				if (objectStoreModification.action == SECURITYACTION.ADD || objectStoreModification.action==SECURITYACTION.UPDATE || objectStoreModification.action == SECURITYACTION.ATLEAST) {
					// access rights must be provided
					if (objectStoreModification.accessRights==null || objectStoreModification.accessRights.isEmpty()) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Skipping adding entry '" + objectStoreModification.granteeName + "'"	+ (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " as no access mask is specified");
						result.addMsg("Skipping adding entry '" + objectStoreModification.granteeName + "'"	+ (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " as no access mask is specified");
						// Marked applied so it is not processed again, even though nothing was
						// added.
						objectStoreModification.applied = true;
						continue;
					}
						
					// A plain ADD is logged and added without a directory lookup; UPDATE and
					// ATLEAST first look the grantee up in the realm.
					if (objectStoreModification.action!=SECURITYACTION.UPDATE && objectStoreModification.action!=SECURITYACTION.ATLEAST) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " with" + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ")");
						result.addMsg("Adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " with" + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ")");
					} else {
						// fallback to create when action is update or atleast
						Group group = null;
						User user = null;
						
						// find user or group in the repository for validation
						if (objectStoreModification.granteeType == GRANTEETYPE.GROUP) {
							group = findGroup(debug, cpeConnection, realm, objectStoreModification.granteeName);
						} else {
							user = findUser(debug, cpeConnection, realm, objectStoreModification.granteeName);
						}

						// abort if user / grantee does not exist (if allowed, just ignore if user /group cannot be found)
						if (group==null && user==null) {
							// A null ignoreUnknownGrantee is treated like true: the grantee is
							// skipped with a warning, left unapplied, and the loop moves on.
							if (ignoreUnknownGrantee==null || ignoreUnknownGrantee==Boolean.TRUE) {
								if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "WARNING - Skipping adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								result.addMsg("WARNING - Skipping adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								continue;
							} else {
								if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Error adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								result.addMsg("Error adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								result.setError("Error adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") - " + objectStoreModification.granteeType + " not found in user repository");
								// Returns before set_Permissions and result.hasBeenModified are
								// called. Entries already changed or added in apl are not
								// passed back through set_Permissions.
								return;
							}
						}

						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " instead of "+(objectStoreModification.action == SECURITYACTION.UPDATE ? "updating it to" : "ensuring correct access rights") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") as original entry does not exist so far");
						result.addMsg("Adding grantee '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " instead of "+(objectStoreModification.action == SECURITYACTION.UPDATE ? "updating it to" : "ensuring correct access rights") + getAccessMaskType(objectStoreModification.getAccessMask()) + " " + objectStoreModification.accessRights + " (AccessMask: " + objectStoreModification.getAccessMask() + ") as original entry does not exist so far");
					}
					
					/*
					 * run ADD ACTION
					 */
					
					AccessPermission ap = Factory.AccessPermission.createInstance();
					// The new entry is built from the change's name, access type, depth and mask,
					// and is appended at the end of the list.
					ap.set_GranteeName(objectStoreModification.granteeName);
					ap.set_AccessType(objectStoreModification.accessType.getAccessType());
					ap.set_InheritableDepth(objectStoreModification.inheritableDepth.getInheritableDepth());
					ap.set_AccessMask(objectStoreModification.getAccessMask());
					
					apl.add(ap);
					
					objectStoreModification.applied = true;
				
					hasBeenModified = true;
				
				} else if (objectStoreModification.action == SECURITYACTION.REMOVE) {
					// A REMOVE with no matching entry is only reported and marked applied.
					if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList", "Principal '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to be removed not found - Ignoring");
					result.addMsg("Principal '" + objectStoreModification.granteeName + "'" + (objectStoreModification.caseInsenstivegranteeName ? " (case-insensitive)" : "") + " to be removed not found - Ignoring");
					objectStoreModification.applied = true;
				}
			}

			// The list is set back only when something changed. The object store itself is saved
			// by the caller.
			if (hasBeenModified) objectStoreConfig.set_Permissions(apl);
			
			// This overwrites whatever modified state the result had; applyObjectStoreChanges
			// restores an earlier true after the call.
			result.hasBeenModified(hasBeenModified);
			
		} finally {
			
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyObjectStoreSecurityEntryFromAccessPermissionList",
					System.currentTimeMillis() - startMillis, "< Exiting");
		}	
	}

	/**
	 * Opens its own connection and walks the root classes of the object store and their
	 * subclasses. It applies the default instance and direct security changes named in changes,
	 * saves each changed class once, and releases the connection. Throws RuntimeException on any
	 * failure.
	 */
	public static ApplyPermissionResult applyClassPermissionChanges(ILog debug, RetrievalConfig rConfig, String cpeUrlPrefix, String username,
            String password, String repoId, DISSSecurityChanges changes) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChanges", "> Entering");
		
		ApplyPermissionResult result = new ApplyPermissionResult();
		
		Connection conn = null;
		try {
            // Explicit credentials are used only when both are present; otherwise the overload
            // without credentials opens the connection.
            if (username != null && password != null)
                conn = CEManagerUtil.getCEConnection(debug, rConfig, cpeUrlPrefix, username, password);
            else
                conn = CEManagerUtil.getCEConnection(debug, rConfig, cpeUrlPrefix);

            Domain domain = Factory.Domain.fetchInstance(conn, null, null);
            // The store is fetched directly by repoId, so an unknown store throws here and the
            // error is rethrown.
            ObjectStore objStore = Factory.ObjectStore.fetchInstance(domain, repoId, null);
			
			if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "Fetched object store '" + repoId + "'");
			// Only root classes are listed here; their subclasses are reached through
			// applyClassPermissionChangesToChild.
			ClassDefinitionSet cds = objStore.get_RootClassDefinitions();
			Iterator<ClassDefinition> it = cds.iterator();
			while (it.hasNext()) {
				ClassDefinition cd = it.next();
				String symbolicName = cd.get_SymbolicName();
				// With changes set, classes not named in secChangesByName are skipped together
				// with their subtrees. With changes null every class is visited but nothing is
				// changed.
				DISSSecurityChanges.NavSegment navSegment = (changes != null) ? changes.secChangesByName.get( symbolicName ) : null;
				if (changes != null && navSegment == null) continue;
				// handled marks the segment as matched for the check after the loop.
				if (navSegment != null) navSegment.handled = true;
				
				if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "Class name='" + cd.get_DisplayName() + "', ClassDisplayName='" + cd.get_DisplayName() + "', ClassName='"+ cd.get_Name() + "', ClassSymbolicName='" + symbolicName + "'");
				
				// A class is touched only when its segment has default instance changes or direct
				// changes.
				if (navSegment != null && (!navSegment.disMod.isEmpty() || !navSegment.sMod.isEmpty())) {
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "------ Default Instance Security ------");
						AccessPermissionList dis = cd.get_DefaultInstancePermissions();
						Iterator<AccessPermission> itdis = dis.iterator();
						while (itdis.hasNext()) {
							AccessPermission permission = itdis.next();
							debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type='" + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + "', Access mask='" + permission.get_AccessMask().toString() + "', Access rights " + CLASSACCESSRIGHT.parseDefaultInstanceSecurity(permission.get_AccessMask().intValue()));
						}
						
						debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "------ Direct Security ------");
						AccessPermissionList security = cd.get_Permissions();
						Iterator<AccessPermission> itSecurity = security.iterator();
						while (itSecurity.hasNext()) {
							AccessPermission permission = itSecurity.next();
							debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type= " + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + ", AccessMask='" + permission.get_AccessMask().toString() + "'," + ", Access rights " + CLASSACCESSRIGHT.parseSecurity(permission.get_AccessMask().intValue()));
						}
					}
					
					// Both modify calls always run, and one save persists their changes for this
					// class.
					boolean modifiedDefaultInstanceSecurity = modifyDefaultInstanceSecurityEntryFromAccessPermissionList(debug, result.getMessages(), cd, navSegment);
					boolean modifiedSecurity = modifySecurityEntryFromAccessPermissionList(debug, result.getMessages(), cd, navSegment);
					// The class is saved only when at least one of the two permission lists
					// changed.
					if (modifiedDefaultInstanceSecurity || modifiedSecurity) cd.save(RefreshMode.REFRESH);
					// Once true, the modified flag stays true across all classes.
					result.setModified(modifiedDefaultInstanceSecurity || modifiedSecurity || result.isModified() );
				}
				
				ClassDefinitionSet subClasses = cd.get_ImmediateSubclassDefinitions();
				if (!subClasses.isEmpty()) {
					if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChanges", "-------- Children Class of '"+cd.getClassName()+"' ----------");
					// Subclasses are matched against this segment's subClass map, so a change
					// applies only at its place in the class path. With no segment the subtree is
					// walked with no filter and no changes.
					result.setModified( applyClassPermissionChangesToChild(debug, result.getMessages(), subClasses, navSegment != null ? navSegment.subClass : null) || result.isModified() );
				}
			}
		
			// validate we used all changes
			if (changes != null) {
				// Segments never matched to a root class are reported as warnings, and their
				// changes and sub-segments are dropped.
				for (DISSSecurityChanges.NavSegment navSegment : changes.secChangesByName.values()) {
					if (!navSegment.handled ) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", "WARNING - Segment='"+navSegment.name+"' as part of '"+navSegment.getPath()+"' in object class name was not found. All its changes and sub-segments will be ignored!"); 
						result.addMsg("WARNING - Segment='"+navSegment.name+"' as part of '"+navSegment.getPath()+"' in object class name was not found. All its changes and sub-segments will be ignored!");
					}
				}
			}
		}
		catch (Exception e) {
			debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChanges", "Error applying security changes " + e + "\n" + Util.getStacktrace(e));
			throw new RuntimeException("Error applying security changes "+e, e);
		}
		finally
		{
			// The connection is released on every path; conn is null here when opening it failed.
			releaseCEConnection(debug, conn);
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChanges", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}

	/**
	 * Applies prepared security changes to the folder and document objects held in
	 * changes.secChanges, one instance at a time; the helper saves each changed object. Throws
	 * RuntimeException on any failure, and objects handled earlier stay saved.
	 */
	public static ApplyPermissionResult applyDocumentAndFolderSecurityChanges(ILog debug, RetrievalConfig rConfig, String cpeUrlPrefix, String repoId, SecurityChanges changes) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyDocumentAndFolderSecurityChanges", "> Entering");
		
		ApplyPermissionResult result = new ApplyPermissionResult();
		
		try {
			Iterator<SecurityChanges.Instance> iter = changes.secChanges.iterator();
			while (iter.hasNext()) {
				SecurityChanges.Instance instance = iter.next();
				
				if (isFinestLoggable) {
					debug.log(LogLevel.FINEST, CLASSNAME, "applyDocumentAndFolderSecurityChanges", "------ Security ------");
					// isFolder decides whether the object is cast to Folder or to Document.
					AccessPermissionList security = (instance.isFolder) ? ((Folder) instance.object).get_Permissions() : ((Document) instance.object).get_Permissions();
					Iterator<AccessPermission> itSecurity = security.iterator();
					while (itSecurity.hasNext()) {
						AccessPermission permission = itSecurity.next();
						debug.log(LogLevel.FINEST, CLASSNAME, "applyDocumentAndFolderSecurityChanges", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type= " + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + ", AccessMask='" + permission.get_AccessMask().toString() + "'," + ", Access rights " + CLASSACCESSRIGHT.parseSecurity(permission.get_AccessMask().intValue()));
					}
				}
			
				// The call comes before the || so that it runs for every instance, also once one
				// has been modified.
				result.setModified( modifySecurityEntryFromAccessPermissionList(debug, result.getMessages(), instance) || result.isModified() );
			}
		}
		catch (Exception e) {
			debug.log(LogLevel.FINE, CLASSNAME, "applyDocumentAndFolderSecurityChanges", "Error applying security changes " + e + "\n" + Util.getStacktrace(e));
			throw new RuntimeException("Error applying security changes "+e, e);
		}
		finally
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyDocumentAndFolderSecurityChanges", System.currentTimeMillis()-start, "< Exiting");
		}
		return result;
	}

	/**
	 * @param root is null if no filter was provided. otherwise that's the set of segments to restrict on
	 * @return whether any class security was modified
	 */
	private static boolean applyClassPermissionChangesToChild(ILog debug, List<String> messages, ClassDefinitionSet cds, Map<String, DISSSecurityChanges.NavSegment> root) throws IOException {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", "> Entering");
		boolean isModified = false;
		
		try {
			Iterator<ClassDefinition> it = cds.iterator();
			while (it.hasNext()) {
				ClassDefinition cd = it.next();
				String symbolicName = cd.get_SymbolicName();
				// root null means no filter: every class at this level is visited without changes.
				// Otherwise only classes named in root are visited.
				DISSSecurityChanges.NavSegment navSegment = (root != null) ? root.get( symbolicName ) : null;
				if (root != null && navSegment == null) continue;
				if (navSegment != null) navSegment.handled = true;
				
				if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "Class name='" + cd.get_DisplayName() + "', ClassDisplayName='" + cd.get_DisplayName() + "', ClassName='"+ cd.get_Name() + "', ClassSymbolicName='" + symbolicName + "'");
				
				if (navSegment != null && (!navSegment.disMod.isEmpty() || !navSegment.sMod.isEmpty())) {
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "------ Default Instance Security ------");
						AccessPermissionList dis = cd.get_DefaultInstancePermissions();
						Iterator<AccessPermission> itdis = dis.iterator();
						while (itdis.hasNext()) {
							AccessPermission permission = itdis.next();
							debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type='" + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + "', Access mask='" + permission.get_AccessMask().toString() + "', Access rights " + CLASSACCESSRIGHT.parseDefaultInstanceSecurity(permission.get_AccessMask().intValue()));
						}
						
						debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "------ Direct Security ------");
						AccessPermissionList security = cd.get_Permissions();
						Iterator<AccessPermission> itSecurity = security.iterator();
						while (itSecurity.hasNext()) {
							AccessPermission permission = itSecurity.next();
							debug.log(LogLevel.FINEST, CLASSNAME, "applyClassPermissionChangesToChild", "Grantee name='" + permission.get_GranteeName() + "', Grantee type='" + permission.get_GranteeType().toString() + "', Permission source='" + permission.get_PermissionSource().toString() + "', Access type= " + permission.get_AccessType().toString() + "', Inheritable depth='" + permission.get_InheritableDepth().toString() + ", AccessMask='" + permission.get_AccessMask().toString() + "'," + ", Access rights " + CLASSACCESSRIGHT.parseSecurity(permission.get_AccessMask().intValue()));
						}
					}
					
					boolean modifiedDefaultInstanceSecurity = modifyDefaultInstanceSecurityEntryFromAccessPermissionList(debug, messages, cd, navSegment);
					boolean modifiedSecurity = modifySecurityEntryFromAccessPermissionList(debug, messages, cd, navSegment);

					// The save and its message happen only when one of the two lists changed.
					if (modifiedDefaultInstanceSecurity || modifiedSecurity) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", "Saving modified " + (modifiedDefaultInstanceSecurity ? "'Default Instance Security'" : "") + ((modifiedDefaultInstanceSecurity && modifiedSecurity) ? " and " : "") + (modifiedSecurity ?  "'Security'" : "") + " for class '" + cd.get_SymbolicName() + "'");
						messages.add("Applying modified " + (modifiedDefaultInstanceSecurity ? "'Saving Instance Security'" : "") + ((modifiedDefaultInstanceSecurity && modifiedSecurity) ? " and " : "") + (modifiedSecurity ?  "'Security'" : "") + " for class '" + cd.get_SymbolicName() + "'");
						isModified = true;
						// Each changed class is saved on its own, so a later failure leaves
						// earlier saves in place.
						cd.save(RefreshMode.REFRESH);
					}
				}

				ClassDefinitionSet subClasses = cd.get_ImmediateSubclassDefinitions();
				if (isFinestLoggable) debug.logFinest(CLASSNAME, "applyClassPermissionChangesToChild", "Sub classes for class '" + symbolicName +  "' empty '" + subClasses.isEmpty() + "'");
				// The recursion shares the messages list, so messages from every level pile up in
				// walk order, and the modified flag is ORed upward.
				if (!subClasses.isEmpty()) isModified = applyClassPermissionChangesToChild(debug, messages, subClasses, navSegment != null ? navSegment.subClass : null) || isModified;
			}
			// validate we used all changes
			if (root != null) {
				// Segments at this level that never matched a subclass are reported as warnings.
				for (DISSSecurityChanges.NavSegment navSegment : root.values()) {
					if (!navSegment.handled ) {
						if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", "WARNING - Segment='"+navSegment.name+"' as part of '"+navSegment.getPath()+"' in object class name was not found. All its changes and sub-segments will be ignored!"); 
						messages.add("WARNING - Segment='"+navSegment.name+"' as part of '"+navSegment.getPath()+"' in object class name was not found. All its changes and sub-segments will be ignored!");
					}
				}
			}
		}
		finally
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "applyClassPermissionChangesToChild", System.currentTimeMillis()-start, "< Exiting");
		}
		return isModified;
	}

	/**
	 * Applies a segment's default instance changes (disMod) to the class's default instance
	 * permissions in memory and returns whether they changed; the caller saves the class.
	 */
	private static boolean modifyDefaultInstanceSecurityEntryFromAccessPermissionList(ILog debug, List<String> messages, ClassDefinition classDefinition, DISSSecurityChanges.NavSegment navSegment) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyDefaultInstanceSecurityEntryFromAccessPermissionList", "> Entering");
		
		try {
			Map<String, DISSModification> entries = navSegment.disMod;
			// With no default instance changes the permissions are not even read.
			if (entries == null || entries.isEmpty()) return false;
			
			AccessPermissionList apl = classDefinition.get_DefaultInstancePermissions();
			
			boolean modified = modifyEntryFromAccessPermissionList(
					debug, messages,
					"Handling updates to 'Default Instance Security' for class '" + classDefinition.get_SymbolicName() + "'",
					"Default Instance Security",
					true,
					apl, entries, navSegment.replaceInstanceSecurity );
			
			// The list is set back on the class only when it was modified.
			if (modified) classDefinition.set_DefaultInstancePermissions(apl);
			return modified;
		}
		finally
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyDefaultInstanceSecurityEntryFromAccessPermissionList", System.currentTimeMillis()-start, "< Exiting");
		}
	}


	/**
	 * Applies the direct security changes of one document or folder and, unlike the class variant,
	 * saves the object itself when anything changed.
	 */
	private static boolean modifySecurityEntryFromAccessPermissionList(ILog debug, List<String> messages,
			SecurityChanges.Instance documentOrFolder) {

		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList", "> Entering");
		}
		try {
			AccessPermissionList apl = documentOrFolder.isFolder
					? ((Folder) documentOrFolder.object).get_Permissions()
					: ((Document) documentOrFolder.object).get_Permissions();
			// A heading message names the object before the messages of the shared helper.
			messages.add(new StringBuilder("Starting to handle ").append(documentOrFolder.isFolder ? "folder" : "document")
					.append(" '").append(documentOrFolder.name).append("'").toString());
			boolean modified = modifyEntryFromAccessPermissionList(debug, messages,
					new StringBuilder("Handling updates to 'Security' for ")
							.append(documentOrFolder.isFolder ? "folder" : "document").append(" '")
							.append(documentOrFolder.name).append("'").toString(),
					"Security", false, apl, documentOrFolder.sMod, documentOrFolder.replaceSecurity);
			// The same isFolder flag picks the cast for setting the permissions and saving.
			if (modified) {
				if (documentOrFolder.isFolder) {
					((Folder) documentOrFolder.object).set_Permissions(apl);
					((Folder) documentOrFolder.object).save(RefreshMode.REFRESH);
				} else {
					((Document) documentOrFolder.object).set_Permissions(apl);
					((Document) documentOrFolder.object).save(RefreshMode.REFRESH);
				}
			}
			return modified;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
						System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	/**
	 * Applies a segment's direct security changes (sMod) to the class permissions in memory and
	 * returns whether they changed; the class is saved by the caller.
	 */
	private static boolean modifySecurityEntryFromAccessPermissionList(ILog debug, List<String> messages,
			ClassDefinition classDefinition,
			DISSSecurityChanges.NavSegment navSegment) {

		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList", "> Entering");
		}
		try {
			Map<String, DISSModification> entries = navSegment.sMod;
			// With no direct changes nothing is read and false is returned.
			if (entries == null || entries.isEmpty()) {
				return false;
			}
			AccessPermissionList apl = classDefinition.get_Permissions();
			boolean modified = modifyEntryFromAccessPermissionList(debug, messages,
					new StringBuilder("Handling updates to 'Security' for class '")
							.append(classDefinition.get_SymbolicName()).append("'").toString(),
					"Security", false, apl, entries, navSegment.replaceSecurity);
			if (modified) {
				// Set back only when the helper changed the list.
				classDefinition.set_Permissions(apl);
			}
			return modified;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
						System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

	/**
	 * Shared engine for class, document and folder security. A backwards pass over apl removes or
	 * updates entries matched by grantee name, and a second pass over entries adds whatever is
	 * still unapplied. It mutates apl and the entries' applied flags, and returns whether apl
	 * changed.
	 */
	private static boolean modifyEntryFromAccessPermissionList(ILog debug, List<String> messages, String message,
			String label, boolean isDefaultInstanceList, AccessPermissionList apl,
			Map<String, DISSModification> entries, Boolean replaceSecurityEntries) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList", "> Entering");
		}
		try {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList", message);
			}
			// The caller's message goes into messages first, so each list's changes follow their
			// heading.
			messages.add(message);
			boolean modified = false;
			// A null replaceSecurityEntries behaves like false: existing entries are kept and
			// matched.
			if (replaceSecurityEntries == null || !replaceSecurityEntries) {
				int size = apl.size();
				// Runs from the last index down, so removing index i leaves the lower indexes
				// unchanged.
				for (int i = size - 1; i >= 0; i--) {
					AccessPermission permission = (AccessPermission) apl.get(i);
					String granteeName = permission.get_GranteeName();
					// The exact name is tried first. Failing that, the lower-case name is tried
					// and accepted only for a change marked case-insensitive. Example: entry
					// 'Admins' matches a change keyed 'admins' only if that change has
					// isNonCaseSensitive set.
					DISSModification disMod = entries.get(granteeName);
					if (disMod == null) {
						// Locale.ENGLISH keeps lower-casing independent of the JVM default locale;
						// a Turkish locale, for example, turns 'I' into a dotless i.
						disMod = entries.get(granteeName.toLowerCase(Locale.ENGLISH));
						if (disMod != null && !disMod.isNonCaseSensitive) {
							disMod = null;
						}
					}
					// In this pass only REMOVE and UPDATE act on a matched entry, and applies must
					// accept the entry's grantee type.
					if (disMod != null && disMod.applies(permission.get_GranteeType())) {
						if (disMod.action == SECURITYACTION.REMOVE) {
							if (isFineLoggable) {

								debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
										new StringBuilder("Removing entry for principal '").append(granteeName)
												.append("'")
												.append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
												.toString());
							}
							messages.add(new StringBuilder("Removing entry for principal '").append(granteeName)
							.append("'").append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
							.toString());
							apl.remove(i);
							disMod.applied = true;
							modified = true;
						} else if (disMod.action == SECURITYACTION.UPDATE) {
							// An UPDATE without rights is reported and left unapplied; the second
							// pass reports it again as skipped and marks it applied.
							if (disMod.accessRights == null || disMod.accessRights.isEmpty()) {
								if (isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME,
											"modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Access mask for principal '")
													.append(permission.get_GranteeName()).append("'")
													.append(disMod.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" is not specified - skipping")
													.toString());
								}
								messages.add(new StringBuilder("Access mask for principal '")
								.append(permission.get_GranteeName()).append("'")
								.append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
								.append(" is not specified - skipping")
								.toString());
							} else {
								// Skipped when depth and mask both already match; if either
								// differs, both are rewritten.
								if (permission.get_InheritableDepth()
										.intValue() == disMod.inhertiableDepth.getInheritableDepth()
										&& permission.get_AccessMask().intValue() == disMod.getAccessMask()) {
									if (isFineLoggable) {
										debug.log(LogLevel.FINE, CLASSNAME,
												"modifySecurityEntryFromAccessPermissionList",
												new StringBuilder("Skipping update of entry for principal '")
														.append(granteeName).append("'")
														.append(disMod.isNonCaseSensitive ? " (case-insensitive)" : "")
														.append(" to ").append(disMod.accessRights)
														.append(" (AccessMask: ").append(disMod.getAccessMask())
														.append(") - Values already correct")
														.toString());
									}
									messages.add(new StringBuilder("Skipping update of entry for principal '")
									.append(granteeName).append("'")
									.append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
									.append(" to ").append(disMod.accessRights)
									.append(" (AccessMask: ").append(disMod.getAccessMask())
									.append(") - Values already correct")
									.toString());
								} else {
									if (isFineLoggable) {
										debug.log(LogLevel.FINE, CLASSNAME,
												"modifySecurityEntryFromAccessPermissionList",
												new StringBuilder("Updating entry for principal '").append(granteeName)
														.append("' to ").append(disMod.accessRights)
														.append(" (AccessMask: ").append(disMod.getAccessMask())
														.append(")")
														.toString());
									}
									messages.add(new StringBuilder("Updating entry for principal '")
									.append(granteeName).append("'")
									.append(disMod.isNonCaseSensitive? " (case-insensitive)" : "")
									.append(" to ").append(disMod.accessRights)
									.append(" (AccessMask: ").append(disMod.getAccessMask())
									.append(")")
									.toString());
									permission
											.set_InheritableDepth(disMod.inhertiableDepth.getInheritableDepth());
									permission.set_AccessMask(disMod.getAccessMask());
									modified = true;
								}
								// Marked applied whether it was rewritten or already correct, so
								// the second pass leaves it alone.
								disMod.applied = true;
							}
						}
					}
				}

			} else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
							new StringBuilder("Clearing existing entries for '").append(label).append("'")
									.toString());
				}
				messages.add(new StringBuilder("Clearing existing entries for '").append(label).append("'")
				.toString());
				// With replacement requested, every existing entry is dropped first, and all ADD
				// and UPDATE changes are then added fresh.
				apl.clear();
			}
			// Second pass: any change still unapplied had no matching entry, or the list was
			// cleared.
			for (DISSModification entry : entries.values()) {
				if (!entry.applied) {
					if (entry.action == SECURITYACTION.ADD || entry.action == SECURITYACTION.UPDATE) {
						// Without access rights nothing is added. The message says adding or
						// updating depending on the action, and the entry is still marked applied
						// below.
						if (entry.accessRights == null || entry.accessRights.isEmpty()) {
							if (entry.action == SECURITYACTION.ADD) {
								if (isFineLoggable) {

									debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Skipping adding entry '").append(entry.granteeName)
													.append("'")
													.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" as no access mask is specified")
													.toString());
								}
								messages.add(new StringBuilder("Skipping adding entry '").append(entry.granteeName)
								.append("'")
								.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
								.append(" as no access mask is specified")
								.toString());
								

							} else {
								if (isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME,
											"modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Skipping updating entry '").append(entry.granteeName)
													.append("'")
													.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" as no access mask is specified")
													.toString());
								}
								messages.add(new StringBuilder("Skipping updating entry '").append(entry.granteeName)
								.append("'")
								.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
								.append(" as no access mask is specified")
								.toString());
							}
						} else {
							if (entry.action == SECURITYACTION.ADD) {
								if (isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME,
											"modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Adding principal '").append(entry.granteeName)
													.append("'")
													.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" with ").append(entry.accessRights).append(" (AccessMask: ")
													.append(entry.getAccessMask()).append(")")
													.toString());
								}
								
								messages.add(new StringBuilder("Adding principal '").append(entry.granteeName)
								.append("'")
								.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
								.append(" with ").append(entry.accessRights).append(" (AccessMask: ")
								.append(entry.getAccessMask()).append(")")
								.toString());
								
							} else {
								if (isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME,
											"modifySecurityEntryFromAccessPermissionList",
											new StringBuilder("Updating principal '").append(entry.granteeName)
													.append("'")
													.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
													.append(" to ").append(entry.accessRights).append(" (AccessMask: ")
													.append(entry.getAccessMask()).append(") - Original entry not found")
													.toString());
								}

								messages.add(new StringBuilder("Updating principal '").append(entry.granteeName)
								.append("'")
								.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
								.append(" to ").append(entry.accessRights).append(" (AccessMask: ")
								.append(entry.getAccessMask()).append(") - Original entry not found")
								.toString());

							}
							// ADD and UPDATE both create a new entry from the change's name,
							// access type, depth and mask, appended at the end.
							final AccessPermission permission = Factory.AccessPermission.createInstance();
							permission.set_GranteeName(entry.granteeName);
							permission.set_AccessType(entry.accessType.getAccessType());
							permission.set_InheritableDepth(entry.inhertiableDepth.getInheritableDepth());
							permission.set_AccessMask(entry.getAccessMask());
							apl.add(permission);
							modified = true;
						}
					} else if (entry.action == SECURITYACTION.REMOVE) {
						// A REMOVE with no matching entry is only reported.
						if (isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
									new StringBuilder("Principal '").append(entry.granteeName).append("'")
											.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
											.append(" to be removed not found - Ignoring")
											.toString());
						}

						messages.add(new StringBuilder("Principal '").append(entry.granteeName).append("'")
						.append(entry.isNonCaseSensitive ? " (case-insensitive)" : "")
						.append(" to be removed not found - Ignoring")
						.toString());

					} else {
						// Entries with any other action are left unapplied
						continue;
					}
					// Every handled change is marked applied; the continue above keeps other
					// actions unmarked.
					entry.applied = true;
				}
			}
			return modified;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "modifySecurityEntryFromAccessPermissionList",
						System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}


  /**
   * Apply audit history event definitions to the classes of an Object Store
   *
   * @param debug
   * @param rConfig
   * @param cpeUrlPrefix
   * @param repoId
   * @param auditDefs
   * @return the result holding messages, the modified flag or an error
   */
  public static ApplyAuditDefinitionResult handleAuditDefinitions(final ILog debug, final RetrievalConfig rConfig, final String cpeUrlPrefix, final String repoId,
      final CEAuditDefinitions auditDefs) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "handleAuditDefinitions", "> Entering");
    }
    final ApplyAuditDefinitionResult result = new ApplyAuditDefinitionResult();
    Connection conn = null;


    try {
      // Opens its own connection with the credentials from rConfig; the finally block releases it
      // on every path.
      conn = getCEConnection(debug, rConfig, cpeUrlPrefix);

      final Domain domain = Factory.Domain.fetchInstance(conn, null, null);
      // The store is fetched by repoId, so an unknown store throws and ends in the error result.
      final ObjectStore objStore = Factory.ObjectStore.fetchInstance(domain, repoId, null);

      if (isFinestLoggable) {
        debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Fetched object store '" + repoId + "'");
      }

      // Class audit definitions need auditing enabled on the store. When it is off, it is switched
      // on only if enableAuditHistory allows it; otherwise the call ends with an error before any
      // class is touched.
      if (objStore.get_AuditLevel() == AuditLevel.NONE) {
        // audit history is not enabled on the object store
        if (isFinestLoggable) {
          debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
              "Audit history is not enabled for object store '" + objStore.get_Name() + "'");
        }

        if (!auditDefs.enableAuditHistory) {
          result.setError("Auditing is not enabled for object store '" + objStore.get_Name() + "' and not set to be enabled");
          return result;
        }

        objStore.set_AuditLevel(AuditLevel.ENABLED);
        // The audit level is saved at once, separately from the class saves below.
        objStore.save(RefreshMode.REFRESH);

        if (isFinestLoggable) {
          debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
              "Enabled audit history for object store '" + objStore.get_Name() + "'");
        }

        result.addMsg("Enabled audit history for object store '" + objStore.get_Name() + "'");
      }


      // Set when any class changes, and becomes the result's modified flag.
      boolean globalModified = false;

      final Iterator<Entry<String, List<CEAuditDefinition>>> iter = auditDefs.auditDefsByName.entrySet().iterator();
      while (iter.hasNext()) {
        final Entry<String, List<CEAuditDefinition>> entry = iter.next();

        final List<CEAuditDefinition> auditDefList = entry.getValue();
        // Only the first entry's objectTypeName is read, and every definition in the group is
        // applied to that class. An empty group throws and ends in the error result.
        final CEAuditDefinition firstEntry = auditDefList.get(0);
        final String objectTypeName = firstEntry.objectTypeName;

        SubscribableClassDefinition scd = null;


        // The class is fetched through the document class definition factory, so a class that
        // cannot be fetched ends the whole call with an error.
        scd = Factory.DocumentClassDefinition.fetchInstance(objStore, objectTypeName, null);


        // Existing definitions are indexed by display name, the key that auditEventName is matched
        // against. If two definitions share a display name, the later one in the list wins.
        final Map<String, AuditDefinition> existingAuditDefinitionsByName = new HashMap<>();
        final AuditDefinitionList adl = scd.get_AuditDefinitions();

        for (int i = 0; i < adl.size(); i++) {
          final AuditDefinition ad = (AuditDefinition) adl.get(i);
          existingAuditDefinitionsByName.put(ad.get_DisplayName(), ad);
        }

        boolean modified = false;

        for (final CEAuditDefinition auditDef : auditDefList) {
          final AuditDefinition existingDef = existingAuditDefinitionsByName.get(auditDef.auditEventName);

          // DELETE removes an existing definition from the list or, if there is none, only reports
          // it as missing. It never falls through to the create or update code.
          if (auditDef.action == ACTION_ADD_DELETE_UPDATE.DELETE) {
            if (existingDef == null) {
              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Skipping deletion of audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                        + "' - Audit event does not exist");
              }
              result.addMsg("Skipping deletion of audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                  + "' - Audit event does not exist");
            } else {
              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Successfully deleted audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName + "'");
              }
              result.addMsg("Successfully deleted audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                  + "'");
              // The removal only changes the local list; it is persisted by the class save further
              // down.
              adl.remove(existingDef);

              modified = true;
              globalModified = true;
            }

            continue;
          }


          // With no existing definition, a new one is built from the configuration whatever the
          // action, and appended to the list.
          if (existingDef == null) {
            // audit event does not exist yet
            final AuditDefinition ad = Factory.AuditDefinition.createInstance(objStore);
            // getInstance builds a local reference to the event class by id, without a server
            // round trip.
            final EventClassDefinition ecd = Factory.EventClassDefinition.getInstance(objStore, auditDef.eventType.id);
            ad.set_EventClass(ecd);
            // Success and failure auditing are each switched on only when the configuration lists
            // that audit type.
            if (auditDef.auditTypes.contains(AUDITTYPE.SUCCESS)) {
              ad.set_AuditSuccess(Boolean.TRUE);
            } else {
              ad.set_AuditSuccess(Boolean.FALSE);
            }
            if (auditDef.auditTypes.contains(AUDITTYPE.FAILURE)) {
              ad.set_AuditFailure(Boolean.TRUE);
            } else {
              ad.set_AuditFailure(Boolean.FALSE);
            }

            ad.set_IncludeSubclassesRequested(auditDef.includeSubclasses);
            ad.set_ObjectStateRecordingLevel(auditDef.recordingLevel.level);
            if (auditDef.filterExpression != null) {
              ad.set_FilterExpression(auditDef.filterExpression);
            }
            // The display name is set to auditEventName, which is how later runs find this
            // definition again.
            ad.set_DisplayName(auditDef.auditEventName);
            adl.add(ad);

            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                  "Created new audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName + "'");
            }
            result.addMsg("Created new audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName + "'");


            modified = true;
            globalModified = true;
            continue; // nothing else to update
          }

          // ADD never updates an existing definition. Any other remaining action goes on to the
          // property comparison below.
          if (auditDef.action == ACTION_ADD_DELETE_UPDATE.ADD) {
            // add only: an existing audit event is not updated
            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Skipping adding audit event '" + auditDef.eventType.label
                  + "' for class '" + objectTypeName + "' - Audit event already exists");
            }
            result.addMsg("Skipping adding audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                + "' - Audit event already exists");
            continue;
          }

          // exists -> check properties

          boolean localModified = false;

          // keep a list with updates done so we can log this
          final List<String> updates = new ArrayList<>();

          // Each attribute is written only when it differs, and every change is noted in updates
          // for the message.
          if (auditDef.auditTypes.contains(AUDITTYPE.SUCCESS)) {
            if (!existingDef.get_AuditSuccess()) {
              existingDef.set_AuditSuccess(Boolean.TRUE);
              updates.add("Success Audit Type = true");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated audit type SUCCESS to 'true' for audit events to class '" + objectTypeName + "'");
              }
            }
          } else {
            if (existingDef.get_AuditSuccess()) {
              existingDef.set_AuditSuccess(Boolean.FALSE);
              updates.add("Success Audit Type = false");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated audit type SUCCESS to 'false' for audit events to class '" + objectTypeName + "'");
              }
            }
          }

          if (auditDef.auditTypes.contains(AUDITTYPE.FAILURE)) {
            if (!existingDef.get_AuditFailure()) {
              existingDef.set_AuditFailure(Boolean.TRUE);
              updates.add("Failure Audit Type = true");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated audit type FAILURE to 'true' for audit events to class '" + objectTypeName + "'");
              }
            }
          } else {
            if (existingDef.get_AuditFailure()) {
              existingDef.set_AuditFailure(Boolean.FALSE);
              updates.add("Failure Audit Type = false");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated audit type FAILURE to 'false' for audit events to class '" + objectTypeName + "'");
              }
            }
          }

          // includeSubclasses is compared as a boolean against the stored request flag.
          if (existingDef.get_IncludeSubclassesRequested().booleanValue() != auditDef.includeSubclasses) {
            existingDef.set_IncludeSubclassesRequested(auditDef.includeSubclasses);
            updates.add("Include subclasses = " + auditDef.includeSubclasses);
            modified = true;
            localModified = true;

            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Updated includeSubclasses to '" + auditDef.includeSubclasses
                  + "' for audit events to class '" + objectTypeName + "'");
            }
          }

          // The recording level is compared with equals against the configured level value.
          if (!existingDef.get_ObjectStateRecordingLevel().equals(auditDef.recordingLevel.level)) {
            existingDef.set_ObjectStateRecordingLevel(auditDef.recordingLevel.level);
            updates.add("Object state recording level = " + auditDef.recordingLevel.label);
            modified = true;
            localModified = true;

            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Updated object state recording level to '"
                  + auditDef.recordingLevel.level + "' for audit events to class '" + objectTypeName + "'");
            }
          }

          // Four cases. Stored set and wanted null clears the filter; both set but different
          // replaces it; stored null and wanted set sets it; equal values, or both null, leave it
          // alone.
          if (existingDef.get_FilterExpression() != null) {
            if (auditDef.filterExpression == null) {
              existingDef.set_FilterExpression(null);
              updates.add("Filter expression = -unset-");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated filter expression to '-not set-' for audit events to class '" + objectTypeName + "'");
              }
            }
            else if (!existingDef.get_FilterExpression().equals(auditDef.filterExpression)) {
              existingDef.set_FilterExpression(auditDef.filterExpression);
              updates.add("Filter expression = -set to new value-");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Updated filter expression to '" + auditDef.filterExpression
                    + "' for audit events to class '" + objectTypeName + "'");
              }
            }
          } else {
            if (auditDef.filterExpression != null) {
              existingDef.set_FilterExpression(auditDef.filterExpression);
              updates.add("Filter expression = -set to new value-");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Updated filter expression to '" + auditDef.filterExpression
                    + "' for audit events to class '" + objectTypeName + "'");
              }
            }
          }

          // localModified covers only this definition, while modified covers the whole class.
          if (!localModified) {
            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Skipping audit event '" + auditDef.eventType.label
                  + "' for class '" + objectTypeName + "' - Already exists with the correct configuration");
            }
            result.addMsg("Skipping audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                + "' - Already exists with the correct configuration");
          } else {
            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Successfully updated audit event '"
                  + auditDef.eventType.label + "' for class '" + objectTypeName + "' - Updates: " + updates);
            }
            result.addMsg("Successfully updated audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                + "' - Updates: " + updates);
          }
        }


        // The definition list is set back and the class saved once per class, and only if some
        // definition of that class changed.
        if (modified) {
          scd.set_AuditDefinitions(adl);
          scd.save(RefreshMode.REFRESH);

          if (isFinestLoggable) {
            debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                "Saved '" + auditDefList.size() + "' audit events to class '" + objectTypeName + "'");
          }
          // The number reported is the count of configured definitions for the class, not of those
          // that changed.
          result.addMsg("Saved '" + auditDefList.size() + "' audit events to class '" + objectTypeName + "'");
        } else {
          if (isFinestLoggable) {
            debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                "All audit events were already configured correctly for class '" + objectTypeName + "'");
          }
          result.addMsg("All audit events were already configured correctly for class '" + objectTypeName + "'");
        }
      }


      // True if any class was saved; the earlier change of the store's audit level does not set it
      // on its own.
      result.setModified(globalModified);
      return result; // OK - operation completed successfully

    } catch (final Exception e) {
      debug.log(LogLevel.FINE, CLASSNAME, "handleAuditDefinitions", "Error applying audit event definitions " + e + "\n" + Util.getStacktrace(e));
      // The error text includes the stack trace, and the log entry is written at FINE.
      result.setError("Error applying audit event definitions " + e + "\n" + Util.getStacktrace(e));
      return result;
    } finally {
      releaseCEConnection(debug, conn);
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "handleAuditDefinitions", System.currentTimeMillis() - start, "< Exiting");
      }
    }

  }

  /**
   * Looks up the ADP project id from the currently deployed version of the deployed project
   * with the given repository primary key.
   *
   * @param debug
   * @param cpeConnection
   * @param repoId
   * @return the result holding the ADP project id, or an error if none was found
   */
  public static RetrieveADPProjectIdResult retrieveADPProjectID(final ILog debug, final CPEConnection cpeConnection, final String repoId) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

    // single quotes are doubled so the id cannot break out of the string literal
    final String cpeSql = "SELECT [Id], [DbaCurrentDeployedVersion] FROM [DbaDeployedProject] WHERE [DbaRepoPrimaryKey] = '"
        + String.valueOf(repoId).replace("'", "''") + "' OPTIONS(TIMELIMIT 180,COUNT_LIMIT 10)";

    // Search errors are not caught here and reach the caller. Above, String.valueOf turns a null
    // repoId into the literal text null.
    final SearchScope search = new SearchScope(cpeConnection.getObjStore());
    final SearchSQL searchSQL = new SearchSQL(cpeSql);


    // Page size 50 and a non-continuable search, so all rows come back without paging
    // continuation.
    final CmAbstractSearchResultSet results = (CmAbstractSearchResultSet) search.fetchObjects(searchSQL, 50, null, Boolean.FALSE);

    // Returns on the first DbaCurrentDeployedVersion property found; any further matching projects
    // are ignored.
    final Iterator<CmAbstractPersistable> it = results.iterator();
    while (it.hasNext()) {
      final CmAbstractPersistable obj = it.next();
      final Properties props = obj.getProperties();
      final Iterator<Property> propsIter = props.iterator();
      while (propsIter.hasNext()) {
        final Property prop = propsIter.next();
        final String propName = prop.getPropertyName();


        if ("DbaCurrentDeployedVersion".equals(propName)) {
          // The property's value is the deployed version object, and its DbaCaProjectDescriptor
          // string is returned as the project id.
          final CmAbstractPersistable objVal = (CmAbstractPersistable) prop.getObjectValue();
          final Properties objProps = objVal.getProperties();

          final String dbaCaProjectDescriptor = objProps.getStringValue("DbaCaProjectDescriptor");
          if (isFineLoggable) {
            debug.log(LogLevel.FINE, CLASSNAME, "retrieveADPProjectID", "Property '" + propName + "', ADPProjectID='" + dbaCaProjectDescriptor
                + "' (deployed version id '" + objVal.get_Id() + "')");
          }
          return new RetrieveADPProjectIdResult(dbaCaProjectDescriptor);
        }
      }
    }

    // Reached when no row carries the version property.
    final RetrieveADPProjectIdResult result = new RetrieveADPProjectIdResult();
    result.setError("No ADP project Id found for project '" + repoId + "'");
    return result;
  }

	/**
	 * Builds a MakeAdminForObjectStore visitor for newAdmins and hands it to
	 * SecurityChanger.setAcceesRightsForUserInObjectStore, returning its combined statistics. This
	 * method adds only entry and exit logging.
	 */
	public static SecurityChanger.CombinedStats makeGranteeAdminInObjectStore(ILog log, String indentStr,
			ConfigMap configMap, CPEConnection cpeConnection, List<String> newAdmins,
			SecurityChanger.Restrictions restrictions) {

		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "makeGranteeAdminInObjectStore", "> Entering");
		}

		try {
			SecurityChanger.MakeAdminForObjectStore theVisitor = new SecurityChanger.MakeAdminForObjectStore(log, newAdmins);
			return SecurityChanger.setAcceesRightsForUserInObjectStore(log,
					indentStr,configMap, cpeConnection, theVisitor, restrictions);

		} finally {
			if (isFineLoggable) {
				long time = System.currentTimeMillis() - start;
				log.log(LogLevel.FINE, CLASSNAME, "makeGranteeAdminInObjectStore", time, "< Exiting");
			}
		}

	}

	// Select statements contain the pattern %s, which is filled with the user to match the creator against
	public static void cleanupArtifacts(ILog log, boolean listOnly, CPEConnection cpeConnection, CleanupStats cleanupStats,
			List<CLEANUPRESOURCESTYPE> resourceTypes, String className, String exludeUserAsCreator,
			List<String> explicitUsers, String cutoffDateStr) {
		// A null list means there is nothing to clean up; an empty list runs no query either.
		if (resourceTypes == null) {
			return;
		}
		// className is allowed only when the list is exactly [DOCUMENTS]; otherwise it must be
		// null. Example: [DOCUMENTS, FOLDERS] with a className throws IllegalArgumentException,
		// and the same list without one runs.
		if (((resourceTypes.size() <= 1) && resourceTypes.contains(CLEANUPRESOURCESTYPE.DOCUMENTS))
				|| (className == null)) {
			String repository = cpeConnection.getObjectStoreName();

			// cutoffDateStr is a ready-made query condition joined with AND: a condition C becomes
			// 'AND C ', and null means no date limit.
			String localCutOffDateStr = cutoffDateStr == null ? "" : "AND " + cutoffDateStr + " ";
			if (log.isFinestLoggable(CLASSNAME)) {
				log.log(LogLevel.FINEST, CLASSNAME, "cleanupArtifacts",
						"localCutOffDateStr '" + localCutOffDateStr + "'");
			}

			// For each type, a non-null exclude user runs one query for everything not created by
			// that user, and each explicit user runs one query for that creator. Both kinds can
			// run in one call.
			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.ENTRYTEMPLATES)) {
				if (exludeUserAsCreator != null) {
					// searchForArtifactsByUser later fills %s with the user name, with single
					// quotes doubled.
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM [EntryTemplate] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Entry Template",
							"Entry Templates",
							repository, CLEANUPRESOURCESTYPE.ENTRYTEMPLATES, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM [EntryTemplate] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Entry Template",
								"Entry Templates",
								repository, CLEANUPRESOURCESTYPE.ENTRYTEMPLATES, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SAVEDSEARCHES)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription], [Name] FROM [StoredSearch] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Saved Search",
							"Saved Searches",
							repository, CLEANUPRESOURCESTYPE.SAVEDSEARCHES, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription], [Name] FROM [StoredSearch] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Saved Search",
								"Saved Searches",
								repository, CLEANUPRESOURCESTYPE.SAVEDSEARCHES, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.DOCUMENTS)) {
				// Document will contain all derived classes as well
				String internalClassName = (className != null) ? className : "Document";

				// A given className narrows every document query to that class instead of
				// Document.
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM ["
							+ internalClassName + "] WHERE [Creator] <> '%s' " + localCutOffDateStr
							+ "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Document", "Documents",
							repository, CLEANUPRESOURCESTYPE.DOCUMENTS, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM ["
							+ internalClassName + "] WHERE [Creator] = '%s' " + localCutOffDateStr
							+ "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Document", "Documents",
								repository, CLEANUPRESOURCESTYPE.DOCUMENTS, selectStmt, user, false);
					}
				} else if (exludeUserAsCreator == null) {
					String selectStmt = "SELECT [This], [Creator], [DocumentTitle], [Id], [ClassDescription] FROM ["
							+ internalClassName + "] ";
					if ((localCutOffDateStr != null) && !localCutOffDateStr.isEmpty()
							&& localCutOffDateStr.startsWith("AND ")) {
						// substring(4) drops the leading 'AND ' so the condition can follow WHERE
						// directly.
						selectStmt += "WHERE " + localCutOffDateStr.substring(4);
					}
					selectStmt += "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";

					// No user is passed, so the statement is used as it is, and a missing class is
					// tolerated instead of failing the run.
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Document", "Documents",
							repository, CLEANUPRESOURCESTYPE.DOCUMENTS, selectStmt, null, true);
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.FOLDERS)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [FolderName], [Id], [PathName] FROM [Folder] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Folder", "Folders", repository,
							CLEANUPRESOURCESTYPE.FOLDERS, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [FolderName], [Id], [PathName] FROM [Folder] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Folder", "Folders",
								repository, CLEANUPRESOURCESTYPE.FOLDERS, selectStmt, user, false);
					}
				}
			}

			// Classes are searched among document class definitions only.
			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.CLASSES)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [SymbolicName] FROM [DocumentClassDefinition] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Class", "Classes", repository,
							CLEANUPRESOURCESTYPE.CLASSES, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [SymbolicName] FROM [DocumentClassDefinition] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Class", "Classes",
								repository, CLEANUPRESOURCESTYPE.CLASSES, selectStmt, user, false);
					}
				}
			}
			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [SymbolicName] FROM [PropertyTemplate] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Property Template",
							"Property Templates",
							repository, CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES, selectStmt, exludeUserAsCreator,
							false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [SymbolicName] FROM [PropertyTemplate] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Property Template",
								"Property Templates",
								repository, CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.CHOICELISTS)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [Name] FROM [ChoiceList] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Choice List", "Choice Lists",
							repository, CLEANUPRESOURCESTYPE.CHOICELISTS, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [Id], [Name] FROM [ChoiceList] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 1000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Choice List", "Choice Lists",
								repository, CLEANUPRESOURCESTYPE.CHOICELISTS, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SWEEPJOB)) {
				if (exludeUserAsCreator != null) {
					// Sweep jobs, subscriptions, event actions and audit events use COUNT_LIMIT
					// 10000; the other types use 1000.
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id] FROM [CmSweepJob] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Sweep Job", "Sweep Jobs",
							repository, CLEANUPRESOURCESTYPE.SWEEPJOB, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id] FROM [CmSweepJob] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Sweep Job", "Sweep Jobs",
								repository, CLEANUPRESOURCESTYPE.SWEEPJOB, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SUBSCRIPTION)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id], [Name] FROM [Subscription] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Subscription", "Subscriptions",
							repository, CLEANUPRESOURCESTYPE.SUBSCRIPTION, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id], [Name] FROM [Subscription] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Subscription", "Subscriptions",
								repository, CLEANUPRESOURCESTYPE.SUBSCRIPTION, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.EVENTACTION)) {
				if (exludeUserAsCreator != null) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id], [Name] FROM [EventAction] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Event Action", "Event Actions",
							repository, CLEANUPRESOURCESTYPE.EVENTACTION, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [DisplayName], [ClassDescription], [Id], [Name] FROM [EventAction] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Event Action", "Event Actions",
								repository, CLEANUPRESOURCESTYPE.EVENTACTION, selectStmt, user, false);
					}
				}
			}

			if (resourceTypes.contains(CLEANUPRESOURCESTYPE.AUDITEVENTS)) {
				if (exludeUserAsCreator != null) {

					// Audit events are queried from the Event class.
					String selectStmt = "SELECT [This], [Creator], [ClassDescription], [Id], [Name] FROM [Event] WHERE [Creator] <> '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Audit Event", "Audit Events",
							repository, CLEANUPRESOURCESTYPE.AUDITEVENTS, selectStmt, exludeUserAsCreator, false);
				}
				if ((explicitUsers != null) && !explicitUsers.isEmpty()) {
					String selectStmt = "SELECT [This], [Creator], [ClassDescription], [Id], [Name] FROM [Event] WHERE [Creator] = '%s' "
							+ localCutOffDateStr + "OPTIONS(TIMELIMIT 180, COUNT_LIMIT 10000)";
					for (String user : explicitUsers) {
						cleanupArtifacts(log, listOnly, cleanupStats, cpeConnection, "Audit Event", "Audit Events",
								repository, CLEANUPRESOURCESTYPE.AUDITEVENTS, selectStmt, user, false);
					}
				}
			}
		} else {
			// Rejects a className combined with any resource type list other than exactly
			// DOCUMENTS.
			throw new IllegalArgumentException("ClassName is only allowed to be specified when only '"
					+ CLEANUPRESOURCESTYPE.DOCUMENTS + "' is defined as resource type to be cleaned up");
		}
	}

	/**
	 * Turns listOnly into the delete flag and forwards to searchForArtifactsByUser with the plural
	 * label, logging entry and exit at FINEST.
	 */
	private static void cleanupArtifacts(ILog log, boolean listOnly, CleanupStats result, CPEConnection cpeConnection,
			String labelSingular, String labelPlural, String osName,
			CLEANUPRESOURCESTYPE resourceType, String selectStmt, String user, boolean ignoreClassNotFoundError) {

		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFinestLoggable) {
			log.log(LogLevel.FINEST, CLASSNAME, "cleanupArtifacts", "> Entering");
		}

		try {
			boolean delete = !listOnly;

			searchForArtifactsByUser(log,labelPlural, cpeConnection, resourceType, selectStmt, user, result, delete,
					ignoreClassNotFoundError);

		} finally {
			if (isFinestLoggable) {
				long time = System.currentTimeMillis() - start;
				log.log(LogLevel.FINEST, CLASSNAME, "cleanupArtifacts", time, "< Exiting");
			}
		}
	}

	/**
	 * Public search-only entry point: delete is always false, so matching artifacts are listed and
	 * counted in stats but never removed.
	 */
	public static List<InternalSearchResult> searchForArtifactsByUser(ILog log, String label,CPEConnection cpeConnection, CLEANUPRESOURCESTYPE resourceType, String searchStr, String userId, CleanupStats stats, boolean ignoreClassNotFoundError) {
		return searchForArtifactsByUser(log, label, cpeConnection, resourceType, searchStr, userId, stats, false, ignoreClassNotFoundError);
	}
	
	/**
	 * Runs the query, wraps each row in InternalSearchResult, keeps the rows that fit the resource
	 * type, counts each under its creator and, when delete is set, deletes it. Folders and classes
	 * are deleted only after the loop, in an order that removes children first. Returns the kept
	 * rows.
	 */
	private static List<InternalSearchResult> searchForArtifactsByUser(ILog log, String label,CPEConnection cpeConnection, CLEANUPRESOURCESTYPE resourceType, String searchStr, String userId, CleanupStats stats, boolean delete, boolean ignoreClassNotFoundError) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", "> Entering");
		// With a userId, its single quotes are doubled before it replaces %s, so a'b becomes a''b.
		// With null the statement is used unchanged and must not contain %s.
		String cpeSql = userId != null ? String.format(searchStr, userId.replace("'", "''")): searchStr;

		SearchScope search = new SearchScope(cpeConnection.getObjStore());
		

		SearchSQL searchSQL = new SearchSQL(cpeSql);
		List<InternalSearchResult> result = new ArrayList<InternalSearchResult>();

		if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Searching for '").append(label).append("' with search query '").append(cpeSql).append("'").toString());
		try {
			// Rows are fetched 50 per page without continuation.
			RepositoryRowSet results = search.fetchRows(searchSQL, 50 /* page size */, null /* returnCountHint */,Boolean.FALSE);
			// rowCount counts every row and filteredRowCount only the kept rows; both appear in
			// the final log line.
			int rowCount = 0;
			int filteredRowCount = 0;

			// Reverse path order, so that subfolders are deleted before their parents
			Map<String, InternalSearchResult> foldersMap = resourceType == CLEANUPRESOURCESTYPE.FOLDERS ? new TreeMap<String, InternalSearchResult>(Collections.reverseOrder()): null ;	
			// Class id -> (class definition, still to be deleted)
			Map<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>> classesMap = resourceType == CLEANUPRESOURCESTYPE.CLASSES ? new HashMap<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>>() : null ;
			
			for (@SuppressWarnings("rawtypes")  Iterator it = results.iterator(); it.hasNext() ;) {
		        com.filenet.api.query.RepositoryRow objT = (com.filenet.api.query.RepositoryRow) it.next();
				rowCount++;
				// The row wrapper pulls This, Creator, Id, the class names and a title out of the
				// selected columns.
				InternalSearchResult row = new InternalSearchResult(objT);

				if (resourceType == CLEANUPRESOURCESTYPE.DOCUMENTS) {
					// Entry templates, saved searches and code modules are not treated as
					// documents here, so they are only removed through their own resource types.
					if (row.isRegularDocument()) {
						filteredRowCount++;
						result.add(row);
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());
						if (delete) {
							// A kept row whose This object is missing is only logged at SEVERE and
							// not deleted, but it is still counted.
							if (row.thisObj == null) {
								log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());							
							} else {
								((com.filenet.api.core.Document)row.thisObj).delete();
								((com.filenet.api.core.Document)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
							}
						}
						// Counted whether or not delete is set, so a list-only run reports what
						// would be deleted.
						stats.incDocuments(row.creator);
					}
					else {
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Skipping (no regular document) ").append(row.toString()).toString());
					}
				} else if (resourceType == CLEANUPRESOURCESTYPE.ENTRYTEMPLATES) {
					// Rows from the EntryTemplate query are kept only if their class symbolic name
					// is exactly EntryTemplate.
					if (row.isEntryTemplate()) {
						filteredRowCount++;
						result.add(row);
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());
						if (delete) {								
							if (row.thisObj == null) {
								log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());
							} else {	
								((com.filenet.api.core.Document)row.thisObj).delete();
								((com.filenet.api.core.Document)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
							}
						}
						stats.incEntryTemplates(row.creator);
					} else {
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Skipping (no entry template) ").append(row.toString()).toString());
					}
				} else if (resourceType == CLEANUPRESOURCESTYPE.SAVEDSEARCHES) {
					if (row.isSavedSearch()) {
						filteredRowCount++;
						result.add(row);
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());
						if (delete) {
							if (row.thisObj == null) {
								log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());								
							} else {
								((com.filenet.api.query.StoredSearch)row.thisObj).delete();
								((com.filenet.api.query.StoredSearch)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
							}
						}
						stats.incSavedSearches(row.creator);
					} else {
						if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Skipping (no saved search) ").append(row.toString()).toString());
					}
				} else if (resourceType == CLEANUPRESOURCESTYPE.FOLDERS) {
					// For folders, a missing This object means the row is neither kept nor
					// counted.
					if (row.thisObj == null) {
						log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());
					} else {
						if (row.thisObj instanceof com.filenet.api.core.Folder) {
							filteredRowCount++;
							result.add(row);
							
							// Keyed by PathName in a reverse-ordered TreeMap, so '/A/B' comes
							// before '/A' and subfolders are deleted before their parents. If two
							// rows share a path, only the last one is kept in the map.
							foldersMap.put(row.otherProps.get("PathName"), row);
							stats.incFolders(row.creator);
						} else {
							if (log.isWarningLoggable(CLASSNAME)) log.log(LogLevel.WARNING, CLASSNAME, "cleanupArtifacts", new StringBuilder("Unknown class '").append(row.thisObj.getClass().getSimpleName()).append("'").toString());
							stats.incUnknown(row.creator);
						}
					} 
				} else if (resourceType == CLEANUPRESOURCESTYPE.CLASSES) {
					if (row.thisObj == null) {
						log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());
					} else {
						if (row.thisObj instanceof com.filenet.api.admin.DocumentClassDefinition) {
							filteredRowCount++;
							result.add(row);
							
							// Keyed by class id, with true meaning still to be deleted;
							// deleteClassWithSubclasses sets it to false.
							classesMap.put(row.id, new AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>((com.filenet.api.admin.DocumentClassDefinition)row.thisObj, true));
							stats.incClasses(row.creator);
						} else {
							if (log.isWarningLoggable(CLASSNAME)) log.log(LogLevel.WARNING, CLASSNAME, "cleanupArtifacts", new StringBuilder("Unknown class '").append(row.thisObj.getClass().getSimpleName()).append("'").toString());
							stats.incUnknown(row.creator);
						}
					} 
				} else {
					// Remaining types are kept without filtering and then dispatched on the
					// runtime type of the This object to the matching delete call and counter.
					filteredRowCount++;
					result.add(row);
					if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());
					if (row.thisObj == null) {
						log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateString) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateString)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateString)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateId) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateId)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateId)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateBoolean) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateBoolean)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateBoolean)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateInteger32) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateInteger32)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateInteger32)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateObject) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateObject)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateObject)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateDateTime) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateDateTime)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateDateTime)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateBinary) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateBinary)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateBinary)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);							
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.PropertyTemplateFloat64) {
						if (delete) {
							((com.filenet.api.admin.PropertyTemplateFloat64)row.thisObj).delete();
							((com.filenet.api.admin.PropertyTemplateFloat64)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incPropertyTemplates(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.admin.ChoiceList) {
						if (delete) {
							((com.filenet.api.admin.ChoiceList)row.thisObj).delete();
							((com.filenet.api.admin.ChoiceList)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incChoiceLists(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.sweep.CmBulkMoveContentJob) {
						if (delete) {
							((com.filenet.api.sweep.CmBulkMoveContentJob)row.thisObj).delete();
							((com.filenet.api.sweep.CmBulkMoveContentJob)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incSweepJobs(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.events.ClassSubscription) {
						if (delete) {
							((com.filenet.api.events.ClassSubscription)row.thisObj).delete();
							((com.filenet.api.events.ClassSubscription)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incSubscriptions(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.events.EventAction) {
						if (delete) {
							((com.filenet.api.events.EventAction)row.thisObj).delete();
							((com.filenet.api.events.EventAction)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
						}
						stats.incEventAction(row.creator);
					} else if (row.thisObj instanceof com.filenet.api.events.Event) {
						// Audit configuration events are neither deleted nor counted, not even as
						// unknown.
						if (!(row.thisObj instanceof com.filenet.api.events.AuditConfigurationEvent)) {
							if (delete) {
								((com.filenet.api.events.Event)row.thisObj).delete();
								((com.filenet.api.events.Event)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
							}
							stats.incAuditEvents(row.creator);
						}
					} else {
						// Objects of any other type are only counted as unknown and never deleted.
						if (log.isWarningLoggable(CLASSNAME)) log.log(LogLevel.WARNING, CLASSNAME, "cleanupArtifacts", new StringBuilder("Unknown class '").append(row.thisObj.getClass().getSimpleName()).append("'").toString());
						stats.incUnknown(row.creator);
					}
				}
			}
			
			// Deferred deletion: folders go in reverse path order, and classes go after their
			// subclasses.
			if (delete && resourceType == CLEANUPRESOURCESTYPE.FOLDERS) {
				Map.Entry<String, InternalSearchResult> entry;
				for (Iterator<Map.Entry<String, InternalSearchResult>> iter = foldersMap.entrySet().iterator(); iter.hasNext(); ) {
					entry = iter.next();
					InternalSearchResult row = entry.getValue();
					if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", row.toString());						
					// Each folder is refreshed before delete so the save works on its state after
					// the subfolders removed earlier in this loop.
					if (row.thisObj == null) {
						log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Object refering to found artifact not found for artifact - ").append(row.toString()).toString());							
					} else {
						
						((com.filenet.api.core.Folder)row.thisObj).refresh();
						((com.filenet.api.core.Folder)row.thisObj).delete();
						((com.filenet.api.core.Folder)row.thisObj).save(com.filenet.api.constants.RefreshMode.REFRESH);
					}	
				}
			} else if (delete && resourceType == CLEANUPRESOURCESTYPE.CLASSES) {
				Map.Entry<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>> clsEntry;				
				for (Iterator<Map.Entry<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>>> iter = classesMap.entrySet().iterator(); iter.hasNext(); ) {
					clsEntry = iter.next();
					AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean> entryVal = clsEntry.getValue();
					// Skip classes already deleted as subclasses of another found class
					if (entryVal.getValue()) {
						// Called only for classes not already deleted as a subclass of another
						// found class.
						deleteClassWithSubclasses(log, isFinestLoggable, classesMap, entryVal.getKey());
					}
				}				
			}

			// FINE summary with the kept count, the unfiltered count when it differs, and whether
			// the rows were deleted.
			if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Found ").append(delete ? "and deleted " : "").append("'").append(filteredRowCount).append("'").append(filteredRowCount != rowCount ? new StringBuilder(" (unfiltered '").append(rowCount).append("')").toString(): "").append(" row").append( filteredRowCount > 1 ? "s": "").toString());
		} catch (com.filenet.api.exception.EngineRuntimeException e) {
			// E_BAD_CLASSID is swallowed only when the caller allows it, as for the unfiltered
			// document query; the rows gathered so far are then returned.
			if (ignoreClassNotFoundError && "E_BAD_CLASSID".equals(e.getExceptionCode().getKey())) {
				log.log(LogLevel.FINE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Received ").append(e).append(" ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - Situation is ignored").toString());					
			} else {
				log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Error ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - ").append(e).append("\n").append(Util.getStacktrace(e)).toString());
				// Other engine errors are logged and rethrown as RuntimeException.
				throw new RuntimeException(new StringBuilder("Error ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - ").append(e).toString(),e);		
			}
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "searchForArtifactsByUser", new StringBuilder("Error ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - ").append(e).append("\n").append(Util.getStacktrace(e)).toString());
			throw new RuntimeException(new StringBuilder("Error ").append(delete ? "deleting" : "searching for").append(" '").append(label).append("' - ").append(e).toString(),e);
		} finally {
			if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", System.currentTimeMillis() - start, "< Exiting");
		}
		return result;
	}
	
	// Deletes the subclasses first, then the class itself, and marks it as deleted in classesMap
	private static void deleteClassWithSubclasses(ILog log, boolean isFinestLoggable, 
			Map<String, AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean>> classesMap,
			DocumentClassDefinition classToDelete) {
		
		Iterator<DocumentClassDefinition> subIter;		
		
		// Immediate subclasses are deleted first, recursively, so the deepest classes go first.
		// This also deletes subclasses that the query did not find.
		ClassDefinitionSet subClasses = classToDelete.get_ImmediateSubclassDefinitions();
		subIter = subClasses.iterator();
		for (; subIter.hasNext() ;) {
			// Each subclass is used as a DocumentClassDefinition.
			DocumentClassDefinition subClass = subIter.next();
			deleteClassWithSubclasses(log, isFinestLoggable, classesMap, subClass);
		}
		
		if (isFinestLoggable) log.log(LogLevel.FINEST, CLASSNAME, "searchForArtifactsByUser", classDefinitionToString(classToDelete));
		
		// Refreshed before delete so the save works on the class state after its subclasses were
		// removed.
		classToDelete.refresh();
		classToDelete.delete();
		classToDelete.save(com.filenet.api.constants.RefreshMode.REFRESH);
		// Marks the class as done by id so the outer loop does not delete it again. A class
		// outside the map is simply not found and nothing is marked.
		AbstractMap.SimpleEntry<DocumentClassDefinition, Boolean> classEntry = classesMap.get(classToDelete.get_Id().toString());
		if (classEntry != null)	classEntry.setValue(false);					
	}

    /**
     * Log text for a class about to be deleted: display name, creator, id, class name, the runtime
     * implementation class and the interfaces it directly implements. Example: two interfaces give
     * a suffix such as ' (a.B, c.D)'.
     */
    private static String classDefinitionToString(DocumentClassDefinition classDef)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Title '").append(classDef.get_DisplayName()).append("', ").append("Creator '").append(classDef.get_Creator()).append("', Id '").append(classDef.get_Id().toString()).append("'").append(", Class '").append(classDef.getClassName()).append("' (").append(classDef.get_DisplayName()).append(")").append(", This '").append(classDef.getClass().getSimpleName()).append("'");
        Class[] theInterfaces = classDef.getClass().getInterfaces();
        if (theInterfaces.length > 0)
        {
            sb.append(" (");
        }
        for (int i = 0; i < theInterfaces.length; i++)
        {
            String interfaceName = theInterfaces[i].getName();
            sb.append(interfaceName);
            if (i + 1 < theInterfaces.length)
            {
                sb.append(", ");
            }
        }
        if (theInterfaces.length > 0)
        {
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Lists every realm of the connection's network in iteration order; API errors are not caught.
     */
    public static List<Realm> getRealms(ILog debug, CPEConnection cpeConnection)
    {
        List<Realm> realms = new ArrayList<Realm>();
        // Fetch the entire network
        EntireNetwork entireNetwork = Factory.EntireNetwork.fetchInstance(cpeConnection.getConn(), null);
        // Get the collection of available realms.
        RealmSet allRealms = entireNetwork.get_AllRealms();
        Iterator iter = allRealms.iterator();
        while (iter.hasNext())
        {
            realms.add((Realm) iter.next());
        }
        return realms;
    }

    /**
     * Returns the realm of the connection's own user, which applyObjectStoreChanges searches for
     * grantees.
     */
    public static Realm getRealmForOS(ILog debug, CPEConnection cpeConnection)
    {
        // Fetch the entire network
        EntireNetwork entireNetwork = Factory.EntireNetwork.fetchInstance(cpeConnection.getConn(), null);
        // Get the available realm.
        return entireNetwork.get_MyRealm();
    }

    /**
     * Finds a user by short name or, for a distinguished name, by its cn part followed by a full
     * case-insensitive DN comparison. Returns null when none of up to 50 hits matches.
     */
    public static User findUser(ILog debug, CPEConnection cpeConnection, Realm realm, String userName)
    {
        String userNameCN = null;
        boolean dnNameMatch;
        // A name counts as a DN only if it starts with cn= in any case and has a comma after
        // position 3. Example: 'cn=user1,o=org' searches for user1, while 'cn=user1' with no comma
        // is searched as is.
        if (userName.toLowerCase(Locale.ENGLISH).startsWith("cn=") && userName.indexOf(",", 3) != -1)
        {
            dnNameMatch = true;
            userNameCN = userName.substring(3, userName.indexOf(",", 3));
        }
        else
        {
            dnNameMatch = false;
            userNameCN = userName;
        }
        // Exact search on the short name attribute, unsorted, capped at 50 results.
        UserSet users = realm.findUsers(userNameCN, PrincipalSearchType.EXACT, PrincipalSearchAttribute.SHORT_NAME,
                PrincipalSearchSortType.NONE, Integer.valueOf("50"), null);
        Iterator it = users.iterator();
        while (it.hasNext())
        {
            User user = (User) it.next();
            if (dnNameMatch)
            {
                String name = user.get_DistinguishedName();
                // For a DN the whole input is compared with the user's distinguished name,
                // ignoring case.
                if (userName.equalsIgnoreCase(name))
                {
                    return user;
                }
            }
            else
            {
                String name = user.get_ShortName();
                // Otherwise the short name must match, ignoring case.
                if (userNameCN.equalsIgnoreCase(name))
                {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Same rules as findUser, but the search and the non-DN comparison use the group's display
     * name.
     */
    public static Group findGroup(ILog debug, CPEConnection cpeConnection, Realm realm, String groupName)
    {
        String groupNameCN = null;
        boolean dnNameMatch;
        if (groupName.toLowerCase(Locale.ENGLISH).startsWith("cn=") && groupName.indexOf(",", 3) != -1)
        {
            dnNameMatch = true;
            groupNameCN = groupName.substring(3, groupName.indexOf(",", 3));
        }
        else
        {
            dnNameMatch = false;
            groupNameCN = groupName;
        }
        // Groups are searched by display name, not by short name.
        GroupSet groups = realm.findGroups(groupNameCN, PrincipalSearchType.EXACT, PrincipalSearchAttribute.DISPLAY_NAME,
                PrincipalSearchSortType.NONE, Integer.valueOf("50"), null);
        Iterator it = groups.iterator();
        while (it.hasNext())
        {
            Group group = (Group) it.next();
            if (dnNameMatch)
            {

                String name = group.get_DistinguishedName();
                if (groupName.equalsIgnoreCase(name))
                {
                    return group;
                }
            }
            else
            {
                String name = group.get_DisplayName();
                if (groupNameCN.equalsIgnoreCase(name))
                {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Reads all sweep jobs of the connection's object store into the wrapper; failures are
     * reported on it and the method never throws.
     */
    public static SweepJobs getSweepJobs(ILog debug, CPEConnection cpeConnection)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "getSweepJobs", "> Entering");
        // return object
        SweepJobs SweepJobsResult = new SweepJobs();
        try
        {
            if (isFinestLoggable)
                debug.log(LogLevel.FINEST, CLASSNAME, "getSweepJobs", "------ Object Store - SweepJobs ------");
            CmSweepJobSet sweepJobs = cpeConnection.getObjStore().get_SweepJobs();
            // loop for all sweep jobs
            Iterator<CmSweepJob> itsjs = sweepJobs.iterator();
            while (itsjs.hasNext())
            {
                CmSweepJob sweepJob = itsjs.next();
                SweepJobsResult.addSweepJob(sweepJob);
                if (isFinestLoggable)
                {
                    // SweepJobs.toString formats one job for the FINEST log.
                    debug.log(LogLevel.FINEST, CLASSNAME, "getSweepJobs", SweepJobs.toString(sweepJob));
                }
            }
            return SweepJobsResult;
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "getSweepJobs", "Error retrieving SweepJobs - " + e + "\n" + Util.getStacktrace(e));
            SweepJobsResult.setError("Error retrieving SweepJobs - " + e);
            return SweepJobsResult;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "getSweepJobs", System.currentTimeMillis() - start, "< Exiting");
        }
    }

    /**
     * Builds the bulk move content job from the definition for the connection's object store and
     * saves it. The result holds the saved job or the error with its stack trace.
     */
    public static SweepJobCreationResult createBulkMoveContentJob(ILog debug, CPEConnection cpeConnection, BulkContentMoveJobDefinition bulkMoveSweepJobDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "createBulkMoveContentJob", "> Entering");
        SweepJobCreationResult result = new SweepJobCreationResult();

        try
        {
            CmSweepJob sweepJob = bulkMoveSweepJobDefinition.getBulkMoveContentJob(cpeConnection.getObjStore());
            sweepJob.save(RefreshMode.REFRESH);
            result.setSweepJob(sweepJob);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "createBulkMoveContentJob", "Error creating BulkMoveContentJob " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error creating BulkMoveContent sweep job " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "createBulkMoveContentJob", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    /**
     * Saves the pending changes of the sweep job held by the definition and clears the
     * definition's modified flag only after the save succeeds. The result carries no job, only an
     * error on failure.
     */
    public static SweepJobUpdateResult updateSweepJob(ILog debug, CPEConnection cpeConnection, BulkContentMoveJobDefinition bulkMoveSweepJobDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "updateSweepJob", "> Entering");
        SweepJobUpdateResult result = new SweepJobUpdateResult();

        try
        {
            bulkMoveSweepJobDefinition.getSweepJob().save(RefreshMode.REFRESH);
            bulkMoveSweepJobDefinition.setModified(false);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "updateSweepJob", "Error updating BulkMoveContentJob " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error updating BulkMoveContent sweep job " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "updateSweepJob", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    /**
     * Deletes the given sweep job; the result keeps the deleted object or the error with its stack
     * trace.
     */
    public static SweepJobDeletionResult deleteSweepJob(ILog debug, CPEConnection cpeConnection, CmSweepJob sweepJob)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "deleteSweepJob", "> Entering");
        SweepJobDeletionResult result = new SweepJobDeletionResult();

        try
        {
            sweepJob.delete();
            sweepJob.save(RefreshMode.REFRESH);
            result.setSweepJob(sweepJob);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "deleteSweepJob", "Error deleting sweep job " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error deleting sweep job " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "deleteSweepJob", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    /**
     * Reads all event actions of the connection's object store into the wrapper; failures are
     * reported on it and the method never throws.
     */
    public static Actions getEventActions(ILog debug, CPEConnection cpeConnection)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "getEventActions", "> Entering");
        // return object
        Actions eventActionsResult = new Actions();
        try
        {
            if (isFinestLoggable)
                debug.log(LogLevel.FINEST, CLASSNAME, "getEventActions", "------ Object Store - EventActions ------");
            EventActionSet eventActionsLists = cpeConnection.getObjStore().get_EventActions();
            // loop for all event actions
            Iterator<EventAction> iteas = eventActionsLists.iterator();
            while (iteas.hasNext())
            {
                EventAction eventAction = iteas.next();
                eventActionsResult.addAction(eventAction);
                if (isFinestLoggable)
                {
                    debug.log(LogLevel.FINEST, CLASSNAME, "getEventActions", Actions.toString(eventAction));
                }
            }
            return eventActionsResult;
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "getEventActions", "Error retrieving EventActions - " + e + "\n" + Util.getStacktrace(e));
            eventActionsResult.setError("Error retrieving EventActions - " + e);
            return eventActionsResult;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "getEventActions", System.currentTimeMillis() - start, "< Exiting");
        }
    }

    /**
     * Builds the action from the definition for the object store and saves it; the result holds
     * the saved action or the error.
     */
    public static ActionCreationResult createAction(ILog debug, CPEConnection cpeConnection, AbstractActionDefinition actionDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "createAction", "> Entering");
        ActionCreationResult result = new ActionCreationResult();

        try
        {
            Action action = actionDefinition.getActionObj(cpeConnection.getObjStore());
            action.save(RefreshMode.REFRESH);
            result.setAction(action);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "createAction", "Error creating action '" + actionDefinition.getDisplayName() + " - " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error creating action '" + actionDefinition.getDisplayName() + " - " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "createAction", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    /**
     * Saves the pending changes of the action held by the definition and clears its modified flag
     * only after success.
     */
    public static ActionUpdateResult updateAction(ILog debug, CPEConnection cpeConnection, AbstractActionDefinition actionDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "updateAction", "> Entering");
        ActionUpdateResult result = new ActionUpdateResult();

        try
        {
            actionDefinition.getActionObj().save(RefreshMode.REFRESH);
            actionDefinition.setModified(false);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "updateAction", "Error updating action '" + actionDefinition.getDisplayName() + "' - " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error updating action '" + actionDefinition.getDisplayName() + "' - " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "updateAction", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    /**
     * Deletes the given action; on failure the message names the action by display name and name.
     */
    public static ActionDeletionResult deleteAction(ILog debug, CPEConnection cpeConnection, Action action)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "deleteAction", "> Entering");
        ActionDeletionResult result = new ActionDeletionResult();

        try
        {
            action.delete();
            action.save(RefreshMode.REFRESH);
            result.setAction(action);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "deleteAction", "Error deleting action '" + action.get_DisplayName() + "' (" + action.get_Name() + ") - " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error deleting action '" + action.get_DisplayName() + "' (" + action.get_Name() + ") - " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "deleteAction", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    /**
     * Reads all subscriptions of the connection's object store into the wrapper; failures are
     * reported on it and the method never throws.
     */
    public static Subscriptions getSubscriptions(ILog debug, CPEConnection cpeConnection)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "getSubscriptions", "> Entering");
        // return object
        Subscriptions subscriptionsResult = new Subscriptions();
        try
        {
            if (isFinestLoggable)
                debug.log(LogLevel.FINEST, CLASSNAME, "getSubscriptions", "------ Object Store - Subscriptions ------");
            SubscriptionSet subscriptionsList = cpeConnection.getObjStore().get_Subscriptions();
            // loop for all subscriptions
            Iterator<Subscription> itsubs = subscriptionsList.iterator();
            while (itsubs.hasNext())
            {
                Subscription subscription = itsubs.next();
                subscriptionsResult.addSubscription(subscription);
                if (isFinestLoggable)
                {
                    debug.log(LogLevel.FINEST, CLASSNAME, "getSubscriptions", Subscriptions.toString(subscription));
                }
            }
            return subscriptionsResult;
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "getSubscriptions", "Error retrieving subscriptions - " + e + "\n" + Util.getStacktrace(e));
            subscriptionsResult.setError("Error retrieving subscriptions - " + e);
            return subscriptionsResult;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "getSubscriptions", System.currentTimeMillis() - start, "< Exiting");
        }
    }

    /**
     * Builds the subscription from the definition for the object store and saves it; the result
     * holds the saved subscription or the error.
     */
    public static SubscriptionCreationResult createSubscription(ILog debug, CPEConnection cpeConnection, AbstractSubscriptionDefinition subscriptionDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "createSubscription", "> Entering");
        SubscriptionCreationResult result = new SubscriptionCreationResult();

        try
        {
            Subscription subscription = subscriptionDefinition.getSubscription(cpeConnection.getObjStore());
            subscription.save(RefreshMode.REFRESH);
            result.setSubscription(subscription);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "createSubscription", "Error creating subscription '" + subscriptionDefinition.getDisplayName() + " - " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error creating subscription '" + subscriptionDefinition.getDisplayName() + " - " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "createSubscription", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }
	
	/**
	 * Result of isPersistentTextExtractEnabled. TRUE means the class itself has the extraction
	 * preprocessor, INHERITED means an ancestor has it, and FALSE covers everything else,
	 * including a missing add-on or class.
	 */
	public static enum PERSISTENTTEXTEXTRACTSTATUS { TRUE, FALSE, INHERITED }
	
	/**
	 * This method is used to update a subscription object 
	 * 
	 * @param debug Logger
	 * @param cpeConnection Content Platform Connection
	 * @param subscriptionDefinition AbstractSubscriptionDefinition object to be modified
	 * @return SubscriptionUpdateResult object 
	 */
	public static SubscriptionUpdateResult updateSubscription(ILog debug, CPEConnection cpeConnection, AbstractSubscriptionDefinition subscriptionDefinition) {
		final String METHODNAME = "updateSubscription";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}
		
		SubscriptionUpdateResult result = new SubscriptionUpdateResult();
		try {
			subscriptionDefinition.getSubscription().save(RefreshMode.REFRESH);
			// Cleared only after a successful save, so a failed save leaves the definition marked
			// modified.
			subscriptionDefinition.setModified(false);			
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, METHODNAME, "Error updating subscription '" + subscriptionDefinition.getDisplayName() + "' - " + e + "\n" + Util.getStacktrace(e));		
			result.setError("Error updating subscription '" + subscriptionDefinition.getDisplayName() + "' - " + e + "\n" + Util.getStacktrace(e));
			return result;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
		return result;
	}

	/**
	 * Deletes the given subscription; on failure the message names it by display name and name.
	 */
	public static SubscriptionDeletionResult deleteSubscription(ILog debug, CPEConnection cpeConnection, Subscription subscription) {
		final String METHODNAME = "deleteSubscription";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}
		SubscriptionDeletionResult result = new SubscriptionDeletionResult();
		try {
			subscription.delete();			
			subscription.save(RefreshMode.REFRESH);
			result.setSubscription(subscription);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, METHODNAME, "Error deleting subscription '" + subscription.get_DisplayName() + "' (" + subscription.get_Name() + ") - " + e + "\n" + Util.getStacktrace(e));		
			result.setError("Error deleting subscription '" + subscription.get_DisplayName() + "' (" + subscription.get_Name() + ") - " + e + "\n" + Util.getStacktrace(e));
			return result;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
		return result;
	}

	/**
	 * Wraps the add-ons available in the domain. On failure the error text is passed to the AddOns
	 * constructor instead of being thrown or logged.
	 */
	public static AddOns getAvailableAddOns(ILog debug, CPEConnection cpeConnection) {
		final String METHODNAME = "getAvailableAddOns";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}
		try {
			AddOns addOns = new AddOns(cpeConnection.getDomain().get_AddOns());
			// The list of available add-ons is logged at FINER.
			if (debug.isFinerLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINER, CLASSNAME, METHODNAME, addOns.toString("Available addOns:"));
			}
			
			return addOns;
		} catch (Exception e) {
			return new AddOns("Error getting available AddOns for domain '" + cpeConnection.getDomain().get_Name() + "' - " + e + "\n" + Util.getStacktrace(e));
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
	}
	
	/**
	 * Wraps the add-on installation records of the object store; installAddOns calls it once per
	 * polling round to see new records. Errors go into the AddOns object.
	 */
	public static AddOns getInstalledAddOns(ILog debug, CPEConnection cpeConnection) {
		final String METHODNAME = "getInstalledAddOns";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}
		try {
			AddOns addOns = new AddOns(cpeConnection.getObjStore(true, true).get_AddOnInstallationRecords());
			if (debug.isFinestLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINEST, CLASSNAME, METHODNAME, addOns.toString("Installed AddOns:"));
			}
			
			return addOns;
		} catch (Exception e) {
			return new AddOns("Error getting installed AddOns for object store '" + cpeConnection.getObjectStoreName() + "' - " + e + "\n" + Util.getStacktrace(e));
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
	}
	
	/**
	 * Installs the given add-ons with one object store save, then polls the installation records
	 * for up to maxPolls rounds. Each add-on gets one result: its record, an installation failure,
	 * or a missing record after the last round.
	 */
	public static AddOnInstallationResult installAddOns(ILog debug, CPEConnection cpeConnection, List<AddOn> addOns, int maxPolls, int sleepInSeconds) {
		final String METHODNAME = "installAddOn";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}		
		AddOnInstallationResult result = new AddOnInstallationResult();
		try {
			ObjectStore os = cpeConnection.getObjStore();
			
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "About to add addOn(s) " + addOns);
			}		
			for (AddOn addOn : addOns) {
				// Each add-on is queued on the store object, and the single save below submits
				// them together.
				os.installAddOn(addOn.addOn);
			}
			os.save(RefreshMode.REFRESH);
			
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Successfully saved object store with added addOn(s)");
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Starting to check for addOn(s) installation to have completed");
			}		
			// Polls the installation records after the save rather than assuming success; an
			// add-on with no record yet is retried until the last round. An add-on is recorded
			// once, in the round its record is found.
			List<AddOn> pendingAddOns = new ArrayList<AddOn>(addOns);
			// With maxPolls 0 or less the loop never runs and no add-on gets a result entry.
			for (int i = 0; (i < maxPolls); i++) {
				// Assume that installation was successful
				boolean isNotFound = false;
				
				AddOns installedAddOns = getInstalledAddOns(debug, cpeConnection);
				// Only add-ons still pending are checked in each round.
				Iterator iterator = pendingAddOns.iterator();
				while (iterator.hasNext()) {
					AddOn addOn = (AddOn) iterator.next();
					AddOn installedAddOn = installedAddOns.getAddOnById(addOn.id);
					if (installedAddOn != null) {
						// Found add-ons leave the pending list, so each is recorded exactly once.
						iterator.remove();
						InstallationStatus installationStatus = installedAddOn.addOnInstallRecord.get_InstallationStatus(); 
						// A record with INSTALLATION_FAILURE status becomes an error entry; any
						// other status stores the record itself.
						if (installationStatus == InstallationStatus.INSTALLATION_FAILURE) {
							result.addAddOnInstallationResult(addOn, "Installation of AddOn '" + addOn.displayName + "' (" + addOn.id + ") failed");
						} else {
							result.addAddOnInstallationResult(addOn, installedAddOn.addOnInstallRecord);
						}
					} else {
						// In the last round a missing record becomes an error entry for that
						// add-on.
						if (i == maxPolls-1) {
							result.addAddOnInstallationResult(addOn, "Installation of AddOn '" + addOn.displayName + "' (" + addOn.id + ") failed - No AddOnInstallationRecord found");
							isNotFound = true;
						} else {
							if (isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Installation of AddOn '" + addOn.displayName + "' (" + addOn.id + ") failed - No AddOnInstallationRecord found - Sleeping (Round " + (i+1) + ")");
							}
							isNotFound = true;
							// The sleep runs once per add-on still missing in this round, so with
							// two missing add-ons a round waits twice sleepInSeconds. Example:
							// with maxPolls 3 and one add-on never recorded, rounds one and two
							// sleep and round three records the failure.
							try {Thread.sleep(sleepInSeconds*1000);} catch (Exception ee) {}
						}
					}
				}
				
				// Stops early once a round finds no pending add-on missing.
				if (!isNotFound)  {
					break;
				}
			}
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Successfully checked for addOn(s) installation to have completed");
			}
			
			return result;
		} catch (Exception e) {
			String addOnsAsString = getAddOnsAsString(addOns);
			debug.log(LogLevel.SEVERE, CLASSNAME, METHODNAME, "Error adding AddOns [" + addOnsAsString + "] - " + e + "\n" + Util.getStacktrace(e));		
			// On an exception, one entry with a null add-on carries the error for all of them.
			result.addAddOnInstallationResult(null, "Error adding AddOns [" + addOnsAsString + "] - " + e + "\n" + Util.getStacktrace(e));
			return result;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
	}

	/**
	 * Example: two add-ons give "AddOn 'A' (id1), AddOn 'B' (id2)", used in error messages.
	 */
	private static String getAddOnsAsString(List<AddOn> addOns) {
		StringBuilder sb = new StringBuilder();
		int size = addOns.size();
		for (int i=0; i<size; i++) {
			AddOn addOn = addOns.get(i);
			sb.append("AddOn '").append(addOn.displayName).append("' (").append(addOn.id).append(")");			
			if (i < size-1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Checks the connection's object store for the text extraction add-on id.
	 */
	public static boolean hasTextExtrationAddOn(ILog log, CPEConnection cpeConnection) {
		return cpeConnection.getObjStore().isAddOnInstalled(PERSISTENT_TEXT_EXTRACT_EXTENSIONS);
	}
	
	/**
	 * Looks only at the class's own preprocessor definitions and compares each action id with
	 * TEXT_EXTRACTION_PREPROCESSOR_ACTION_ID. It returns TRUE or FALSE, never INHERITED, and FALSE
	 * for a null class. The class must be subscribable for the cast.
	 */
	private static PERSISTENTTEXTEXTRACTSTATUS isTextExtractPreprocessorPresent(ClassDefinition cd) {
		
		if (cd == null) {
			return PERSISTENTTEXTEXTRACTSTATUS.FALSE;
		}
		
		CmTextIndexingPreprocessorDefinitionList tpdl = ((SubscribableClassDefinition) cd).get_TextIndexingPreprocessorDefinitions();
		for (int i = 0; i < tpdl.size(); i++) {
			CmTextIndexingPreprocessorDefinition tpd = (CmTextIndexingPreprocessorDefinition) tpdl.get(i);
			// Reads the action id stored on the preprocessor definition, which equals then
			// compares by value.
			Id tpaId = tpd.getProperties().getIdValue("TextIndexingPreprocessorAction");
			if (tpaId.equals(TEXT_EXTRACTION_PREPROCESSOR_ACTION_ID)) {
				return PERSISTENTTEXTEXTRACTSTATUS.TRUE;
				}
		}

		return PERSISTENTTEXTEXTRACTSTATUS.FALSE;
	}
	
	public static PERSISTENTTEXTEXTRACTSTATUS isPersistentTextExtractEnabled(ILog log, CPEConnection cpeConnection, String symbolicName) {

		// 	 If addOn is not intalled this will be false no matter what
		if (!hasTextExtrationAddOn(log, cpeConnection)) {
			return PERSISTENTTEXTEXTRACTSTATUS.FALSE;
		}
		
		// 	get objectStore document class definition
		ClassDefinitionSearchResult classDef = getClassDefinition(log, cpeConnection, symbolicName);

		// 	check if the TextExctractPreprocessor is set for document class
		PERSISTENTTEXTEXTRACTSTATUS status = isTextExtractPreprocessorPresent(classDef.getClassDefinition());
		// Climbs the superclass chain only when the class exists but lacks the preprocessor. If
		// some ancestor has it the answer is INHERITED; reaching a class without a superclass
		// first returns FALSE.
		if(status != PERSISTENTTEXTEXTRACTSTATUS.TRUE && classDef.getClassDefinition() != null) {
			ClassDefinition cd = classDef.getClassDefinition();
			do {
				if(cd.get_SuperclassDefinition() == null) {
					return status;
				}
				cd = cd.get_SuperclassDefinition();
			} while(isTextExtractPreprocessorPresent(cd) != PERSISTENTTEXTEXTRACTSTATUS.TRUE);
			status = PERSISTENTTEXTEXTRACTSTATUS.INHERITED;
		}

		return status;
	}
	
	/**
	 * Adds a text indexing preprocessor definition for the extraction action to the named class.
	 * This happens when the add-on is installed and the class has no such definition of its own or
	 * inherited. The result records a message or an error and the enabled state.
	 */
	public static PersistentTextExtractResult enablePersistentTextExtract(ILog log, CPEConnection cpeConnection, String symbolicName) {
		PersistentTextExtractResult result = new PersistentTextExtractResult();
	
		if (hasTextExtrationAddOn(log, cpeConnection)) {
			// Only FALSE leads to a change. INHERITED counts as already enabled, so no definition
			// is added under a class whose ancestor has one.
			if (isPersistentTextExtractEnabled(log, cpeConnection, symbolicName) == PERSISTENTTEXTEXTRACTSTATUS.FALSE) {
				
				try {
					// step 1:
					// get the TextIndexingPreprocessorAction object to be used
					CmTextIndexingPreprocessorAction tipa = Factory.CmTextIndexingPreprocessorAction.fetchInstance(cpeConnection.getObjStore(),TEXT_EXTRACTION_PREPROCESSOR_ACTION_ID, null);
					
					// step 2:
					// create preprocessor definition object
					
					// step 2a: assign the assigned preprocessor define to a object variable.
					ClassDefinitionSearchResult classDef = getClassDefinition(log, cpeConnection, symbolicName);
					// The list belongs to the fetched class object and is changed in place. A
					// class that is not found gives null here, ending in the catch.
					CmTextIndexingPreprocessorDefinitionList tpdl = ((SubscribableClassDefinition) classDef.getClassDefinition()).get_TextIndexingPreprocessorDefinitions();
					
					// step 2b: instantiate a TextIndexingPreprocessorDefinition instance
					CmTextIndexingPreprocessorDefinition newTIXPD = Factory.CmTextIndexingPreprocessorDefinition.createInstance();
					
					// step 2c: assign a description/display name
					newTIXPD.set_DisplayName("TIPD Persistent Text Extract");
					
					// step 2d: enable it
					newTIXPD.set_IsEnabled(true);
					
					// step 2e: assign the TextIndexingPreprocessorAction object from step 1
					newTIXPD.set_TextIndexingPreprocessorAction(tipa);
					
					// step 3: add the preprocessor definition instance from step 2 to your assigned preprocessor definition object
					tpdl.add(newTIXPD);
					
					// One save on the class persists the added preprocessor definition.
					classDef.getClassDefinition().save(RefreshMode.REFRESH);
					result.addMsg("Successfully enabled Persistent Text Extracts");
					result.setEnabled(true);
				} catch (Exception e) {
					// The failure is recorded with the exception, and the state is set to not
					// enabled.
					result.setError("Failure enabling Persistent Text Extracts - Error: " + e, e);
					result.setEnabled(false);					
				}
			} else {
				result.addMsg("Persistent Text Extracts already enabled");
				result.setEnabled(true);
			}
		} else {
			 // Without the add-on nothing is attempted and an error is returned.
			 result.setError("Persistent Text Extracts not enabled for object store '" + cpeConnection.getObjectStoreName() + "'");			
			 result.setEnabled(false);
		}

		return result;
	}
	
	/**
	 * Checks the connection's object store for the Gen AI add-on id.
	 */
	public static boolean hasPersistentGenAIAddOn(ILog log, CPEConnection cpeConnection) {
		return cpeConnection.getObjStore().isAddOnInstalled(GENAI_EXTENSIONS);
	}

	/*
	 * The method updates the Gen AI configuration properties and returns the result
	 */
	public static UpdateGenAIConfigResult updateGenAIConfig(ILog debug, CPEConnection cpeConnection, String genAIAccessCode, String genAIServiceURL) {
		UpdateGenAIConfigResult result = new UpdateGenAIConfigResult();
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "updateGenAIConfig", "> Entering");				
		}
		
		try {
			// The configuration object is found by a query on its class, and
			// getGenAIConfigurationProps takes the first result.
			String cpeSql = "SELECT [This] FROM [Gen AI Configuration]";
			SearchScope search = new SearchScope(cpeConnection.getObjStore());
			SearchSQL searchSQL = new SearchSQL(cpeSql);
			CmAbstractSearchResultSet results = (CmAbstractSearchResultSet) search.fetchObjects(searchSQL, 50/*pageSize*/, null, Boolean.FALSE);

			CmAbstractPersistable gernAIConfigObj = getGenAIConfigurationProps(results, result);
			// No result means the configuration class holds no object, which is reported as an
			// error.
			if (gernAIConfigObj == null) {
				result.setError("Error changing Gen AI Configuration - Gen AI Configuration not found '5.7.0 GenAI Extensions' AddOn not installed in object store");
				return result;
			}

			// Set prop values
			Properties gernAIConfigProps = gernAIConfigObj.getProperties();					
			String currentGenaiAccessCode = gernAIConfigProps.getStringValue("GenaiAccessCode");
			String currentGenaiServiceUrl = gernAIConfigProps.getStringValue("GenaiServiceUrl");
			// Skipped when both values already match. genAIAccessCode and genAIServiceURL must be
			// non-null because equals is called on them.
			if (genAIAccessCode.equals(currentGenaiAccessCode) && genAIServiceURL.equals(currentGenaiServiceUrl)) {
				result.addMsg("No need to modify Gen AI Configuration, as values are already set accordingly");
				result.setSkipped();
				return result;
			}
			        
			// Both values are written together, even if only one of them differs.
			gernAIConfigProps.putValue("GenaiAccessCode", genAIAccessCode);
			gernAIConfigProps.putValue("GenaiServiceUrl", genAIServiceURL);
			// A failed save is recorded, but the re-read below still runs, so the index status
			// check reflects what is stored.
			try {
				gernAIConfigObj.save(RefreshMode.REFRESH);
				result.addMsg("Successully saved changes for Gen AI Configuration");
			} catch (Exception e) {
				result.setError("Error saving changes for Gen AI Configuration - Error: " + e, e);				
			}
			
			// Re-Read and verify
			results = (CmAbstractSearchResultSet) search.fetchObjects(searchSQL, 50/*pageSize*/, null, Boolean.FALSE);
			// Re-read with the same query so the status reflects the server state after the save.
			gernAIConfigObj = getGenAIConfigurationProps(results, result);
			gernAIConfigProps = gernAIConfigObj.getProperties();

			// Verify that GenaiIndexStatus is set to "Active"
			String genaiIndexStatus = gernAIConfigProps.getStringValue("GenaiIndexStatus");
			// The index status must read exactly Active; anything else, including null, is an
			// error.
			if ("Active".equals(genaiIndexStatus)) {
				result.addMsg("Gen AI Index Status correctly set to 'Active'");
			} else {
				result.setError("Gen AI Index Status field is '" + genaiIndexStatus+ "' instead of expected value 'Active'");
			}
		} catch (Exception e) {
			result.setError("Error changing Gen AI Configuration - Error: " + e, e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "updateGenAIConfig", System.currentTimeMillis()-start, "< Exiting");
			}		
		}
		return result;
	}
	// Returns the object value of the first property of the first result that has any properties
	private static CmAbstractPersistable getGenAIConfigurationProps( CmAbstractSearchResultSet results, UpdateGenAIConfigResult result )
	{
		// An empty result set gives null.
		Iterator<CmAbstractPersistable> it = results.iterator();
		while(it.hasNext())
		{
			CmAbstractPersistable obj = it.next();
			Properties props = obj.getProperties();
			Iterator<Property>propsIter = props.iterator();
			while(propsIter.hasNext())
			{
				Property prop = propsIter.next();
				// Returns on the first property of the first object. The query selects only
				// [This], so that property holds the configuration object itself.
				return (CmAbstractPersistable) prop.getObjectValue();
			}
		}
		return null;
	}

	/**
	 * Manual driver. It builds two sample choice list definitions, reads settings from inline JSON
	 * and connects to one object store with the config's admin account. It then updates the Gen AI
	 * configuration, enables persistent text extraction on a class, prints the status for three
	 * classes, and closes the connection in finally.
	 */
	public static void main(String[] args) throws IOException
	{

		String choiceListStringDisplayName = "ASampleChoiceListString";
		String choiceListStringDescription = "ASampleChoiceListStringDescription";
		String choiceListIntDisplayName = "ASampleChoiceListInt";
		String choiceListIntDescription = "ASampleChoiceListIntDescription";
		String choice1DisplayName = "USA";
		String choice2DisplayName = "CAN";
		String choice1ValueStr = "US";
		String choice2ValueStr = "CA";
		Integer choice1ValueInt = 1;
		Integer choice2ValueInt = 2;
		// String-valued choice list with two choices; the integer list below uses the same display
		// names with numeric values.
		ChoiceListDefinition clStrDef = new ChoiceListDefinition(choiceListStringDisplayName,
				choiceListStringDescription, CHOICELISTDATATYPE.STRING);
		clStrDef.addChoice(choice1DisplayName, choice1ValueStr);
		clStrDef.addChoice(choice2DisplayName, choice2ValueStr);

		ChoiceListDefinition clIntDef = new ChoiceListDefinition(choiceListIntDisplayName, choiceListIntDescription,
				CHOICELISTDATATYPE.INTEGER);
		clIntDef.addChoice(choice1DisplayName, choice1ValueInt);
		clIntDef.addChoice(choice2DisplayName, choice2ValueInt);

		// The pattern sets every logger category to FINEST.
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		HttpUtil.trustAllCerts();

		// Populate the RetrievalConfig from a JSON string

		final String rConfigJSON = "{\r\n"
				+ " \"graphQLUrl\": \"https://cpd.ocp-cluster.example\",\r\n"
				+ " \"otherData\": {\r\n"
				+ "  \"cpeUrlPrefixStateless\": \"cpe-stless-ibm-cp4ba\",\r\n"
				+ "  \"cpeUrlPrefixStateful\": \"cpe-ibm-cp4ba\"\r\n"
				+ " },\r\n"
				+ " \"cp4baVersionWithFP\": \"25.0.0-IF000\",\r\n"
				+ " \"statefulBASReqs\": false,\r\n"
				+ " \"cp4baVersion\": \"25.0.0\",\r\n"
				+ " \"geo\": \"DEFAULT\",\r\n"
				+ " \"cpdUrl\": \"https://cp-console.ocp-cluster.example\",\r\n"
				+ " \"protocol\": \"https://\",\r\n"
				+ " \"readFromFile\": false,\r\n"
				+ " \"cp4baAdminUserName\": \"cn=cp4badmin,dc=example,dc=com\",\r\n"
				+ " \"ocpBaseUrl\": \"ocp-cluster.example\",\r\n"
				+ " \"disableSSLCheck\": true,\r\n"
				+ " \"basUrl\": \"hcpd.ocp-cluster.example/bas\",\r\n"
				+ " \"cp4baAdminPassword\": \"<ADMIN_PASSWORD>\",\r\n"
				+ " \"cp4baAdminGroup\": \"cn=cp4badmins,dc=example,dc=com\",\r\n"
				+ " \"cmisUrl\": \"https://cpd.ocp-cluster.example\",\r\n"
				+ " \"iamIdentityUrl\": \"https://cp-console.ocp-cluster.example\"\r\n"
		
		+"}";
		JSONObject rConfigJSONObj = new JSONObject(rConfigJSON);
		
		// The JSON fields are read into a RetrievalConfig for local use.
		RetrievalConfig rConfig = RetrievalConfig.readConfigForLocalUsageFromJSON(log, rConfigJSONObj);

		// Null credentials make connectToCPEObjectStore use the admin name and password from the
		// config.
		String localUsername = null;
		String localPassword = null;

		// The stateless prefix from otherData selects the endpoint used here.
		String cpeUrlPrefix = rConfigJSONObj.getJSONObject("otherData").getString("cpeUrlPrefixStateless");

		String objectStoreName = "CONTENT";
		CPEConnection cpeConnection = null;
		try
		{
			try
			{
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, localUsername, localPassword,
						objectStoreName);
			}
			catch( RuntimeException e)
			{
				// A failed login prints and returns; the finally block then finds no connection to
				// close.
				System.out.println("Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				return;
			}
	
			// Update the GenAI configuration
	
			String genAIAccessCode = "<GENAI_ACCESS_CODE>"; 
			String genAIServiceURL = "https://genai-service.example/demo";
			UpdateGenAIConfigResult updateGenAIConfigResult = CEManagerUtil.updateGenAIConfig(log, cpeConnection, genAIAccessCode, genAIServiceURL);
			if( updateGenAIConfigResult.isFailure())
			{
				System.out.println("Failure to update GenAI Configuration " + updateGenAIConfigResult.getErrorMessage());
			}
			else if( updateGenAIConfigResult.isSkipped())
			{
				System.out.println("Skipped update of GenAI Configuration " + updateGenAIConfigResult.getMessages());
			}
			else
			{
				System.out.println("Successfully updated GenAI Configuration " + updateGenAIConfigResult.getMessages());
			}
	
			// Prints whether enabling succeeded, together with the error message if any.
			PersistentTextExtractResult enableResult = CEManagerUtil.enablePersistentTextExtract(log, cpeConnection, "TestExtractionClass");
			System.out.println(enableResult.isSucess() + " - " + enableResult.getErrorMessage());
	
			PERSISTENTTEXTEXTRACTSTATUS status = CEManagerUtil.isPersistentTextExtractEnabled(log, cpeConnection, "SOLUTION_Client_Document");
			System.out.println("isPersistentTextExtractsEnabled '" + status + "'");
			status = CEManagerUtil.isPersistentTextExtractEnabled(log, cpeConnection, "SOLUTION_Bank_Information");
			System.out.println("isPersistentTextExtractsEnabled '" + status + "'");
			status = CEManagerUtil.isPersistentTextExtractEnabled(log, cpeConnection, "Document");
			System.out.println("isPersistentTextExtractsEnabled '" + status + "'");
		}
		finally
		{
			if( cpeConnection != null)
			{
				CEManagerUtil.closeCPEConnection(log, cpeConnection);
			}
		}
	}

	/**
	 * Counters for cleanup runs: a total per resource type, a map per type from user to that
	 * user's UserStats, and userStats holding one UserStats per user. overall counts every
	 * increment except unknown ones, and cpeOverall also leaves out ICN settings and favorites.
	 */
	public static class CleanupStats {
		/**
		 * Sum over all types except unknown; shown when onlyCPE is false.
		 */
		public int overall;
		/**
		 * Sum over the CPE types only; shown when onlyCPE is true.
		 */
		public int cpeOverall;
		public int icnSettings;
		
		/**
		 * Tree maps keep users in sorted order in the printed lists. Each per-type map holds the
		 * same UserStats object as userStats, and its printer picks out the matching field.
		 */
		public Map<String, UserStats> icnSettingsMap = new TreeMap<String, UserStats>();
		public int icnFavorites;
		public Map<String, UserStats> icnFavoritesMap = new TreeMap<String, UserStats>();
		public int entryTemplates;
		public Map<String, UserStats> entryTemplatesMap = new TreeMap<String, UserStats>();
		public int savedSearches;
		public Map<String, UserStats> savedSearchesMap = new TreeMap<String, UserStats>();
		public int documents;
		public Map<String, UserStats> documentsMap = new TreeMap<String, UserStats>();
		public int folders;
		public Map<String, UserStats> foldersMap = new TreeMap<String, UserStats>();
		public int propertyTemplates;
		public Map<String, UserStats> propertyTemplatesMap = new TreeMap<String, UserStats>();
		public int choiceLists;
		public Map<String, UserStats> choiceListsMap = new TreeMap<String, UserStats>();
		public int classes;
		public Map<String, UserStats> classesMap = new TreeMap<String, UserStats>();
		public int sweepJobs;
		public Map<String, UserStats> sweepJobsMap = new TreeMap<String, UserStats>();
		public int subscriptions;
		public Map<String, UserStats> subscriptionsMap = new TreeMap<String, UserStats>();
		public int eventActions;
		public Map<String, UserStats> eventActionsMap = new TreeMap<String, UserStats>();
		public int auditEvents;
		public Map<String, UserStats> auditEventsMap = new TreeMap<String, UserStats>();
		public int unknown;
		public Map<String, UserStats> unknownMap = new TreeMap<String, UserStats>();

		/**
		 * Master map from user to UserStats, filled lazily by getUserStats.
		 */
		public Map<String, UserStats> userStats = new TreeMap<String, UserStats>();

		/**
		 * Raises overall, cpeOverall and the subscription total, then the user's own counters, and
		 * files the user under subscriptionsMap.
		 */
		public void incSubscriptions(String user) {
			overall++;
			cpeOverall++;
			subscriptions++;
			UserStats userStats = getUserStats(user);
			userStats.incSubscriptions();
			subscriptionsMap.put(user, userStats);
		}

		public void incEventAction(String user) {
			overall++;
			cpeOverall++;
			eventActions++;
			UserStats userStats = getUserStats(user);
			userStats.incEventActions();
			eventActionsMap.put(user, userStats);
		}

		public void incAuditEvents(String user) {
			overall++;
			cpeOverall++;
			auditEvents++;
			UserStats userStats = getUserStats(user);
			userStats.incAuditEvents();
			auditEventsMap.put(user, userStats);
		}

		/**
		 * Unknown items count only in unknown and never in overall or cpeOverall, matching
		 * UserStats.incUnknown.
		 */
		public void incUnknown(String user) {
			unknown++;
			UserStats userStats = getUserStats(user);
			userStats.incUnknown();
			unknownMap.put(user, userStats);
		}

		/**
		 * Shortcut with onlyCPE false.
		 */
		public String toString(String indent, List<CLEANUPRESOURCESTYPE> resourceTypes, boolean withDetails) {
			return toString(indent, resourceTypes, false, withDetails);
		}

		/**
		 * Example: users a with 2 and b with 1 give 'a: 2, b: 1', in sorted user order.
		 */
		private String getICNSettingsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = icnSettingsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().icnSettings);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getICNFavoritesUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = icnFavoritesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().icnFavorites);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getEntryTemplatesUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = entryTemplatesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().entryTemplates);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getSavedSearchesUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = savedSearchesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().savedSearches);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		/**
		 * Same pattern for documents, reading each user's documents field.
		 */
		private String getDocumentsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = documentsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().documents);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getFoldersUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = foldersMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().folders);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getPropertyTemplatesUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = propertyTemplatesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().propertyTemplates);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getChoiceListsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = choiceListsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().choiceLists);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getClassesListsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = classesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().classes);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getSweepJobsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = sweepJobsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().sweepJobs);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getSubscriptionsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = subscriptionsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().subscriptions);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getEventActionsUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = eventActionsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().eventActions);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getAuditEventsListUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = auditEventsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().auditEvents);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private String getUnknownListUserStats() {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<String, UserStats>> iter = unknownMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UserStats> entry = iter.next();
				sb.append(entry.getKey()).append(": ").append(entry.getValue().unknown);
				if (iter.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		/**
		 * Builds the summary: one overall line and, with withDetails, one line per requested type
		 * with per-user counts when the total is above zero, an unknown line when any, and a By
		 * User section. onlyCPE hides the ICN lines and users with no CPE deletions. resourceTypes
		 * must be non-null when withDetails is set.
		 */
		public String toString(String indent, List<CLEANUPRESOURCESTYPE> resourceTypes, boolean onlyCPE,
				boolean withDetails) {
			StringBuilder sb = new StringBuilder();
			if (onlyCPE) {
				sb.append(indent).append("Overall: #Deleted ").append(cpeOverall);
			} else {
				sb.append(indent).append("Overall: #Deleted ").append(overall);
			}
			if (withDetails) {
				sb.append("\n");
				// The FAVORITES type controls both ICN lines, settings and favorites.
				if (!onlyCPE && resourceTypes.contains(CLEANUPRESOURCESTYPE.FAVORITES)) {
					sb.append(indent).append("    ").append("#ICN Settings: ").append(icnSettings);
					if (icnSettings > 0) {
						sb.append(" (").append(getICNSettingsUserStats()).append(")");
					}
					sb.append("\n");
					sb.append(indent).append("    ").append("#ICN Favorites: ").append(icnFavorites);
					if (icnFavorites > 0) {
						sb.append(" (").append(getICNFavoritesUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.ENTRYTEMPLATES)) {
					sb.append(indent).append("    ").append("#Entry templates: ").append(entryTemplates);
					if (entryTemplates > 0) {
						sb.append(" (").append(getEntryTemplatesUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SAVEDSEARCHES)) {
					sb.append(indent).append("    ").append("#Saved searches: ").append(savedSearches);
					if (savedSearches > 0) {
						sb.append(" (").append(getSavedSearchesUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.DOCUMENTS)) {
					sb.append(indent).append("    ").append("#Documents: ").append(documents);
					if (documents > 0) {
						sb.append(" (").append(getDocumentsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.FOLDERS)) {
					sb.append(indent).append("    ").append("#Folders: ").append(folders);
					if (folders > 0) {
						sb.append(" (").append(getFoldersUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.CLASSES)) {
					sb.append(indent).append("    ").append("#Classes: ").append(classes);
					if (classes > 0) {
						sb.append(" (").append(getClassesListsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES)) {
					sb.append(indent).append("    ").append("#Property templates: ").append(propertyTemplates);
					if (propertyTemplates > 0) {
						sb.append(" (").append(getPropertyTemplatesUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.CHOICELISTS)) {
					sb.append(indent).append("    ").append("#Choice lists: ").append(choiceLists);
					if (choiceLists > 0) {
						sb.append(" (").append(getChoiceListsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SWEEPJOB)) {
					sb.append(indent).append("    ").append("#Sweep jobs: ").append(sweepJobs);
					if (sweepJobs > 0) {
						sb.append(" (").append(getSweepJobsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.SUBSCRIPTION)) {
					sb.append(indent).append("    ").append("#Subscriptions: ").append(subscriptions);
					if (subscriptions > 0) {
						sb.append(" (").append(getSubscriptionsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.EVENTACTION)) {
					sb.append(indent).append("    ").append("#Event actions: ").append(eventActions);
					if (eventActions > 0) {
						sb.append(" (").append(getEventActionsUserStats()).append(")");
					}
					sb.append("\n");
				}
				if (resourceTypes.contains(CLEANUPRESOURCESTYPE.AUDITEVENTS)) {
					sb.append(indent).append("    ").append("#Audit events: ").append(auditEvents);
					if (auditEvents > 0) {
						sb.append(" (").append(getAuditEventsListUserStats()).append(")");
					}
					sb.append("\n");
				}
				// Unknown items are listed whenever there are any, whatever the requested types.
				if (unknown > 0) {
					sb.append(indent).append("    ").append("#Unhandled/unkown: ").append(unknown).append(" (")
							.append(getUnknownListUserStats()).append(")\n");
				}

				Iterator<Map.Entry<String, UserStats>> userStatsIter = userStats.entrySet().iterator();
				// The By User heading appears only when some user was counted.
				if (userStatsIter.hasNext()) {
					sb.append("\n").append(indent).append("By User:\n");
				}
				while (userStatsIter.hasNext()) {
					Map.Entry<String, UserStats> entry = userStatsIter.next();
					// With onlyCPE, users whose deletions were all ICN items are left out.
					if(onlyCPE && entry.getValue().cpeOverall == 0) {
						continue;
					}
					// The indent is written twice so user lines sit one level deeper than the
					// heading.
					sb.append(indent).append(indent)
							.append(entry.getValue().toString(resourceTypes, onlyCPE, entry.getKey())).append("\n");
				}
			}
			return sb.toString();
		}
		/**
		 * Per-user counters following the same overall and cpeOverall rules as CleanupStats. Each
		 * user's object is shared by every per-type map that user appears in.
		 */
		private static class UserStats
		{
			public int overall;
			public int cpeOverall;
			public int icnSettings;
			public int icnFavorites;
			public int entryTemplates;
			public int savedSearches;
			public int documents;
			public int folders;
			public int propertyTemplates;
			public int choiceLists;
			public int classes;
			public int sweepJobs;
			public int subscriptions;
			public int eventActions;
			public int auditEvents;
			public int unknown;

			
			public void incICNSettings()
			{
				this.overall++;
				this.icnSettings++;
			}
			/**
			 * Adds count in one step to both overall and the settings counter, so a negative count
			 * lowers them.
			 */
			public void incICNSettings( int count)
			{
				this.overall += count;
				this.icnSettings += count;
			}

			public void incICNFavorites()
			{
				this.overall++;
				this.icnFavorites++;
			}
			public void incICNFavorites( int count)
			{
				this.overall += count;
				this.icnFavorites += count;
			}

			/**
			 * CPE types raise overall, cpeOverall and their own counter together.
			 */
			public void incEntryTemplates()
			{
				this.overall++;
				this.cpeOverall++;
				this.entryTemplates++;
			}

			public void incSavedSearches()
			{
				this.overall++;
				this.cpeOverall++;
				this.savedSearches++;
			}

			public void incDocuments()
			{
				this.overall++;
				this.cpeOverall++;
				this.documents++;
			}

			public void incFolders()
			{
				this.overall++;
				this.cpeOverall++;
				this.folders++;
			}

			public void incPropertyTemplates()
			{
				this.overall++;
				this.cpeOverall++;
				this.propertyTemplates++;
			}
			
			public void incChoiceLists()
			{
				this.overall++;
				this.cpeOverall++;
				this.choiceLists++;
			}

			public void incClasses()
			{
				this.overall++;
				this.cpeOverall++;
				this.classes++;
			}

			public void incSweepJobs()
			{
				this.overall++;
				this.cpeOverall++;
				this.sweepJobs++;
			}

			public void incSubscriptions()
			{
				this.overall++;
				this.cpeOverall++;
				this.subscriptions++;
			}

			public void incEventActions()
			{
				this.overall++;
				this.cpeOverall++;
				this.eventActions++;
			}

			
			public void incAuditEvents()
			{
				this.overall++;
				this.cpeOverall++;
				this.auditEvents++;
			}

			public void incUnknown()
			{
				this.unknown++;
				// Not counted in the overall statistics
			}
			
			/**
			 * Example: user u with 2 documents and 1 folder, types [DOCUMENTS, FOLDERS] and
			 * onlyCPE false give 'u: Overall: #Deleted 3 / #Documents: 2, #Folders: 1'.
			 */
			public String toString( List<CLEANUPRESOURCESTYPE> resourceTypes, boolean onlyCPE, String user)
			{
				StringBuilder sb = new StringBuilder();
				sb.append( user ).append(": ");
				
				if( onlyCPE)
				{
					sb.append( "Overall: #Deleted ").append(this.cpeOverall);
				}
				else
				{
					sb.append( "Overall: #Deleted ").append(this.overall);
				}
				sb.append( " / ");

				// isFirst keeps a comma from being written before the first listed count.
				boolean isFirst = true;
				if( !onlyCPE && resourceTypes.contains(CLEANUPRESOURCESTYPE.FAVORITES))
				{
					sb.append( "#ICN Settings: ").append(this.icnSettings);
					sb.append(", ");
					sb.append( "#ICN Favorites: ").append(this.icnFavorites);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.ENTRYTEMPLATES))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Entry templates: ").append(this.entryTemplates);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.SAVEDSEARCHES))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Saved searches: ").append(this.savedSearches);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.DOCUMENTS))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Documents: ").append(this.documents);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.FOLDERS))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Folders: ").append(this.folders);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.CLASSES))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Classes: ").append(this.classes);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Property templates: ").append(this.propertyTemplates);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.CHOICELISTS))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Choice lists: ").append(this.choiceLists);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.SWEEPJOB))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Sweep jobs: ").append(this.sweepJobs);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.SUBSCRIPTION))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Subscriptions: ").append(this.subscriptions);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.EVENTACTION))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Event actions: ").append(this.eventActions);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.AUDITEVENTS))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Audit events: ").append(this.auditEvents);
					isFirst = false;
				}
				// Unknown is listed whenever it is above zero, whatever the requested types.
				if( this.unknown > 0)
				{
					if( !isFirst) sb.append(", ");
					sb.append( "#Unhandled/unkown: ").append(this.unknown);
					isFirst = false;
				}
				return sb.toString();
			}
		}
		
		/**
		 * Returns the user's existing UserStats or creates and stores one. user must not be null,
		 * since the TreeMap throws NullPointerException for a null key.
		 */
		private UserStats getUserStats( String user)
		{
			UserStats userStats = this.userStats.get(user);
			if( userStats != null)
			{
				return userStats;
			}
			userStats = new UserStats();
			this.userStats.put(user, userStats);
			return userStats;
		}
		/**
		 * ICN items raise overall but not cpeOverall.
		 */
		public void incICNSettings(String user)
		{
			this.overall++;
			this.icnSettings++;
			UserStats userStats = getUserStats(user);
			userStats.incICNSettings();
			this.icnSettingsMap.put(user, userStats);
		}
		/**
		 * Bulk form that adds count to the totals and to the user in one call.
		 */
		public void incICNSettings(String user, int count)
		{
			this.overall += count;
			this.icnSettings += count;
			UserStats userStats = getUserStats(user);
			userStats.incICNSettings(count);
			this.icnSettingsMap.put(user, userStats);
		}
		public void incICNFavorites(String user)
		{
			this.overall++;
			this.icnFavorites++;
			UserStats userStats = getUserStats(user);
			userStats.incICNFavorites();
			this.icnFavoritesMap.put(user, userStats);
		}
		public void incICNFavorites(String user, int count)
		{
			this.overall += count;
			this.icnFavorites += count;
			UserStats userStats = getUserStats(user);
			userStats.incICNFavorites(count);
			this.icnFavoritesMap.put(user, userStats);
		}

		/**
		 * Each CPE increment raises overall, cpeOverall and the type total before updating the
		 * user's counters.
		 */
		public void incEntryTemplates(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.entryTemplates++;
			UserStats userStats = getUserStats(user);
			userStats.incEntryTemplates();
			this.entryTemplatesMap.put(user, userStats);
		}
		
		public void incSavedSearches(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.savedSearches++;
			UserStats userStats = getUserStats(user);
			userStats.incSavedSearches();
			this.savedSearchesMap.put(user, userStats);
		}

		public void incDocuments(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.documents++;
			UserStats userStats = getUserStats(user);
			userStats.incDocuments();
			this.documentsMap.put(user, userStats);
		}

		public void incFolders(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.folders++;
			UserStats userStats = getUserStats(user);
			userStats.incFolders();
			this.foldersMap.put(user, userStats);
		}

		public void incPropertyTemplates(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.propertyTemplates++;
			UserStats userStats = getUserStats(user);
			userStats.incPropertyTemplates();
			this.propertyTemplatesMap.put(user, userStats);
		}
		
		public void incChoiceLists(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.choiceLists++;
			UserStats userStats = getUserStats(user);
			userStats.incChoiceLists();
			this.choiceListsMap.put(user, userStats);
		}

		public void incClasses(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.classes++;
			UserStats userStats = getUserStats(user);
			userStats.incClasses();
			this.classesMap.put(user, userStats);
		}

		public void incSweepJobs(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.sweepJobs++;
			UserStats userStats = getUserStats(user);
			userStats.incSweepJobs();
			this.sweepJobsMap.put(user, userStats);
		}
	}

	/**
	 * One query row flattened into fields. This becomes thisObj, Creator and Id become text, and
	 * the class description gives the class names. DocumentTitle, FolderName or DisplayName
	 * becomes the title, and every other column goes into otherProps as text.
	 */
	private static class InternalSearchResult {
		/**
		 * The object behind the This column, or null when the row has none; callers check it
		 * before deleting.
		 */
		public Object thisObj;
		public String creator;
		public String id;
		public String title;
		public String classSymbolicName;
		public String classDisplayName;
		/**
		 * Columns not mapped to a field, keyed by property name; folder rows are later keyed on
		 * the PathName stored here.
		 */
		public Map<String, String> otherProps = new HashMap<String, String>();

		public InternalSearchResult(RepositoryRow row) {
			Properties props = row.getProperties();
			Iterator<Property> iter = props.iterator();
			while (iter.hasNext()) {
				Property prop = iter.next();
				String name = prop.getPropertyName();
				Object value = prop.getObjectValue();
				// The class description gives both the class symbolic name, used to classify the
				// row, and its display name.
				if ("ClassDescription".equals(name)) {
					classSymbolicName = ((ClassDescription) value).get_SymbolicName();
					classDisplayName = ((ClassDescription) value).get_DisplayName();
					continue;
				} else if (name.equals("This")) {
					thisObj = value;
					continue;
				} else if (name.equals("Creator")) {
					creator = value.toString();
					continue;
				} else if (name.equals("DocumentTitle") || name.equals("FolderName") || name.equals("DisplayName")) {
					title = value.toString();
					continue;
				} else if (name.equals("Id")) {
					id = value.toString();
					continue;
				} else {
					otherProps.put(name, value.toString());
					continue;
				}
			}
			// Rows without a title column take the class display name as title.
			if (title == null) {
				title = classDisplayName;
			}
		}

		public boolean isEntryTemplate() {
			return "EntryTemplate".equals(classSymbolicName);
		}

		public boolean isSavedSearch() {
			return "StoredSearch".equals(classSymbolicName);
		}

		public boolean isCodeModule() {
			return "CodeModule".equals(classSymbolicName);
		}

		/**
		 * A row is a regular document when its class is known and is not exactly EntryTemplate,
		 * StoredSearch or CodeModule; subclasses with other symbolic names count as regular.
		 */
		public boolean isRegularDocument() {
			if (classSymbolicName != null && !isEntryTemplate() && !isSavedSearch() && !isCodeModule()) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			// Log text; when there is no This object it prints -not available- and no interface
			// list.
			StringBuilder sb = new StringBuilder();
			if (title != null) {
				sb.append("Title '").append(title).append("', ");
			}
			sb.append("Creator '").append(creator).append("', Id '").append(id).append("'");
			if (classSymbolicName != null) {
				sb.append(", Class '").append(classSymbolicName).append("' (").append(classDisplayName).append(")");
			}
			sb.append(", This '").append(thisObj != null ? thisObj.getClass().getSimpleName() : "-not available-")
					.append("'");
			Class[] theInterfaces = thisObj != null ? thisObj.getClass().getInterfaces() : new Class[0];
			if (theInterfaces.length > 0) {
				sb.append(" (");
			}
			for (int i = 0; i < theInterfaces.length; i++) {
				String interfaceName = theInterfaces[i].getName();
				sb.append(interfaceName);
				if (i + 1 < theInterfaces.length) {
					sb.append(", ");
				}
			}
			if (theInterfaces.length > 0) {
				sb.append(")");
			}
			return sb.toString();
		}
	}
}
