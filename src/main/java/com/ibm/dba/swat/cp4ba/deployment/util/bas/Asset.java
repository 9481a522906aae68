package com.ibm.dba.swat.cp4ba.deployment.util.bas;

/**
 * Common asset (automation service) of a project snapshot.
 */
public class Asset {
	public String name;
	public String id;
	public String version;

	public Asset(String name, String id, String version) {
		this.name = name;
		this.id = id;
		this.version = version;
	}
}
