/*
 * Gathers storage policies into an ordered list and a map keyed by display name, so callers can
 * check for or look up a policy by name. A failed retrieval is reported through setError, which
 * sets success to false and stores the message.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.StoragePolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoragePolicies {

	private boolean success = true;
	private String errorMessage;
	private List<StoragePolicy> storagePolicies = new ArrayList<StoragePolicy>();
	private Map<String,StoragePolicy> storagePoliciesByDisplayName = new HashMap<String,StoragePolicy>();
	
	public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;	
	}	
	
	public void addStoragePolicy(StoragePolicy storagePolicy) {
		storagePolicies.add(storagePolicy);
		// Duplicate display names overwrite the map entry, so getStoragePolicy returns the last
		// policy added under that name, while the list keeps every one.
		storagePoliciesByDisplayName.put(storagePolicy.get_DisplayName(), storagePolicy);
	}

	public boolean hasStoragePolicy(String displayName) {
		return storagePoliciesByDisplayName.containsKey(displayName);
	}
	
	/**
	 * Yields null for an unknown display name.
	 */
	public StoragePolicy getStoragePolicy(String displayName) {
		return storagePoliciesByDisplayName.get(displayName);
	}

	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
