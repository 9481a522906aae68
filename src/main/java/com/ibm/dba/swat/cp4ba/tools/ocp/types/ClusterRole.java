/*
 * Builds the read result for a security context constraint's cluster role from the response status
 * alone, where only 200 counts as success.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import org.apache.hc.core5.http.HttpStatus;

/**
 * The cluster role of a security context constraint, as read.
 */
public class ClusterRole {
	public String name;
	public boolean success, doesNotExist;
	public String errorMessage;

	public static ClusterRole parse(String sccName, HTTPResponseWrapper response) {
		ClusterRole clusterRole = new ClusterRole();
		clusterRole.name = sccName;
		int code = response.getResponseCode();
		clusterRole.success = code == HttpStatus.SC_OK;
		// A 404 sets doesNotExist but leaves success false, so it also gets an error message.
		clusterRole.doesNotExist = code == HttpStatus.SC_NOT_FOUND;
		if (!clusterRole.success) clusterRole.errorMessage = response.toString();
		return clusterRole;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}
