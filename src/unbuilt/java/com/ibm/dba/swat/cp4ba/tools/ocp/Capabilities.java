/*
 * Keeps a set of CAPABILITY values in two parallel public collections: an ordered list, which may
 * hold duplicates and can be sorted, and a map used as a membership set. add writes to both, and
 * addAll and clone merge both from another instance.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Capabilities holder.
 */
public class Capabilities {

	public List<CAPABILITY> capabilities = new ArrayList<>();
	public Map<CAPABILITY, Boolean> capabilitiesByName = new HashMap<>();

	public Capabilities() {
	}

	/**
	 * This scans the list, while hasCapability looks up the map, so the two can disagree if a
	 * caller edits either public field directly.
	 */
	public boolean contains(CAPABILITY capability) {
		return this.capabilities.contains(capability); 
	}
	
	public boolean isEmpty() {
		return this.capabilities.isEmpty();
	}
	
	public void add(CAPABILITY capability) {
		this.capabilities.add(capability);
		if(this.capabilitiesByName!=null) {
			this.capabilitiesByName.put(capability, Boolean.TRUE);
		}
	}
	
	public void addAll(Capabilities moreCapabilities) {
		this.capabilities.addAll(moreCapabilities.capabilities);
		this.capabilitiesByName.putAll(moreCapabilities.capabilitiesByName);
	}	

	public boolean hasCapability(CAPABILITY capability) {
		return this.capabilitiesByName.containsKey(capability);
	}	
	
	@Override
	public Capabilities clone() {
		Capabilities result = new Capabilities();
		result.addAll(this);
		return result;
	}	
	
	/**
	 * Uses CAPABILITY's natural order and reorders only the list.
	 */
	public void sort() {
		Collections.sort(this.capabilities);
	}
}
