/*
 * Local view of a FileNet add-on: its id and display name, plus prerequisite ids when built from a
 * domain add-on. resolvePrereqs follows those ids through an AddOns lookup to gather the full
 * prerequisite closure, and toString(AddOns) prints the prerequisites nested the same way.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.AddOnInstallationRecord;
import com.filenet.api.collection.IdList;
import com.filenet.api.util.Id;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AddOn {
	
	public String id;
	public String displayName;
	public AddOnInstallationRecord addOnInstallRecord;
	public com.filenet.api.admin.AddOn addOn;	
	public List<String> prereqs;

	/**
	 * Placeholder for an id that no lookup could resolve; the name is "unknown" and prereqs stay
	 * null.
	 */
	protected AddOn(String addOnId) {
		this.id = addOnId;		
		this.displayName = "unknown";
	}
	/**
	 * prereqs stays null here, so resolvePrereqs returns null and toString prints "-not
	 * available-".
	 */
	protected AddOn(AddOnInstallationRecord addOnInstallationRecord) {
		this.addOnInstallRecord = addOnInstallationRecord;
		this.addOn = addOnInstallationRecord.get_AddOn();
		this.displayName = addOnInstallationRecord.get_AddOnName();
		this.id = addOnInstallationRecord.get_AddOn().get_Id().toString();		
	}	
	protected AddOn(com.filenet.api.admin.AddOn addOn) {
		this.addOn = addOn;
		this.displayName = addOn.get_DisplayName();
		this.id = addOn.get_Id().toString();
		this.prereqs = new ArrayList<String>();	
		IdList prereqs = addOn.get_Prerequisites();
		Iterator iter = prereqs.iterator();
		while (iter.hasNext()) {
			Id id = (Id)iter.next();
			this.prereqs.add(id.toString());
		}	
	}	
	
	// gives all prereqs including prereqs of prereqs, null if the prereqs are not available
	public Set<AddOn> resolvePrereqs(AddOns domainAddOns) {
		if (prereqs==null) {
			return null;
		}
		Set<AddOn> result = new HashSet<AddOn>();
		resolvePrereqs(domainAddOns,result);
		return result;	
	}
	
	/**
	 * Depth-first: a prerequisite's own prerequisites are added before it, so A needing B and B
	 * needing C yields {C, B}. With no equals override, the set merges only identical instances,
	 * so each unresolved id adds a new placeholder.
	 */
	protected void resolvePrereqs(AddOns domainAddOns,Set<AddOn> result) {
		for (String preReq : prereqs) {
			AddOn addOn = domainAddOns.getAddOnById(preReq);
			if (addOn!=null) {
				// is available, check prereqs
				addOn.resolvePrereqs(domainAddOns,result);
				result.add(addOn);
			} else {
				// preReq couldn't be resolved, only its id is known
				result.add(new AddOn(preReq));	
			}
		}
	}
	
	/**
	 * Each resolved prerequisite is printed through its own toString(addOns), nesting the chain;
	 * with a null lookup only raw ids are appended.
	 */
	public String toString(AddOns addOns) {
		StringBuilder sb = new StringBuilder(this.displayName + " ("+this.id+") - Prereqs: ");
		if (prereqs==null) {
			sb.append("-not available- ");
		} else {
			if (prereqs.isEmpty()) {
				sb.append("-none- ");
			} else {
				for (String prereq : this.prereqs) {
					if (addOns==null) {
						sb.append(prereq);
					} else {
						AddOn preReqAddOn = addOns.getAddOnById(prereq);
						if (preReqAddOn==null) {
							preReqAddOn = new AddOn(prereq);
						}
						sb.append(preReqAddOn.toString(addOns));
					}
					
				}
			}		
		}
		return sb.toString();		
	}
	
	public String toString() {
		return this.toString(null);	
	}
	
}
