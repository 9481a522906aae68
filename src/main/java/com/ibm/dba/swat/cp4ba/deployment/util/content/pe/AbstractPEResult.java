package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.AbstractResult;

/**
 * Outcome of one process engine change: success or error with messages (AbstractResult), and
 * skipped when the target state was already in place.
 */
public abstract class AbstractPEResult extends AbstractResult {

	protected boolean isSkip = true;

	/**
	 * Records a change; a result with no change stays skipped.
	 */
	public void setModified(String msg) {
		this.isSkip = false;
		addMsg(msg);
	}

	public boolean isSkipped() {
		return isSkip;
	}

	public boolean hasBeenModified() {
		return !isSkip;
	}
}
