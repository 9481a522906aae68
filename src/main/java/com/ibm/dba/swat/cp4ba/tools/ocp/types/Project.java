/*
 * Turns the HTTP status of a GET, CREATE or DELETE call on a project into flags. success says the
 * code was an expected one for the action, and alreadyExists, doesNotExist, created and deleted
 * say which outcome it was. Any other code gives a failure that carries the response text as the
 * error message.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import org.apache.hc.core5.http.HttpStatus;

/**
 * An OpenShift project (namespace) as read, created or deleted.
 */
public class Project {
	public ACTION action;
	public String name;
	/**
	 * success is also true for "not found" and "already exists" outcomes, so callers must read the
	 * other flags to know what happened.
	 */
	public boolean success, alreadyExists, doesNotExist, created, deleted;
	public String errorMessage;

	public Project(ACTION action, String name, boolean success, boolean alreadyExists, boolean doesNotExist, boolean created, boolean deleted, String errorMessage) {
		this.action = action;
		this.name = name;
		this.success = success;
		this.alreadyExists = alreadyExists;
		this.doesNotExist = doesNotExist;
		this.created = created;
		this.deleted = deleted;
		this.errorMessage = errorMessage;
	}

	/**
	 * GET: 200 found, 404/403 not there. CREATE: 200/201 created, 409 exists. DELETE: 200/202 deleted.
	 */
	public static Project parse(ACTION action, String name, HTTPResponseWrapper response) {
		int code = response.getResponseCode();
		if (action == ACTION.GET) {
			if (code == HttpStatus.SC_OK) return new Project(action, name, true, true, false, false, false, null);
			// 403 is handled like 404, so a project the caller may not read counts as absent.
			if (code == HttpStatus.SC_NOT_FOUND || code == HttpStatus.SC_FORBIDDEN) return new Project(action, name, true, false, true, false, false, null);
		} else if (action == ACTION.CREATE) {
			if (code == HttpStatus.SC_OK || code == HttpStatus.SC_CREATED) return new Project(action, name, true, false, false, true, false, null);
			// 409 still counts as success, with alreadyExists set and created left false.
			if (code == HttpStatus.SC_CONFLICT) return new Project(action, name, true, true, false, false, false, null);
		} else if (action == ACTION.DELETE) {
			if (code == HttpStatus.SC_OK || code == HttpStatus.SC_ACCEPTED) return new Project(action, name, true, true, false, false, true, null);
			// Deleting a project that is not there is a success with doesNotExist set.
			if (code == HttpStatus.SC_NOT_FOUND) return new Project(action, name, true, false, true, false, false, null);
		}
		// Reached for codes not listed for the action and for any action other than these three.
		return new Project(action, name, false, false, false, false, false, response.toString());
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}
