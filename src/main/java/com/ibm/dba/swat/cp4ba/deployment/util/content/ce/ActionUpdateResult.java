/*
 * Marks an action update outcome; all state comes from AbstractActionResult.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class ActionUpdateResult extends AbstractActionResult {
	

	public ActionUpdateResult() {
		super();
	}

}
