/*
 * Collects storage areas in insertion order and also keys them by display name, so callers can
 * check for or fetch an area by name. setError marks the whole collection as failed and keeps the
 * message; success stays true otherwise.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.StorageArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageAreas {

	private boolean success = true;
	private String errorMessage;
	private List<StorageArea> storageAreas = new ArrayList<StorageArea>();
	private Map<String,StorageArea> storageAreasByDisplayName = new HashMap<String,StorageArea>();
	
	public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;	
	}	
	
	public void addStorageArea(StorageArea storageArea) {
		storageAreas.add(storageArea);
		// A later area with the same display name replaces the earlier one in the map, but both
		// stay in the list.
		storageAreasByDisplayName.put(storageArea.get_DisplayName(), storageArea);
	}

	public boolean hasStorageArea(String displayName) {
		return storageAreasByDisplayName.containsKey(displayName);
	}
	
	/**
	 * Returns null when no area has that display name, the same case in which hasStorageArea
	 * returns false.
	 */
	public StorageArea getStorageArea(String displayName) {
		return storageAreasByDisplayName.get(displayName);
	}

	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
