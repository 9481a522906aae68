/*
 * Holds the outcome of one role-binding request. A subclass creates an instance with all flags
 * false, then parse() sets success and the per-action flags from the HTTP status, and collects
 * subjects from the JSON body. A GET that returns 404 still counts as success, with doesNotExist
 * set, so callers can tell a missing binding from a failed call.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.hc.core5.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A (cluster) role binding as read, created, updated or deleted, with its subjects.
 */
abstract public class AbstractRoleBinding {

	public static class Subject {
		public String kind, name, namespace;

		Subject(JSONObject json) {
			kind = json.optString("kind", null);
			name = json.optString("name", null);
			namespace = json.optString("namespace", null);
		}
	}

	public ACTION action;
	public String name;
	public boolean success, alreadyExists, doesNotExist, created, updated, deleted;
	public String errorMessage;
	public List<Subject> subjects = new ArrayList<Subject>();

	protected AbstractRoleBinding(ACTION action, String name, boolean success, boolean alreadyExists, boolean doesNotExist, boolean created, boolean updated, boolean deleted, String errorMessage) {
		this.action = action;
		this.name = name;
		this.success = success;
		this.alreadyExists = alreadyExists;
		this.doesNotExist = doesNotExist;
		this.created = created;
		this.updated = updated;
		this.deleted = deleted;
		this.errorMessage = errorMessage;
	}

	/**
	 * Sets the flags from the response code for the action; a body with subjects fills them in.
	 */
	protected void parse(HTTPResponseWrapper response) {
		int code = response.getResponseCode();
		// Any of 200, 201 or 202 counts as success. For example, a 201 for CREATE sets created and
		// leaves alreadyExists false, while a 200 for GET sets alreadyExists.
		boolean ok = code == HttpStatus.SC_OK || code == HttpStatus.SC_CREATED || code == HttpStatus.SC_ACCEPTED;
		if (ok) {
			success = true;
			alreadyExists = action != ACTION.CREATE;
			created = action == ACTION.CREATE;
			updated = action == ACTION.UPDATE;
			deleted = action == ACTION.DELETE;
			JSONObject json = response.isJSON() ? response.getAsJSONObject() : null;
			// Subjects are not read from DELETE responses, and a body without "subjects" leaves
			// the list empty.
			JSONArray arr = json != null && json.has("subjects") && action != ACTION.DELETE ? json.getJSONArray("subjects") : null;
			for (int i = 0; arr != null && i < arr.length(); i++)
				subjects.add(new Subject(arr.getJSONObject(i)));
		} else if (code == HttpStatus.SC_NOT_FOUND && action == ACTION.GET) {
			success = true;
			doesNotExist = true;
		} else {
			success = false;
			// The whole response text becomes the error message.
			errorMessage = response.toString();
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}
