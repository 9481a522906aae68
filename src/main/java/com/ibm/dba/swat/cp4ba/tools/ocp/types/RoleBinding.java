/*
 * Result for a namespaced role binding: it starts with every flag false and null error, then hands
 * the HTTP response to the inherited parse(response). It adds a check for the default service
 * account among its subjects.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

/**
 * A role binding in one namespace.
 */
public class RoleBinding extends AbstractRoleBinding {

	public RoleBinding(ACTION action, String name, boolean success, boolean alreadyExists, boolean doesNotExist, boolean created, boolean updated, boolean deleted, String errorMessage) {
		super(action, name, success, alreadyExists, doesNotExist, created, updated, deleted, errorMessage);
	}

	public static RoleBinding parse(ACTION action, String name, HTTPResponseWrapper response) {
		RoleBinding roleBinding = new RoleBinding(action, name, false, false, false, false, false, false, null);
		roleBinding.parse(response);
		return roleBinding;
	}

	/** Whether the namespace's 'default' service account is one of the subjects. */
	public boolean isAssignedToDefault() {
		// Matches on subject name only, not on kind or namespace.
		for (Subject subject : subjects)
			if ("default".equals(subject.name)) return true;
		return false;
	}
}
