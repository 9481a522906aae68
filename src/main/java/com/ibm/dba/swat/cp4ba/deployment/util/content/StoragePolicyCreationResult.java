/*
 * Reports the outcome of creating a storage policy: success is true unless setError was called,
 * and getStoragePolicy returns whatever was set. The two setters are independent, so a failed
 * result can still hold a policy.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.StoragePolicy;

public class StoragePolicyCreationResult {

	private boolean success = true;
	private String errorMessage;
	private StoragePolicy storagePolicy;
	
	public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;	
	}	
	
	public void setStoragePolicy(StoragePolicy storagePolicy) {
		this.storagePolicy = storagePolicy;
	}
	
	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public StoragePolicy getStoragePolicy() {
		return storagePolicy;
	}
}
