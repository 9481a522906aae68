package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.util.HTTPResponseWrapper;

import java.net.HttpURLConnection;

/**
 * Answer of the studio to a project import: the id of the asynchronous import task.
 */
public class ImportProjectResult {
	public boolean successful;
	public String taskId;
	public String errorMessage;

	public ImportProjectResult(HTTPResponseWrapper response) {
		int code = response.getResponseCode();
		this.successful = (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED || code == HttpURLConnection.HTTP_ACCEPTED) && response.isJSON()
				&& response.getAsJSONObject().has("id");
		if (successful) this.taskId = response.getAsJSONObject().getString("id");
		else this.errorMessage = response.toString(false);
	}
}
