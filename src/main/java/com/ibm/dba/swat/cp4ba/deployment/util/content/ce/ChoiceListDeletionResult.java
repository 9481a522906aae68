/*
 * Pairs the inherited AbstractResult state with a ChoiceList, set and read through a plain setter
 * and getter.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ChoiceList;

public class ChoiceListDeletionResult extends AbstractResult {
	
	private ChoiceList choiceList;

	public void setChoiceList(ChoiceList choiceList) {
		this.choiceList = choiceList;
	}
	
	public ChoiceList getChoiceList() {
		return this.choiceList;
	}

}
