package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.CmTextSearchIndexArea;

import java.util.ArrayList;
import java.util.List;

/**
 * The text search index areas of an object store.
 */
public class IndexAreas extends AbstractResult {

	private List<CmTextSearchIndexArea> indexAreas = new ArrayList<CmTextSearchIndexArea>();

	public void addIndexAreas(CmTextSearchIndexArea indexArea) {
		indexAreas.add(indexArea);
	}

	/**
	 * Matches the display name exactly.
	 */
	public boolean hasIndexArea(String displayName) {
		for (CmTextSearchIndexArea indexArea : indexAreas) {
			if (indexArea.get_DisplayName().equals(displayName)) {
				return true;
			}
		}
		return false;
	}

}
