/*
 * Collects storage areas into one general list, a map keyed by display name, and four typed lists,
 * and carries a success flag with an error message. Callers add areas one at a time with
 * addStorageArea, then look them up by display name or fetch a typed list. setError marks the
 * whole collection as failed but keeps the areas already added. success starts true and nothing
 * sets it back once setError runs.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.CmAdvancedStorageArea;
import com.filenet.api.admin.DatabaseStorageArea;
import com.filenet.api.admin.FileStorageArea;
import com.filenet.api.admin.FixedStorageArea;
import com.filenet.api.admin.StorageArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageAreas {

	private boolean success = true;
	private String errorMessage;
    private List<StorageArea> storageAreas = new ArrayList<StorageArea>();
    private Map<String, StorageArea> storageAreasByDisplayName = new HashMap<String, StorageArea>();
    
	private List<StorageArea> advancedStorageAreas = new ArrayList<StorageArea>();
    private List<StorageArea> databaseStorageAreas = new ArrayList<StorageArea>();
    private List<StorageArea> fileStorageAreas = new ArrayList<StorageArea>();
    private List<StorageArea> fixedStorageAreas = new ArrayList<StorageArea>();
    
    public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}
    
    /**
     * The first matching instanceof check wins, so an area lands in at most one typed list. An
     * area of none of the four types is only in the general list and map. If two areas share a
     * display name, the list keeps both but the map keeps only the later one.
     */
    public void addStorageArea(StorageArea storageArea) {
        this.storageAreas.add(storageArea);
        this.storageAreasByDisplayName.put(storageArea.get_DisplayName(), storageArea);

        if (storageArea instanceof CmAdvancedStorageArea) {
            this.advancedStorageAreas.add(storageArea);
        }
        else if (storageArea instanceof DatabaseStorageArea) {
            this.databaseStorageAreas.add(storageArea);
        }
        else if (storageArea instanceof FileStorageArea) {
            this.fileStorageAreas.add(storageArea);
        }
        else if (storageArea instanceof FixedStorageArea) {
            this.fixedStorageAreas.add(storageArea);
        }
    }
    
    /**
     * The case-sensitive path is an exact map lookup. The case-insensitive path scans the list in
     * insertion order, so "FileArea" matches an area named "filearea".
     */
    public boolean hasStorageArea(String displayName, boolean caseInsensitive) {
    	if(!caseInsensitive) {
        	return this.storageAreasByDisplayName.containsKey(displayName);
    	}
    	else {
    		for (StorageArea storageArea : this.storageAreas) {
    			if(storageArea.get_DisplayName().equalsIgnoreCase(displayName))
    				return true;
			}
    		return false;    		
    	}
    }
    
    /**
     * Returns null when nothing matches. With duplicate names, the case-sensitive path returns the
     * last area added and the case-insensitive path returns the first.
     */
    public StorageArea getStorageArea(String displayName, boolean caseInsensitive) {
    	if(!caseInsensitive) {
        	return this.storageAreasByDisplayName.get(displayName);
    	}
    	else {
    		for (StorageArea storageArea : this.storageAreas) {
    			if(storageArea.get_DisplayName().equalsIgnoreCase(displayName))
    				return storageArea;
			}
    		return null;    		
    	}
    }
    
    /**
     * Returns the internal list itself, so a caller's changes to it alter this object; the other
     * three typed getters behave the same way.
     */
    public List<StorageArea> getAdvancedStorageArea() {
        return advancedStorageAreas;
    }

    public List<StorageArea> getDatabaseStorageArea() {
        return databaseStorageAreas;
    }

    public List<StorageArea> getFileStorageArea() {
        return fileStorageAreas;
    }

    public List<StorageArea> getFixedStorageArea() {
        return fixedStorageAreas;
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
