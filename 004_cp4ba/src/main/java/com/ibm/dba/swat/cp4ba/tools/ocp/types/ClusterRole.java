package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import org.apache.hc.core5.http.HttpStatus;

/**
 * The cluster role of a security context constraint, as read.
 */
public class ClusterRole extends AbstractSingleType {

	public static ClusterRole parse(String sccName, HTTPResponseWrapper response) {
		int code = response.getResponseCode();
		if (code == HttpStatus.SC_OK) return new ClusterRole(sccName);
		if (code == HttpStatus.SC_NOT_FOUND) return new ClusterRole(sccName, true);
		return new ClusterRole(sccName, response.toString());
	}

	public ClusterRole(String name) {
		super(name, null, ACTION.GET);
	}

	public ClusterRole(String name, boolean notFound) {
		super(ACTION.GET, name, null, notFound);
		this.success = true;
	}

	public ClusterRole(String name, String errorMessage) {
		super(name, null, ACTION.GET, errorMessage);
	}
}
