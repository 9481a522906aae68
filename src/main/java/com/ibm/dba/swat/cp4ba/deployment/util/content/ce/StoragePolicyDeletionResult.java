/*
 * Extends AbstractResult with the storage policy a deletion concerned, which the setter stores and
 * the getter returns.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.StoragePolicy;

public class StoragePolicyDeletionResult extends AbstractResult {

	private StoragePolicy storagePolicy;

	public void setStoragePolicy(StoragePolicy storagePolicy) {
		this.storagePolicy = storagePolicy;
	}

	public StoragePolicy getStoragePolicy() {
		return this.storagePolicy;
	}

}
