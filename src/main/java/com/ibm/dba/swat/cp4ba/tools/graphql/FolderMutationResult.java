/*
 * Holds the outcome of a GraphQL folder query or mutation. It keeps the folder id, the path name
 * when the response gives one, and the error state taken from the JSON response.
 */
package com.ibm.dba.swat.cp4ba.tools.graphql;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderMutationResult {
	private boolean newlyCreated;
	private String repoId;
	private String folderId;
	private String pathName;
	private String message;
	private boolean hasError;
	private JSONObject fullResponse;

	/**
	 * Used for a folder that is already known. No response is parsed, so hasError stays false and
	 * the message and full response stay null.
	 */
	public FolderMutationResult(final String _repoId, final String _folderId, final String _pathName) {
		this.repoId 		= _repoId;
		this.folderId 		= _folderId;
		this.pathName 		= _pathName;
		this.newlyCreated 	= false;
	}
	public FolderMutationResult(final String _repoId, final JSONObject _mutationResponse) {
		this(_repoId, true, _mutationResponse);	
	}
	/**
	 * The response must be non-null because it is read at once. Only the data entry matching the
	 * operation fills the fields, and only createFolder also supplies pathName.
	 */
	public FolderMutationResult(final String _repoId, final boolean _newlyCreated, final JSONObject _mutationResponse) {
		this.repoId 		= _repoId;
		this.newlyCreated 	= _newlyCreated;
		this.fullResponse 	= _mutationResponse;
		
		if (this.fullResponse.has("data") && (!this.fullResponse.isNull("data"))) {
			final JSONObject data = this.fullResponse.getJSONObject("data");
			
			if (data.has("folder") && (!data.isNull("folder"))) {
				final JSONObject folder = data.getJSONObject("folder");
				
				this.folderId 	= folder.getString("id");
			} else if (data.has("createFolder")) {
				final JSONObject createFolder = data.getJSONObject("createFolder");
				
				this.folderId 	= createFolder.getString("id");
				this.pathName 	= createFolder.getString("pathName");
			} else if (data.has("updateFolder")) {
				final JSONObject updateFolder = data.getJSONObject("updateFolder");
				
				this.folderId 	= updateFolder.getString("id");
			}
			
			// A non-null data object marks success, but an errors array checked afterwards
			// overrides this. If neither key is present, hasError keeps its default of false.
			this.hasError 		= false;
		}
		
		if (this.fullResponse.has("errors") && (!this.fullResponse.isNull("errors"))) {
			final JSONArray errors = this.fullResponse.getJSONArray("errors");
			
			// Only the first error's message is kept, and an empty string is used if it has none.
			// An errors array with no entries would make getJSONObject(0) throw.
			this.message = (errors.getJSONObject(0).has("message")) ? errors.getJSONObject(0).getString("message") : "";
			this.hasError 		= true;
		}
	}
	
	public boolean isNewlyCreated() {
		return newlyCreated;
	}
	public void setNewlyCreated(boolean _newlyCreated) {
		this.newlyCreated = _newlyCreated;
	}
	public boolean hasError() {
		return hasError;
	}
	public String getRepoId() {
		return repoId;
	}
	public String getFolderId() {
		return folderId;
	}
	public String getPathName() {
		return pathName;
	}
	public JSONObject getFullResponse() {
		return fullResponse;
	}
	public String getMessage() {
		return message;
	}
	
	@Override
	public String toString() {
		return "hasError '"+ this.hasError +"', FolderId '"+ this.folderId +"' pathName '"+ this.pathName +"'";
	}
}
