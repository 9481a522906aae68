/*
 * Holds the choice list built by a creation step, on top of the AbstractResult state it extends.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ChoiceList;

public class ChoiceListCreationResult extends AbstractResult {

	private ChoiceList choiceList;

	public void setChoiceList(ChoiceList choiceList) {
		this.choiceList = choiceList;
	}

	public ChoiceList getChoiceList() {
		return choiceList;
	}
}
