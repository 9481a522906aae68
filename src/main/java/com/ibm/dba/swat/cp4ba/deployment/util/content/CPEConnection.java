/*
 * Bundles the connection, domain and object store from a CPE login into one value, and derives
 * once in the constructor whether an object store is attached and its name.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;

public class CPEConnection {

	private boolean isConnectedToObjectStore;
	private Connection conn;
	private Domain domain;
	private ObjectStore objStore;
	private String objectStoreName;
	
	public CPEConnection(Connection conn, Domain domain, ObjectStore objStore) {
		super();
		this.conn = conn;
		this.domain = domain;
		this.objStore = objStore;
		// A null objStore means the connection reaches only the domain level, so the flag is false
		// and the name is null.
		if( objStore!=null ) {
			this.isConnectedToObjectStore = true;
			this.objectStoreName = objStore.get_Name();
		} else {
			this.isConnectedToObjectStore = false;
			this.objectStoreName = null;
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

	public String getObjectStoreName() {
		return objectStoreName;
	}
	
}
