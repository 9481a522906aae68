package com.ibm.dba.swat.cp4ba.tools.ocp.types;

/**
 * The operation an OpenShift result came from.
 */
public enum ACTION {
	GET, CREATE, UPDATE, DELETE, STATUS
}
