package com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractResult;

/**
 * Outcome of deleting a viewer map; the reply's messages decide success.
 */
public class ViewerMapDeletionResult extends AbstractResult {

	public ViewerMapDeletionResult() {
	}
}
