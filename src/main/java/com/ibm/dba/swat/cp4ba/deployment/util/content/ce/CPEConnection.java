/*
 * Holds a Content Engine connection, its domain and an optional object store handle, and can swap
 * the cached object store for a freshly fetched one. The constructor records whether an object
 * store was given and keeps its name, which a refreshing getObjStore call then uses to fetch a new
 * instance from the domain. The cached store is shared state: once a refresh replaces it, every
 * later plain getObjStore() call returns the replacement.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

public class CPEConnection {
	public static final String CLASSNAME = CPEConnection.class.getName();
	
	private ILog log;
	
	private boolean isConnectedToObjectStore;
	private Connection conn;	
	private Domain domain;
	private ObjectStore objStore;
	private String objectStoreName;
	
	public CPEConnection(ILog _log, Connection _conn, Domain _domain, ObjectStore _objStore ) {
		log = _log;
		conn = _conn;
		domain = _domain;
		objStore= _objStore;
		// The name is read only once, here; a null store leaves the name null and the flag false.
		if ( objStore != null ) {
			isConnectedToObjectStore = true;
			objectStoreName = objStore.get_Name();
		}else {
			isConnectedToObjectStore = false;
			objectStoreName = null;
		}
	}
	
	
	
	public boolean isConnectedToObjectStore() {
		return isConnectedToObjectStore;
	}



	public Connection getConn() {
		return conn;
	}
	
	public Domain getDomain() {
		return domain;
	}

	public ObjectStore getObjStore() {
		return objStore;
	}
	
	/**
	 * Delegates with force false, so the cached store is replaced only when the fetched one has a
	 * higher update sequence number.
	 */
	public ObjectStore getObjStore(boolean refresh) {
		return getObjStore(refresh, false);
	}
	
	public ObjectStore getObjStore(boolean refresh, boolean force) {
		
		// Without refresh the cached handle is returned and the domain is not contacted.
		if (!refresh) return objStore;
		
		// Fetches a new instance by the name saved in the constructor, with a null property
		// filter.
		ObjectStore newObjectStoreObj = Factory.ObjectStore.fetchInstance(domain, objectStoreName, null);
		if ( force) {
			if (log.isFinestLoggable(CLASSNAME)) {
				log.logFinest(CLASSNAME, "getObjStore","Force usage of new ObjectStore obj");
			}
			objStore = newObjectStoreObj;
		}else if ( newObjectStoreObj.getUpdateSequenceNumber() > objStore.getUpdateSequenceNumber()) {
			if (log.isFinestLoggable(CLASSNAME)) {
				log.logFinest(CLASSNAME, "getObjStore", "Retrieved ObjectStore obj with new update sequence Id ("+newObjectStoreObj.getUpdateSequenceNumber()+" vs "+objStore.getUpdateSequenceNumber()+") using new ObjectStore obj");
			}
			objStore = newObjectStoreObj;
		}else {
			if (log.isFinestLoggable(CLASSNAME)) {
				log.logFinest(CLASSNAME, "getObjStore", "Retrieved ObjectStore obj has same update sequence Id ("+newObjectStoreObj.getUpdateSequenceNumber()+") using existing ObjectStore obj");
			}
		}
			
		return objStore;
	}

	public String getObjectStoreName() {
		return objectStoreName;
	}

}
