/*
 * Holds storage policies in a list and in a map keyed by display name, plus a success flag and
 * error message set by setError. Lookups are exact, case-sensitive matches on the display name.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.StoragePolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoragePolicies {

	private boolean success = true;
	private String errorMessage;
    private List<StoragePolicy> storagePolicies = new ArrayList<StoragePolicy>();
    private Map<String, StoragePolicy> storagePoliciesByDisplayName = new HashMap<String, StoragePolicy>();
    
    public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}
    
    /**
     * A second policy with the same display name replaces the map entry, so lookups return the
     * later one, while the list keeps both.
     */
    public void addStoragePolicy(StoragePolicy storagePolicy) {
        this.storagePolicies.add(storagePolicy);
        this.storagePoliciesByDisplayName.put(storagePolicy.get_DisplayName(), storagePolicy);
    }
    
    public boolean hasStoragePolicy(String displayName) {
    	return this.storagePoliciesByDisplayName.containsKey(displayName);
    }
    
    public StoragePolicy getStoragePolicy(String displayName) {
    	return this.storagePoliciesByDisplayName.get(displayName);
    }
	
    public boolean isSucess() {
        return this.success;
    }

    public boolean isFailure() {
        return !this.success;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }
    
}
