package com.ibm.dba.swat.cp4ba.tools.graphql;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outcome of a document mutation reply (createDocument, updateDocument, deleteDocument), or a
 * known document built from its ids.
 */
public class DocumentMutationResult {
	private String repoId;
	private String docId;
	private String downloadUrl;
	private boolean created;
	private boolean deletedPreviousDocument;
	private boolean hasError;
	private String message;
	private JSONObject fullResponse;

	/**
	 * A document that already exists and is kept as it is.
	 */
	public DocumentMutationResult(final String graphQLBaseUrl, final String repoId, final String docId, final String downloadUrl) {
		this.repoId = repoId;
		this.docId = docId;
		this.downloadUrl = downloadUrl;
	}

	public DocumentMutationResult(final String graphQLBaseUrl, final JSONObject mutationResponse) {
		this(graphQLBaseUrl, mutationResponse, false);
	}

	/**
	 * A createDocument reply marks the document as created. Errors are read after data, so a reply
	 * holding both counts as an error.
	 */
	public DocumentMutationResult(final String graphQLBaseUrl, final JSONObject mutationResponse, final boolean deletedPreviousDocument) {
		this.deletedPreviousDocument = deletedPreviousDocument;
		this.fullResponse = mutationResponse;
		if (mutationResponse.has("data") && !mutationResponse.isNull("data")) {
			final JSONObject data = mutationResponse.getJSONObject("data");
			for (String mutation : new String[] { "createDocument", "updateDocument", "deleteDocument" }) {
				if (data.has(mutation) && !data.isNull(mutation)) {
					final JSONObject document = data.getJSONObject(mutation);
					this.docId = document.optString("id", null);
					this.created = "createDocument".equals(mutation);
					if (document.has("contentElements") && document.getJSONArray("contentElements").length() > 0) {
						this.downloadUrl = graphQLBaseUrl + "/content-services-graphql" + document.getJSONArray("contentElements").getJSONObject(0).getString("downloadUrl");
					}
				}
			}
		}
		if (mutationResponse.has("errors") && !mutationResponse.isNull("errors")) {
			final JSONArray errors = mutationResponse.getJSONArray("errors");
			this.message = errors.length() > 0 ? errors.getJSONObject(0).optString("message", "") : "";
			this.hasError = true;
		}
	}

	public boolean hasError() {
		return hasError;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorMessage() {
		return message;
	}

	public JSONObject getFullResponse() {
		return fullResponse;
	}

	public String getRepoId() {
		return repoId;
	}

	public String getDocId() {
		return docId;
	}

	/**
	 * The full URL to download the first content element, or null when the reply had none.
	 */
	public String getDownLoadUrl() {
		return downloadUrl;
	}

	public boolean hasBeenCreated() {
		return created;
	}

	public void setCreated(final boolean created) {
		this.created = created;
	}

	public boolean hasDeletedPreviousDocument() {
		return deletedPreviousDocument;
	}

	public void setDeletedPreviousDocument(final boolean deletedPreviousDocument) {
		this.deletedPreviousDocument = deletedPreviousDocument;
	}
}
