package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

/**
 * Outcome of applying object store changes: success or error, whether anything was modified, and
 * the messages of each step.
 */
public class ObjectStoreChangeResult extends AbstractResult {

	private boolean hasBeenModified;

	public ObjectStoreChangeResult(boolean success, boolean hasBeenModified) {
		setState(success, hasBeenModified);
	}

	public void setState(boolean success, boolean hasBeenModified) {
		this.success = success;
		this.hasBeenModified = hasBeenModified;
	}

	public void hasBeenModified(boolean hasBeenModified) {
		this.hasBeenModified = hasBeenModified;
	}

	public boolean hasBeenModified() {
		return hasBeenModified;
	}
}
