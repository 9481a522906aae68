/*
 * parse() creates an instance with every flag false and lets the shared response parsing fill it
 * in. The subjects it gathers can then be checked for a namespace's default service account.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

/**
 * A cluster role binding.
 */
public class ClusterRoleBinding extends AbstractRoleBinding {

	public ClusterRoleBinding(ACTION action, String name, boolean success, boolean alreadyExists, boolean doesNotExist, boolean created, boolean updated, boolean deleted, String errorMessage) {
		super(action, name, success, alreadyExists, doesNotExist, created, updated, deleted, errorMessage);
	}

	public static ClusterRoleBinding parse(ACTION action, String name, HTTPResponseWrapper response) {
		ClusterRoleBinding clusterRoleBinding = new ClusterRoleBinding(action, name, false, false, false, false, false, false, null);
		clusterRoleBinding.parse(response);
		return clusterRoleBinding;
	}

	/** Whether the 'default' service account of the namespace is one of the subjects. */
	public boolean isAssignedToDefaultAndNamespace(String namespace) {
		for (Subject subject : subjects)
			if ("default".equals(subject.name) && namespace.equals(subject.namespace)) return true;
		return false;
	}
}
