/*
 * Indexes choice lists by display name, keeping insertion order, so callers can check for and
 * fetch a list by name.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ChoiceList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The choice lists of an object store, by display name.
 */
public class ChoiceLists extends AbstractResult {

	private Map<String, ChoiceList> choiceListsByDisplayName = new LinkedHashMap<String, ChoiceList>();

	public void addChoiceList(ChoiceList choiceList) {
		// A later list with the same display name replaces the earlier one but keeps its position.
		choiceListsByDisplayName.put(choiceList.get_DisplayName(), choiceList);
	}

	public boolean hasChoiceList(String displayName) {
		return choiceListsByDisplayName.containsKey(displayName);
	}

	public ChoiceList getChoiceList(String displayName) {
		// Returns null for an unknown name.
		return choiceListsByDisplayName.get(displayName);
	}
}
