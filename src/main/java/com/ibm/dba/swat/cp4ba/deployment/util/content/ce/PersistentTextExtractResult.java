/*
 * Records an enabled flag next to the inherited outcome state.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class PersistentTextExtractResult extends AbstractResult {

	private boolean enabled;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
