package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.admin.CmAdvancedStorageArea;
import com.filenet.api.admin.CmDatabaseConnection;
import com.filenet.api.admin.CmTextSearchAffinityGroup;
import com.filenet.api.admin.DatabaseStorageArea;
import com.filenet.api.admin.FileStorageArea;
import com.filenet.api.admin.FixedStorageArea;
import com.filenet.api.admin.PEConnectionPoint;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.collection.CmTextSearchAffinityGroupSet;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.collection.PEConnectionPointSet;
import com.filenet.api.collection.StorageAreaSet;
import com.filenet.api.collection.StoragePolicySet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEConnectionPoints;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import java.util.Iterator;

/**
 * Static helpers for Content Platform Engine connections, object store creation and listing of
 * storage and search configuration. Each method logs entry, and exit with elapsed milliseconds, at
 * FINE.
 */
public class CEManagerUtil extends CPEJavaBase {

	public static final String CLASSNAME = CEManagerUtil.class.getName();

	private static final Id PERSISTENT_TEXT_EXTRACT_EXTENSIONS = new Id("{CE560ADD-0000-0000-0000-000000000022}");
	private static final Id GENAI_EXTENSIONS = new Id("{CE570ADD-0000-0000-0000-000000000023}");
	private static final Id TEXT_EXTRACTION_PREPROCESSOR_ACTION_ID = new Id("{B83DD197-BC50-C401-87B5-8C63B9A00000}");

	// Connects to the CPE domain only, not to the object store.
	// When username and password are both passed they are used, otherwise the RetrievalConfig CP4BA admin username/password are used.
	public static CPEConnection connectToCPEDomain(ILog debug, RetrievalConfig rConfig, String cpeUrlPrefix, String username, String password) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "connectToCPEDomain", "> Entering");
		}
		Connection conn = null;
		try {
			String localUsername = null;
			String localPassword = null;
			// Both values must be non-null to be used. If only one is given, both fall back to the
			// admin pair rather than mixing a passed name with an admin password.
			if (username != null && password != null) {
				// If credentials are provided then use them
				localUsername = username;
				localPassword = password;
			} else {
				// Otherwise use CP4BA admin username and password
				localUsername = rConfig.cp4baAdminUserName;
				localPassword = rConfig.cp4baAdminPassword;
			}
			// conn is assigned before the domain fetch so that a fetch failure can still release
			// it in the catch block.
			conn = getCEConnection(debug, rConfig, cpeUrlPrefix, localUsername, localPassword);
			Domain domain = Factory.Domain.fetchInstance(conn, null, null);
			// The object store is null here, so the storage policy and storage area methods cannot
			// read an object store from this connection. The caller owns the returned connection
			// and should pass it to closeCPEConnection.
			return new CPEConnection(debug, conn, domain, null);
		} catch (Exception e) {
			// The connection is released only on failure, because on success it is handed to the
			// caller inside the CPEConnection.
			if (conn != null) {
				releaseCEConnection(debug, conn);
			}
			debug.log(LogLevel.SEVERE, CLASSNAME, "connectToCPEDomain", "Error connecting to CPE - " + e + "\n" + Util.getStacktrace(e));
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
		// This credential choice sits outside the try, so an exception here, such as from a null
		// rConfig, is not logged or wrapped as a RuntimeException.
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
			ObjectStoreSet objectStores = domain.get_ObjectStores();
			ObjectStore resultObjectStore = null;
			Iterator objStoreIter = objectStores.iterator();
			// This compares symbolic names by exact, case-sensitive equals, and the first match
			// wins. A null repoId never matches.
			while (objStoreIter.hasNext()) {
				ObjectStore objStore = (ObjectStore) objStoreIter.next();
				if (objStore.get_SymbolicName().equals(repoId)) {
					resultObjectStore = objStore;
					break;
				}
			}
			if (isFinestLoggable) {
				if (resultObjectStore == null) {
					debug.log(LogLevel.FINEST, CLASSNAME, "connectToCPEObjectStore", "Object store '" + repoId + "' not found");
				} else {
					debug.log(LogLevel.FINEST, CLASSNAME, "connectToCPEObjectStore", "Fetched object store '" + repoId + "' (UpdateSequenceId '" + resultObjectStore.getUpdateSequenceNumber() + "')");
				}
			}
			// If no store matches, this still returns a connection, with a null object store,
			// instead of throwing. Callers must check getObjStore() before use.
			return new CPEConnection(debug, conn, domain, resultObjectStore);
		} catch (Exception e) {
			// The connection opened above is released on any failure, including one from the
			// object store lookup, so no half-built CPEConnection escapes.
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
			// Exceptions from the release are logged and rethrown as RuntimeException. The caller
			// sees the failure.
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
		PEConnectionPoints result = new PEConnectionPoints();
		try {
			PEConnectionPointSet connectionPoints = cpeConnection.getDomain().get_PEConnectionPoints();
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
		// There is no catch here. Failures from createInstance or save reach the caller as thrown,
		// and only the exit log runs.
		try {
			ObjectStore objStore = null;
			objStore = Factory.ObjectStore.createInstance(cpeConnection.getDomain(), adminNames, userNames);
			objStore.set_DisplayName(objStoreName);
			// The same value is used as display name and symbolic name. connectToCPEObjectStore
			// later looks stores up by symbolic name, so passing this name as repoId finds the new
			// store.
			objStore.set_SymbolicName(objStoreName);
			objStore.set_DatabaseConnection(dbConn);
			// REFRESH reloads the saved object's properties, so get_Name can be read below without
			// a separate fetch.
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
		StoragePolicies storagePolicies = new StoragePolicies();
		try {
			if (isFinestLoggable) {
				debug.log(LogLevel.FINEST, CLASSNAME, "getStoragePolicies", "------ Object Store - Storage Policies ------");
			}
			// This needs a connection made with connectToCPEObjectStore that found its store. With
			// a null object store, the resulting exception lands in the catch and is reported
			// through setError.
			StoragePolicySet sps = cpeConnection.getObjStore().get_StoragePolicies();
			Iterator<StoragePolicy> itsps = sps.iterator();
			while (itsps.hasNext()) {
				StoragePolicy policy = itsps.next();
				storagePolicies.addStoragePolicy(policy);
				// The nested storage area lookup runs only when FINEST is enabled, so at lower
				// levels only the policy set itself is read.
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
			// This has the same object store requirement as getStoragePolicies. A domain-only
			// connection ends in setError.
			StorageAreaSet sas = cpeConnection.getObjStore().get_StorageAreas();
			Iterator<StorageArea> itsas = sas.iterator();
			while (itsas.hasNext()) {
				StorageArea sa = itsas.next();
				storageAreas.addStorageArea(sa);
				if (isFinestLoggable) {
					// This text is used only for the log. A storage area that matches none of the
					// four checks is logged with an empty type.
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
			// Affinity groups are read from the domain, so this also works with a connection from
			// connectToCPEDomain.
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
			affinityGroups.setError("Error retrieving text search affinity groups " + e);
			return affinityGroups;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getAffinityGroups", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}

}
