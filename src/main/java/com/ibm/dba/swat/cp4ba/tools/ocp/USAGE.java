package com.ibm.dba.swat.cp4ba.tools.ocp;

/**
 * What the environment information is read for.
 */
public enum USAGE {
	DEPLOYMENT, INSTALLSTATSCOLLECTOR
}
