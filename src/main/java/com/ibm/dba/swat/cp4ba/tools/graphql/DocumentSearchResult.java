/*
 * Holds the ids, update sequence number and folder path of one document from a documents query,
 * all read from the reply when the object is built.
 */
package com.ibm.dba.swat.cp4ba.tools.graphql;

import org.json.JSONObject;

/**
 * One document of a documents query, together with the folder it was found in.
 */
public class DocumentSearchResult {
	private final String repoId;
	private final String docId;
	private final int updateSequenceNum;
	private final String folderPathName;

	/**
	 * org.json's getString and getInt throw a JSONException when a key is missing, so an
	 * incomplete document or folder fails here.
	 */
	public DocumentSearchResult(final String repoId, final JSONObject doc, final JSONObject folder) {
		this.repoId = repoId;
		this.docId = doc.getString("id");
		this.updateSequenceNum = doc.getInt("updateSequenceNumber");
		this.folderPathName = folder.getString("pathName");
	}

	public String getRepoId() {
		return repoId;
	}

	public String getDocId() {
		return docId;
	}

	public int getUpdateSequenceNum() {
		return updateSequenceNum;
	}

	@Override
	public String toString() {
		return "DocId '" + docId + "' in folder '" + folderPathName + "'";
	}
}
