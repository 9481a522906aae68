package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

/**
 * What a workflow REST call did with an object: read it or change it.
 */
public enum ACTION {
	GET, UPDATE
}
