package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

/**
 * Base of the list results read from OpenShift (secrets, config maps, routes, ...): the CP4BA version
 * they were read for, and whether the read succeeded.
 */
abstract public class AbstractListType {
	protected CP4BAVERSION cp4baversion;
	protected boolean success;
	protected String errorMessage;

	protected AbstractListType(CP4BAVERSION cp4baversion) {
		this.cp4baversion = cp4baversion;
		this.success = true;
	}

	protected AbstractListType(CP4BAVERSION cp4baversion, String errorMessage) {
		this.cp4baversion = cp4baversion;
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
