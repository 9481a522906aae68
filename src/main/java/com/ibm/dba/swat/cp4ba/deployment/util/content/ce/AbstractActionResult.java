/*
 * Adds to AbstractResult a content engine Action, which stays null until setAction is called.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.events.Action;

public abstract class AbstractActionResult extends AbstractResult {

	private Action action;

	public void setAction(Action action) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}
}
