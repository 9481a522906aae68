/*
 * Marks an action creation outcome; all state comes from AbstractActionResult.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class ActionCreationResult extends AbstractActionResult {
	
	public ActionCreationResult() {
		super();
	}
}
