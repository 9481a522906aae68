/*
 * Marks an action deletion outcome; all state comes from AbstractActionResult.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class ActionDeletionResult extends AbstractActionResult {
	

	public ActionDeletionResult() {
		super();
	}

}
