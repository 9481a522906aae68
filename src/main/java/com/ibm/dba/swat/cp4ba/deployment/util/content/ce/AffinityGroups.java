/*
 * Collects the affinity groups of a domain one at a time through addAffinityGroup. Callers can use
 * a group only when exactly one was added.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.CmTextSearchAffinityGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The text search affinity groups of a domain.
 */
public class AffinityGroups extends AbstractResult {

	private List<CmTextSearchAffinityGroup> affinityGroups = new ArrayList<CmTextSearchAffinityGroup>();

	public void addAffinityGroup(CmTextSearchAffinityGroup affinityGroup) {
		affinityGroups.add(affinityGroup);
	}

	public boolean hasSingleAffinityGroup() {
		return affinityGroups.size() == 1;
	}

	public CmTextSearchAffinityGroup getSingleAffinityGroup() {
		// Returns null when there are zero groups or two or more, rather than picking one; for
		// example, after two adds it returns null.
		return hasSingleAffinityGroup() ? affinityGroups.get(0) : null;
	}
}
