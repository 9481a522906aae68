/*
 * Catalog of add-ons, built either from a domain AddOnSet (with prerequisite ids) or from an
 * object store's installation records (without them), and indexed by id and by display name. The
 * error constructor leaves all three collections empty and marks the catalog failed.
 * getMissingAddOnsForAddOnInObjectStore treats this catalog as the object store and a second one
 * as the domain to work out which prerequisites are not installed.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.AddOnInstallationRecord;
import com.filenet.api.collection.AddOnInstallationRecordList;
import com.filenet.api.collection.AddOnSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddOns {
	
	protected boolean success = true;
	protected String errorMessage;
	
	public List<AddOn> addOns = new ArrayList<AddOn>();
	public Map<String,AddOn> addOnsById = new HashMap<String,AddOn>();
	public Map<String,AddOn> addOnsByDisplayName = new HashMap<String,AddOn>();
	
	protected AddOns(AddOnSet addOnSet) {
	
		Iterator iter = addOnSet.iterator();
		while (iter.hasNext()) {
			com.filenet.api.admin.AddOn addOn = (com.filenet.api.admin.AddOn)iter.next();
			AddOn localAddOn = new AddOn(addOn);
			addOns.add(localAddOn);	
			addOnsById.put(localAddOn.id, localAddOn);
			// A duplicate display name overwrites the earlier entry in this map, while both stay
			// in the list.
			addOnsByDisplayName.put(localAddOn.displayName, localAddOn);
		}
	}
	
	protected AddOns(AddOnInstallationRecordList addOnList) {
		
		Iterator iter = addOnList.iterator();
		while (iter.hasNext()) {
			AddOnInstallationRecord addOn = (AddOnInstallationRecord)iter.next();
			AddOn localAddOn = new AddOn(addOn);
			addOns.add(localAddOn);
			addOnsById.put(localAddOn.id, localAddOn);
			addOnsByDisplayName.put(localAddOn.displayName, localAddOn);
		}
	
	}
	
	protected AddOns(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}
	
	public AddOn getAddOnByDisplayName(String displayName) {
		return addOnsByDisplayName.get(displayName);	
	}
	public AddOn getAddOnById(String id) {
		return addOnsById.get(id);
	}
	
	public boolean isAddOnAvailableById(String id) {
		return addOnsById.containsKey(id);	
	}
	public boolean isAddOnAvailableByDisplayName(String displayName) {
		return addOnsByDisplayName.containsKey(displayName);
	}
	
	/**
	 * addOn must carry prereqs, that is, come from a domain catalog. A direct prerequisite already
	 * installed here is skipped without expanding its own prerequisites. For example, if the store
	 * has B, A needs B and C, and C needs D, the candidates are {D, C}, and D drops out if the
	 * store has it.
	 */
	public Set<AddOn> getMissingAddOnsForAddOnInObjectStore(AddOns domainAddOns,AddOn addOn) {		
		
		List<String> prereqs = addOn.prereqs;
		// collect all prereqs, and their prereqs, ..., and so on		
		Set<AddOn> candidates = new HashSet<AddOn>();
		for (String prereqId : prereqs) {
			AddOn preReq = addOnsById.get(prereqId);
			if (preReq==null) {
				
				// is not available already, we need to get the prereq from the domain
				preReq = domainAddOns.getAddOnById(prereqId);
				if (preReq!=null) {
					// we found it, check if there are again prereq to the prereq of the addon
					preReq.resolvePrereqs(domainAddOns, candidates);
					candidates.add(preReq);
				} else {
					// we didnt found the addon even in the entire domain
					candidates.add(new AddOn(prereqId));
				}
			}
		}
		
		// now sort out these addons that are already available in the object store
		Set<AddOn> result = new HashSet<AddOn>();
		// Removes expanded prerequisites that this store already has.
		for (AddOn candidate: candidates) {
			if (!addOnsById.containsKey(candidate.id)) {
				result.add(candidate);
			}	
		}
		return result;	
	}
		
	public boolean isSucess() {
		return success;
	}
	public boolean isFailure() {
		return !success;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String toString() {
		return toString("AddOns:");
	}

	public String toString(String title) {
		StringBuilder sb = new StringBuilder();
		sb.append(title).append("\n");
		int size = addOns.size();
		for (int i=0; i<size; i++) {
			// Uses AddOn.toString(), which passes a null lookup and so prints prerequisites as raw
			// ids.
			sb.append(addOns.get(i)).append("\n");		
		}
		return sb.toString();
	}
}
