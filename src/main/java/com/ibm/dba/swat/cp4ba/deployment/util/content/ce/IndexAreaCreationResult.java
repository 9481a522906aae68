/*
 * Holds the outcome state inherited from AbstractResult, plus the text search index area that
 * setIndexArea stores.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.CmTextSearchIndexArea;

public class IndexAreaCreationResult extends AbstractResult {

	private CmTextSearchIndexArea indexArea;

	public void setIndexArea(CmTextSearchIndexArea indexArea) {
		this.indexArea = indexArea;
	}

}
