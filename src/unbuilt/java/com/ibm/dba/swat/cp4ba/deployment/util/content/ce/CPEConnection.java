/*
 * Holds a FileNet API connection, its domain and optionally one object store for later calls.
 * Whether an object store was given is fixed at construction, along with its name.
 * getObjStore(true) uses that name to fetch a fresh copy and keeps whichever copy has the higher
 * update sequence number.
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

	/**
	 * A null object store leaves the connection marked as not attached to one, with a null name.
	 */
	public CPEConnection(ILog log, Connection conn, Domain domain, ObjectStore objStore) {
		this.log = log;
		this.conn = conn;
		this.domain = domain;
		this.objStore = objStore;
		if ( objStore!=null ) {
			this.isConnectedToObjectStore = true;
			this.objectStoreName = objStore.get_Name();
		} else {
			this.isConnectedToObjectStore = false;
			this.objectStoreName = null;
		}
	}

	public boolean isConnectedToObjectStore() {
		return this.isConnectedToObjectStore;
	}

	public Connection getConn() {
		return this.conn;
	}

	public Domain getDomain() {
		return this.domain;
	}

	public ObjectStore getObjStore() {
		return this.objStore;
	}

	/**
	 * Without refresh this returns the cached object; with refresh it relies on the name captured
	 * at construction.
	 */
	public ObjectStore getObjStore(boolean refresh) {
		if ( refresh ) {
			final ObjectStore newObjectStoreObj = Factory.ObjectStore.fetchInstance(this.domain, this.objectStoreName, null);
			// Replaces only on a strictly higher number: if the cached copy is at 5 and the
			// fetched one at 7, it swaps; if the fetched one is at 5, it keeps the old object.
			if ( newObjectStoreObj.getUpdateSequenceNumber().intValue()>this.objStore.getUpdateSequenceNumber().intValue() ) {
				if ( log.isFinestLoggable(CLASSNAME) ) {
					log.logFinest(CLASSNAME, "getObjStore", "Retrieved ObjectStore obj with new update sequence Id ("+newObjectStoreObj.getUpdateSequenceNumber()+" vs "+this.objStore.getUpdateSequenceNumber()+") using new ObjectStore obj" );
				}
				this.objStore = newObjectStoreObj;
			} else {
				if ( log.isFinestLoggable(CLASSNAME) ) {
					log.logFinest(CLASSNAME, "getObjStore", "Retrieved ObjectStore obj has same update sequence Id ("+newObjectStoreObj.getUpdateSequenceNumber()+") using existing ObjectStore obj" );
				}
			}
		}
		return this.objStore;
	}

	public String getObjectStoreName() {
		return this.objectStoreName;
	}


}
